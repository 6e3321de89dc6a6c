package com.velvevex.android.lib.glgridview;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a GLGridView: sets up a pixel projection with y growing downwards, builds the grids when
 * the surface gets its size and lets the view draw and animate its current grid each frame.
 */
public class GLGridViewRenderer implements GLSurfaceView.Renderer {

	private final GLGridView mGridView;
	private GL10 mGL = null;

	public GLGridViewRenderer(GLGridView gridView) {
		mGridView = gridView;
	}

	/**
	 * The GL of the current surface, or null before the first surface exists.
	 */
	public GL10 getGL() {
		return mGL;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mGL = gl;
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// A new surface has new GL objects; the items make their buffers again when drawn.
		GLGridItem.forgetHardwareBuffers();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mGL = gl;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0f, width, height, 0f, -1f, 1f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		mGridView.initGrid(gl);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		mGridView.update(gl);
	}
}
