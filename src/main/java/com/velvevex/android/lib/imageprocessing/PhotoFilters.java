/*
 * Declares the Java entry points into the native bitmap-filters library. Pixel rows go in and out
 * as int arrays, and only the read calls take a y index. The filter and resample calls pass no
 * pixels, so the image is held on the native side between calls.
 */
package com.velvevex.android.lib.imageprocessing;

public class PhotoFilters {
	
	static {
		// The library is loaded when the class is initialized, so it is in place before any native
		// method is first bound.
		System.loadLibrary("bitmap-filters");
	}
	
	/**
	 * Being static synchronized, each call holds the PhotoFilters class lock, so only one runs at
	 * a time; a sequence of calls is not atomic.
	 */
	public static synchronized native void nativeInitMemory(int width, int height);
	public static synchronized native void nativeSetOriginalRow(int[] rowPixels);
	public static synchronized native void nativeGetOriginalRow(int y, int[] rowPixels);
	public static synchronized native void nativeCreateBlackAndWhite();
	public static synchronized native void nativeCreateSepia();
	public static synchronized native void nativeCreateCyano();
	public static synchronized native void nativeCreateYellow();
	public static synchronized native void nativeCreateMagenta();
	public static synchronized native void nativeCreateVintage();
	public static synchronized native void nativeCreateRetro();
	public static synchronized native void nativeCreateInstafix();
	public static synchronized native void nativeCreateLomo(float v1, float v2, float alpha);
	public static synchronized native void nativeCreateFisheye();
	public static synchronized native void nativeCreatePrintRoom();
	public static synchronized native void nativeGetProcessedRow(int y, int[] rowPixels);
	public static synchronized native void nativeResampleBicubic(int nw, int nh);
	public static synchronized native void nativeGetResampledRow(int y, int[] rowPixels);
	public static synchronized native void nativeReleaseResampleMemory();
}
