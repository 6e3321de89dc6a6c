package com.velvevex.android.lib.openglutils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/*
 * An interface for choosing an EGLConfig configuration from a list of potential configurations
 */

public interface EGLConfigChooser {
	
	/**
	 * Receives the EGL10 entry point and display so implementations can query configs themselves.
	 */
	EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
