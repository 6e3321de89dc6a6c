/*
 * Drives a device whose front and rear sensors share one Camera.open() handle and are switched
 * through a "camera-sensor" parameter. The camera count is fixed at two. openCamera records the
 * requested type before calling setCameraDisplayOrientation, which reads that type rather than its
 * argument. Afterwards, setDefaults applies the largest picture size, full JPEG quality and the
 * auto modes. Photo rotation comes from a fixed lookup per type instead of from camera info.
 */
package com.velvevex.android.photos.cameras;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.Surface;

import com.velvevex.android.photos.views.CameraPreview;

import java.util.ArrayList;
import java.util.List;

public class LGOptimus2XCamera extends CustomCamera {

	private static final String CAMERA_SENSOR = "camera-sensor";

	public LGOptimus2XCamera(Activity activity, CameraPreview cameraPreview) {
		super(activity, cameraPreview);
	}

	@Override
	public int getNumCameras() {
		// Fixed rather than queried from the platform.
		return 2;
	}

	@Override
	public Camera openCamera(int cameraType) {

		releaseCamera();

		if (cameraType == CAMERA_FRONT) {
			// The front type opens the same default camera and sets the camera-sensor parameter to
			// 2 before the defaults are applied.
			mCamera = Camera.open();
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.set(CAMERA_SENSOR, 2);
			mCamera.setParameters(parameters);
			mCurrentCameraType = CAMERA_FRONT;
			// mCurrentCameraType must already be set here, because setCameraDisplayOrientation
			// branches on it and ignores its argument.
			setCameraDisplayOrientation(mCurrentCameraType);
		} else if (cameraType == CAMERA_REAR) {
			mCurrentCameraType = CAMERA_REAR;
			mCamera = Camera.open();
			setCameraDisplayOrientation(mCurrentCameraType);
		}

		// Runs for both types, after the sensor parameter is set, so the picture sizes read are
		// those of the chosen sensor.
		setDefaults();
		return mCamera;
	}

	@Override
	public List<String> getSupportedFlashModes() {
		List<String> flashModes = null;
		if (mCamera != null) {
			// The front type reports an empty list rather than the device's flash modes; null is
			// returned only when no camera is open.
			if (mCurrentCameraType == CAMERA_FRONT) {
				flashModes = new ArrayList<String>();
			} else {
				Camera.Parameters parameters = mCamera.getParameters();
				flashModes = parameters.getSupportedFlashModes();
			}
		}
		return flashModes;
	}

	/**
	 * Set the angle camera should be rotated for display
	 */
	@Override
	public void setCameraDisplayOrientation(int cameraId) {

		if (mCurrentCameraType == CAMERA_FRONT) {
			// Front uses a fixed 270 degree display orientation regardless of screen rotation.
			mCamera.setDisplayOrientation(270);
			mCameraPreview.setCameraOrientation(0);
		} else {

			int rotation = mActivity.getWindowManager().getDefaultDisplay()
					.getRotation();
			int degrees = 0;
			switch (rotation) {
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}

			int result;

			// Rear example: display rotation 90 gives (90-90+360)%360=0; rotation 270 gives
			// (90-270+360)%360=180.
			result = (90 - degrees + 360) % 360;

			mCamera.setDisplayOrientation(result);
			mCameraPreview.setCameraOrientation(1);
		}
	}

	private void setDefaults() {
		Camera.Parameters parameters = mCamera.getParameters();

		Size largest = null;

		for (Size s : parameters.getSupportedPictureSizes()) {

			if (largest != null
					&& (s.width < largest.width || s.height < largest.height))
				continue;

			largest = s;
		}

		// set the largest picture size
		if (largest != null)
			parameters.setPictureSize(largest.width, largest.height);

		parameters.setJpegQuality(100);

		List<String> focusModes = parameters.getSupportedFocusModes();
		// set focus mode to auto
		if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
		}
		// set white bal mode to auto
		List<String> wbMode = parameters.getSupportedWhiteBalance();
		if (wbMode != null && wbMode.contains(Parameters.WHITE_BALANCE_AUTO)) {
			parameters.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
		}
		// set antibanding mode to auto
		List<String> antiBandingModes = parameters.getSupportedAntibanding();
		if (antiBandingModes != null && antiBandingModes.contains(Parameters.ANTIBANDING_AUTO)) {
			parameters.setAntibanding(Parameters.ANTIBANDING_AUTO);
		}

		mCamera.setParameters(parameters);
	}

	/**
	 * Get the rotation for the photo
	 */
	@Override
	public int getRotation(int orientation) {
		int result = 0;

		// Front mapping: 0→90, 90→0, 180→270, 270→180; any other value passes through unchanged.
		if (mCurrentCameraType == CAMERA_FRONT) {

			if (orientation == 0) {
				result = 90;
			} else if (orientation == 90) {
				result = 0;
			} else if (orientation == 180) {
				result = 270;
			} else if (orientation == 270) {
				result = 180;
			} else {
				result = orientation;
			}

		} else if (mCurrentCameraType == CAMERA_REAR) {
			// Rear swaps 90 and 270 and passes 0, 180 and other values through. If the type is
			// neither front nor rear, the result stays 0.
			if (orientation == 90) {
				result = 270;
			} else if (orientation == 270) {
				result = 90;
			} else {
				result = (orientation);
			}
		}

		return result;
	}

}
