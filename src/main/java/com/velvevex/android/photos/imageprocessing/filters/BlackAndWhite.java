/*
 * Runs the native black-and-white effect. apply moves the bitmap's pixels through the native slot
 * chosen by type and back into that same bitmap object, then frees the slot.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * performs the 'BlackAndWhite' effect.
 *
 */
public class BlackAndWhite implements PhotoFilter {
  private static final String TAG = "BlackAndWhite";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreateBlackAndWhite(type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    // Comes last, after the processed pixels have been read back into source.
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  /**
   * Expects the image to be loaded into FILTER_FINAL already. It returns a fixed 0 rather than a
   * native result.
   */
  public int applyToFinal() throws ImageProcessingException {
    ImageProcessing.nativeCreateBlackAndWhite(PhotoType.FILTER_FINAL.asInt());
    return 0; // no error
  }
}
