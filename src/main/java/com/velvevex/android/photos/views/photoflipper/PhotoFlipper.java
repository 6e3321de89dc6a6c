/*
 * A swipeable photo viewer that draws three PhotoView instances (previous, current and next) on
 * its own canvas, fed by a list of photos and a current index. Each touch goes first to a
 * GestureDetector for double-tap zoom and the single-tap callback; any touch the detector does not
 * use goes to the centre view. The centre view reports scrolling, release, redraw requests and
 * slide completion back through the listener interfaces implemented here. On release, the three
 * views either slide one page together or the neighbours animate back. When a slide finishes, the
 * view references rotate, positions are reset and setPhotos reloads before the page listener hears
 * the new index.
 */
package com.velvevex.android.photos.views.photoflipper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.model.AbstractPhoto;

import java.util.List;

public class PhotoFlipper extends View implements PhotoView.OnTouchScrollListener, PhotoView.OnTouchReleasedListener,
        PhotoView.OnInvalidateListener, PhotoView.OnSlideFinishedListener {
    private static final String TAG = "PhotoFlipper";
    /**
     * Gap in pixels between neighbouring photos, also passed as the slide argument. With a width
     * of 1080, the left centre is 540 - 1080 - 150 = -690 and the right centre is 540 + 1080 + 150
     * = 1770.
     */
    private static final int SPACING = 150;
    private static final int INVALID_POSITON = -1;
    private PhotoView mLeftPhoto;
    private PhotoView mCentrePhoto;
    private PhotoView mRightPhoto;
    private PhotoView mTempPhoto = null;
    /**
     * init replaces this with the flip_trigger_distance dimension, so the default only holds
     * before init runs.
     */
    private int mFlipTriggerDistance = DEFAULT_FLIP_TRIGGER_DISTANCE;
    private static final int DEFAULT_FLIP_TRIGGER_DISTANCE = 50;
    private List<AbstractPhoto> mPhotos;
    /**
     * While the index is -1, setPhotos does nothing, so nothing is loaded until setPhotoList
     * supplies an index.
     */
    private int mCurrentPosition = INVALID_POSITON;
    private OnPageChangeListener mOnPageChangeListener = null;
    private GestureDetector mGestureDetector = null;
    private OnBusyChangeListener mOnBusyChangeListener = null;
    private OnSingleTapListener mOnSingleTapListener = null;
    
    public PhotoFlipper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // NOTE: these have been re-instantiated with the same attrs as this
        mLeftPhoto = new PhotoView(context, attrs, defStyle);
        mCentrePhoto = new PhotoView(context, attrs, defStyle);
        mRightPhoto = new PhotoView(context, attrs, defStyle);
        // init must run after the three views exist, because it calls into mCentrePhoto.
        init(context);
    }
    
    public PhotoFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        // NOTE: these have been re-instantiated with the same attrs as this
        mLeftPhoto = new PhotoView(context, attrs);
        mCentrePhoto = new PhotoView(context, attrs);
        mRightPhoto = new PhotoView(context, attrs);
        init(context);
    }

    public PhotoFlipper(Context context) {
        super(context);
        mLeftPhoto = new PhotoView(context);
        mCentrePhoto = new PhotoView(context);
        mRightPhoto = new PhotoView(context);
        init(context);
    }
    
    private void init(Context context) {
        mFlipTriggerDistance = context.getResources().getDimensionPixelSize(R.dimen.flip_trigger_distance);
        mCentrePhoto.requestFocus();
        mCentrePhoto.setOnBusyChangeListener(mOnBusyChangeListener);
        // In onTouchEvent this detector sees every event before the centre photo does.
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }
    
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            // Only the centre photo zooms; the returned value tells the detector whether the tap
            // was consumed.
            return mCentrePhoto.startDoubleTapZoom(x, y);
        }
        
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mOnSingleTapListener != null) {
                mOnSingleTapListener.onSingleTap();
                return true;
            } else {
                // With no listener, the default result leaves the event unconsumed, so
                // onTouchEvent hands it to the centre photo.
                return super.onSingleTapConfirmed(e);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centre points are recomputed from the current size on every layout, before the children
        // are laid out over the full bounds and reloaded.
        setPhotoViewDefaultPositions();
        mLeftPhoto.layout(left, top, right, bottom);
        mCentrePhoto.layout(left, top, right, bottom);
        mRightPhoto.layout(left, top, right, bottom);
        setPhotos();
    }

    private void setPhotoViewDefaultPositions() {
        int parentW = getWidth();
        int parentH = getHeight();
        
        mLeftPhoto.setPosition(getLeft(), getTop(), getRight(), getBottom(), (parentW / 2) - parentW - SPACING,
                parentH / 2);
        mCentrePhoto.setPosition(getLeft(), getTop(), getRight(), getBottom(), parentW / 2, parentH / 2);
        mRightPhoto.setPosition(getLeft(), getTop(), getRight(), getBottom(), (parentW / 2) + parentW + SPACING,
                parentH / 2);
    }

    public void setPhotoList(List<AbstractPhoto> photos, int currentPos) {
        mPhotos = photos;
        this.mCurrentPosition = currentPos;
        setPhotos();
    }

    private void setPhotos() {
        // Calls are ignored until a non-empty list and an index below its size have been set.
        if (mCurrentPosition != INVALID_POSITON && mPhotos != null && !mPhotos.isEmpty()
                && (mCurrentPosition < mPhotos.size())) {
            // Only the centre view reports busy state and touch callbacks. The side views are
            // detached because, after a rotation, either one may still hold listeners from its
            // time as centre.
            mLeftPhoto.setOnBusyChangeListener(null);
            mCentrePhoto.setOnBusyChangeListener(mOnBusyChangeListener);
            mRightPhoto.setOnBusyChangeListener(null);
            mLeftPhoto.setOnScrollListener(null);
            mLeftPhoto.setOnTouchReleasedListener(null);
            if (mCurrentPosition > 0) {
                // Neighbours load MED bitmaps and the centre loads LRG. For a list of 3 at index
                // 2, left shows index 1, the centre is flagged as last and right is unset.
                mLeftPhoto.setPhoto(mPhotos.get(mCurrentPosition - 1), false, false, BitmapSource.Type.MED);
            } else {
                mLeftPhoto.unset();
            }
            mCentrePhoto.setPhoto(mPhotos.get(mCurrentPosition), mCurrentPosition == 0, mCurrentPosition == mPhotos
                    .size() - 1, BitmapSource.Type.LRG);
            mCentrePhoto.setOnScrollListener(this);
            mCentrePhoto.setOnTouchReleasedListener(this);
            mCentrePhoto.setOnInvalidateListener(this);
            mCentrePhoto.setOnSlideFinishedListener(this);
            mRightPhoto.setOnScrollListener(null);
            mRightPhoto.setOnTouchReleasedListener(null);
            if (mCurrentPosition < mPhotos.size() - 1) {
                mRightPhoto.setPhoto(mPhotos.get(mCurrentPosition + 1), false, false, BitmapSource.Type.MED);
            } else {
                mRightPhoto.unset();
            }
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // If the detector consumes the event, the centre photo never sees it.
        if (!mGestureDetector.onTouchEvent(event)) {
            handled = mCentrePhoto.onTouchEvent(event);
        } else {
            handled = true;
        }
        return handled;
    }

    /**
     * {@inheritDoc}
     */
    public void onTouchScrollX(float dx) {
        // The centre view moves itself, and the side views follow by the same dx, so the three
        // move as one strip.
        mLeftPhoto.scrollXBy(dx);
        mRightPhoto.scrollXBy(dx);
        invalidate();
    }
    
    @Override
    public void onInvalidate() {
        invalidate();
    }
    
    private void onPageChanged() {
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageChanged(mCurrentPosition);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onTouchReleased(int photoLeftEdge, int photoRightEdge, int photoCentreX) {
        // Flipping back needs an earlier photo, the centre photo's left edge inside the view, and
        // its centre past the middle by the trigger distance. With width 1080 and a trigger of 50,
        // photoCentreX must exceed 590.
        if (mCurrentPosition > 0 && photoLeftEdge > 0 && photoCentreX > getWidth() / 2 + mFlipTriggerDistance) {
            mLeftPhoto.startSlideRight(SPACING);
            mRightPhoto.startSlideRight(SPACING);
            mCentrePhoto.startSlideRight(SPACING);
            mTempPhoto = mRightPhoto;
        } else if (mCurrentPosition < mPhotos.size() - 1 && photoRightEdge < getWidth()
                && photoCentreX < getWidth() / 2 - mFlipTriggerDistance) {
            mLeftPhoto.startSlideLeft(SPACING);
            mRightPhoto.startSlideLeft(SPACING);
            mCentrePhoto.startSlideLeft(SPACING);
            // Both branches keep the old right view. onSlideFinished recycles it as the new left
            // (back) or new centre (forward), and onDraw paints it while this is set.
            mTempPhoto = mRightPhoto;
        } else {
            // Without a flip, only the neighbours are animated back; the centre view is left as it
            // is.
            mLeftPhoto.startAnimScaleToCentre();
            mRightPhoto.startAnimScaleToCentre();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void onSlideFinished(int direction) {
        // 2: slid right (previous photo), 1: slid left (next photo)
        if (direction == 2) {
            // Direction 2 means a slide to the previous photo.
            mCurrentPosition--;
            // The outgoing centre stops reporting slide completion; setPhotos attaches the
            // listener to the new centre.
            mCentrePhoto.setOnSlideFinishedListener(null);
            mLeftPhoto.finishSlideRight();
            mCentrePhoto.finishSlideRight();
            mRightPhoto.finishSlideRight();
            // The views rotate right: the old centre becomes right, the old left becomes centre,
            // and the old right is recycled as left.
            mRightPhoto = mCentrePhoto;
            mCentrePhoto = mLeftPhoto;
            mLeftPhoto = mTempPhoto;
            // The recycled view drops its bitmap before setPhotos loads the new previous photo
            // into it.
            mLeftPhoto.unsetBitmap();
            // Positions must be reset after the swap, because each reference now points to a view
            // that was laid out for another slot.
            setPhotoViewDefaultPositions();
            setPhotos();
            onPageChanged();
        } else if (direction == 1) {
            mCurrentPosition++;
            mCentrePhoto.setOnSlideFinishedListener(null);
            mLeftPhoto.finishSlideLeft();
            mCentrePhoto.finishSlideLeft();
            mRightPhoto.finishSlideLeft();
            mRightPhoto = mLeftPhoto;
            // Forward rotation: the old left becomes right and is cleared, the old centre becomes
            // left, and the old right becomes centre.
            mLeftPhoto = mCentrePhoto;
            mCentrePhoto = mTempPhoto;
            mRightPhoto.unsetBitmap();
            setPhotoViewDefaultPositions();
            setPhotos();
            // The listener hears the new index only after the views have been reloaded for it.
            onPageChanged();
        }
        // Any other direction only reaches this line, which stops onDraw from painting the
        // temporary view.
        mTempPhoto = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // During a slide this is the same object as mRightPhoto, so that view is painted twice.
        if (mTempPhoto != null) {
            mTempPhoto.draw(canvas);
        }
        mLeftPhoto.draw(canvas);
        mCentrePhoto.draw(canvas);
        mRightPhoto.draw(canvas);
    }

    public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        this.mOnPageChangeListener = onPageChangeListener;
    }
    
    /**
     * Receives the index reached after each finished slide.
     */
    public interface OnPageChangeListener {
        public void onPageChanged(int position);
    }

    public void release() {
        mLeftPhoto.releaseHiQuality();
        mCentrePhoto.releaseHiQuality();
        mRightPhoto.releaseHiQuality();
    }

    public void setOnBusyChangeListener(OnBusyChangeListener listener) {
        this.mOnBusyChangeListener = listener;
        // The listener is also passed straight to the current centre view, because setPhotos only
        // reapplies it on the next load.
        mCentrePhoto.setOnBusyChangeListener(listener);
    }
    
    public interface OnBusyChangeListener {
        public void onBusyChange(boolean isBusy);
    }
    
    public void setOnSingleTapListener(OnSingleTapListener listener) {
        mOnSingleTapListener = listener;
    }
    
    public interface OnSingleTapListener {
        public void onSingleTap();
    }
}
