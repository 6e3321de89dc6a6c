/*
 * Static helpers for facts about the device and the installed package. The version lookups go
 * through getPackageInfo, which returns null when the package cannot be found, and each caller
 * turns that null into a default value.
 */
package com.velvevex.android.photos.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.velvevex.android.photos.LightboxPhotosApplication;

/**
 * Facts about the device and this installed package.
 */
public final class AndroidUtils {

	/**
	 * Throws, so even a reflective call cannot create an instance.
	 */
	private AndroidUtils() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	public static boolean isDebuggable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		// Returns an empty string instead of null when the package info cannot be read.
		return info == null ? "" : info.versionName;
	}

	/**
	 * Reads the version code through the application's global context.
	 */
	public static int getVersionCode() {
		PackageInfo info = getPackageInfo(LightboxPhotosApplication.getGlobalApplicationContext());
		// Returns -1 when the package info cannot be read, since this method has no Context
		// parameter and uses the global one.
		return info == null ? -1 : info.versionCode;
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(LightboxPhotosApplication.getGlobalApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceInfo() {
		// Example shape: "Android SDK: 19 version: 4.4 Manufacturer: X Model: Y", built from the
		// Build fields.
		return "Android SDK: " + Build.VERSION.SDK_INT + " version: " + Build.VERSION.RELEASE
				+ " Manufacturer: " + Build.MANUFACTURER + " Model: " + Build.MODEL;
	}

	public static boolean hasCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Needs the view's window token, so the view should be attached to a window. Flag 0
		// requests the hide with no extra conditions.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 asks for the basic package info, which is enough for versionName and
			// versionCode.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
