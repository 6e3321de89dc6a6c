package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;

import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * interface for filters.
 *
 */
public interface PhotoFilter {
  
  public enum PhotoType {
    FILTER_THUMB(0),
    FILTER_PREVIEW(1),
    FILTER_FINAL(2);
    
    private static final String TAG = "Filter";
    
    /**
     * The native calls receive this value, not ordinal(). Changing a number changes which native
     * slot is used.
     */
    private int mIntValue;
    
    private PhotoType(int intValue) {
      mIntValue = intValue;
    }
    
    public int asInt() {
      return mIntValue;
    }
  }
  
  /**
   * The implementations here alter source in place and return that same bitmap.
   */
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException;
  
  /**
   * Apply the filter to the 'final' image - the one you'd normally take to save to disk.
   * 
   * Note: the image will have been loaded into 'final' before this is applied.
   */
  public int applyToFinal() throws ImageProcessingException;
}
