/*
 * Declares a second set of bindings to the same native library, matching PhotoFilters except that
 * resample dimensions go to nativeInitResampleMemory, resampling takes no arguments, and three
 * rotation calls are added.
 */
package com.velvevex.android.lib.imageprocessing;

public class PhotoFiltersForService {
	
	static {
		
		// A library already loaded by the same class loader is not loaded again, so loading it
		// here as well as in PhotoFilters is harmless.
		System.loadLibrary("bitmap-filters");
	}
	
	/**
	 * These methods lock PhotoFiltersForService.class, not PhotoFilters.class, so calls made
	 * through the two classes are not serialized against each other.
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
	public static synchronized native void nativeInitResampleMemory(int width, int height);
	public static synchronized native void nativeResampleBicubic();
	public static synchronized native void nativeRotate90();
	public static synchronized native void nativeRotate180();
	public static synchronized native void nativeRotate270();
	public static synchronized native void nativeGetResampledRow(int y, int[] rowPixels);
	public static synchronized native void nativeReleaseResampleMemory();
}
