package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

/**
 * represents the original, unmodified photo.
 *
 */
public class Original implements PhotoFilter {
  private static final String TAG = "Original";
  
  /**
   * Returns source untouched and never touches native memory.
   */
  public Bitmap apply(Bitmap source, PhotoType type)  {
    // does nothing
    return source;
  }
  
  /**
   * Leaves the final slot's pixels exactly as loaded.
   */
  public int applyToFinal() {
    // does nothing
    return 0; // no error
  }
}
