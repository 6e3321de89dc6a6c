/*
 * Runs the native posterise routine with the constant 8. apply passes the bitmap through the
 * native slot for its type and back into the same object, then frees the slot.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * The Posterise filter.
 *
 */
public class Posterise implements PhotoFilter {
  private static final String TAG = "Posterise";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreatePosterise(8, type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  public int applyToFinal() throws ImageProcessingException {
    // Uses the same 8 as apply and returns the native call's int result as the status.
    return ImageProcessing.nativeCreatePosterise(8, PhotoType.FILTER_FINAL.asInt());
  }
}
