/*
 * Runs the native Lomo routine with three equal arguments of 0.75. apply passes the bitmap through
 * the slot for its PhotoType and back into the same object, and applyToFinal works on
 * FILTER_FINAL.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/*
 * LOMO Filter
 */
public class Lomo implements PhotoFilter {
  private static final String TAG = "Lomo";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    // The same three values are used in applyToFinal, so preview and final get identical settings.
    ImageProcessing.nativeCreateLomo(0.75f, 0.75f, 0.75f, type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  public int applyToFinal() throws ImageProcessingException {
    ImageProcessing.nativeCreateLomo(0.75f, 0.75f, 0.75f, PhotoType.FILTER_FINAL.asInt());
    return 0; // no error
  }
}
