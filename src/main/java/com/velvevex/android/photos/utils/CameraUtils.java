package com.velvevex.android.photos.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.velvevex.android.photos.imageprocessing.ImageProcessing;

import java.io.Closeable;
import java.io.IOException;

/**
 * Helpers for the older version's in-app camera: closing streams, reading the EXIF rotation and
 * turning JPEG data into a bounded, upright bitmap.
 */
public final class CameraUtils {

	private CameraUtils() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	public static void closeSilently(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 90, 180 or 270 for the matching EXIF rotation tags, otherwise 0.
	 */
	public static int getExifOrientation(String filepath) {
		return ImageProcessing.getExifOrientation(filepath);
	}

	/**
	 * Returns the bitmap turned clockwise by the given degrees. The source is recycled when a new
	 * bitmap replaces it; without memory for the copy the source is returned unturned.
	 */
	public static Bitmap rotate(Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
			try {
				Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				if (rotated != b) {
					b.recycle();
					b = rotated;
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Decodes JPEG data, halving the size until the bitmap holds at most maxNumOfPixels pixels.
	 * Returns null when the data cannot be decoded or memory runs out.
	 */
	public static Bitmap makeBitmap(byte[] jpegData, int maxNumOfPixels) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int sampleSize = 1;
			while ((long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) > maxNumOfPixels) {
				sampleSize *= 2;
			}
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}
}
