/*
 * Runs the same native Lomo routine as Lomo, but with arguments 1.0, 0.7 and 0.45 instead of three
 * 0.75s. apply passes the bitmap through the slot for its PhotoType and back into the same object.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * Performs the 'RedScale' effect - using the 'Lomo' filter with red coefficients.
 *
 */
public class RedScale implements PhotoFilter {
  private static final String TAG = "RedScale";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreateLomo(1.0f, 0.7f, 0.45f, type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  /**
   * Uses the same three values as apply so the final image matches the preview. It works on
   * FILTER_FINAL in place.
   */
  public int applyToFinal() throws ImageProcessingException {
    ImageProcessing.nativeCreateLomo(1.0f, 0.7f, 0.45f, PhotoType.FILTER_FINAL.asInt());
    return 0; // no error
  }
}
