/*
 * Picks an EGL configuration for a GLSurfaceView: it asks EGL for every configuration, then
 * returns the first whose red, green, blue and alpha sizes are exactly 5, 6, 5 and 0, or null when
 * none matches.
 */
package com.welberex.sparky;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

class ZunaConfigChooser implements GLSurfaceView.EGLConfigChooser {
	private int EGL_OPENGL_ES2_BIT = 4;  /* Opengles 2.0 */
	
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int r = 5;
		int g = 6;
		int b = 5;
		int a = 0;
		// empty attribute list: every config is queried and filtered below
		int[] config_attribs = new int[32];
		config_attribs[31] = EGL10.EGL_NONE;
		config_attribs[0] = EGL10.EGL_NONE;
	  
        int[] num_config = new int[1];
        // This first call passes no array and only counts the matching configs into num_config;
        // the second call fills an array of that size.
        egl.eglChooseConfig(display, config_attribs, null, 0,num_config);
  
        // Zero configs is an error, while configs that exist but none with exactly 5-6-5 colour
        // and no alpha return null.
        if (num_config[0] <= 0) {
        	throw new IllegalArgumentException("Failed to find a suitable config");
        }
  
        EGLConfig[] configs = new EGLConfig[num_config[0]];
        egl.eglChooseConfig(display, config_attribs, configs, num_config[0],num_config);
  
        int[] value = new int[1];
        for (int i = 0; i < num_config[0]; i++) {
        	if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RED_SIZE, value) || value[0] != r) continue;
  
        	if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_GREEN_SIZE, value) || value[0] != g) continue;
  
        	if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_BLUE_SIZE, value) || value[0] != b) continue;
  
        	if (!egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_ALPHA_SIZE, value) || value[0] != a) continue;

        	return configs[i];
        }
  
        return null;
	}
}
