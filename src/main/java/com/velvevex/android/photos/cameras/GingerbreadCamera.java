/*
 * Wraps the multi-camera Camera API. openCamera releases any previous camera, then opens the first
 * front-facing camera when the front type is asked for, and otherwise the default camera. After
 * opening, setDefaults chooses the largest picture size, full JPEG quality, and auto focus, white
 * balance and antibanding where the device lists them. getRotation later finds the camera for the
 * recorded type and combines its sensor orientation, the current display rotation and a
 * caller-supplied orientation into a photo rotation.
 */
package com.velvevex.android.photos.cameras;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.Surface;

import com.velvevex.android.photos.views.CameraPreview;

import java.util.List;

public class GingerbreadCamera extends CustomCamera {

	public GingerbreadCamera(Activity activity, CameraPreview cameraPreview) {
		super(activity, cameraPreview);
	}

	@Override
	public int getNumCameras() {
		return Camera.getNumberOfCameras();
	}

	@Override
	public Camera openCamera(int cameraType) {
		releaseCamera();
		if (cameraType == CAMERA_FRONT) {
			int numberOfCameras = getNumCameras();
			CameraInfo cameraInfo = new CameraInfo();
			// Picks the first camera reporting front facing and records CAMERA_FRONT before
			// returning.
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					mCamera = Camera.open(i);
					setDefaults();
					setCameraDisplayOrientation(i);
					mCurrentCameraType = CAMERA_FRONT;
					return mCamera;
				}
			}
			// Reached only when no camera faces front; the recursive call opens the rear camera
			// and sets mCurrentCameraType to CAMERA_REAR.
			mCamera = openCamera(CAMERA_REAR);
			setDefaults();
		} else {
			mCamera = Camera.open();
			setDefaults();
			setCameraDisplayOrientation(0);
			mCurrentCameraType = CAMERA_REAR;
		}
		return mCamera;
	}

	private void setDefaults() {
		Camera.Parameters parameters = mCamera.getParameters();

		Size largest = null;

		// A size replaces the current pick unless it is narrower or shorter. Example: 640x480,
		// then 1280x720 (both larger, taken), then 1024x768 (narrower, skipped) gives 1280x720.
		// Equal sizes later in the list replace earlier ones.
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

		// Each mode is set only when the supported list is non-null and contains it, so
		// unsupported devices keep their own default.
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

	@Override
	public List<String> getSupportedFlashModes() {
		List<String> flashModes = null;
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			flashModes = parameters.getSupportedFlashModes();
		}
		return flashModes;
	}

	@Override
	public void setCameraDisplayOrientation(int cameraId) {
	}

	/**
	 * Returns the index of the first camera with the given facing, or 0 when none matches.
	 */
	private int findCameraId(int facing) {
		CameraInfo cameraInfo = new CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == facing) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Get the rotation for the photo
	 */
	@Override
	public int getRotation(int orientation) {
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(findCameraId(mCurrentCameraType == CAMERA_FRONT
				? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK), cameraInfo);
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

		// Front example: sensor 270, display rotation 0 gives (270+0)%360=270, then
		// (360-270)%360=90; orientation 0 uses offset 180, so (180+180+90)%360=90.
		int correctRotation = 0;
		if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
			correctRotation = (cameraInfo.orientation + degrees) % 360;
			correctRotation = (360 - correctRotation) % 360;

			int offset = 0;
			if (orientation == 0) {
				offset = 180;
			} else if (orientation == 180) {
				offset = 0;
			} else {
				offset = orientation;
			}
			correctRotation = (offset + 180 + correctRotation) % 360;
		} else {
			// Rear example: sensor 90, display rotation 0 gives (90-0+360)%360=90; with
			// orientation 90 the result is (90+90)%360=180.
			correctRotation = (cameraInfo.orientation - degrees + 360) % 360;
			correctRotation = (orientation + correctRotation) % 360;
		}

		return correctRotation;
	}

}
