/*
 * Creates and destroys EGL window surfaces for a GLSurfaceView. Before creating a surface it
 * checks the chosen config's colour depth and, if that depth is high enough, makes the holder
 * translucent. Destruction simply hands the surface back to EGL.
 */
package com.welberex.sparky;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class ZunaWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory
{
	private SurfaceHolder holder;
	
	public ZunaWindowSurfaceFactory(SurfaceHolder holder)
	{
		this.holder = holder;
	}

    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow)
    {
        int attrs[] = new int[1];
        egl.eglGetConfigAttrib(display, config, EGL10.EGL_BUFFER_SIZE, attrs);
        // EGL_BUFFER_SIZE counts colour bits per pixel. A 32-bit RGBA8888 config (32 > 16) makes
        // the holder translucent, while a 16-bit RGB565 config leaves the holder's format
        // unchanged.
        if (attrs[0] > 16)
        {
        	holder.setFormat(PixelFormat.TRANSLUCENT);
        }
        egl.eglGetConfigAttrib(display, config, EGL10.EGL_CONFIG_ID, attrs);
        return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
    }

    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface)
    {
        egl.eglDestroySurface(display, surface);
    }
}
