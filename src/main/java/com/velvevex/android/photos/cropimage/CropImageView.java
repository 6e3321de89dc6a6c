/*
 * The crop lives in mCrop as fractions of the bitmap, while editing happens in view pixels: each
 * draw, touch and ratio change first maps the crop into mViewCrop with toView, works on it there,
 * and then stores it back with fromView, which clamps every side to 0 to 1. mImageRect must hold
 * the fitted bitmap's place before anything shows or responds; it is recomputed when the bitmap is
 * set and when the view's size changes, and it stays empty until both are known. A touch-down
 * picks a mode with hitTest, moves apply it, and up or cancel ends the drag.
 */
package com.velvevex.android.photos.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap, fitted and centred, with a crop rectangle over it. Dragging inside the rectangle
 * moves it; dragging one of its edges or corners resizes it, keeping the aspect ratio if one is
 * set. The rectangle is kept as fractions (0 to 1) of the bitmap's width and height.
 */
public class CropImageView extends View {

	/**
	 * The edge flags are separate bits, so a corner is two of them ORed together, e.g. EDGE_LEFT |
	 * EDGE_TOP = 5; hitTest never combines MOVE with an edge.
	 */
	private static final int EDGE_LEFT = 1;
	private static final int EDGE_RIGHT = 2;
	private static final int EDGE_TOP = 4;
	private static final int EDGE_BOTTOM = 8;
	private static final int MOVE = 16;

	/**
	 * These sizes are in dip and are turned into pixels in the constructor; at density 2 the slop
	 * is 48 px.
	 */
	private static final float TOUCH_SLOP_DIP = 24f;
	private static final float MIN_SIZE_DIP = 32f;
	private static final float HANDLE_DIP = 8f;

	private Bitmap mBitmap;
	/** Where the bitmap is drawn. */
	private final RectF mImageRect = new RectF();
	/** The crop, in fractions of the bitmap. */
	private final RectF mCrop = new RectF(0.1f, 0.1f, 0.9f, 0.9f);
	/** Width over height of the crop in bitmap pixels, or 0 for any. */
	private float mAspectRatio = 0f;

	/**
	 * 0 means no drag is in progress; otherwise it holds hitTest's result from ACTION_DOWN until
	 * ACTION_UP or ACTION_CANCEL.
	 */
	private int mTouchMode = 0;
	private float mLastX, mLastY;

	private final float mTouchSlop;
	private final float mMinSize;
	private final float mHandleSize;
	private final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mShadePaint = new Paint();
	private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHandlePaint = new Paint();
	/**
	 * Scratch rectangle shared by onDraw, onTouchEvent and setAspectRatio for the crop in view
	 * pixels; it is valid only right after toView fills it.
	 */
	private final RectF mViewCrop = new RectF();

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mTouchSlop = TOUCH_SLOP_DIP * density;
		mMinSize = MIN_SIZE_DIP * density;
		mHandleSize = HANDLE_DIP * density;
		// ARGB colour: black with alpha 0x99, dimming the parts of the image outside the crop.
		mShadePaint.setColor(0x99000000);
		mOutlinePaint.setColor(Color.WHITE);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(2 * density);
		mHandlePaint.setColor(Color.WHITE);
	}

	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		// The fitted rectangle depends on the bitmap's size; if the view is not laid out yet it
		// stays empty until onSizeChanged.
		updateImageRect();
		invalidate();
	}

	/**
	 * @return the crop as fractions of the bitmap's width and height
	 */
	public RectF getCropRect() {
		// A copy, so callers cannot change the crop behind the view's back.
		return new RectF(mCrop);
	}

	/**
	 * Sets the width over height of the crop, or 0 for any. A fixed ratio replaces the crop by the
	 * largest such rectangle within 80% of the bitmap, centred on the current crop.
	 */
	public void setAspectRatio(float aspectRatio) {
		mAspectRatio = aspectRatio;
		// Before layout the image rectangle is empty, so only the ratio is stored and the crop
		// keeps its shape until the next resize drag. Example: image 1000x600 at ratio 1 gives
		// width 800 and height 800, which exceeds 480, so the result is 480x480.
		if (aspectRatio > 0 && mImageRect.width() > 0) {
			float width = mImageRect.width() * 0.8f;
			float height = width / aspectRatio;
			if (height > mImageRect.height() * 0.8f) {
				height = mImageRect.height() * 0.8f;
				width = height * aspectRatio;
			}
			toView(mViewCrop);
			// Clamping to image.right - width keeps the whole new crop on the image; the width is
			// at most 80% of the image's width, so the lower bound never passes the upper one.
			float left = clamp(mViewCrop.centerX() - width / 2, mImageRect.left, mImageRect.right - width);
			float top = clamp(mViewCrop.centerY() - height / 2, mImageRect.top, mImageRect.bottom - height);
			mViewCrop.set(left, top, left + width, top + height);
			fromView(mViewCrop);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The crop is stored as fractions, so it follows the image's new place and size without
		// any conversion.
		updateImageRect();
	}

	private void updateImageRect() {
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			mImageRect.setEmpty();
			return;
		}
		// The fit scale is the smaller of the two ratios. Example: a 1080x1920 view and a
		// 2000x1000 bitmap give scale 0.54, a 1080x540 image, left 0 and top 690.
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		float width = mBitmap.getWidth() * scale;
		float height = mBitmap.getHeight() * scale;
		float left = (getWidth() - width) / 2;
		float top = (getHeight() - height) / 2;
		mImageRect.set(left, top, left + width, top + height);
	}

	private void toView(RectF out) {
		// Maps fractions to pixels, e.g. crop.left 0.1 on an image at left 0 and 1080 wide gives
		// 108.
		out.set(mImageRect.left + mCrop.left * mImageRect.width(), mImageRect.top + mCrop.top * mImageRect.height(),
				mImageRect.left + mCrop.right * mImageRect.width(), mImageRect.top + mCrop.bottom * mImageRect.height());
	}

	private void fromView(RectF r) {
		// This is the inverse of toView and divides by the image's size, so callers only reach it
		// once mImageRect is non-empty.
		mCrop.set(clamp((r.left - mImageRect.left) / mImageRect.width(), 0f, 1f),
				clamp((r.top - mImageRect.top) / mImageRect.height(), 0f, 1f),
				clamp((r.right - mImageRect.left) / mImageRect.width(), 0f, 1f),
				clamp((r.bottom - mImageRect.top) / mImageRect.height(), 0f, 1f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mImageRect.isEmpty()) {
			return;
		}
		// A null source rectangle draws the whole bitmap, scaled into mImageRect.
		canvas.drawBitmap(mBitmap, null, mImageRect, mBitmapPaint);
		RectF r = mViewCrop;
		toView(r);
		// The top and bottom bands span the full width, while the side bands cover only the crop's
		// height, so no area is darkened twice.
		canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, r.top, mShadePaint);
		canvas.drawRect(mImageRect.left, r.bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
		canvas.drawRect(mImageRect.left, r.top, r.left, r.bottom, mShadePaint);
		canvas.drawRect(r.right, r.top, mImageRect.right, r.bottom, mShadePaint);
		canvas.drawRect(r, mOutlinePaint);
		// Each handle is a square mHandleSize wide, centred on a corner of the crop.
		float h = mHandleSize / 2;
		canvas.drawRect(r.left - h, r.top - h, r.left + h, r.top + h, mHandlePaint);
		canvas.drawRect(r.right - h, r.top - h, r.right + h, r.top + h, mHandlePaint);
		canvas.drawRect(r.left - h, r.bottom - h, r.left + h, r.bottom + h, mHandlePaint);
		canvas.drawRect(r.right - h, r.bottom - h, r.right + h, r.bottom + h, mHandlePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false on ACTION_DOWN means this view gets no further events for that gesture.
		if (mImageRect.isEmpty()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		RectF r = mViewCrop;
		toView(r);
		// ACTION_MASK removes the pointer index bits, so multi-touch actions still match these
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mTouchMode = hitTest(r, x, y);
			mLastX = x;
			mLastY = y;
			// The gesture is claimed only when the touch lands on the crop or near an edge.
			return mTouchMode != 0;
		case MotionEvent.ACTION_MOVE:
			if (mTouchMode == MOVE) {
				// The delta is clamped so the crop stays on the image; a crop 10 px from the
				// image's left side dragged -30 px moves only -10 px.
				float dx = clamp(x - mLastX, mImageRect.left - r.left, mImageRect.right - r.right);
				float dy = clamp(y - mLastY, mImageRect.top - r.top, mImageRect.bottom - r.bottom);
				r.offset(dx, dy);
			} else if (mAspectRatio > 0) {
				resizeWithAspectRatio(r, x, y);
			} else {
				resizeFree(r, x, y);
			}
			// Storing through fromView keeps the crop in fractions. mLastX and mLastY are
			// refreshed on every move, but only MOVE reads them.
			fromView(r);
			mLastX = x;
			mLastY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouchMode = 0;
			return true;
		default:
			// Other actions, such as an extra pointer going down, are consumed only while a drag
			// is active.
			return mTouchMode != 0;
		}
	}

	/**
	 * The edges near the point, MOVE inside the crop, or 0.
	 */
	private int hitTest(RectF r, float x, float y) {
		boolean withinY = y > r.top - mTouchSlop && y < r.bottom + mTouchSlop;
		boolean withinX = x > r.left - mTouchSlop && x < r.right + mTouchSlop;
		int edges = 0;
		// When the crop is narrower than twice the slop, a point near both sides takes the left
		// edge, because of the else; the top and bottom work the same way.
		if (withinY && Math.abs(x - r.left) < mTouchSlop) {
			edges |= EDGE_LEFT;
		} else if (withinY && Math.abs(x - r.right) < mTouchSlop) {
			edges |= EDGE_RIGHT;
		}
		if (withinX && Math.abs(y - r.top) < mTouchSlop) {
			edges |= EDGE_TOP;
		} else if (withinX && Math.abs(y - r.bottom) < mTouchSlop) {
			edges |= EDGE_BOTTOM;
		}
		// Points inside the crop but within the slop of an edge resize rather than move.
		if (edges == 0 && r.contains(x, y)) {
			edges = MOVE;
		}
		return edges;
	}

	private void resizeFree(RectF r, float x, float y) {
		if ((mTouchMode & EDGE_LEFT) != 0) {
			// The dragged side is limited by the image's side and by mMinSize from the opposite
			// side.
			r.left = clamp(x, mImageRect.left, r.right - mMinSize);
		} else if ((mTouchMode & EDGE_RIGHT) != 0) {
			r.right = clamp(x, r.left + mMinSize, mImageRect.right);
		}
		if ((mTouchMode & EDGE_TOP) != 0) {
			r.top = clamp(y, mImageRect.top, r.bottom - mMinSize);
		} else if ((mTouchMode & EDGE_BOTTOM) != 0) {
			r.bottom = clamp(y, r.top + mMinSize, mImageRect.bottom);
		}
	}

	/**
	 * The dragged edges follow the point while the opposite ones stay; an edge dragged alone keeps
	 * the crop centred across it.
	 */
	private void resizeWithAspectRatio(RectF r, float x, float y) {
		boolean horizontal = (mTouchMode & (EDGE_LEFT | EDGE_RIGHT)) != 0;
		boolean vertical = (mTouchMode & (EDGE_TOP | EDGE_BOTTOM)) != 0;
		float anchorX = (mTouchMode & EDGE_LEFT) != 0 ? r.right : (mTouchMode & EDGE_RIGHT) != 0 ? r.left : r.centerX();
		float anchorY = (mTouchMode & EDGE_TOP) != 0 ? r.bottom : (mTouchMode & EDGE_BOTTOM) != 0 ? r.top : r.centerY();

		float width = 0;
		if (horizontal) {
			// Each dragged direction proposes a width, with vertical distance turned into width by
			// the ratio, and the larger one wins. At ratio 2 with 100 px horizontal and 80 px
			// vertical distance, the width is 160 and the height 80.
			width = Math.abs(x - anchorX);
		}
		if (vertical) {
			width = Math.max(width, Math.abs(y - anchorY) * mAspectRatio);
		}

		// Room from the anchors to the bitmap's edges, on the side the crop grows to.
		float maxWidth = (mTouchMode & EDGE_LEFT) != 0 ? anchorX - mImageRect.left
				: (mTouchMode & EDGE_RIGHT) != 0 ? mImageRect.right - anchorX
				: 2 * Math.min(anchorX - mImageRect.left, mImageRect.right - anchorX);
		float maxHeight = (mTouchMode & EDGE_TOP) != 0 ? anchorY - mImageRect.top
				: (mTouchMode & EDGE_BOTTOM) != 0 ? mImageRect.bottom - anchorY
				: 2 * Math.min(anchorY - mImageRect.top, mImageRect.bottom - anchorY);
		// The vertical room, converted to a width, can limit the crop more than the horizontal
		// room.
		maxWidth = Math.min(maxWidth, maxHeight * mAspectRatio);
		// Both sides stay at least mMinSize: at ratio 2 the minimum width is 2*mMinSize, while at
		// ratio 0.75 the width is mMinSize and the height is mMinSize/0.75.
		float minWidth = Math.max(mMinSize, mMinSize * mAspectRatio);
		// If the room is smaller than the minimum, the lower bound drops to maxWidth, so the crop
		// fits the image rather than the minimum size.
		width = clamp(width, Math.min(minWidth, maxWidth), maxWidth);
		float height = width / mAspectRatio;

		// A dragged edge grows away from its anchor; when no horizontal edge is dragged, the crop
		// is centred on the anchor.
		float left = (mTouchMode & EDGE_LEFT) != 0 ? anchorX - width : (mTouchMode & EDGE_RIGHT) != 0 ? anchorX : anchorX - width / 2;
		float top = (mTouchMode & EDGE_TOP) != 0 ? anchorY - height : (mTouchMode & EDGE_BOTTOM) != 0 ? anchorY : anchorY - height / 2;
		r.set(left, top, left + width, top + height);
	}

	private static float clamp(float value, float min, float max) {
		// If min exceeds max, the result is min, because Math.max is applied last.
		return Math.max(min, Math.min(max, value));
	}
}
