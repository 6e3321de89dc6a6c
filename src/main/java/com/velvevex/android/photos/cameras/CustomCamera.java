/*
 * Defines the shared state and contract for device-specific camera wrappers. Each subclass opens a
 * Camera for a rear or front type, records that type in mCurrentCameraType, and answers
 * flash-mode, display-orientation and photo-rotation queries using the held Camera, Activity and
 * CameraPreview.
 */
package com.velvevex.android.photos.cameras;

import android.app.Activity;
import android.hardware.Camera;

import com.velvevex.android.photos.views.CameraPreview;

import java.util.List;

public abstract class CustomCamera {

	/**
	 * Camera types passed to openCamera and returned by getCameraType.
	 */
	public static final int CAMERA_REAR = 0;
	public static final int CAMERA_FRONT = 1;

	protected int mCurrentCameraType;
	protected Camera mCamera = null;
	protected CameraPreview mCameraPreview = null;

	protected Activity mActivity = null;

	public CustomCamera(Activity activity, CameraPreview cameraPreview) {
		mActivity = activity;
		mCameraPreview = cameraPreview;
	}

	/**
	 * Subclasses call this first in openCamera, so any previously opened camera is freed before
	 * another is opened.
	 */
	protected void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
		}
	}

	public int getCameraType() {
		return mCurrentCameraType;
	}

	public abstract Camera openCamera(int cameraType);

	public abstract int getNumCameras();

	public abstract List<String> getSupportedFlashModes();

	public abstract void setCameraDisplayOrientation(int cameraId);

	/**
	 * Get the rotation for the photo
	 */
	public abstract int getRotation(int orientation);


}
