/*
 * Runs the native HDR effect. apply carries the bitmap through the native slot for its PhotoType
 * and back into the same object before freeing the slot, and applyToFinal processes FILTER_FINAL
 * in place.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * The HDR filter
 *
 */
public class HDR implements PhotoFilter {
  private static final String TAG = "HDR";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreateHDR(type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  public int applyToFinal() throws ImageProcessingException {
    // The native call's int result is returned directly as the status rather than a fixed 0.
    return ImageProcessing.nativeCreateHDR(PhotoType.FILTER_FINAL.asInt());
  }
}
