/*
 * Wraps a native image-processing library, loaded when the class initialises, and moves pixels
 * between Android bitmaps or ARGB int arrays and native buffers. The usual sequence is
 * nativeInitMemory for the image size, a set call to copy pixels in, native work such as a
 * rotation, a get call to copy pixels back, then nativeReleaseMemory, with the same
 * photoType.asInt() passed throughout. makeBitmapMutable and rotate run that whole sequence and
 * may recycle the bitmap they were given, so callers must use the returned bitmap.
 * getExifOrientation reads a file's rotation in degrees.
 */
package com.velvevex.android.photos.imageprocessing;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter.PhotoType;

import java.io.IOException;

public class ImageProcessing {
	
	private static final String TAG = "ImageProcessing";
	
	/**
	 * Only status 0 counts as success: checkError throws for any other value, including values
	 * outside 1 to 7.
	 */
	public static final int MEMORY_OK = 0;
	public static final int INT_ARRAY_ERROR = 1;
	public static final int DOUBLE_ARRAY_ERROR = 2;
	public static final int UCHAR_ARRAY_ERROR = 3;
	public static final int FLOAT_ARRAY_ERROR = 4;
	public static final int INIT_MEMORY_ERROR = 5;
	public static final int JNI_GET_INT_ARRAY_ERROR = 6;
	public static final int JNI_GET_CHAR_ARRAY_ERROR = 7;
		
	static {
		// Runs once at class initialisation, before any native method below can be called.
		System.loadLibrary("imageprocessing");
	}
	
	/**
	 * Sizes native memory to the bitmap, then copies it one row at a time through a buffer of
	 * width ints; a 4000x3000 bitmap needs 4000 ints here rather than 12,000,000.
	 */
	public static void setOriginalPixelsIntoNative(Bitmap inPlaceBitmap, PhotoType photoType) throws ImageProcessingException {
		if(inPlaceBitmap == null || inPlaceBitmap.isRecycled()) {
			throw new ImageProcessingException("bitmap null or recycled");
		}
		final int width = inPlaceBitmap.getWidth();
		final int height = inPlaceBitmap.getHeight();
		// Must precede any row transfer; a nonzero status throws before any pixel is copied.
		final int status = nativeInitMemory(width, height, photoType.asInt());
		checkError("Failed in setOriginalPixelsIntoNative", status);
		int[] pixels = new int[width];
		for(int y = 0; y < height; y++) {
			inPlaceBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			nativeSetOriginalRow(pixels, photoType.asInt());
		}
	}
	
	public static void setOriginalPixelsIntoNative(int[] argb, int width, int height, PhotoType photoType) throws ImageProcessingException {
		// Checks only the product, so a 100-element array passes as 10x10 or as 20x5.
		if(argb.length != width * height) {
			throw new ImageProcessingException("pixels.length != width * height");
		}
		final int status = nativeInitMemory(width, height, photoType.asInt());
		checkError("Failed in setOriginalPixelsIntoNative", status);	
		// Unlike the bitmap overload, the whole array goes across in one native call.
		nativeSetOriginalPixels(argb, photoType.asInt());
	}
	
	public static void setProcessedPixelsIntoNative(int[] argb, int width, int height, PhotoType photoType) throws ImageProcessingException {
		if(argb.length != width * height) {
			throw new ImageProcessingException("pixels.length != width * height");
		}
		final int status = nativeInitMemory(width, height, photoType.asInt());
		checkError("Failed in setProcessedPixelsIntoNative", status);
		int[] pixels = new int[width];
		for(int y = 0; y < height; y++) {
			// Copies row y, starting at y * width, into the row buffer; with width 640, row 2
			// starts at index 1280.
			System.arraycopy(argb, y * width, pixels, 0, width);
			nativeSetProcessedRow(pixels, photoType.asInt());
		}
	}
	
	public static void setProcessedPixelsIntoNative(Bitmap inPlaceBitmap, PhotoType photoType) throws ImageProcessingException {
		if(inPlaceBitmap == null || inPlaceBitmap.isRecycled()) {
			throw new ImageProcessingException("bitmap null or recycled");
		}
		final int width = inPlaceBitmap.getWidth();
		final int height = inPlaceBitmap.getHeight();
		final int status = nativeInitMemory(width, height, photoType.asInt());
		checkError("Failed in setProcessedPixelsIntoNative", status);
		int[] pixels = new int[width];
		for(int y = 0; y < height; y++) {
			inPlaceBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			nativeSetProcessedRow(pixels, photoType.asInt());
		}
	}
	
	/**
	 * Does not call nativeInitMemory: native memory must already hold a processed image whose size
	 * matches this bitmap, and the bitmap must be mutable, since Bitmap.setPixels throws
	 * IllegalStateException on an immutable bitmap.
	 */
	public static void setProcessedPixelsFromNative(Bitmap inPlaceBitmap, PhotoType photoType) throws ImageProcessingException {
		if(inPlaceBitmap == null || inPlaceBitmap.isRecycled()) {
			throw new ImageProcessingException("bitmap null or recycled");
		}
		final int width = inPlaceBitmap.getWidth();
		final int height = inPlaceBitmap.getHeight();
		int[] pixels = new int[width];
		for(int y = 0; y < height; y++) {
			nativeGetProcessedRow(y, pixels, photoType.asInt()); 
			inPlaceBitmap.setPixels(pixels, 0, width, 0, y, width, 1);
		}
	}
	
	public static void setOriginalPixelsFromNative(Bitmap inPlaceBitmap, PhotoType photoType) throws ImageProcessingException {
		if(inPlaceBitmap == null || inPlaceBitmap.isRecycled()) {
			throw new ImageProcessingException("bitmap null or recycled");
		}
		final int width = inPlaceBitmap.getWidth();
		final int height = inPlaceBitmap.getHeight();
		int[] pixels = new int[width];
		for(int y = 0; y < height; y++) {
			nativeGetOriginalRow(y, pixels, photoType.asInt());
			inPlaceBitmap.setPixels(pixels, 0, width, 0, y, width, 1);
		}
	}
	
	/**
	 * An immutable bitmap cannot take setPixels, so its pixels go through native memory into a new
	 * bitmap of the same size and Config; a mutable bitmap is returned as is with no native work.
	 * The argument must not be null.
	 */
	public static Bitmap makeBitmapMutable(Bitmap bitmap, PhotoType photoType) throws ImageProcessingException {
		if(bitmap.isMutable() == false) {
			setOriginalPixelsIntoNative(bitmap, photoType);
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			final Bitmap.Config config = bitmap.getConfig();
			// The old bitmap is recycled before the new one is allocated, so both are not held at
			// once; the caller's original reference becomes unusable.
			bitmap.recycle();
			bitmap = Bitmap.createBitmap(width, height, config);
			setOriginalPixelsFromNative(bitmap, photoType);
			// Frees the native copy once the pixels are back in the new bitmap.
			nativeReleaseMemory(photoType.asInt());
		}
		return bitmap;
	}
	
	/**
	 * Holds the four right-angle rotations that rotate supports.
	 */
	public static enum RotateAngle {
		ANGLE_0(0),
		ANGLE_90(90),
		ANGLE_180(180),
		ANGLE_270(270);
		
		int mAngle;
		
		RotateAngle(int angle) {
			mAngle = angle;
		}
		
		/**
		 * Any angle other than exactly 0, 90, 180 or 270, such as 45 or -90, maps to ANGLE_0,
		 * which rotate treats as no change.
		 */
		public static RotateAngle fromIntAngle(int angle) {
			for (RotateAngle e : values()) {
				if(e.mAngle == angle) return e;
			}
			return ANGLE_0;
		}
	}
	
	/**
	 * ANGLE_0 returns the same bitmap and touches no native memory; each other angle rotates in
	 * native memory, recycles the input and returns a new bitmap.
	 */
	public static Bitmap rotate(Bitmap bitmap, RotateAngle angle, PhotoType photoType) throws ImageProcessingException {
		if(angle == RotateAngle.ANGLE_0) {
			// no-op
		} else if(angle == RotateAngle.ANGLE_90) {
			setOriginalPixelsIntoNative(bitmap, photoType);
			nativeRotate90(photoType.asInt());
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			final Bitmap.Config config = bitmap.getConfig();
			bitmap.recycle();
			// A quarter turn swaps the sides: a 640x480 input becomes a 480x640 bitmap, the shape
			// rows are then read back into.
			bitmap = Bitmap.createBitmap(height, width, config);
			setOriginalPixelsFromNative(bitmap, photoType);
			nativeReleaseMemory(photoType.asInt());
		} else if(angle == RotateAngle.ANGLE_180) {
			setOriginalPixelsIntoNative(bitmap, photoType);
			nativeRotate180(photoType.asInt());
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			final Bitmap.Config config = bitmap.getConfig();
			bitmap.recycle();
			// A half turn keeps width and height unchanged.
			bitmap = Bitmap.createBitmap(width, height, config);
			setOriginalPixelsFromNative(bitmap, photoType);
			nativeReleaseMemory(photoType.asInt());
		} else if(angle == RotateAngle.ANGLE_270) {
			setOriginalPixelsIntoNative(bitmap, photoType);
			nativeRotate270(photoType.asInt());
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			final Bitmap.Config config = bitmap.getConfig();
			bitmap.recycle();
			// Like the 90 case, the new bitmap has width and height swapped.
			bitmap = Bitmap.createBitmap(height, width, config);
			setOriginalPixelsFromNative(bitmap, photoType);
			nativeReleaseMemory(photoType.asInt());
		}
		return bitmap;
	}	
	
	/**
	 * Returns only 0, 90, 180 or 270, the angles RotateAngle.fromIntAngle recognises. An
	 * unreadable file prints its stack trace and gives 0; a missing orientation tag, normal
	 * orientation or any flipped or transposed orientation also gives 0.
	 */
	public static int getExifOrientation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (exif != null) {
			final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch(orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degree = 270;
						break;
				}
			}
		}
		return degree;
	}
	
	/**
	 * Turns a native status into an exception carrying the code, which callers can read back with
	 * getErrorCode.
	 */
	private static void checkError(String tag, int status) throws ImageProcessingException {
		if(status != MEMORY_OK) {
			throw new ImageProcessingException(tag, status);
		}
	}
	
    /**
     * Bindings into the library loaded above; each takes photoType.asInt() as its last argument,
     * and the Java methods above pass the same value throughout one init, transfer and release
     * sequence.
     */
    public static native void nativeSetOriginalPixels(int[] pixels, int phototypeInt);
    public static native void nativeSetOriginalRow(int[] row, int phototypeInt);
    public static native void nativeSetProcessedRow(int[] row, int phototypeInt);
    public static native int nativeInitMemory(int width, int height, int phototypeInt);
    public static native void nativeGetProcessedRow(int rowIndex, int[] row, int phototypeInt);
    public static native void nativeGetOriginalRow(int rowIndex, int[] row, int phototypeInt);
    public static native int nativeGetResizedProcessed(int newWidth, int newHeight, int[] row, int phototypeInt);
    public static native int nativeGetResizedOriginal(int newWidth, int newHeight, int[] row, int phototypeInt);
    public static native int nativeReleaseMemory(int phototypeInt);
    public static native int nativeResizeOriginal(int newWidth, int newHeight, int phototypeInt);
    public static native int nativeResizeProcessed(int newWidth, int newHeight, int phototypeInt);
    public static native int nativeLoadJPEG(byte[] array, int arrayLength);
    public static native int nativeRotate90(int phototypeInt);
    public static native int nativeRotate180(int phototypeInt);
    public static native int nativeRotate270(int phototypeInt);
    public static native void nativeFlipHorizontally(int phototypeInt);
    public static native int nativeGetWidth(int phototypeInt);
    public static native int nativeGetHeight(int phototypeInt);
    public static native int nativeCrop(float percentX, float percentY,
			float percentWidth, float percentHeight, int phototypeInt);
    
    // Filters
    public static native void nativeCreateInstafix(int phototypeInt);	
	public static native void nativeCreateBlackAndWhite(int phototypeInt);
	public static native void nativeCreateSepia(int phototypeInt);
	public static native void nativeCreateCyano(int phototypeInt);
	public static native void nativeCreateTestino(int phototypeInt);
	public static native void nativeCreateRetro(int phototypeInt);	
	public static native void nativeCreateVintage(int phototypeInt);
	public static native void nativeCreateFisheye(int phototypeInt);
	public static native void nativeCreateAnsel(int phototypeInt);	
	public static native int nativeCreateHDR(int phototypeInt);
	public static native int nativeCreateWarhol(int steps, int phototypeInt);	
	public static native int nativeCreatePosterise(int levels, int phototypeInt);
	/**
	 * These two are static synchronized, so calls to them hold the ImageProcessing class lock and
	 * never run at the same time as each other.
	 */
	public static synchronized native void nativeCreateGeorgia(int phototypeInt);
	public static synchronized native int nativeCreateSahara(int phototypeInt);
	public static native void nativeCreateLomo(float vignette, float percX, float percY, int phototypeInt);
}
