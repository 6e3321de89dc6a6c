package com.velvevex.android.photos.views.photoflipper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Holds a bitmap with its current drawRect and the fitted defaultRect. Scaling is computed from
 * the saved matrix and rect.
 */
public class BitmapImage {

    private static final String TAG = "BitmapImage";

    public Bitmap bitmap;
    public Rect bitmapRect;
    public RectF drawRect = new RectF();
    public RectF defaultRect = new RectF();

    private Matrix mMatrix = new Matrix();

    public float scale = 1.0f;

    // Save the first matrices ready to scale
    private Matrix mSavedMatrix = new Matrix();

    // keep a copy of the start rect to optimise repeated scaling
    private RectF mSavedRect = new RectF();

    // the un-scaled bitmap width and height
    private int mOriginalWidth = -1;
    private int mOriginalHeight = -1;

    private int mCentreX;
    private int mCentreY;

    private int mParentWidth;
    private int mParentHeight;

    public BitmapImage(int left, int top, int right, int bottom, int centreX, int centreY) {

        drawRect.set(left, top, right, bottom);
        // Centres the rect on (centreX, centreY). For example, 0,0,480,800 with centre 240,400
        // needs no offset.
        drawRect.offset(centreX - drawRect.centerX(), centreY - drawRect.centerY());
        defaultRect.set(drawRect);

        mCentreX = centreX;
        mCentreY = centreY;

        // The parent size is taken from the rect, so initialise relies on this constructor. The
        // other constructor leaves the centre and parent size at 0.
        mParentWidth = right - left;
        mParentHeight = bottom - top;
    }

    public BitmapImage(Bitmap bitmap, int originalWidth, int originalHeight) {
        setBitmap(bitmap, originalWidth, originalHeight);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        calculateDrawRects();
    }

    public void setBitmap(Bitmap bitmap, int originalWidth, int originalHeight) {
        this.bitmap = bitmap;
        // Both sizes must be positive, or both become -1 and initialise falls back to fitting the
        // view.
        mOriginalWidth = originalWidth > 0 && originalHeight > 0 ? originalWidth : -1;
        mOriginalHeight = originalHeight > 0 && originalWidth > 0 ? originalHeight : -1;
        calculateDrawRects();
    }

    private void calculateDrawRects() {
        if (bitmap != null) {
            bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            // A null bitmap gets a 128x128 rect so the sizing still works.
            bitmapRect = new Rect(0, 0, 128, 128);
        }
        drawRect.set(bitmapRect);
        drawRect.offset((float) mCentreX - drawRect.centerX(), (float) mCentreY - drawRect.centerY());
    }

    /**
     * Store the co-ordinates that the bitmap will be scaled around
     * 
     * @param centreX
     * @param centreY
     */
    public void setCentre(int centreX, int centreY) {
        mCentreX = centreX;
        mCentreY = centreY;
    }

    public void initialise() {
        // fit the bitmap into the parent view and store the result as the
        // default draw rect of this image

        calculateDrawRects();
        float newScale;
        // if the bitmap size has not been defined then we don't know the
        // correct aspect ratio, so we just scale to fit the view
        if (mOriginalWidth == -1) {

            newScale = (float) mParentWidth / bitmapRect.width();
            if (bitmapRect.height() * newScale > mParentHeight) {
                newScale = (float) mParentHeight / bitmapRect.height();
            }

        } else {

            // if the view is landscape
            if (mParentWidth > mParentHeight) {

                // if the bitmap is LANDSCAPE
                if (mOriginalWidth > mOriginalHeight) {

                    newScale = (float) mParentHeight / bitmapRect.height();
                    // if the height is too large...
                    if (bitmapRect.height() * newScale > (float) mParentWidth / mOriginalWidth * mOriginalHeight) {

                        // fit the bitmap to the width of the screen
                        newScale = ((float) mParentWidth / mOriginalWidth) * mOriginalHeight / bitmapRect.height();
                    }

                } else {
                    // fit the bitmap to the height of the screen
                    newScale = ((float) mParentHeight / mOriginalHeight) * mOriginalWidth / bitmapRect.width();
                }

                // if the view is portrait or square
            } else {

                // if the bitmap is LANDSCAPE fit it to the width
                if (mOriginalWidth > mOriginalHeight) {
                    newScale = ((float) mParentWidth / mOriginalWidth) * mOriginalHeight / bitmapRect.height();

                } else {
                    newScale = (float) mParentWidth / bitmapRect.width();
                    // if the width is too large...
                    if (bitmapRect.width() * newScale > ((float) mParentHeight / mOriginalHeight) * mOriginalWidth) {

                        // fit the bitmap to the height of the screen
                        newScale = ((float) mParentHeight / mOriginalHeight) * mOriginalWidth / bitmapRect.width();
                    }
                }
            }
        }

        // update the default draw matrix
        mMatrix.set(mSavedMatrix);
        // Scales around the stored centre, starting from the saved matrix.
        mMatrix.postScale(newScale, newScale, mCentreX, mCentreY);
        mMatrix.mapRect(drawRect);

        float squaredScale = newScale * newScale;

        defaultRect.set(drawRect);
    }

    /**
     * Changes the current scale by an incremental factor around the given
     * pivot, starting from the saved matrix and draw rect.
     * 
     * @param newScale
     * @param pivotX
     * @param pivotY
     */
    public void scale(float newScale, float pivotX, float pivotY) {
        // drawRect is derived from mSavedRect every call, so saveDrawRect must run before a
        // gesture begins.
        mMatrix.set(mSavedMatrix);
        mMatrix.postScale(newScale, newScale, pivotX, pivotY);
        mMatrix.mapRect(drawRect, mSavedRect);

        // the scale factor is relative to the saved rect, like the fixed scale below
        scale = newScale;
    }

    /**
     * Scales the saved draw rect to a fixed scale around the centre.
     * 
     * @param fixedScale
     */
    public void scale(float fixedScale) {

        // save some computation scaling to the same value
        if (scale != fixedScale) {

            // Starts from mSavedRect around the centre, and is skipped when already at this scale.
            mMatrix.setScale(fixedScale, fixedScale, mCentreX, mCentreY);
            mMatrix.mapRect(drawRect, mSavedRect);

            scale = fixedScale;
        }
    }

    public void moveBy(float moveX, float moveY) {
        drawRect.offset(moveX, moveY);
    }

    public void moveTo(float x, float y) {
        // Keeps the current size and moves the top-left corner to (x, y).
        drawRect.set(x, y, x + drawRect.width(), y + drawRect.height());
    }

    // ============================================================
    // Animation
    // ============================================================

    /**
     * Saves the initial draw rect used for generating the scaled drawing rect.
     */
    public void saveDrawRect() {
        mSavedRect.set(drawRect);
        scale = 1.0f;
    }

    /**
     * Saves the initial matrix used as the basis for scaling.
     * 
     * @param src
     */
    public void saveMatrix(Matrix src) {
        // keep a copy of the matrix as the start layout
        mSavedMatrix.set(src);
    }

    public void resetMatrix() {
        mSavedMatrix.reset();
    }
}
