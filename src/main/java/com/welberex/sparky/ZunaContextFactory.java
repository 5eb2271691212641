/*
 * Supplies GLSurfaceView with its EGL contexts: createContext asks EGL for a context with client
 * version 2 that shares with no other context, and destroyContext hands a context back to EGL for
 * release.
 */
package com.welberex.sparky;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates the OpenGL ES 2 context that the engine draws with.
 */
class ZunaContextFactory implements GLSurfaceView.EGLContextFactory
{
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
    {
        // Key-value pairs ended by EGL_NONE; the one pair asks for client version 2.
        int attrs[] = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrs);
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
    {
        egl.eglDestroyContext(display, context);
    }
}
