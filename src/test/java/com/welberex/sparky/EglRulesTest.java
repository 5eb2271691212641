/*
 * Tests two EGL rules of the renderer setup without native EGL. ZunaConfigChooser must return the
 * RGB565 config with no alpha among those offered, and throw IllegalArgumentException when none
 * are offered. ZunaWindowSurfaceFactory must make the holder TRANSLUCENT for a 32-bit config but
 * not for a 16-bit one. FakeEgl answers config queries from FakeConfig values, and a Proxy records
 * setFormat calls on a SurfaceHolder.
 */
package com.welberex.sparky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EglRulesTest {
    /** A config's red, green, blue and alpha sizes, then its buffer size. */
    private static class FakeConfig extends EGLConfig {
        /**
         * Indexed 0 to 4 in the order eglGetConfigAttrib maps attributes, so FakeConfig(5, 6, 5,
         * 0, 16) is RGB565 with no alpha in a 16-bit buffer.
         */
        final int[] sizes;

        FakeConfig(int... sizes) {
            this.sizes = sizes;
        }
    }

    /**
     * An EGL10 that offers the given configs and answers their attributes. A Proxy would start
     * EGL10's class, which needs Android's native EGL.
     */
    private static class FakeEgl implements EGL10 {
        private final FakeConfig[] configs;

        FakeEgl(FakeConfig... configs) {
            this.configs = configs;
        }

        /**
         * Follows EGL's two-call pattern: with a null out array only the count is filled in, and
         * otherwise every config is copied. size is not consulted, so out must hold all the
         * configs.
         */
        public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] out, int size, int[] count) {
            if (out != null) {
                System.arraycopy(configs, 0, out, 0, configs.length);
            }
            count[0] = configs.length;
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value) {
            // Any attribute other than the four color sizes reads index 4, so a buffer size query,
            // or any other query, gets the last value.
            int index = attribute == EGL_RED_SIZE ? 0 : attribute == EGL_GREEN_SIZE ? 1
                    : attribute == EGL_BLUE_SIZE ? 2 : attribute == EGL_ALPHA_SIZE ? 3 : 4;
            value[0] = ((FakeConfig) config).sizes[index];
            return true;
        }

        /**
         * The remaining methods answer null, false or 0 and record nothing.
         */
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) { return null; }
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] out, int size, int[] count) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
        public EGLDisplay eglGetDisplay(Object display) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
        public String eglQueryString(EGLDisplay d, int name) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
    }

    @Test
    public void theChooserPicksRgb565WithoutAlpha() {
        FakeConfig rgb565 = new FakeConfig(5, 6, 5, 0, 16);
        // The RGB565 config comes last, behind an RGBA8888 one and an RGB565-plus-alpha one.
        // Picking it therefore takes checking both the color sizes and a zero alpha, not taking
        // the first or the smallest match on color alone.
        EGL10 egl = new FakeEgl(new FakeConfig(8, 8, 8, 8, 32), new FakeConfig(5, 6, 5, 8, 24), rgb565);

        assertSame(rgb565, new ZunaConfigChooser().chooseConfig(egl, null));
        try {
            // With no configs, eglChooseConfig reports a count of 0.
            new ZunaConfigChooser().chooseConfig(new FakeEgl(), null);
            fail("a display without configs must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void onlyConfigsAbove16BitsMakeTheHolderTranslucent() {
        final List<Integer> formats = new ArrayList<>();
        // A dynamic proxy gives a SurfaceHolder that records each setFormat argument and answers
        // null to every other call.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setFormat")) {
                        formats.add((Integer) args[0]);
                    }
                    return null;
                });
        FakeConfig rgb565 = new FakeConfig(5, 6, 5, 0, 16);
        FakeConfig rgba8888 = new FakeConfig(8, 8, 8, 8, 32);
        ZunaWindowSurfaceFactory factory = new ZunaWindowSurfaceFactory(holder);

        // FakeEgl needs no configs here, as eglGetConfigAttrib reads the FakeConfig passed in.
        factory.createWindowSurface(new FakeEgl(), null, rgb565, null);
        assertTrue(formats.isEmpty());
        factory.createWindowSurface(new FakeEgl(), null, rgba8888, null);
        // Exactly one format is recorded, and it comes from the 32-bit config.
        assertEquals(List.of(PixelFormat.TRANSLUCENT), formats);
    }
}
