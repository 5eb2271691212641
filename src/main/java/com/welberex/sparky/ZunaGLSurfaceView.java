/*
 * Sets up an OpenGL surface with custom window-surface, context and config factories and a
 * renderer sized to the given width and height, then hands touch input and pause and resume to
 * native code.
 */
package com.welberex.sparky;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class ZunaGLSurfaceView extends GLSurfaceView
{
	public ZunaGLSurfaceView(Context context, int width, int height) {
		super(context);
		
		setEGLWindowSurfaceFactory(new ZunaWindowSurfaceFactory(getHolder()));
		setEGLContextFactory(new ZunaContextFactory());
		setEGLConfigChooser(new ZunaConfigChooser());
	    setRenderer(new ZunaRenderer(width, height));
	}
    	
    @Override
	public boolean onTouchEvent( MotionEvent ev )
    {
        // The action index names the pointer that went down or up; for ACTION_MOVE it is 0, so
        // each move event reports only the first pointer.
        int ind = ev.getActionIndex();
        int act = ev.getActionMasked();

        int id = ev.getPointerId( ind );
        float x = ev.getX( ind );
        float y = ev.getY( ind );

        switch( act ) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            onTouchBegan( id, x, y );
            break;
        case MotionEvent.ACTION_MOVE:
            onTouchMoved( id, x, y );
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            onTouchEnded( id );
            break;
        }
        // Consuming every event keeps the later events of a gesture coming to this view.
        return true;
    }
        
    @Override
    public void onPause()
    {
        nativePause();
    }
        
    @Override
    public void onResume()
    {
        nativeResume();
    }

	private static native void onTouchBegan( int id, float x, float y );
	private static native void onTouchMoved( int id, float x, float y );
	private static native void onTouchEnded( int id );
	private static native void nativePause();
	private static native void nativeResume();
}
