package com.velvevex.android.photos.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoding, scaling and writing of bitmaps.
 */
public final class BitmapUtils {

	/**
	 * Side of the square thumbnail of a user photo, in pixels.
	 */
	private static final int USER_PHOTO_THUMBNAIL_SIZE = 150;

	private static final int JPEG_QUALITY = 100;

	private BitmapUtils() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	/**
	 * Decodes the file so that the result fits within reqWidth by reqHeight, keeping the aspect
	 * ratio; a smaller image is returned at its own size. The file is first sampled down by a
	 * power of two, then scaled to fit.
	 * 
	 * @return the bitmap, or null if the file cannot be decoded
	 * @throws OutOfMemoryError when the pixels do not fit in memory
	 */
	public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int width = options.outWidth;
		int height = options.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}

		// Halve while both halves still cover the requested size: 3264x2448 into 864x600 gives 2
		// (1632x1224), which is then scaled to 800x600.
		int sampleSize = 1;
		while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}

		float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
		if (scale < 1f) {
			int scaledWidth = Math.max(1, (int) (bitmap.getWidth() * scale));
			int scaledHeight = Math.max(1, (int) (bitmap.getHeight() * scale));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	/**
	 * The largest size with the aspect ratio of width by height whose area is at most maxPixels.
	 */
	public static BitmapSize getScaledSize(int width, int height, int maxPixels) {
		double factor = Math.sqrt((double) maxPixels / ((double) width * height));
		return new BitmapSize((int) (width * factor), (int) (height * factor));
	}

	/**
	 * @return a new scaled bitmap, also when the size is unchanged, since callers recycle it and
	 *         keep the given one; null when there is not enough memory for it
	 */
	public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
		try {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
			return scaled != bitmap ? scaled : bitmap.copy(bitmap.getConfig(), false);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Writes the bitmap as a JPEG, creating the file's parent directories first.
	 */
	public static void writeBitmapInFile(File file, Bitmap bitmap) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Unable to create directory " + parent);
		}
		OutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				throw new IOException("Unable to write bitmap in " + file);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * A new square bitmap from the centre of the given one, for the photo grids. The caller owns
	 * and recycles it; the given bitmap is left as it is.
	 */
	public static Bitmap createUserPhotoThumbnail(Bitmap bitmap) {
		return ThumbnailUtils.extractThumbnail(bitmap, USER_PHOTO_THUMBNAIL_SIZE, USER_PHOTO_THUMBNAIL_SIZE);
	}
}
