/*
 * Runs the native vintage routine. apply takes the bitmap through the native slot for its
 * PhotoType and back into the same object, then frees the slot, and applyToFinal acts on
 * FILTER_FINAL in place.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * performs the 'Portia' effect - same as 'Vintage'.
 *
 */
public class Portia implements PhotoFilter {
  private static final String TAG = "Portia";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreateVintage(type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  /**
   * No pixels are transferred or freed here, and a fixed 0 is returned.
   */
  public int applyToFinal() throws ImageProcessingException {
    ImageProcessing.nativeCreateVintage(PhotoType.FILTER_FINAL.asInt());
    return 0; // no error
  }
}
