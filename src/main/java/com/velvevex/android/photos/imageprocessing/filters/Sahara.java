/*
 * Runs the native Sahara effect. apply sends the bitmap through the native slot for its PhotoType
 * and back into the same bitmap, then releases the slot, and applyToFinal processes FILTER_FINAL
 * in place.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * performs the 'Sahara' effect.
 *
 */
public class Sahara implements PhotoFilter {
  private static final String TAG = "Sahara";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreateSahara(type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  public int applyToFinal() throws ImageProcessingException {
    // The native call's int result becomes the returned status.
    return ImageProcessing.nativeCreateSahara(PhotoType.FILTER_FINAL.asInt());
  }
}
