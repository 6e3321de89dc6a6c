package com.velvevex.android.lib.openglutils;

import android.content.Context;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL;

/**
 * The platform's GLSurfaceView, drawing only when asked (requestRender), and taking this
 * package's EGLConfigChooser and GLWrapper.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {

	public GLSurfaceView(Context context) {
		super(context);
	}

	public GLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Views built on this one call requestRender whenever their content or animation moves on.
	 */
	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setEGLConfigChooser(final EGLConfigChooser chooser) {
		super.setEGLConfigChooser(new android.opengl.GLSurfaceView.EGLConfigChooser() {
			@Override
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
				return chooser.chooseConfig(egl, display);
			}
		});
	}

	public void setGLWrapper(final GLWrapper wrapper) {
		super.setGLWrapper(new android.opengl.GLSurfaceView.GLWrapper() {
			@Override
			public GL wrap(GL gl) {
				return wrapper.wrap(gl);
			}
		});
	}
}
