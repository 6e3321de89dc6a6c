/*
 * Rotates pixels a quarter turn on the native side. The bitmap overload loads the processed
 * pixels, rotates them natively, swaps the input for a new bitmap with the same config and swapped
 * dimensions to receive the result, and frees native memory. The type-only overload rotates data
 * that is already loaded.
 */
package com.velvevex.android.photos.imageprocessing.transformations;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;
import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter;

public class Rotate90Transformation extends Transformation {
    private static final String TAG = "Rotate90Transformation";

    public Rotate90Transformation() {
        super(Type.ROTATE_90);
    }

    @Override
    public Bitmap apply(Bitmap bitmap, PhotoFilter.PhotoType type) throws ImageProcessingException {
        ImageProcessing.setProcessedPixelsIntoNative(bitmap, type);
        ImageProcessing.nativeRotate90(type.asInt());
        // swap our bitmap's width and height
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Size and config are read before recycle, because the recycled bitmap must not be used
        // afterwards; callers must keep only the returned bitmap.
        Bitmap.Config config = bitmap.getConfig();
        bitmap.recycle();
        // A 400x300 input gives a 300x400 bitmap, which matches the rotated native buffer.
        bitmap = Bitmap.createBitmap(height, width, config);
        ImageProcessing.setProcessedPixelsFromNative(bitmap, type);
        ImageProcessing.nativeReleaseMemory(type.asInt());
        return bitmap;
    }

	@Override
	public void apply(PhotoFilter.PhotoType type) throws ImageProcessingException {
        ImageProcessing.nativeRotate90(type.asInt());
	}
}
