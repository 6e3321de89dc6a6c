/*
 * Runs the native Ansel effect. apply hands the bitmap to the native slot for its PhotoType, runs
 * the effect there, reads the result back into the same bitmap and frees the slot.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * performs the 'Ansel' effect.
 *
 */
public class Ansel implements PhotoFilter {
  private static final String TAG = "Ansel";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreateAnsel(type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  /**
   * Works on the pixels already held in the FILTER_FINAL slot and leaves them there. Nothing is
   * passed in, read back or freed here, and the status is not taken from the native call.
   */
  public int applyToFinal() throws ImageProcessingException {
    ImageProcessing.nativeCreateAnsel(PhotoType.FILTER_FINAL.asInt());
    return 0; // no error
  }
}
