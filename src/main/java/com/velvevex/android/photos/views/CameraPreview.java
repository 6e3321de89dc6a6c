package com.velvevex.android.photos.views;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * The surface that shows the in-app camera's preview. The camera given to setCamera draws into
 * this surface once it exists; the caller starts the preview.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;

	/**
	 * 0 for the front camera, 1 for the rear one (set by the camera wrappers).
	 */
	private int mCameraOrientation = 1;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * A null camera detaches the preview, e.g. before the camera is released.
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null && getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
			attach();
		}
	}

	public void setCameraOrientation(int cameraOrientation) {
		mCameraOrientation = cameraOrientation;
	}

	private void attach() {
		try {
			mCamera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null) {
			attach();
		}
	}

	/**
	 * Picks the supported preview size closest in shape to the surface. The rear camera's frame
	 * follows the display; the front camera's is shown turned a quarter (a fixed 270 degrees), so
	 * its frame is compared with the surface's sides swapped.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) return;
		mCamera.stopPreview();
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null && width > 0 && height > 0) {
			double target = (mCameraOrientation == 0) ? (double) height / width : (double) width / height;
			Camera.Size best = null;
			for (Camera.Size size : sizes) {
				if (best == null || Math.abs((double) size.width / size.height - target)
						< Math.abs((double) best.width / best.height - target)) {
					best = size;
				}
			}
			parameters.setPreviewSize(best.width, best.height);
			mCamera.setParameters(parameters);
		}
		attach();
		mCamera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}
}
