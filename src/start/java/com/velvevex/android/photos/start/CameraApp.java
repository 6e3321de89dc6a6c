package com.velvevex.android.photos.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * The device's camera, which Robolectric lacks: the camera feature and a camera app whose activity
 * answers ACTION_IMAGE_CAPTURE, registered with the package manager. Whoever plays that app answers
 * its intent as it would: writes the photo to EXTRA_OUTPUT and returns RESULT_OK.
 */
public final class CameraApp {

	public static final ComponentName CAMERA = new ComponentName("com.example.camera", "com.example.camera.Capture");

	private CameraApp() {
	}

	public static void install(Application app, ComponentName camera) {
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		packageManager.addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		packageManager.addIntentFilterForActivity(camera, capture);
	}
}
