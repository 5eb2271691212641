/*
 * Connects GLSurfaceView's surface lifecycle to native code. The size given to the constructor
 * goes to nativeInit when the surface is created, and later sizes go to nativeResize. Each frame
 * first runs ZunaPublisherDelegate.update on the GL thread, which dispatches at most one queued
 * command, and then draws through nativeRender.
 */
package com.welberex.sparky;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ZunaRenderer implements GLSurfaceView.Renderer
{
    private int screenWidth = 0;

    private int screenHeight = 0;

    public ZunaRenderer(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        nativeInit(screenWidth, screenHeight);
    }

    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        nativeResize(w, h);
    }

    public void onDrawFrame(GL10 gl) {
        ZunaPublisherDelegate.getInstance().update();
        nativeRender();
    }

    private static native void nativeInit(int width, int height);
    private static native void nativeResize(int width, int height);
    private static native void nativeRender();
}
