/*
 * Tests what ZunaActivity passes to the native engine once the data packs are present. That covers
 * the screen size and the SD or HD configuration at start, touches, frames, resizes and back
 * presses. It also covers pause, resume and destroy across the activity lifecycle. Engine calls
 * are checked by the lines they print, counted with timesSaid.
 */
package com.welberex.sparky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class GameStartTest extends GameTestBase {
    @Test
    public void startsIntoTheGameWithEveryPackPresent() throws Exception {
        ZunaActivity activity = startGame().get();

        assertTrue(inGame(activity));
        // The default test screen is 470 by 320 and gets CONFIG_SD; the expected text ends in a
        // newline, so a longer value cannot match.
        assertTrue(engineOutput(), engineOutput().contains(" 470 320 " + ZunaActivity.CONFIG_SD + "\n"));
    }

    /**
     * A 900 by 500 dp screen qualifier makes the activity pass its size with CONFIG_HD.
     */
    @Test
    @Config(qualifiers = "w900dp-h500dp")
    public void aWideDisplayGetsTheHdPacks() throws Exception {
        startGame();

        assertTrue(engineOutput(), engineOutput().contains(" 900 500 " + ZunaActivity.CONFIG_HD + "\n"));
    }

    @Test
    public void withoutPackagesItAsksToDownload() {
        // Built without startGame, so no data files are written and the activity asks to download.
        ZunaActivity activity = Robolectric.buildActivity(ZunaActivity.class).setup().get();

        assertFalse(inGame(activity));
        assertEquals(ASK, message());
    }

    @Test
    public void touchesFramesResizesAndBackReachTheEngine() throws Exception {
        ZunaActivity activity = startGame().get();
        ZunaGLSurfaceView surface = (ZunaGLSurfaceView) shadowOf(activity).getContentView();

        surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 56f, 78f, 0));
        surface.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 56f, 78f, 0));
        frame();
        // The resize is driven on a renderer made here rather than through the view's GL thread.
        new ZunaRenderer(470, 320).onSurfaceChanged(null, 800, 480);
        for (String line : new String[] { "onTouchBegan 0 12.0 34.0", "onTouchMoved 0 56.0 78.0", "onTouchEnded 0",
                "nativeRender", "nativeResize 800 480" }) {
            assertEquals(engineOutput(), 1, timesSaid(line));
        }

        // Back is sent as a down and an up; the engine must see it once, and the activity then
        // finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, timesSaid("nativeBack"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLifecycleReachesEngineOpenFeintAndFlurry() throws Exception {
        ActivityController<ZunaActivity> game = startGame();
        game.pause().resume();
        // finish() before the last pause makes isFinishing true during teardown, which the single
        // isFinishing line and the onExit entry record.
        game.get().finish();
        game.pause().stop().destroy();

        assertEquals(List.of("initialize Sparky vs. Glutters", "onResume", "onPause", "onResume", "onPause", "onExit"),
                logged("OpenFeint"));
        assertEquals(2, timesSaid("nativePause"));
        assertEquals(2, timesSaid("nativeResume"));
        assertEquals(1, timesSaid("nativeDestroy"));
        assertEquals(1, timesSaid("isFinishing: true"));
        assertTrue(logged("FlurryAgent").contains("onStartSession YOUR_FLURRY_API_KEY"));
        assertEquals("onEndSession", logged("FlurryAgent").get(logged("FlurryAgent").size() - 1));
    }
}
