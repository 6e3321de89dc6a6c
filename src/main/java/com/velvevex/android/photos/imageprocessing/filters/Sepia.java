/*
 * Runs the native sepia effect. apply routes the bitmap's pixels through the slot selected by type
 * and back into the same object, then frees that slot.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * performs the 'Sepia' effect.
 *
 */
public class Sepia implements PhotoFilter {
  private static final String TAG = "Sepia";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreateSepia(type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  /**
   * Processes the pixels already loaded in FILTER_FINAL, without copying or freeing them. The
   * result is always 0.
   */
  public int applyToFinal() throws ImageProcessingException {
    ImageProcessing.nativeCreateSepia(PhotoType.FILTER_FINAL.asInt());
    return 0; // no error
  }
}
