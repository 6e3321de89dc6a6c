/*
 * Decodes photo files into square, power-of-two bitmaps, uploads them as GL textures and keeps a
 * small most-recently-used cache of textures keyed by file path. getTexture answers low-quality
 * requests from the cache on the caller's thread; anything else goes to prepareTexture, which
 * decodes on a one-thread pool via loadBitmap and hands the padded bitmap to the view as a job,
 * then asks for a render. The cache map and key list are static, are shared without locking, and
 * must change together. Eviction and deleteAll issue GL calls, so they need the GL context
 * current. setTextureSizes replaces the texture sizes, so calls made before it use the 1024/256
 * defaults.
 */
package com.velvevex.android.glphotoflipper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.util.Log;

import com.velvevex.android.lib.downloadmanager.LinkedBlockingStack;
import com.velvevex.android.photos.migration.PhotoSource;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A class to help you manage the texture keyed to a single
 * photo.  Its primary job is to retrieve and cache the texture,
 * and do any scaling and padding before it is sent
 * to the OpenGL part as an array of pixels.
 */
public class TextureManager {

	/**
	 * Each float/int pair must hold the same value; setTextureSizes rewrites all four together.
	 */
	private static float LARGE_TEXTURE_SIZE_F = 1024.0f;
	private static int LARGE_TEXTURE_SIZE_I = 1024;
	private static float SMALL_TEXTURE_SIZE_F = 256.0f;
	private static int SMALL_TEXTURE_SIZE_I = 256;

	private static final String TAG = "TextureManager";

	/**
	 * bitmapWidth and bitmapHeight are the photo's drawn size inside the sizeI-square texture, so
	 * a renderer can stretch only that part; deleteTexture treats a textureId of -1 as no texture.
	 */
	public static class TextureInfo {
		int textureId;
		int bitmapWidth;
		int bitmapHeight;
		float sizeF;
		int sizeI;
		PhotoSource source;
		protected boolean isHighQuality;	
	}

	/**
	 * sLoadedTextures holds the same keys as this map, newest first, so its tail is the eviction
	 * candidate.
	 */
	private static HashMap<String, TextureInfo> sTextureMap = new HashMap<String, TextureManager.TextureInfo>();
	/**
	 * Eviction runs before the add and only while the list holds more than MAX, so up to MAX + 1
	 * (11) textures stay cached.
	 */
	private static final int MAX = 10;
	private static LinkedList<String> sLoadedTextures = new LinkedList<String>();

	private static ThreadPoolExecutor sThreadPool;
	static {
		// A single worker means decodes run one at a time.
		sThreadPool = new ThreadPoolExecutor(1, 1, Long.MAX_VALUE, TimeUnit.MILLISECONDS, new LinkedBlockingStack());
	}

	public interface OnTextureLoadedCallback {
		public void onTextureLoaded(TextureInfo texInfo);
	}

	private static void prepareTexture(final PhotoSource source, final PhotoFlipperView surfaceView, final OnTextureLoadedCallback callback, final boolean isHighQuality) {
		// keep a ceiling on the task queue.
		LinkedBlockingStack lbs = (LinkedBlockingStack) sThreadPool.getQueue();
		// Dropping one pending task when more than 4 wait keeps about 5 queued; a dropped
		// request's callback never fires.
		if (lbs.size() > 4) {
			lbs.removeOldest();
		}

		sThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				final TextureInfo texInfo = new TextureInfo();
				// A null bitmap (undecodable file or out of memory) ends the task silently, so the
				// callback is not called.
				final Bitmap bitmap = loadBitmap(source, texInfo, isHighQuality);
				texInfo.isHighQuality = isHighQuality;
				if (bitmap != null) {
					PhotoFlipperView.TextureLoadingJob job = new PhotoFlipperView.TextureLoadingJob(texInfo, callback, bitmap, isHighQuality);
					// The bitmap goes to the view in a job, because texture upload needs the GL
					// context, which this pool thread lacks.
					surfaceView.queueEventWhenNotAnimating(job);
					surfaceView.requestRender();
				}	
			}
		});
	}

	public static void getTexture(PhotoSource source, PhotoFlipperView surfaceView, OnTextureLoadedCallback callback, boolean isHighQuality) {
		// High-quality requests skip the cache and always decode again; only low-quality hits are
		// served synchronously.
		if (!isHighQuality && sTextureMap.containsKey(source.getFilePath())) {
			TextureInfo texInfo = sTextureMap.get(source.getFilePath());
			if (callback != null) {
				callback.onTextureLoaded(texInfo);
			}
			// Re-adding an existing key moves it to the front of the list, marking it most
			// recently used.
			if (!isHighQuality) {
				addTextureToCache(source.getFilePath(), texInfo);
			}
			surfaceView.requestRender();
		} else {
			// do it async.
			prepareTexture(source, surfaceView, callback, isHighQuality);
		}
	}

	public static void addTextureToCache(String source, TextureInfo texInfo) {
		// Ensures the key appears only once in the list, and that eviction never takes the texture
		// being added.
		sLoadedTextures.remove(source);
		// Example: with 11 keys listed, the oldest is removed and its GL texture deleted, leaving
		// 10 before the new key goes in.
		while (sLoadedTextures.size() > MAX) {
			String sourceToRemove = sLoadedTextures.removeLast();
			TextureInfo texInfoToRemove = sTextureMap.remove(sourceToRemove);
			deleteTexture(texInfoToRemove.textureId);
		}
		sTextureMap.put(source, texInfo);
		sLoadedTextures.addFirst(source);
	}

	public static void deleteTexture(int textureId) {
		if (textureId != -1) {
			int[] textures = { textureId };
			GLES10.glDeleteTextures(1, textures, 0);
		}
	}

	/**
	 * Needs the GL context current, since every cached texture name is deleted before both
	 * structures are cleared.
	 */
	public static void deleteAll() {
		for (String source : sTextureMap.keySet()) {
			TextureInfo texInfo = sTextureMap.get(source);
			deleteTexture(texInfo.textureId);
		}
		sTextureMap.clear();
		sLoadedTextures.clear();
	}


	/**
	 * Synchronized on the class, so it also never overlaps loadApproxResizedBitmap.
	 */
	private static synchronized Bitmap loadBitmap(PhotoSource source, TextureInfo texInfo, boolean isHighQuality) {
		int sizeI = SMALL_TEXTURE_SIZE_I;
		float sizeF = SMALL_TEXTURE_SIZE_F;
		if (isHighQuality) {
			sizeI = LARGE_TEXTURE_SIZE_I;
			sizeF = LARGE_TEXTURE_SIZE_F;
		}

		Bitmap bm = null;
		try {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inPurgeable = true;
			op.inInputShareable = true;
			op.inPreferredConfig = Bitmap.Config.ARGB_8888;
			op.inJustDecodeBounds = true;
			op.inSampleSize = 1;

			String path = source.getFilePath();
			BitmapFactory.decodeFile(path, op);
			int width = op.outWidth;
			int height = op.outHeight;

			// Both sides must exceed the large size to continue. Example: 4000x3000 with size 1024
			// stops at sample 3 (1333x1000), because 1000 fits.
			while (width / op.inSampleSize > LARGE_TEXTURE_SIZE_I && height / op.inSampleSize > LARGE_TEXTURE_SIZE_I) {
				op.inSampleSize++;
			}

			op.inJustDecodeBounds = false;
			
			if (!isHighQuality) {
				// Low-quality decodes use twice the sample size, so the example above becomes 6.
				op.inSampleSize *= 2;
			}

			bm = BitmapFactory.decodeFile(path, op);
			if (bm == null) {
				// the file can't be decoded, so delete it.
				File f = new File(path);
				// An undecodable file is deleted from disk and null is returned.
				f.delete();
			} else {
				// figure out the final size, keeping the aspect ratio, then pad
				// it into a square, power of 2 sized bitmap for the texture.
				int w = op.outWidth;
				int h = op.outHeight;
				int newW = sizeI;
				int newH = sizeI;
				float aspect;
				// Example: 1333x1000 into 1024 gives 1024x768, drawn with left 0 and top 128. A
				// square image takes the else branch and fills the texture.
				if (w > h) {
					aspect = (float) h / w;
					newW = sizeI;
					newH = (int) (sizeF * aspect);
				} else {
					aspect = (float) w / h;
					newW = (int) (sizeF * aspect);
					newH = sizeI;
				}

				// gotta set these here so we can stretch things.
				texInfo.source = source;
				texInfo.bitmapWidth = newW;
				texInfo.bitmapHeight = newH;
				texInfo.sizeF = sizeF;
				texInfo.sizeI = sizeI;

				// A new ARGB bitmap starts fully transparent, so the padding around the photo is
				// transparent.
				Bitmap tmp = Bitmap.createBitmap(sizeI, sizeI, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmp);

				int left = (sizeI - newW) / 2;
				int top = (sizeI - newH) / 2;
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
				Rect r = new Rect(left, top, left + newW, top + newH);
				canvas.drawBitmap(bm, null, r, p);
				bm.recycle();
				bm = tmp;
			}
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "OOM_");
			e.printStackTrace();
			bm = null;
		}

		return bm;
	}


	public static synchronized Bitmap loadApproxResizedBitmap(String file, int maxWidth, int maxHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		int width = options.outWidth;
		int height = options.outHeight;

		int sampleSize = 1;
		// Either side over its limit raises the sample. Example: 4000x3000 into 800x600 ends at 5.
		while (width/sampleSize > maxWidth || height/sampleSize > maxHeight) {
			sampleSize++;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(file, options);

		// handle orientation
		try {
			// The limits apply to the unrotated decode, since rotation happens afterwards; an EXIF
			// read error leaves the bitmap unrotated.
			ExifInterface exif = new ExifInterface(file);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotate = 0;
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			case ExifInterface.ORIENTATION_UNDEFINED:
			default:
				rotate = 0;
				break;
			}
			if (rotate != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
			}
		} catch (IOException e) {	
			e.printStackTrace();
		}

		return bm;
	}

	/**
	 * Must run with the GL context current. The bitmap is recycled after upload, so callers must
	 * not use it again.
	 */
	public static int loadTexture(final Bitmap bitmap) {

		int[] textureNameWorkspace = new int[1];
		GLES10.glGenTextures(1, textureNameWorkspace, 0);

		int textureName = textureNameWorkspace[0];		
		GLES10.glBindTexture(GL10.GL_TEXTURE_2D, textureName);

		GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);

		GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		// nothing special for blending; textures are fully opaque.
		GLES10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);    	

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();

		return textureName;
	}


	/**
	 * Rounds up to a power of two by spreading the highest set bit downwards, capped at 1024.
	 * Example: 800 gives 1024 and 480 gives 512.
	 */
	private static int nearestPowerOfTwo(int number) {
		int n = number - 1;
		n = n | (n >> 1);
		n = n | (n >> 2);
		n = n | (n >> 4);
		n = n | (n >> 8);
		n = n | (n >> 16);
		return Math.min(1024, n + 1);
	}

	public static void setTextureSizes(int surfaceWidth, int surfaceHeight) {
		LARGE_TEXTURE_SIZE_I = nearestPowerOfTwo(surfaceWidth > surfaceHeight ? surfaceWidth : surfaceHeight);
		LARGE_TEXTURE_SIZE_F = (float) LARGE_TEXTURE_SIZE_I;
		// Example: a 480x320 surface gives a large size of 512 and a small size of 128.
		SMALL_TEXTURE_SIZE_I = LARGE_TEXTURE_SIZE_I / 4;
		SMALL_TEXTURE_SIZE_F = (float) SMALL_TEXTURE_SIZE_I;
	}
}
