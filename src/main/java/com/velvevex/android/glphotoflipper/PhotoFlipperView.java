/*
 * Shows photos through a PhotoFlipperController that lives only on the GL thread, and feeds it
 * touches and setter calls from the UI thread. Each such call copies its values into a Runnable
 * passed to queueEvent, which does nothing while no controller exists, and then calls
 * requestRender, because the base view draws only when asked. Each new surface drops the
 * controller and reloads the busy texture, and the next onSurfaceChanged builds a new controller
 * from mPosition and mIsVisible. Each frame clears the screen, runs deferred jobs if no flip is
 * animating, then updates and draws the controller.
 */
package com.velvevex.android.glphotoflipper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velvevex.android.lib.openglutils.GLSurfaceView;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.migration.PhotoSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL photo flipper: shows the photo at a position of a list through a
 * PhotoFlipperController, flips with a horizontal drag, zooms with a pinch or a double tap, and
 * reports single taps. The controller lives on the GL thread; touches are queued to it.
 */
public class PhotoFlipperView extends GLSurfaceView {

	/**
	 * The detector's single-tap result is this method's result, so with no listener set a tap
	 * counts as not handled.
	 */
	public interface OnSingleTapListener {
		boolean onSingleTapConfirmed(MotionEvent e);
	}

	/**
	 * Uploads a decoded bitmap as a texture on the GL thread, caches it when it is a low-quality
	 * one, then tells the callback.
	 */
	public static class TextureLoadingJob implements Runnable {
		private final TextureManager.TextureInfo mTextureInfo;
		private final TextureManager.OnTextureLoadedCallback mCallback;
		private final Bitmap mBitmap;
		private final boolean mIsHighQuality;

		public TextureLoadingJob(TextureManager.TextureInfo textureInfo, TextureManager.OnTextureLoadedCallback callback,
				Bitmap bitmap, boolean isHighQuality) {
			mTextureInfo = textureInfo;
			mCallback = callback;
			mBitmap = bitmap;
			mIsHighQuality = isHighQuality;
		}

		@Override
		public void run() {
			mTextureInfo.textureId = TextureManager.loadTexture(mBitmap);
			if (!mIsHighQuality) {
				TextureManager.addTextureToCache(mTextureInfo.source.getFilePath(), mTextureInfo);
			}
			// The callback may be null, in which case the upload and caching still happen.
			if (mCallback != null) {
				mCallback.onTextureLoaded(mTextureInfo);
			}
		}
	}

	public TextureManager.TextureInfo mBusyTextureInfo;
	/**
	 * Stays -1 until the first surface is created, and is replaced by a new texture on each new
	 * surface.
	 */
	public int mBusyTextureId = -1;

	private final ArrayList<PhotoSource> mSources;
	/**
	 * Written by setPosition on the UI thread and by mPositionTracker on the GL thread, and read
	 * when a controller is built.
	 */
	private int mPosition;
	private PhotoFlipperController mController = null;
	private boolean mIsVisible = true;
	private PhotoFlipperController.OnNewPositionListener mOnNewPositionListener = null;
	private OnSingleTapListener mOnSingleTapListener = null;
	/**
	 * Filled from any thread and emptied on the GL thread, so every access holds the list's own
	 * lock.
	 */
	private final ArrayList<Runnable> mJobsWhenNotAnimating = new ArrayList<Runnable>();

	private final GestureDetector mGestureDetector;
	private float mLastX;
	private float mLastY;
	/**
	 * Zero means no pinch is in progress, and the ACTION_MOVE check on it also keeps the scale
	 * division from dividing by zero.
	 */
	private float mPinchStartDistance = 0f;

	/**
	 * Keeps the view's position in step with the controller's before passing it on.
	 */
	private final PhotoFlipperController.OnNewPositionListener mPositionTracker = new PhotoFlipperController.OnNewPositionListener() {
		@Override
		public void onNewPosition(int newPosition) {
			mPosition = newPosition;
			if (mOnNewPositionListener != null) {
				mOnNewPositionListener.onNewPosition(newPosition);
			}
		}
	};

	public PhotoFlipperView(Context context, ArrayList<PhotoSource> sources, int position) {
		super(context);
		mSources = sources;
		mPosition = position;
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return mOnSingleTapListener != null && mOnSingleTapListener.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onDoubleTap(final MotionEvent e) {
				// The coordinates are copied now, because the MotionEvent is not kept past this
				// callback and the Runnable runs later on the GL thread.
				final float x = e.getX();
				final float y = e.getY();
				queueEvent(new Runnable() {
					@Override
					public void run() {
						if (mController != null) {
							mController.onDoubleTap(x, y);
						}
					}
				});
				requestRender();
				return true;
			}
		});
		// The overridden setRenderer switches to RENDERMODE_WHEN_DIRTY, so frames come only from
		// requestRender.
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				gl.glDisable(GL10.GL_DITHER);
				gl.glDisable(GL10.GL_DEPTH_TEST);
				gl.glClearColor(0f, 0f, 0f, 1f);
				gl.glShadeModel(GL10.GL_FLAT);
				gl.glEnable(GL10.GL_TEXTURE_2D);
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glColor4f(1f, 1f, 1f, 1f);
				// A new surface has a new context: the busy texture and the views are made again.
				loadBusyTexture();
				mController = null;
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				gl.glViewport(0, 0, width, height);
				gl.glMatrixMode(GL10.GL_PROJECTION);
				gl.glLoadIdentity();
				// Puts the origin at the top left with y growing downwards, matching touch
				// coordinates, so the raw event x and y go to the controller unchanged.
				gl.glOrthof(0f, width, height, 0f, -1f, 1f);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glLoadIdentity();
				TextureManager.setTextureSizes(width, height);
				if (mController == null) {
					// The new controller starts from the position and visibility the UI thread
					// last set while no controller existed, and the tracker keeps mPosition
					// current after later flips.
					mController = new PhotoFlipperController(gl, PhotoFlipperView.this, width, height, mSources, mPosition);
					mController.setOnNewPositionListener(mPositionTracker);
					mController.setVisible(mIsVisible);
				} else {
					// A size change on the same surface keeps the controller and its state.
					mController.reinitDimensions(width, height);
				}
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
				// Frames requested before the first onSurfaceChanged only clear the screen.
				if (mController == null) return;
				if (!mController.isAnimating()) {
					runJobsWhenNotAnimating();
				}
				mController.update();
				mController.draw();
			}
		});
	}

	private void loadBusyTexture() {
		InputStream is = getResources().openRawResource(R.raw.loading);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		TextureManager.TextureInfo info = new TextureManager.TextureInfo();
		info.bitmapWidth = bitmap.getWidth();
		info.bitmapHeight = bitmap.getHeight();
		// The texture side is taken from the larger bitmap side, so a 48x32 image gives sizeI and
		// sizeF of 48.
		info.sizeI = Math.max(info.bitmapWidth, info.bitmapHeight);
		info.sizeF = info.sizeI;
		info.textureId = TextureManager.loadTexture(bitmap);
		mBusyTextureId = info.textureId;
		mBusyTextureInfo = info;
	}

	private void runJobsWhenNotAnimating() {
		ArrayList<Runnable> jobs;
		synchronized (mJobsWhenNotAnimating) {
			// The jobs are copied and the list cleared under the lock, then run outside it, so
			// other threads can keep adding jobs meanwhile and any job added during the run waits
			// for a later frame.
			jobs = new ArrayList<Runnable>(mJobsWhenNotAnimating);
			mJobsWhenNotAnimating.clear();
		}
		for (Runnable job : jobs) {
			job.run();
		}
	}

	/**
	 * Runs the job on the GL thread at the first frame with no photo animating, so a new texture
	 * does not cut a flip short.
	 */
	public void queueEventWhenNotAnimating(Runnable job) {
		synchronized (mJobsWhenNotAnimating) {
			mJobsWhenNotAnimating.add(job);
		}
		// Without a frame request the job list would not be checked until something else asks for
		// a frame.
		requestRender();
	}

	/**
	 * Fits the photos to the view's current size.
	 */
	public void reinitDimensions() {
		// The size is read on the UI thread, and the controller uses it later on the GL thread.
		final int width = getWidth();
		final int height = getHeight();
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (mController != null) {
					mController.reinitDimensions(width, height);
				}
			}
		});
		requestRender();
	}

	public void setVisible(final boolean isVisible) {
		// Stored at once so that a controller built on a later surface starts with this value.
		mIsVisible = isVisible;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (mController != null) {
					mController.setVisible(isVisible);
				}
			}
		});
		requestRender();
	}

	public void setPosition(final int position) {
		mPosition = position;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (mController != null) {
					mController.setPosition(position);
				}
			}
		});
		requestRender();
	}

	public void setOnNewPositionListener(PhotoFlipperController.OnNewPositionListener listener) {
		mOnNewPositionListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mOnSingleTapListener = listener;
	}

	/**
	 * One finger drags the photos, two pinch-zoom the current one around their midpoint.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event goes to the detector first for taps and double taps, and its result is
		// ignored so dragging and pinching still run.
		mGestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a pinch, so a third finger does not reset the start
			// distance.
			if (event.getPointerCount() == 2) {
				mPinchStartDistance = distance(event);
				final float midX = (event.getX(0) + event.getX(1)) / 2;
				final float midY = (event.getY(0) + event.getY(1)) / 2;
				queueEvent(new Runnable() {
					@Override
					public void run() {
						if (mController != null) {
							mController.startZoom(midX, midY);
							// The scale is relative to the distance at pinch start, so it begins
							// at exactly 1 around the midpoint.
							mController.scale(1f, midX, midY);
						}
					}
				});
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2 && mPinchStartDistance > 0f) {
				// Fingers 200 px apart at the start and 300 px apart now give a scale of 1.5,
				// which is relative to the start and not to the previous move.
				final float scale = distance(event) / mPinchStartDistance;
				final float midX = (event.getX(0) + event.getX(1)) / 2;
				final float midY = (event.getY(0) + event.getY(1)) / 2;
				queueEvent(new Runnable() {
					@Override
					public void run() {
						if (mController != null) {
							mController.scale(scale, midX, midY);
						}
					}
				});
			} else if (event.getPointerCount() == 1) {
				// Each drag step is measured from the previous event and cut to whole pixels, so a
				// move from x 100 to x 112.6 gives dx 12.
				final int dx = (int) (event.getX() - mLastX);
				final int dy = (int) (event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
				queueEvent(new Runnable() {
					@Override
					public void run() {
						if (mController != null) {
							mController.moveBy(dx, dy);
						}
					}
				});
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays goes on dragging from where it is.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(remaining);
			mLastY = event.getY(remaining);
			mPinchStartDistance = 0f;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL is handled like ACTION_UP, so the controller always gets touchUp when
			// a gesture ends.
			mPinchStartDistance = 0f;
			queueEvent(new Runnable() {
				@Override
				public void run() {
					if (mController != null) {
						mController.touchUp();
					}
				}
			});
			break;
		}
		requestRender();
		// The view consumes every event, including ACTION_DOWN, so it keeps receiving the rest of
		// the gesture.
		return true;
	}

	/**
	 * Reads pointers 0 and 1, so it is called only when at least two pointers are down.
	 */
	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
