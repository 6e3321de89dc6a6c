/*
 * Runs a lomo-style effect on the native side with the fixed factors 0.9, 1.0 and 0.85. apply
 * loads the bitmap's original pixels into native memory, runs the effect, copies the processed
 * pixels back into the same bitmap and frees native memory.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

public class XPro implements PhotoFilter {
	private static final String TAG = "XPro";

    @Override
    public Bitmap apply(Bitmap bitmap, PhotoType type) throws ImageProcessingException {
    	ImageProcessing.setOriginalPixelsIntoNative(bitmap, type);

    	ImageProcessing.nativeCreateLomo(0.9f, 1.0f, 0.85f, type.asInt());
    	
    	ImageProcessing.setProcessedPixelsFromNative(bitmap, type);
    	ImageProcessing.nativeReleaseMemory(type.asInt());
    	return bitmap;
    }

	@Override
	public int applyToFinal() throws ImageProcessingException {
    	// Loads and frees nothing, so FILTER_FINAL pixels must already be in native memory; it
    	// returns 0 whatever the native call does.
    	ImageProcessing.nativeCreateLomo(0.9f, 1.0f, 0.85f, PhotoType.FILTER_FINAL.asInt());
    	return 0;
	}
}
