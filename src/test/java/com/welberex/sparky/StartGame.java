/*
 * Boots the game activity under Robolectric through its full setup and prints which screen came
 * up: the game surface, or else the message of a showing alert dialog.
 */
package com.welberex.sparky;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the game as Android does and prints what comes up (README: "Start the game"). */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() {
        ZunaActivity activity = Robolectric.buildActivity(ZunaActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // If neither case holds, nothing is printed, and the method asserts nothing, so it reports
        // rather than fails.
        if (shadowOf(activity).getContentView() instanceof ZunaGLSurfaceView) {
            System.out.println("Shown: the game surface");
        } else if (dialog != null && dialog.isShowing()) {
            System.out.println("Shown: " + shadowOf(dialog).getMessage());
        }
    }
}
