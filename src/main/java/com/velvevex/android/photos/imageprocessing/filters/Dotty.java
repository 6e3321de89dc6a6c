/*
 * Draws a dot-grid version of a bitmap in Java. apply shrinks the image so its longer side has
 * NUM_DOTS pixels, paints the original bitmap black, and draws one circle per small pixel in that
 * pixel's colour. applyToFinal reads the FILTER_FINAL image out of native memory into a bitmap,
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
 * the 'Dotty' effect: converts the photo to a grid of dots in the
 * average colour of each cell.
 *
 */
public class Dotty implements PhotoFilter {
  private static final String TAG = "Dotty";
  
  private static final int NUM_DOTS = 64; // dots along the longer side
  
  public Bitmap apply(Bitmap source, PhotoType type) throws ImageProcessingException {
    
    int w = source.getWidth();
    int h = source.getHeight();
    float aspectRatio = (float)w / (float)h;
    
    // 1 - downsample image so the longer side has NUM_DOTS cells
    Bitmap smaller;
    float radius;
    // Square images take the else branch and get a 64x64 grid. In the landscape case, 1600x1200
    // gives aspect 1.333, a 64x48 grid, unitsHigh 1200/48 = 25 and radius 12.5.
    if (w > h) {
      int height = (int)((float)NUM_DOTS / aspectRatio);
      smaller = Bitmap.createScaledBitmap(source, NUM_DOTS, height,  true);
      float unitsHigh = (float)h / (float)smaller.getHeight();
      radius = (unitsHigh / 2f);
    } else {
      
      // image is portrait
      int width = (int) ((float)NUM_DOTS * aspectRatio);
      smaller = Bitmap.createScaledBitmap(source, width, NUM_DOTS, true);
      float unitsWide = (float)w / (float)smaller.getWidth();
      radius = (unitsWide / 2f);
    }
    w = smaller.getWidth();
    h = smaller.getHeight();
    
    // 2 - create the new photo
    Canvas canvas = new Canvas(source);
    // The Canvas draws straight over source, so source must be a mutable bitmap. The black fill is
    // what shows between the dots.
    canvas.drawColor(Color.BLACK);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    for (int y = 0; y < h; y++) {
      // Centres fall at odd multiples of radius, such as 12.5, 37.5 and 62.5 for radius 12.5. The
      // same radius spaces both axes.
      float cy_upi = (float)y * (radius * 2f);
      cy_upi += radius;
      for (int x = 0; x < w; x++) {
        float cx_upi = (float)x * (radius * 2f);
        cx_upi += radius;
        paint.setColor(smaller.getPixel(x, y));
        // Drawing at radius minus half a pixel leaves a thin black gap between neighbouring dots.
        canvas.drawCircle(cx_upi, cy_upi, radius - 0.5f, paint);
      }
    }
    
    // Safe to recycle only here, after the last getPixel read.
    smaller.recycle();
    
    return source;
  }
  
  public int applyToFinal() throws ImageProcessingException {
    int w = ImageProcessing.nativeGetWidth(PhotoType.FILTER_FINAL.asInt());
    int h = ImageProcessing.nativeGetHeight(PhotoType.FILTER_FINAL.asInt());
    
    // createBitmap returns a mutable bitmap, which apply's Canvas needs. The pixels must be
    // fetched from native before apply draws over them.
    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    ImageProcessing.setOriginalPixelsFromNative(bm, PhotoType.FILTER_FINAL);
    bm = apply(bm, PhotoType.FILTER_FINAL);
    ImageProcessing.setProcessedPixelsIntoNative(bm, PhotoType.FILTER_FINAL);
    
    return 0; // no error
  }
}
