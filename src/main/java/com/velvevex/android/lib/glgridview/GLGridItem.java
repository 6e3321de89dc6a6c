package com.velvevex.android.lib.glgridview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLUtils;

import com.velvevex.android.photos.migration.GLPhoto;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * One square of a GLGridView: the thumbnail of a GLPhoto, drawn at the origin of the current
 * matrix (the adapter translates to the item's place). Until the thumbnail file can be read the
 * view's busy texture is drawn, and the unavailable texture once it proves unreadable. In
 * multi-select mode a check mark sits in the top right corner.
 */
public class GLGridItem {

	/**
	 * Thumbnails are padded into textures of this side, a power of two.
	 */
	private static final int TEXTURE_SIZE = 128;

	/**
	 * A unit square as a triangle strip, positions then texture coordinates, shared by all items.
	 */
	private static final float[] QUAD = {
		0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f,
		0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f
	};
	private static final FloatBuffer sQuadBuffer;
	private static int sQuadBufferId = 0;

	static {
		sQuadBuffer = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		sQuadBuffer.put(QUAD).position(0);
	}

	public int x;
	public int y;
	private int mWidth;
	private int mHeight;

	private final GLGridView mGridView;
	private final GLPhoto mSource;

	private int mTextureId = -1;
	private volatile boolean mTextureLoaded = false;
	private volatile boolean mTextureLoading = false;
	private volatile boolean mDestroyed = false;
	private boolean mUnavailable = false;
	private boolean mTouched = false;
	private boolean mSelected = false;

	public GLGridItem(GL10 gl, GLGridView gridView, int x, int y, int width, int height, GLPhoto source) {
		mGridView = gridView;
		mSource = source;
		setPos(x, y);
		setSize(gl, width, height);
	}

	public void setPos(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Only the drawn size changes; the texture is kept.
	 */
	public void setSize(GL10 gl, int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public GLPhoto getGLGridItemSource() {
		return mSource;
	}

	/**
	 * The thumbnail file, which identifies the item in its grid.
	 */
	public String getPath() {
		return mSource.getThumbFilePath();
	}

	public boolean isTextureLoaded() {
		return mTextureLoaded;
	}

	public boolean isTextureLoading() {
		return mTextureLoading;
	}

	public void setTouched(boolean touched) {
		mTouched = touched;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void toggleSelected() {
		mSelected = !mSelected;
	}

	/**
	 * Reads the thumbnail on the calling (loader) thread and hands the pixels to the GL thread. A
	 * missing file leaves the item unloaded, so a later refresh tries again; a file that cannot
	 * be decoded marks the item unavailable.
	 */
	public void loadBitmap() {
		if (mTextureLoaded || mTextureLoading || mDestroyed) return;
		mTextureLoading = true;
		String path = getPath();
		if (path == null || !new File(path).exists()) {
			mTextureLoading = false;
			return;
		}
		final Bitmap bitmap = decodeSquare(path);
		mGridView.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (bitmap == null) {
					mUnavailable = true;
				} else if (!mDestroyed) {
					mTextureId = loadTexture(bitmap);
				} else {
					bitmap.recycle();
				}
				mTextureLoaded = true;
				mTextureLoading = false;
				mGridView.requestRender();
			}
		});
	}

	/**
	 * The centre square of the image, scaled into a TEXTURE_SIZE square; null when unreadable.
	 */
	private static Bitmap decodeSquare(String path) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = 1;
			while (opts.outWidth / (opts.inSampleSize * 2) >= TEXTURE_SIZE && opts.outHeight / (opts.inSampleSize * 2) >= TEXTURE_SIZE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			Bitmap decoded = BitmapFactory.decodeFile(path, opts);
			if (decoded == null) return null;
			int side = Math.min(decoded.getWidth(), decoded.getHeight());
			int left = (decoded.getWidth() - side) / 2;
			int top = (decoded.getHeight() - side) / 2;
			Bitmap square = Bitmap.createBitmap(TEXTURE_SIZE, TEXTURE_SIZE, Bitmap.Config.ARGB_8888);
			new Canvas(square).drawBitmap(decoded, new Rect(left, top, left + side, top + side),
					new Rect(0, 0, TEXTURE_SIZE, TEXTURE_SIZE), new Paint(Paint.FILTER_BITMAP_FLAG));
			decoded.recycle();
			return square;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	private static int loadTexture(Bitmap bitmap) {
		int[] textures = new int[1];
		GLES10.glGenTextures(1, textures, 0);
		GLES10.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		GLES10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		return textures[0];
	}

	/**
	 * Runs on the GL thread. A touched item is drawn darker.
	 */
	public void draw(boolean isMultiSelectMode) {
		int textureId = mTextureId;
		if (mUnavailable) {
			textureId = mGridView.mUnavailableTextureId;
		} else if (textureId == -1) {
			textureId = mGridView.mBusyTextureId;
		}
		GLES10.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		float shade = mTouched ? 0.6f : 1f;
		GLES10.glColor4f(shade, shade, shade, 1f);
		drawQuad(textureId, 0, 0, mWidth, mHeight);
		GLES10.glColor4f(1f, 1f, 1f, 1f);

		if (isMultiSelectMode) {
			int checkSize = mWidth / 3;
			GLES10.glEnable(GL10.GL_BLEND);
			drawQuad(mSelected ? mGridView.mCheckOnTextureId : mGridView.mCheckOffTextureId,
					mWidth - checkSize, 0, checkSize, checkSize);
			GLES10.glDisable(GL10.GL_BLEND);
		}
	}

	private static void drawQuad(int textureId, int left, int top, int width, int height) {
		GLES10.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		GLES10.glPushMatrix();
		GLES10.glTranslatef(left, top, 0f);
		GLES10.glScalef(width, height, 1f);
		if (sQuadBufferId == 0) {
			int[] buffers = new int[1];
			GLES11.glGenBuffers(1, buffers, 0);
			sQuadBufferId = buffers[0];
			GLES11.glBindBuffer(GL11.GL_ARRAY_BUFFER, sQuadBufferId);
			GLES11.glBufferData(GL11.GL_ARRAY_BUFFER, QUAD.length * 4, sQuadBuffer, GL11.GL_STATIC_DRAW);
		} else {
			GLES11.glBindBuffer(GL11.GL_ARRAY_BUFFER, sQuadBufferId);
		}
		GLES11.glVertexPointer(2, GL10.GL_FLOAT, 0, 0);
		GLES11.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 8 * 4);
		GLES10.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		GLES11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		GLES10.glPopMatrix();
	}

	/**
	 * Frees the item's texture; a texture still being read is dropped when it arrives.
	 */
	public void destroy() {
		mDestroyed = true;
		if (mTextureId != -1) {
			GLES10.glDeleteTextures(1, new int[] { mTextureId }, 0);
			mTextureId = -1;
		}
		mTextureLoaded = false;
	}

	/**
	 * Deletes the shared vertex buffer; needs the GL thread's context.
	 */
	public static void freeHardwareBuffers() {
		if (sQuadBufferId != 0) {
			GLES11.glDeleteBuffers(1, new int[] { sQuadBufferId }, 0);
		}
	}

	/**
	 * Drops the shared buffer's name after its context is gone, so the next draw makes a new one.
	 */
	public static void forgetHardwareBuffers() {
		sQuadBufferId = 0;
	}
}
