/*
 * Handles devices limited to a single camera. openCamera ignores the requested type and always
 * opens the default camera as the rear type. It then applies the largest picture size, full JPEG
 * quality and auto focus, white balance and antibanding where supported. Display orientation is a
 * no-op, and the photo rotation is the caller's orientation unchanged.
 */
package com.velvevex.android.photos.cameras;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import com.velvevex.android.photos.views.CameraPreview;

import java.util.List;

public class PreGingerbreadGenericCamera extends CustomCamera {

	public PreGingerbreadGenericCamera(Activity activity,
			CameraPreview cameraPreview) {
		super(activity, cameraPreview);
	}

	@Override
	public int getNumCameras() {
		return 1;
	}

	@Override
	public Camera openCamera(int cameraType) {

		releaseCamera();

		// The current type is always rear, whatever cameraType was passed.
		mCurrentCameraType = CAMERA_REAR;
		mCamera = Camera.open();
		Camera.Parameters parameters = mCamera.getParameters();

		Size largest = null;

		// Same selection as the other cameras: a size is skipped if it is narrower or shorter than
		// the current pick, so 640x480, 1280x720 and 1024x768 yield 1280x720.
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

		// The argument has no effect, since the override below is empty.
		setCameraDisplayOrientation(-1);

		return mCamera;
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
	 * Get the rotation for the photo
	 */
	@Override
	public int getRotation(int orientation) {
		// No correction is applied; the caller's orientation is returned as the photo rotation.
		return orientation;
	}

}
