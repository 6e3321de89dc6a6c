package com.velvevex.android.photos.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.velvevex.android.photos.LightboxPhotosApplication;

/**
 * Conversions between density-independent and real pixels.
 */
public final class ResUtils {

	private ResUtils() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	/**
	 * Pixels of the given dips on the screen, through the application's global context.
	 */
	public static int dpToPx(float dp) {
		DisplayMetrics metrics = LightboxPhotosApplication.getGlobalApplicationContext().getResources().getDisplayMetrics();
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}

	/**
	 * Dips of the given pixels on the screen, through the application's global context.
	 */
	public static int pxToDp(int px) {
		DisplayMetrics metrics = LightboxPhotosApplication.getGlobalApplicationContext().getResources().getDisplayMetrics();
		return Math.round(px / metrics.density);
	}

	/**
	 * The metrics of the default display, whose widthPixels is the full screen width.
	 */
	public static DisplayMetrics getDefaultDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
