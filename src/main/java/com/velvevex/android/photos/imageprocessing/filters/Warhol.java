/*
 * Runs the native Warhol routine with the constant 5. apply passes the bitmap through the slot
 * chosen by type, reads the result back into the same object and frees the slot.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * Performs the 'Warhol' effect.
 *
 */
public class Warhol implements PhotoFilter {
  private static final String TAG = "Warhol";
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    
    ImageProcessing.setOriginalPixelsIntoNative(source, type);
    ImageProcessing.nativeCreateWarhol(5, type.asInt());
    ImageProcessing.setProcessedPixelsFromNative(source, type);
    ImageProcessing.nativeReleaseMemory(type.asInt());
    return source;
  }
  
  public int applyToFinal() throws ImageProcessingException {
    // Passes the same 5 as apply and returns the native call's int result as the status.
    return ImageProcessing.nativeCreateWarhol(5, PhotoType.FILTER_FINAL.asInt());
  }
}
