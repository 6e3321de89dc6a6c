package com.velvevex.android.photos.views.photoflipper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapLoader;
import com.velvevex.android.photos.bitmap.BitmapLoaderListener;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.utils.ResUtils;

/**
 * This view displays photos and implements all the zoom/pan/slide functionality associated with viewing them.
 */
public class PhotoView extends View implements BitmapLoaderListener {
	
	private static final String TAG = PhotoView.class.getSimpleName();
		
	private static final int TOUCH_MODE_NONE = 0;
	private static final int TOUCH_MODE_ZOOM = 1;
	private static final int TOUCH_MODE_PAN = 2;

	private static final long FADE_DURATION = 350;
	private static final long ANIM_DURATION_DEFAULT = 450;
	private static final long ANIM_DURATION_SWIPE = 350;
	
	//the default Anim mode - allows touch events to be processed etc.
	private static final int ANIM_MODE_NONE = 0;
	//the various animations that the view can perform
	private static final int ANIM_MODE_SCALE_TO_CENTRE = 1;
	private static final int ANIM_MODE_VERTICALLY_CENTRE = 2;
	private static final int ANIM_MODE_HORIZONTALLY_CENTRE = 3;
	private static final int ANIM_MODE_CLAMP_TO_EDGE = 4;	
	/**
	 * Mode values only need to be distinct from each other; their numeric order has no meaning.
	 */
	private static final int ANIM_MODE_SCALE_TO_MAX = 8;
	private static final int ANIM_MODE_DOUBLE_TAP_ZOOM_IN = 7;

	//the animated slides, which no touch actions can override
	public static final int SLIDE_RIGHT = 2;
	public static final int SLIDE_LEFT = 1;
	private static final int ANIM_MODE_SLIDE_RIGHT = 5;
	private static final int ANIM_MODE_SLIDE_LEFT = 6;


	/**
	 * Maximum width as a multiple of the default rect's width.
	 */
	private static final float MAX_ZOOM_FACTOR = 5f;
	private static final float DOUBLE_TAP_ZOOM = 3f;
	/**
	 * Shared by all instances for every animation and the crossfade.
	 */
	private static final DecelerateInterpolator mDecelerateInterpolator = new DecelerateInterpolator(2f);
	private static final AccelerateInterpolator mAccelerateInterpolator = new AccelerateInterpolator();

	private static final int MAX_LOAD_ATTEMPTS = 3;
	private PointF mDragStart;
	private PointF mZoomPivotPoint;
	private int mCentreX;
	private int mCentreY;
	private boolean mIsFirstInList;
	private boolean mIsLastInList;

	private BitmapImage mHighQualityBitmap;
	private BitmapImage mLowQualityBitmap;
	private boolean mIsBitmapValid;
	private Paint mHighQualityPaint;
	private Paint mLowQualityPaint;
	private int mTouchMode;
	private long mFadeStartTime;
	private int mAnimMode;
	private OnTouchScrollListener mOnScollListener;
	private OnTouchReleasedListener mOnTouchReleasedListener;
	private OnSlideFinishedListener mOnSlideFinishedListener;
	private PhotoFlipper.OnBusyChangeListener mOnBusyChangeListener;
	private BitmapSource.Type mCurrentType;
	private BitmapLoader mLowQualityBitmapLoader;
	private BitmapLoader mHighQualityBitmapLoader;
	private int mNumLoadAttempts;
	private AbstractPhoto mPhoto;
	private BitmapSource.Type mRequestedType;
	/**
	 * Bitmaps handed over by onLoaded wait here until onDraw finds no animation running. Only then
	 * are they applied, so setHighQualityBitmap and setLowQualityBitmap never re-initialise a rect
	 * while an animation is moving it.
	 */
	Bitmap mPendingHighQualityBitmap;
	Bitmap mPendingLowQualityBitmap;
	private Paint mBusyPaint;
	/**
	 * Each row is one spinner frame and each of its four columns colours one square.
	 */
	private int[][] mBusyColours;
	private long mBusyDrawLastTime;
	private int mBusyColorIndex;
	private float mBusySquareSize;
	private float mBusySquareSpacing;
	private TranslateAnim mTranslateAnim;
	private ScaleAnim mScaleAnim;
	private float mInitialFingerSpacing;
	private float mOldX;
	private float mOldY;
	private OnInvalidateListener mOnInvalidateListener;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		super(context);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		init(context);
	}
	
	/**
	 * Member initializer
	 */
	private void init(Context context) {
		
		mLowQualityBitmap = null;
		mHighQualityBitmap = null;
		mDragStart = new PointF();
		mZoomPivotPoint = new PointF();

		mBusyPaint = new Paint();
		mBusyPaint.setStyle(Paint.Style.FILL);

		// currently busy drawing
		mBusyColours = null;
		mBusyDrawLastTime = 0;
		mBusyColorIndex = 0;
		mBusySquareSize= ResUtils.dpToPx(16f);
		mBusySquareSpacing = mBusySquareSize/5;
		
		// both paints filter the bitmap when it is scaled
		mLowQualityPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mHighQualityPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		
		mHighQualityPaint.setAlpha(255);
		mLowQualityPaint.setAlpha(255);

		Resources resources = context.getResources();
		mBusySquareSize = resources.getDimension(R.dimen.busy_square_size);
		mBusySquareSpacing = mBusySquareSize/5;
		mBusyColours = new int[][]{
				{resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerWhite)},
				{resources.getColor(R.color.busySpinnerBlack), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerWhite)},
				{resources.getColor(R.color.busySpinnerDarkGrey), resources.getColor(R.color.busySpinnerBlack), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerWhite)},
				{resources.getColor(R.color.busySpinnerMediumGrey), resources.getColor(R.color.busySpinnerDarkGrey), resources.getColor(R.color.busySpinnerBlack), resources.getColor(R.color.busySpinnerWhite)},
				{resources.getColor(R.color.busySpinnerLightGrey), resources.getColor(R.color.busySpinnerMediumGrey), resources.getColor(R.color.busySpinnerDarkGrey), resources.getColor(R.color.busySpinnerBlack)},
				{resources.getColor(R.color.busySpinnerBlack), resources.getColor(R.color.busySpinnerLightGrey), resources.getColor(R.color.busySpinnerMediumGrey), resources.getColor(R.color.busySpinnerDarkGrey)},
				{resources.getColor(R.color.busySpinnerDarkGrey), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerLightGrey), resources.getColor(R.color.busySpinnerMediumGrey)},
				{resources.getColor(R.color.busySpinnerMediumGrey), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerLightGrey)},
				{resources.getColor(R.color.busySpinnerLightGrey), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerWhite), resources.getColor(R.color.busySpinnerWhite)},
		};

		mLowQualityBitmapLoader = new BitmapLoader();
		mHighQualityBitmapLoader = new BitmapLoader();		

		mGestureDetector = new GestureDetector(context, new GestureListener());
		
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	public void scale(float scale, float x, float y) {
		// only zoom once the high quality bitmap has fully faded in
		if (mHighQualityPaint.getAlpha() == 255) {
			mHighQualityBitmap.scale(scale, x, y);
		}
	}

	public void scale(float scale) {
		// only zoom once the high quality bitmap has fully faded in
		if (mHighQualityPaint.getAlpha() == 255) {
			mHighQualityBitmap.scale(scale);
		}
	}

	public void moveBy(float distanceX, float distanceY) {
		BitmapImage bitmap = null;
		// Panning moves the high quality bitmap when present and copies its rect onto the low
		// quality one, so the two stay aligned for the crossfade and for the fallback draw.
		if (mHighQualityBitmap.bitmap != null) {
			bitmap = mHighQualityBitmap;
			mHighQualityBitmap.moveBy(distanceX, distanceY);						
			// sync low quality bmp after the pan op
			mLowQualityBitmap.drawRect.set(mHighQualityBitmap.drawRect);			
		} else {
			bitmap = mLowQualityBitmap;
			mLowQualityBitmap.moveBy(distanceX, distanceY);			
		}
		// we are panning off to the left or right
		if (mOnScollListener != null && 
				(bitmap.defaultRect.width() == bitmap.drawRect.width()
				|| bitmap.drawRect.left > this.getLeft()
				|| bitmap.drawRect.right < this.getRight())) {
			mOnScollListener.onTouchScrollX(distanceX);
		}
	}

	public void moveTo(float x, float y) {
		if (mHighQualityBitmap.bitmap != null) {
			mHighQualityBitmap.moveTo(x, y);
			// sync low quality bmp after the pan op
			mLowQualityBitmap.drawRect.set(mHighQualityBitmap.drawRect);
		} else {
			mLowQualityBitmap.moveTo(x, y);
		}
	}

	public void setHighQualityBitmap(Bitmap bitmap) {

		mHighQualityBitmap.setBitmap(bitmap);
		mHighQualityBitmap.initialise();

		if (mLowQualityBitmap.bitmap != null) {
			// centre the hi quality rect on the low quality bitmap
			mHighQualityBitmap.drawRect.set(
					mLowQualityBitmap.drawRect.centerX() - mHighQualityBitmap.drawRect.width() / 2f,
					mLowQualityBitmap.drawRect.centerY() - mHighQualityBitmap.drawRect.height() / 2f,
					mLowQualityBitmap.drawRect.centerX() + mHighQualityBitmap.drawRect.width() / 2f,
					mLowQualityBitmap.drawRect.centerY() + mHighQualityBitmap.drawRect.height() / 2f);

			// Alpha 0 starts the crossfade. onDraw raises this alpha each frame from
			// mFadeStartTime and keeps drawing the low quality bitmap underneath until it reaches
			// 255.
			mHighQualityPaint.setAlpha(0);
			mLowQualityPaint.setAlpha(255);
			// start fading in the hi quality bitmap
			mFadeStartTime = System.currentTimeMillis();
		} else {
			// With no preview to fade from, the high quality bitmap is shown at full opacity at
			// once.
			mHighQualityPaint.setAlpha(255);
		}
		
		mIsBitmapValid = true;
		invalidate();
	}

	public void setLowQualityBitmap(Bitmap bitmap) {

		if (mLowQualityBitmap == null) {			
			// Built with the large photo's dimensions rather than the bitmap's own; mPhoto must be
			// set before a low quality bitmap arrives.
			mLowQualityBitmap = new BitmapImage(bitmap, mPhoto.getLrgWidth(),mPhoto.getLrgHeight());
		} else {
			mLowQualityBitmap.setBitmap(bitmap,mPhoto.getLrgWidth(),mPhoto.getLrgHeight());
			mLowQualityBitmap.initialise();
		}

		mLowQualityPaint.setAlpha(255);
		mIsBitmapValid = true;
		invalidate();
	}

	private BitmapImage getBestImage() {
		return mHighQualityBitmap.bitmap != null ? mHighQualityBitmap : mLowQualityBitmap;
	}

	/** Draws the busy symbol */
	private void drawBusy(Canvas canvas, long time, float centreX, float centreY) {
		// Advances the spinner one frame at most every 100 ms. With nine rows in mBusyColours, a
		// full cycle takes at least 900 ms.
		if (time - mBusyDrawLastTime > 100) {
			mBusyColorIndex++;
			if (mBusyColorIndex >= mBusyColours.length) {
				mBusyColorIndex = 0;
			}
			mBusyDrawLastTime = time;
		}

		// The four squares are, in order, top left, top right, bottom right and bottom left, so
		// the colour columns run clockwise. With a square size of 20 px, spacing is 4 px: each
		// square is 16 px wide with an 8 px gap between squares.
		mBusyPaint.setColor(mBusyColours[mBusyColorIndex][0]);
		canvas.drawRect(
				centreX - mBusySquareSize,
				centreY - mBusySquareSize,
				centreX - mBusySquareSpacing,
				centreY - mBusySquareSpacing,
				mBusyPaint);
		mBusyPaint.setColor(mBusyColours[mBusyColorIndex][1]);
		canvas.drawRect(
				centreX + mBusySquareSpacing,
				centreY - mBusySquareSize,
				centreX + mBusySquareSize,
				centreY - mBusySquareSpacing,
				mBusyPaint);

		mBusyPaint.setColor(mBusyColours[mBusyColorIndex][2]);
		canvas.drawRect(
				centreX  + mBusySquareSpacing,
				centreY  + mBusySquareSpacing,
				centreX  + mBusySquareSize,
				centreY  + mBusySquareSize,
				mBusyPaint);
		mBusyPaint.setColor(mBusyColours[mBusyColorIndex][3]);
		canvas.drawRect(
				centreX  - mBusySquareSize,
				centreY  + mBusySquareSpacing,
				centreX  - mBusySquareSpacing,
				centreY  + mBusySquareSize,
				mBusyPaint);
		invalidate();
	}
	
	private boolean isOnScreen(float x, float y) {
		return		x >= getLeft() && x <= getRight() &&
					y >= getTop() && y <= getBottom();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (mPhoto == null) return;
		
		super.onDraw(canvas);
						
		// No bitmap has been set yet, so the spinner is drawn at the centre of the low quality
		// rect. This happens only while that centre lies inside the view's bounds in parent
		// coordinates.
		if (!mIsBitmapValid) {
			if (isOnScreen(mLowQualityBitmap.drawRect.centerX(), mLowQualityBitmap.drawRect.centerY())) {
				drawBusy(canvas, System.currentTimeMillis(), mLowQualityBitmap.drawRect.centerX(), mLowQualityBitmap.drawRect.centerY());
				invalidate();
			}
		} else if (mHighQualityBitmap == null 
				|| mHighQualityBitmap.bitmap == null
				|| mHighQualityBitmap.bitmap.isRecycled()){
			if (mIsBitmapValid && mLowQualityBitmap != null		
					&& mLowQualityBitmap.bitmap != null	&& !mLowQualityBitmap.bitmap.isRecycled()){
				
				// if the bitmap is being panned, don't filter it. (once the touch is
				// released, filtering looks nicer)
				canvas.drawBitmap(mLowQualityBitmap.bitmap, mLowQualityBitmap.bitmapRect, mLowQualityBitmap.drawRect,
						mTouchMode != TOUCH_MODE_NONE || mAnimMode != ANIM_MODE_NONE ? null : mLowQualityPaint);
			}
		} else if (mIsBitmapValid) {				
			if (mHighQualityPaint.getAlpha() < 255 && mLowQualityBitmap != null && mLowQualityBitmap.bitmap != null) {
				// we crossfade between lo and hi quality bitmaps
				canvas.drawBitmap(mLowQualityBitmap.bitmap, mLowQualityBitmap.bitmapRect, mLowQualityBitmap.drawRect, mLowQualityPaint);
				// fade op
				float time = (float)(System.currentTimeMillis() - mFadeStartTime);
				// factor time to fade duration
				float progress = time / (float)FADE_DURATION;				
				
				// fade in quickly
				int alpha = Math.min(255, (int)Math.ceil(255 * mAccelerateInterpolator.getInterpolation(progress)));
				// Forces exactly 255 at the end, so the next frame takes the plain draw branch and
				// the invalidate loop stops.
				if (time >= FADE_DURATION) {				
					alpha = 255;
				}
				mHighQualityPaint.setAlpha(alpha);	
				
				canvas.drawBitmap(mHighQualityBitmap.bitmap, mHighQualityBitmap.bitmapRect, mHighQualityBitmap.drawRect, mHighQualityPaint);

				// keep redrawing until we're done
				invalidate();
			} else {
				// if the bitmap is being panned, don't filter it. (once the touch is
				// released, filtering looks nicer)
				canvas.drawBitmap(mHighQualityBitmap.bitmap, mHighQualityBitmap.bitmapRect, mHighQualityBitmap.drawRect,
						mTouchMode != TOUCH_MODE_NONE || mAnimMode != ANIM_MODE_NONE ? null : mHighQualityPaint);
			}
		}

		// Each do* method advances its animation by one frame from the current time and calls
		// invalidate(), so onDraw keeps being called until the method sets mAnimMode back to
		// ANIM_MODE_NONE.
		if (mAnimMode == ANIM_MODE_SCALE_TO_CENTRE) {
			doAnimScaleToCentre();
		} else if (mAnimMode == ANIM_MODE_VERTICALLY_CENTRE) {
			doAnimVerticallyCentre();
		} else if (mAnimMode == ANIM_MODE_HORIZONTALLY_CENTRE) {
			doAnimHorizontallyCentre();
		} else if (mAnimMode == ANIM_MODE_CLAMP_TO_EDGE) {
			doClampToEdge();			
		} else if (mAnimMode == ANIM_MODE_SLIDE_RIGHT) {
			doSlideRight();
		} else if (mAnimMode == ANIM_MODE_SLIDE_LEFT) {
			doSlideLeft();
		} else if (mAnimMode == ANIM_MODE_DOUBLE_TAP_ZOOM_IN) {
			doDoubleTapZoom();
		} else if (mAnimMode == ANIM_MODE_SCALE_TO_MAX) {
			doAnimScaleToMax();
		} else {
			// no animation running - apply any bitmaps that finished loading
			if (mPendingHighQualityBitmap != null) {
				setHighQualityBitmap(mPendingHighQualityBitmap);
				mPendingHighQualityBitmap = null;
			}
			if (mPendingLowQualityBitmap != null) {
				setLowQualityBitmap(mPendingLowQualityBitmap);
				mPendingLowQualityBitmap = null;
			}
		}
	}

	private void showBusy(boolean visible) {
		if (mOnBusyChangeListener != null) {
			mOnBusyChangeListener.onBusyChange(visible);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// touches are ignored while an animation is running
		if (mAnimMode != ANIM_MODE_NONE) {
			return false;
		}
		// The gesture detector sees every event first. When it consumes a double tap, the manual
		// pan and zoom handling below is skipped for that event.
		if (mGestureDetector.onTouchEvent(event)) {
			return true;
		}

		// ACTION_MASK removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match for any finger.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		BitmapImage bitmap = getBestImage();
		if (bitmap == null) {
			return false;
		}

		if (action == MotionEvent.ACTION_DOWN) {
			mDragStart.set(event.getX(), event.getY());
			mOldX = event.getX();
			mOldY = event.getY();
			mTouchMode = TOUCH_MODE_PAN;
		} else if (action == MotionEvent.ACTION_UP) {
			mTouchMode = TOUCH_MODE_NONE;
			onTouchReleased();
			invalidate();
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			onTouchReleased();
			mTouchMode = TOUCH_MODE_NONE;
		} else if (action == MotionEvent.ACTION_POINTER_DOWN && mHighQualityBitmap.bitmap != null) {
			mInitialFingerSpacing = spacing(event);
			mHighQualityBitmap.resetMatrix();
			mHighQualityBitmap.saveDrawRect();
			mTouchMode = TOUCH_MODE_ZOOM;
		} else if (action == MotionEvent.ACTION_MOVE) {
			if (mTouchMode == TOUCH_MODE_PAN) {
				float distanceX = event.getX() - mOldX;
				float distanceY = 0f;
				// resist panning past either end of the list
				if (mIsFirstInList && distanceX > 0f || mIsLastInList && distanceX < 0f) {
					// Halves the drag at the ends of the list. For example, a 40 px pull past the
					// first photo moves it only 20 px.
					distanceX /= 2f;
				}
				// only pan vertically when the image is taller than its default size
				if ((int) bitmap.drawRect.height() > (int) bitmap.defaultRect.height()) {
					distanceY = event.getY() - mOldY;
				}
				moveBy(distanceX, distanceY);
				mOldY = event.getY();
				mOldX = event.getX();
				invalidate();
			} else if (mTouchMode == TOUCH_MODE_ZOOM && mHighQualityBitmap != null) {
				float newFingerSpacing = spacing(event);
				// damp zooming in beyond the maximum zoom
				if (mHighQualityBitmap.drawRect.width() > mHighQualityBitmap.defaultRect.width() * MAX_ZOOM_FACTOR
						&& newFingerSpacing > mInitialFingerSpacing) {
					// Beyond MAX_ZOOM_FACTOR only a fifth of any further spread is applied. For
					// example, an initial spacing of 100 px and a new one of 150 px become 110 px,
					// which gives a scale of 1.1. Pinching in is not damped.
					newFingerSpacing = mInitialFingerSpacing + (newFingerSpacing - mInitialFingerSpacing) / 5f;
				}
				float scale = newFingerSpacing / mInitialFingerSpacing;
				getPivotPoint(mZoomPivotPoint, event, scale);
				scale(scale, mZoomPivotPoint.x, mZoomPivotPoint.y);
				invalidate();
				// Scale is incremental. Spacing, matrix and saved rect are reset after every move,
				// so the next scale factor is relative to this frame rather than to the start of
				// the pinch.
				mInitialFingerSpacing = spacing(event);
				mHighQualityBitmap.resetMatrix();
				mHighQualityBitmap.saveDrawRect();
			}
		}
		return true;
	}

	/**
	 * Returns the distance between the position of the first two touch down events.
	 */
	private float spacing(MotionEvent event) {
		// Requires at least two pointers in the event; it is only called in zoom mode after
		// ACTION_POINTER_DOWN.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void getPivotPoint(PointF point, MotionEvent event, float scaleAdj) {
		float x0 = event.getX(0);
		float x1 = event.getX(1);
		float y0 = event.getY(0);
		float y1 = event.getY(1);
		if (scaleAdj < 1f) {
			point.x = Math.min(x0, x1) + Math.abs(x1 - x0) / 2f;
			point.y = Math.min(y0, y1) + Math.abs(y1 - y0) / 2f;
		} else {
			point.x = Math.min(x0, x1) + Math.abs(x1 - x0) / 2f;
			point.y = Math.min(y0, y1) + Math.abs(y1 - y0) / 2f;
		}
	}

	
	private void createBitmapImages(int left, int top, int right, int bottom) {
		// Only the first call creates the images; later calls keep them and setPosition re-centres
		// and re-initialises them.
		if (mHighQualityBitmap == null) {
			mHighQualityBitmap = new BitmapImage(left, top, right, bottom, mCentreX, mCentreY);
		}
		if (mLowQualityBitmap == null) {
			mLowQualityBitmap = new BitmapImage(left, top, right, bottom, mCentreX, mCentreY);
			mLowQualityBitmap.initialise();
		}
	}	
	
	/**
	 * Called by the parent on layout. Passed the position of the parent and the centre coordinates (relative to the
	 * parent) of this view
	 */
	public void setPosition(int left, int top, int right, int bottom, int centreX, int centreY) {
		mCentreX = centreX;
		mCentreY = centreY;
		//create the bitmaps if they don't exist
		createBitmapImages(left,top,right,bottom);
		//notify them that they are in a new position, and recalculate
		mHighQualityBitmap.setCentre(centreX,centreY);
		mLowQualityBitmap.setCentre(centreX,centreY);
		mHighQualityBitmap.initialise();
		mLowQualityBitmap.initialise();				
	}

	public void scrollXBy(float scroll) {
		// shift both bitmaps horizontally
		mHighQualityBitmap.drawRect.offset(scroll, 0f);
		mLowQualityBitmap.drawRect.offset(scroll, 0f);
	}

	/** Detach the bitmaps from this view, recycling the hi quality and pending ones. */
	public void unsetBitmap() {
		mIsBitmapValid = false;
		mCurrentType = null;
		if (mHighQualityBitmap != null && mHighQualityBitmap.bitmap != null) {
			mHighQualityBitmap.bitmap.recycle();
			mHighQualityBitmap.bitmap = null;
		}
		if (mLowQualityBitmap != null) {
			mLowQualityBitmap.bitmap = null;
		}
		if (mPendingHighQualityBitmap != null) {
			mPendingHighQualityBitmap.recycle();
			mPendingHighQualityBitmap = null;
		}
		if (mPendingLowQualityBitmap != null) {
			mPendingLowQualityBitmap.recycle();
			mPendingLowQualityBitmap = null;
		}
	}

	private void onTouchReleased() {

		BitmapImage bitmap = getBestImage();
		if (bitmap == null) {
			return;
		}

		// compare whole pixels
		if ((int) bitmap.drawRect.width() > (int) bitmap.defaultRect.width() * MAX_ZOOM_FACTOR) {
			startAnimScaleToMax();
		}
		// we've zoomed out to smaller than the default rect
		else if ((int) bitmap.drawRect.width() <= (int) bitmap.defaultRect.width() && (int) bitmap.drawRect.height() <= (int) bitmap.defaultRect.height()) {
			startAnimScaleToCentre();
		}
		else if ((int) bitmap.drawRect.height() <= getHeight()) {
			startAnimVerticallyCentre();
		}
		else if ((int) bitmap.drawRect.width() <= getWidth()) {
			startAnimHorizontallyCentre();
		}
		// we're scaled bigger than the view - clamp the bitmap to the view's edges
		else if (bitmap.drawRect.left > 0 || bitmap.drawRect.top > 0 || bitmap.drawRect.bottom < getHeight() || bitmap.drawRect.right < getWidth()) {
			startAnimClampToEdge();
		}

		// The start* methods only set up an animation, so the listener receives the rect as the
		// finger left it, before any easing has moved it.
		if (mOnTouchReleasedListener != null) {
			mOnTouchReleasedListener.onTouchReleased((int) bitmap.drawRect.left, (int) bitmap.drawRect.right, (int) bitmap.drawRect.centerX());
		}
	}

	public void startAnimScaleToCentre() {

		BitmapImage bitmap = getBestImage();
		// scale the bitmap back by animation
		mScaleAnim = new ScaleAnim();
		mTranslateAnim = new TranslateAnim();

		mScaleAnim.startScale = 1f;
		// Scale is relative to the rect saved just below. For example, a default width of 480 px
		// drawn at 960 px gives an end scale of 0.5.
		mScaleAnim.endScale = bitmap.defaultRect.width() / bitmap.drawRect.width();
		mScaleAnim.startTime = System.currentTimeMillis();
		mScaleAnim.duration = ANIM_DURATION_DEFAULT;
		bitmap.resetMatrix();
		bitmap.saveDrawRect();

		mTranslateAnim.startX = bitmap.drawRect.left;
		mTranslateAnim.endX = bitmap.defaultRect.left;
		mTranslateAnim.startY = bitmap.drawRect.top;
		mTranslateAnim.endY = bitmap.defaultRect.top;

		mAnimMode = ANIM_MODE_SCALE_TO_CENTRE;

		invalidate();
	}

	/**
	 * Called every time this view is drawn when the anim mode is ANIM_MODE_SCALE_TO_CENTRE.
	 */
	private void doAnimScaleToCentre() {

		BitmapImage bitmap = getBestImage();

		// calculate the current point on the curve
		long thisTime = System.currentTimeMillis();
		// animTime passes 1 once the duration has elapsed; that case takes the end values exactly
		// instead of extrapolating.
		float animTime = (thisTime - mScaleAnim.startTime) / (float) mScaleAnim.duration;

		// ease out towards the end of the animation
		float accAnimTime = mDecelerateInterpolator.getInterpolation(animTime);

		// clip to end of anim
		// ensure that the endscale is reached exactly
		float scale;
		float thisLeft;
		float thisTop;

		// Ends early if the target scale and position are already reached, so the animation does
		// not run on for its full duration.
		if (animTime >= 1f ||
				(bitmap.scale == mScaleAnim.endScale
						&& bitmap.drawRect.left == mTranslateAnim.endX
						&& bitmap.drawRect.top == mTranslateAnim.endY)) {
			scale = mScaleAnim.endScale;
			thisLeft = mTranslateAnim.endX;
			thisTop = mTranslateAnim.endY;
			mAnimMode = ANIM_MODE_NONE;
		} else {
			scale = mScaleAnim.startScale + (mScaleAnim.endScale - mScaleAnim.startScale) * accAnimTime;
			thisLeft = mTranslateAnim.startX + (mTranslateAnim.endX - mTranslateAnim.startX) * accAnimTime;
			thisTop = mTranslateAnim.startY + (mTranslateAnim.endY - mTranslateAnim.startY) * accAnimTime;
		}

		scale(scale);
		moveTo(thisLeft, thisTop);

		if (animTime >= 1f) {
			// ensure that the matrix scaling has been reset
			bitmap.resetMatrix();
			bitmap.saveDrawRect();
			// Snaps drawRect to exactly defaultRect after the last frame, so no rounding from the
			// interpolated scale is left over.
			bitmap.drawRect.set(bitmap.defaultRect);
		}

		invalidate();
	}

	/**
	 * Called when the user releases the screen and the photo has been zoomed beyond the maximum, to ease it back to
	 * the maximum zoom.
	 */
	public void startAnimScaleToMax() {
		mScaleAnim = new ScaleAnim();
		mScaleAnim.startScale = 1f;
		// The target is MAX_ZOOM_FACTOR times the default width. For example, a default of 480 px
		// drawn at 3000 px gives 2400 / 3000 = 0.8. The pivot is the last pinch midpoint, so the
		// image shrinks around the fingers.
		mScaleAnim.endScale = (mHighQualityBitmap.defaultRect.width() * MAX_ZOOM_FACTOR) / mHighQualityBitmap.drawRect.width();

		mScaleAnim.pivotX = mZoomPivotPoint.x;
		mScaleAnim.pivotY = mZoomPivotPoint.y;
		mScaleAnim.startTime = System.currentTimeMillis();
		mScaleAnim.duration = ANIM_DURATION_DEFAULT;

		// ensure that the matrix scaling has been reset
		mHighQualityBitmap.resetMatrix();
		mHighQualityBitmap.saveDrawRect();

		mAnimMode = ANIM_MODE_SCALE_TO_MAX;

		invalidate();
	}

	/** Called every time this view is drawn when the anim mode is ANIM_MODE_SCALE_TO_MAX. */
	private void doAnimScaleToMax() {

		BitmapImage bitmap = getBestImage();


		// calculate the current point on the curve
		long time = System.currentTimeMillis();
		float animTime = (time - mScaleAnim.startTime) / (float) mScaleAnim.duration;
		
		// ease out towards the end of the animation
		float accAnimTime = mDecelerateInterpolator.getInterpolation(animTime);

		// clip to end of anim
		// ensure that the endScale is reached exactly
		float scale;

		if (animTime >= 1 || bitmap.scale == mScaleAnim.endScale) {
			scale = mScaleAnim.endScale;
			mAnimMode = ANIM_MODE_NONE;
		} else {
			scale = mScaleAnim.startScale + (mScaleAnim.endScale - mScaleAnim.startScale) * accAnimTime;
		}

		scale(scale, mScaleAnim.pivotX, mScaleAnim.pivotY);

		invalidate();
	}

	// the photo fits vertically - centre it vertically and clamp it horizontally
	private void startAnimVerticallyCentre() {

		BitmapImage bitmap = getBestImage();
		mTranslateAnim = new TranslateAnim();
		// The horizontal clamp pulls a gap on the left back to x = 0, or a gap on the right to
		// width - drawWidth. For example, a 480 px view and a 1000 px image whose right edge is at
		// 400 give endX = -520.
		if (bitmap.drawRect.left > 0) {
			mTranslateAnim.startX = bitmap.drawRect.left;
			mTranslateAnim.endX = 0;
		} else if (bitmap.drawRect.right < getWidth()) {
			mTranslateAnim.startX = bitmap.drawRect.left;
			mTranslateAnim.endX = getWidth() - bitmap.drawRect.width();
		} else {
			mTranslateAnim.startX = bitmap.drawRect.left;
			mTranslateAnim.endX = bitmap.drawRect.left;
		}
		// vertical centring is relative to the default rect
		mTranslateAnim.startY = bitmap.drawRect.top;
		// For example, a default rect centred at y = 400 and an image 600 px tall give endY = 100.
		mTranslateAnim.endY = bitmap.defaultRect.centerY() - bitmap.drawRect.height() / 2f;

		mTranslateAnim.startTime = System.currentTimeMillis();
		mTranslateAnim.duration = ANIM_DURATION_DEFAULT;

		mAnimMode = ANIM_MODE_VERTICALLY_CENTRE;

		invalidate();
	}

	/** Called every time this view is drawn when the anim mode is ANIM_MODE_VERTICALLY_CENTRE. */
	private void doAnimVerticallyCentre() {

		BitmapImage bitmap = getBestImage();

		// calculate the current point on the curve
		long time = System.currentTimeMillis();
		float animTime = (time - mTranslateAnim.startTime) / (float) mTranslateAnim.duration;
		// ease out towards the end of the animation
		float accAnimTime = mDecelerateInterpolator.getInterpolation(animTime);
		float left;
		float top;

		// clip to end of anim
		// (or) clip to the target position once it has been reached
		if (animTime >= 1 || (bitmap.drawRect.top == mTranslateAnim.endY && bitmap.drawRect.left == mTranslateAnim.endX)) {
			left = mTranslateAnim.endX;
			top = mTranslateAnim.endY;
			mAnimMode = ANIM_MODE_NONE;
		} else {
			left = mTranslateAnim.startX + (mTranslateAnim.endX - mTranslateAnim.startX) * accAnimTime;
			top = mTranslateAnim.startY + (mTranslateAnim.endY - mTranslateAnim.startY) * accAnimTime;
		}

		moveTo(left, top);

		invalidate();
	}

	/** The photo fits horizontally. Centre it horizontally and clamp it vertically */
	private void startAnimHorizontallyCentre() {

		BitmapImage bitmap = getBestImage();
		mTranslateAnim = new TranslateAnim();
		mTranslateAnim.startX = bitmap.drawRect.left;
		// Centres horizontally on the default rect rather than on the view. For example, a default
		// centreX of 240 and a 300 px wide image give endX = 90.
		mTranslateAnim.endX = bitmap.defaultRect.centerX() - bitmap.drawRect.width() / 2f;

		if (bitmap.drawRect.top > 0) {
			mTranslateAnim.startY = bitmap.drawRect.top;
			mTranslateAnim.endY = 0;
		} else if (bitmap.drawRect.bottom < getHeight()) {
			// clamp bottom of bitmap to bottom of view
			mTranslateAnim.startY = bitmap.drawRect.top;
			mTranslateAnim.endY = getHeight() - bitmap.drawRect.height();
		} else {
			// no y translation
			// end drawRect.top must be set so that the x translation occurs
			mTranslateAnim.startY = bitmap.drawRect.top;
			mTranslateAnim.endY = bitmap.drawRect.top;
		}

		mTranslateAnim.startTime = System.currentTimeMillis();
		mTranslateAnim.duration = ANIM_DURATION_DEFAULT;
		mAnimMode = ANIM_MODE_VERTICALLY_CENTRE;

		invalidate();
	}

	/** Called every time this view is drawn when the anim mode is ANIM_MODE_HORIZONTALLY_CENTRE. */
	private void doAnimHorizontallyCentre() {

		BitmapImage bitmap = getBestImage();
		// calculate the current point on the curve
		long time = System.currentTimeMillis();
		float animTime = (time - mTranslateAnim.startTime) / (float) mTranslateAnim.duration;

		// ease out towards the end of the animation
		float accAnimTime = mDecelerateInterpolator.getInterpolation(animTime);

		float left;
		float top;
		// clip to end of anim
		// (or) clip to the target position once it has been reached
		if (animTime >= 1 || (bitmap.drawRect.top == mTranslateAnim.endY && bitmap.drawRect.left == mTranslateAnim.endX)) {
			left = mTranslateAnim.endX;
			top = mTranslateAnim.endY;
			mAnimMode = ANIM_MODE_NONE;
		} else {
			left = mTranslateAnim.startX + (mTranslateAnim.endX - mTranslateAnim.startX) * accAnimTime;
			top = mTranslateAnim.startY + (mTranslateAnim.endY - mTranslateAnim.startY) * accAnimTime;
		}

		moveTo(left, top);
		invalidate();
	}

	private void startAnimClampToEdge() {

		BitmapImage bitmap = getBestImage();
		mTranslateAnim = new TranslateAnim();
		if (bitmap.drawRect.left > 0) {
			mTranslateAnim.startX = bitmap.drawRect.left;
			mTranslateAnim.endX = 0;
		} else if (bitmap.drawRect.right < getWidth()) {
			// clamp drawRect.right to the screen right
			mTranslateAnim.startX = bitmap.drawRect.left;
			mTranslateAnim.endX = getWidth() - bitmap.drawRect.width();
		} else {
			// no x translation
			mTranslateAnim.startX = bitmap.drawRect.left;
			mTranslateAnim.endX = bitmap.drawRect.left;
		}

		if (bitmap.drawRect.top > 0) {
			mTranslateAnim.startY = bitmap.drawRect.top;
			mTranslateAnim.endY = 0;
		} else if (bitmap.drawRect.bottom < getHeight()) {
			// clamp bottom of bitmap to bottom of view
			mTranslateAnim.startY = bitmap.drawRect.top;
			mTranslateAnim.endY = getHeight() - bitmap.drawRect.height();
		} else {
			// no y translation
			mTranslateAnim.startY = bitmap.drawRect.top;
			mTranslateAnim.endY = bitmap.drawRect.top;
		}

		mTranslateAnim.startTime = System.currentTimeMillis();
		mTranslateAnim.duration = ANIM_DURATION_DEFAULT;
		mAnimMode = ANIM_MODE_CLAMP_TO_EDGE;
	}

	/** Called every time this view is drawn when the anim mode is ANIM_MODE_CLAMP_TO_EDGE. */
	private void doClampToEdge() {

		BitmapImage bitmap = getBestImage();
		// calculate the current point on the curve
		long time = System.currentTimeMillis();
		float animTime = (time - mTranslateAnim.startTime) / (float) mTranslateAnim.duration;

		// ease out towards the end of the animation
		float accAnimTime = mDecelerateInterpolator.getInterpolation(animTime);

		float left;
		float top;
		// clip to end of anim
		if (animTime >= 1 || (bitmap.drawRect.top == mTranslateAnim.endY && bitmap.drawRect.left == mTranslateAnim.endX)) {
			left = mTranslateAnim.endX;
			top = mTranslateAnim.endY;
			mAnimMode = ANIM_MODE_NONE;
		} else {
			left = mTranslateAnim.startX + (mTranslateAnim.endX - mTranslateAnim.startX) * accAnimTime;
			top = mTranslateAnim.startY + (mTranslateAnim.endY - mTranslateAnim.startY) * accAnimTime;
		}

		moveTo(left, top);
		invalidate();
	}

	/**
	 * Slides the photo off to the right, scaling it back to its default size.
	 *
	 * @param spacing
	 *                    Extra distance to slide beyond the width of the view
	 */
	public void startSlideRight(int spacing) {
		BitmapImage bitmap = getBestImage();
		// scale the bitmap back by animation
		mScaleAnim = new ScaleAnim();
		mTranslateAnim = new TranslateAnim();

		mScaleAnim.startScale = 1f;
		mScaleAnim.endScale = bitmap.defaultRect.width() / bitmap.drawRect.width();
		mScaleAnim.startTime = System.currentTimeMillis();
		mScaleAnim.duration = ANIM_DURATION_SWIPE;
		bitmap.resetMatrix();
		bitmap.saveDrawRect();

		mTranslateAnim.startX = bitmap.drawRect.left;
		// Slides a full view width plus spacing past the default position. For example, a left of
		// 0, a width of 480 px and a spacing of 20 px give endX = 500.
		mTranslateAnim.endX = bitmap.defaultRect.left + getWidth() + spacing;
		mTranslateAnim.startY = bitmap.drawRect.top;
		mTranslateAnim.endY = bitmap.defaultRect.top;

		mAnimMode = ANIM_MODE_SLIDE_RIGHT;

		invalidate();
	}

	private void doSlideRight() {
		BitmapImage bitmap = getBestImage();
		// calculate the current point on the curve
		long time = System.currentTimeMillis();
		float animTime = (time - mScaleAnim.startTime) / (float) mScaleAnim.duration;

		// ease out towards the end of the animation
		float accAnimTime = mDecelerateInterpolator.getInterpolation(animTime);

		// clip to end of anim
		// ensure that the endScale is reached exactly
		float scale;
		float left;
		float top;
		if (animTime >= 1 || (bitmap.scale == mScaleAnim.endScale && bitmap.drawRect.left == mTranslateAnim.endX && bitmap.drawRect.top == mTranslateAnim.endY)) {
			scale = mScaleAnim.endScale;
			left = mTranslateAnim.endX;
			top = mTranslateAnim.endY;
			mAnimMode = ANIM_MODE_NONE;
		} else {
			scale = mScaleAnim.startScale + (mScaleAnim.endScale - mScaleAnim.startScale) * accAnimTime;
			left = mTranslateAnim.startX + (mTranslateAnim.endX - mTranslateAnim.startX) * accAnimTime;
			top = mTranslateAnim.startY + (mTranslateAnim.endY - mTranslateAnim.startY) * accAnimTime;
		}

		scale(scale);
		moveTo(left, top);

		if (animTime >= 1) {
			// ensure that the matrix scaling has been reset and defaultRect moved to the end position
			bitmap.resetMatrix();
			// defaultRect is moved to the end position, so after the slide the image rests off
			// screen and the later centring animations use that rect as home.
			bitmap.defaultRect.set(mTranslateAnim.endX, mTranslateAnim.endY, mTranslateAnim.endX + bitmap.defaultRect.width(), mTranslateAnim.endY + bitmap.defaultRect.height());
			bitmap.saveDrawRect();
			bitmap.drawRect.set(bitmap.defaultRect);

			if (mOnSlideFinishedListener != null) {
				mOnSlideFinishedListener.onSlideFinished(SLIDE_RIGHT);
			}
		}

		invalidate();
	}

	/**
	 * Jumps straight to the end state of the last startSlideRight without waiting for the frames.
	 * It reads mTranslateAnim, so a slide must have been started first. The slide listener is not
	 * called here.
	 */
	public void finishSlideRight() {
		BitmapImage bitmap = getBestImage();
		// ensure that the matrix scaling has been reset and defaultRect moved to the end position
		bitmap.resetMatrix();
		bitmap.defaultRect.set(mTranslateAnim.endX, mTranslateAnim.endY, mTranslateAnim.endX + bitmap.defaultRect.width(), mTranslateAnim.endY + bitmap.defaultRect.height());
		bitmap.saveDrawRect();
		bitmap.drawRect.set(bitmap.defaultRect);

		mAnimMode = ANIM_MODE_NONE;
	}

	/**
	 * Slides the photo off to the left, scaling it back to its default size.
	 *
	 * @param spacing
	 *                    Extra distance to slide beyond the width of the view
	 */
	public void startSlideLeft(int spacing) {
		BitmapImage bitmap = getBestImage();
		// scale the bitmap back by animation
		mScaleAnim = new ScaleAnim();
		mTranslateAnim = new TranslateAnim();

		mScaleAnim.startScale = 1f;
		mScaleAnim.endScale = bitmap.defaultRect.width() / bitmap.drawRect.width();
		mScaleAnim.startTime = System.currentTimeMillis();
		mScaleAnim.duration = ANIM_DURATION_SWIPE;
		bitmap.resetMatrix();
		bitmap.saveDrawRect();

		mTranslateAnim.startX = bitmap.drawRect.left;
		// Mirror of the right slide. For example, a left of 0, a width of 480 px and a spacing of
		// 20 px give endX = -500.
		mTranslateAnim.endX = bitmap.defaultRect.left - getWidth() - spacing;
		mTranslateAnim.startY = bitmap.drawRect.top;
		mTranslateAnim.endY = bitmap.defaultRect.top;

		mAnimMode = ANIM_MODE_SLIDE_LEFT;

		invalidate();
	}

	private void doSlideLeft() {
		BitmapImage bitmap = getBestImage();
		// calculate the current point on the curve
		long time = System.currentTimeMillis();
		float animTime = (time - mScaleAnim.startTime) / (float) mScaleAnim.duration;

		// ease out towards the end of the animation
		float accAnimTime = mDecelerateInterpolator.getInterpolation(animTime);

		// clip to end of anim
		// ensure that the endScale is reached exactly
		float scale;
		float left;
		float top;
		if (animTime >= 1 || (bitmap.scale == mScaleAnim.endScale && bitmap.drawRect.left == mTranslateAnim.endX && bitmap.drawRect.top == mTranslateAnim.endY)) {
			scale = mScaleAnim.endScale;
			left = mTranslateAnim.endX;
			top = mTranslateAnim.endY;
			mAnimMode = ANIM_MODE_NONE;
		} else {
			scale = mScaleAnim.startScale + (mScaleAnim.endScale - mScaleAnim.startScale) * accAnimTime;
			left = mTranslateAnim.startX + (mTranslateAnim.endX - mTranslateAnim.startX) * accAnimTime;
			top = mTranslateAnim.startY + (mTranslateAnim.endY - mTranslateAnim.startY) * accAnimTime;
		}

		scale(scale);
		moveTo(left, top);

		if (animTime >= 1) {
			// ensure that the matrix scaling has been reset and defaultRect moved to the end position
			bitmap.resetMatrix();
			bitmap.defaultRect.set(mTranslateAnim.endX, mTranslateAnim.endY, mTranslateAnim.endX + bitmap.defaultRect.width(), mTranslateAnim.endY + bitmap.defaultRect.height());
			bitmap.saveDrawRect();
			bitmap.drawRect.set(bitmap.defaultRect);

			if (mOnSlideFinishedListener != null) {
				mOnSlideFinishedListener.onSlideFinished(SLIDE_LEFT);
			}
		}

		invalidate();
	}

	/**
	 * Same as finishSlideRight for the last startSlideLeft; mTranslateAnim must come from that
	 * call.
	 */
	public void finishSlideLeft() {
		BitmapImage bitmap = getBestImage();
		// ensure that the matrix scaling has been reset and defaultRect moved to the end position
		bitmap.resetMatrix();
		bitmap.defaultRect.set(mTranslateAnim.endX, mTranslateAnim.endY, mTranslateAnim.endX + bitmap.defaultRect.width(), mTranslateAnim.endY + bitmap.defaultRect.height());
		bitmap.saveDrawRect();
		bitmap.drawRect.set(bitmap.defaultRect);

		mAnimMode = ANIM_MODE_NONE;
	}

	public boolean startDoubleTapZoom(float x, float y) {
		// Returning false leaves a double tap unconsumed, so onTouchEvent handles the event as an
		// ordinary touch when only the preview is loaded.
		if (mHighQualityBitmap == null || mHighQualityBitmap.bitmap == null) {
			return false;
		}

		mScaleAnim = new ScaleAnim();

		// if we're zoomed in, scale back to the centre
		if (mHighQualityBitmap.drawRect.width() > mHighQualityBitmap.defaultRect.width()) {
			startAnimScaleToCentre();
		}
		// otherwise zoom in
		else {
			mScaleAnim.startScale = 1f;
			mScaleAnim.endScale = DOUBLE_TAP_ZOOM;
			mScaleAnim.pivotX = x;
			mScaleAnim.pivotY = y;
			mScaleAnim.startTime = System.currentTimeMillis();
			mScaleAnim.duration = ANIM_DURATION_DEFAULT;
			// ensure that the matrix scaling has been reset
			mHighQualityBitmap.resetMatrix();
			mHighQualityBitmap.saveDrawRect();

			mAnimMode = ANIM_MODE_DOUBLE_TAP_ZOOM_IN;

			invalidate();
		}
		return true;
	}

	/** Called every time this view is drawn when the anim mode is ANIM_MODE_DOUBLE_TAP_ZOOM_IN. */
	private void doDoubleTapZoom() {

		BitmapImage bitmap = getBestImage();
		// calculate the current point on the curve
		long time = System.currentTimeMillis();
		float animTime = (time - mScaleAnim.startTime) / (float) mScaleAnim.duration;

		// ease out towards the end of the animation
		float accelScaleTime = mDecelerateInterpolator.getInterpolation(animTime);
		float scale;

		// clip to end of anim
		if (animTime >= 1 || bitmap.scale == mScaleAnim.endScale) {
			scale = mScaleAnim.endScale;
			mAnimMode = ANIM_MODE_NONE;
		} else {
			scale = mScaleAnim.startScale + (mScaleAnim.endScale - mScaleAnim.startScale) * accelScaleTime;
		}

		scale(scale, mScaleAnim.pivotX, mScaleAnim.pivotY);

		invalidate();
	}



	/** {@inheritDoc} */
	@Override
	public void invalidate() {		
		// Every invalidate, including those issued each frame from onDraw, also reaches the
		// listener.
		super.invalidate();
		if (mOnInvalidateListener != null) {
			mOnInvalidateListener.onInvalidate();
		}
	}

	/** Sets a listener to be notified when the photo is panned horizontally */
	public void setOnScrollListener(OnTouchScrollListener onTouchScrollListener) {
		mOnScollListener = onTouchScrollListener;
	}

	/** Sets a listener to be notified when the touch is released */
	public void setOnTouchReleasedListener(OnTouchReleasedListener onTouchReleasedListener) {
		mOnTouchReleasedListener = onTouchReleasedListener;
	}

	/** Sets a listener to be notified when a slide animation finishes */
	public void setOnSlideFinishedListener(OnSlideFinishedListener onSlideFinishedListener) {
		mOnSlideFinishedListener = onSlideFinishedListener;
	}
	
	public void setOnInvalidateListener(OnInvalidateListener onInvalidateListener) {
		mOnInvalidateListener = onInvalidateListener;
	}

	/** Sets a listener which gets called when loading starts and ends */
	public void setOnBusyChangeListener(PhotoFlipper.OnBusyChangeListener listener) {
		mOnBusyChangeListener = listener;
	}
		
	/**
	 * A MED request loads only the preview; any other type loads the large bitmap plus the MED
	 * preview.
	 */
	public void setPhoto(AbstractPhoto photo, boolean isFirstInList, boolean isLastInList, BitmapSource.Type type) {
		mIsFirstInList = isFirstInList;
		mIsLastInList = isLastInList;
		mRequestedType = type;

		if (mRequestedType == BitmapSource.Type.MED) {
			loadLowQualityBitmap(photo);
		} else {
			loadHighQualityBitmap(photo);
		}
	}

	private void loadLowQualityBitmap(AbstractPhoto photo) {

		// current photo is already loaded - don't clear and reload it
		if (mPhoto == photo && mCurrentType != null) {
			showBusy(false);
		} else {
			showBusy(true);
			mPhoto = photo;

			releaseHiQuality();
			if (mLowQualityBitmap != null) {
				mLowQualityBitmap.bitmap = null;
			}
			mLowQualityBitmapLoader.cancel();
			mHighQualityBitmapLoader.cancel();
			mLowQualityBitmapLoader.loadAsync(mPhoto, BitmapSource.Type.MED, Bitmap.Config.RGB_565, BitmapLoader.Volatility.DO_NOT_CACHE, this);
		}
	}

	private void loadHighQualityBitmap(AbstractPhoto photo) {

		// current high quality photo is already loaded - don't clear and reload it
		if (mPhoto == photo && mCurrentType != null && mCurrentType == BitmapSource.Type.LRG) {
			showBusy(false);
		} else {
			showBusy(true);
			mPhoto = photo;

			releaseHiQuality();
			mLowQualityBitmapLoader.cancel();
			mHighQualityBitmapLoader.cancel();

			// Starts the count at one because this call is the first attempt; onFailure retries
			// until the count reaches MAX_LOAD_ATTEMPTS.
			mNumLoadAttempts = 1;

			// load the large bitmap
			mHighQualityBitmapLoader.loadAsync(mPhoto, BitmapSource.Type.LRG, Bitmap.Config.RGB_565, BitmapLoader.Volatility.DO_NOT_CACHE, this);

			// also load the medium bitmap as a preview
			mLowQualityBitmapLoader.loadAsync(mPhoto, BitmapSource.Type.MED, Bitmap.Config.RGB_565, BitmapLoader.Volatility.DO_NOT_CACHE, this);
		}
	}

	/**
	 * Clears the photo, cancels any loads in progress and releases the bitmaps.
	 */
	public void unset() {
		mPhoto = null;
		mCurrentType = null;
		mLowQualityBitmapLoader.cancel();
		mHighQualityBitmapLoader.cancel();
		unsetBitmap();
	}

	/**
	 * Loader failure callback. While LRG is requested, every failure counts toward
	 * MAX_LOAD_ATTEMPTS and retries the large load. With mNumLoadAttempts starting at 1, attempts
	 * 1, 2 and 3 run, then the busy indicator is hidden.
	 */
	@Override
	public void onFailure(Exception e) {
		if (mRequestedType == BitmapSource.Type.LRG && mNumLoadAttempts < MAX_LOAD_ATTEMPTS) {
			mNumLoadAttempts++;
			// if we are trying to load a high quality bitmap and there is a failure, try
			// again
			mHighQualityBitmapLoader.loadAsync(mPhoto, BitmapSource.Type.LRG, Bitmap.Config.RGB_565, BitmapLoader.Volatility.DO_NOT_CACHE, this);
		} else {
			showBusy(false);
		}
	}

	/**
	 * Loader callback. A MED result is ignored once an LRG image is current, so a late preview
	 * never replaces the large photo. Results are parked as pending and invalidate() makes onDraw
	 * apply them when it is idle.
	 */
	@Override
	public void onLoaded(Bitmap bitmap, BitmapSource.Type type, boolean cached) {
		// only use the medium bitmap if there's no high quality image
		if (type == BitmapSource.Type.MED && (mCurrentType == null || mCurrentType != BitmapSource.Type.LRG)) {
			// When the caller asked for MED only, any high quality bitmap from an earlier request
			// is dropped.
			if (mRequestedType != BitmapSource.Type.LRG) {
				releaseHiQuality();
				showBusy(false);
			}
			mCurrentType = type;
			// let the onDraw complete the actual set of the new image
			mPendingLowQualityBitmap = bitmap;
			invalidate();
		} else if (type == BitmapSource.Type.LRG) {
			mCurrentType = type;
			showBusy(false);
			// let the onDraw complete the actual set of the new image
			mPendingHighQualityBitmap = bitmap;
			invalidate();
		}
	}

	/** Cancels loading and releases the hi quality bitmap, keeping the low quality one. */
	public void releaseHiQuality() {
		// Both loaders are cancelled. mCurrentType is then downgraded to MED when a preview
		// remains, or to null when nothing is shown.
		mLowQualityBitmapLoader.cancel();
		mHighQualityBitmapLoader.cancel();
		if (mHighQualityBitmap != null) {
			if (mHighQualityBitmap.bitmap != null) {
				mHighQualityBitmap.bitmap.recycle();
				mHighQualityBitmap.bitmap = null;
			}
			if (mLowQualityBitmap.bitmap == null) {
				mCurrentType = null;
			} else {
				mCurrentType = BitmapSource.Type.MED;
			}
		}
	}
	
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {        
       
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float eventX = e.getX();
            float eventY = e.getY();
            return startDoubleTapZoom(eventX, eventY);
        }        	
    }
	
	/**
	 * Times are in milliseconds from System.currentTimeMillis.
	 */
	private static class Anim {
		public long startTime;
		public long duration;
	}

	private static class TranslateAnim extends Anim {
		public float startX, startY;
		public float endX, endY;
	}

	private static class ScaleAnim extends Anim {
		public float startScale;
		public float endScale;
		public float pivotX;
		public float pivotY;
	}

	public interface OnTouchScrollListener {
		public void onTouchScrollX(float distanceX);
	}

	public interface OnTouchReleasedListener {
		public void onTouchReleased(int left, int right, int centreX);
	}

	public interface OnSlideFinishedListener {
		public void onSlideFinished(int direction);
	}

	public interface OnInvalidateListener {
		public void onInvalidate();
	}
	
}
