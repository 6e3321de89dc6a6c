/*
 * Runs the native Cyano effect. apply sends the bitmap through the slot for its PhotoType and
 * returns the same object with its processed pixels, and applyToFinal works on the FILTER_FINAL
 * slot in place.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * performs the 'Cyano' effect.
 *
 */
public class Cyano implements PhotoFilter {
  private static final String TAG = "Cyano";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreateCyano(type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  /**
   * Does no pixel transfer or release here. The final image must already sit in the FILTER_FINAL
   * slot.
   */
  public int applyToFinal() throws ImageProcessingException {
    ImageProcessing.nativeCreateCyano(PhotoType.FILTER_FINAL.asInt());
    return 0; // no error
  }
}
