/*
 * Draws a blocky, pixelated version of a bitmap in Java. apply shrinks the image so its longer
 * side has NUM_SQUARES pixels, paints the original bitmap black, and fills one square per small
 * pixel with that pixel's colour. applyToFinal reads the FILTER_FINAL image from native memory,
 * runs apply on it and writes the result back.
 */
package com.velvevex.android.photos.imageprocessing.filters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;

/**
 * the 'EightBit' effect: creates a grid of squares with the
 * average colour of that area.
 *
 */
public class EightBit implements PhotoFilter {
  private static final String TAG = "EightBit";
  
  private static final int NUM_SQUARES = 64; // squares along the longer side
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    
    int w = source.getWidth();
    int h = source.getHeight();
    float aspectRatio = (float)w / (float)h;
    
    // 1 - downsample image so the longer side has NUM_SQUARES cells
    Bitmap smaller;
    float radius;
    // Square images fall to the else branch and get a 64x64 grid. The scaled size needs the
    // shorter side to be at least 1/64 of the longer, otherwise it truncates to 0 and
    // createScaledBitmap rejects it.
    if (w > h) {
      
      // landscape
      int height = (int)((float)NUM_SQUARES / aspectRatio);
      smaller = Bitmap.createScaledBitmap(source, NUM_SQUARES, height,  true);
      float unitsHigh = (float)h / (float)smaller.getHeight();
      // Here radius is half a cell's side. For 1600x1200, the grid is 64x48, each cell is 1200/48
      // = 25 pixels and radius is 12.5.
      radius = (unitsHigh / 2f);
    } else {
      
      // image is portrait
      int width = (int) ((float)NUM_SQUARES * aspectRatio);
      smaller = Bitmap.createScaledBitmap(source, width, NUM_SQUARES, true);
      float unitsWide = (float)w / (float)smaller.getWidth();
      radius = (unitsWide / 2f);
    }
    w = smaller.getWidth();
    h = smaller.getHeight();
    
    // 2 - create the new photo
    Canvas canvas = new Canvas(source);
    // source is overwritten in place, so it must be mutable. The black fill forms the seams
    // between squares.
    canvas.drawColor(Color.BLACK);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    for (int y = 0; y < h; y++) {
      // Cell centres sit at radius, 3*radius, 5*radius and so on. The same spacing is used on both
      // axes.
      float cy_upi = (float)y * (radius * 2f);
      cy_upi += radius;
      for (int x = 0; x < w; x++) {
        float cx_upi = (float)x * (radius * 2f);
        cx_upi += radius;
        // Each square spans 2*(radius-0.5) pixels, so 24 pixels for radius 12.5, which leaves a
        // 1-pixel black seam.
        paint.setColor(smaller.getPixel(x, y));
        
        // draw a rect around the given x/y coordinates
        canvas.drawRect(cx_upi - (radius - 0.5f), 
            cy_upi - (radius - 0.5f), 
            cx_upi + (radius - 0.5f), 
            cy_upi + (radius - 0.5f), 
            paint);
      }
    }
    
    // Recycled only after every getPixel read has finished.
    smaller.recycle();
    
    return source;
  }
  
  public int applyToFinal() throws ImageProcessingException {
    int w = ImageProcessing.nativeGetWidth(PhotoType.FILTER_FINAL.asInt());
    int h = ImageProcessing.nativeGetHeight(PhotoType.FILTER_FINAL.asInt());
    
    // Pixels must be pulled from native before apply paints over them. The type passed to apply is
    // not used by its drawing.
    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    ImageProcessing.setOriginalPixelsFromNative(bm, PhotoType.FILTER_FINAL);
    bm = apply(bm, PhotoType.FILTER_FINAL);
    ImageProcessing.setProcessedPixelsIntoNative(bm, PhotoType.FILTER_FINAL);
    
    return 0; // no error
  }
}
