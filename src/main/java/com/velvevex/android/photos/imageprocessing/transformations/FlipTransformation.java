/*
 * Mirrors pixels horizontally on the native side. The bitmap overload loads the bitmap's processed
 * pixels into native memory, flips them, writes them back into the same bitmap, whose size does
 * not change, and then frees native memory. The type-only overload flips whatever native data is
 * already loaded for that type.
 */
package com.velvevex.android.photos.imageprocessing.transformations;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;
import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter;

public class FlipTransformation extends Transformation {
    private static final String TAG = "FlipTransformation";

    public FlipTransformation() {
        super(Type.FLIP);
    }

    @Override
    public Bitmap apply(Bitmap bitmap, PhotoFilter.PhotoType type) throws ImageProcessingException {
        ImageProcessing.setProcessedPixelsIntoNative(bitmap, type);
        ImageProcessing.nativeFlipHorizontally(type.asInt());
        ImageProcessing.setProcessedPixelsFromNative(bitmap, type);
        // Release comes only after the copy back, because that copy reads the native buffer.
        ImageProcessing.nativeReleaseMemory(type.asInt());
        return bitmap;
    }

    @Override
	public void apply(PhotoFilter.PhotoType type) throws ImageProcessingException {
		ImageProcessing.nativeFlipHorizontally(type.asInt());
	}
}
