/*
 * Shows one bitmap at a time and slowly pans and zooms it over DRIFT_TIME milliseconds.
 * setImageBitmap takes the new bitmap and recycles the one it held before. It then builds a random
 * drift: a translation from a centred start plus a scale change around the parent's centre,
 * combined in one decelerating AnimationSet. onDraw samples that set at the current time and
 * applies the result as the image matrix, so the view needs a matrix scale type. stop drops the
 * set, which freezes the last matrix, and onDestroy clears and recycles the held bitmap.
 */
package com.velvevex.android.photos.beta.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.Random;

public class SlideShowImageView extends ImageView {
    
    public static final long DRIFT_TIME = 10000;
    
    private Bitmap mBitmap;
    private Transformation mTransformation = new Transformation();
    private AnimationSet mAnimationSet;
    /**
     * Shared by every instance; the set's sharing flag makes it drive both child animations.
     */
    private static DecelerateInterpolator mInterpolator = new DecelerateInterpolator();
    private Random mRng;


    /**
     * Base zoom for the current bitmap, chosen so the scaled image covers the parent in both
     * directions before the extra 1.5 factor.
     */
    private float mScale;
    
    public SlideShowImageView(Context context) {
        super(context);
        mRng = new Random();
    }

    public SlideShowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRng = new Random();
    }

    public SlideShowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRng = new Random();
    }

    /**
     * Detaches the bitmap from the ImageView before recycling it, so the view is not left drawing
     * a recycled bitmap.
     */
    public void onDestroy() {
        super.setImageBitmap(null);
        if ( mBitmap != null ) {
            if ( !mBitmap.isRecycled() ) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    }
    
    public void setImageBitmap(Bitmap bitmap, float parentWidth, float parentHeight)  {
        // The new bitmap is shown before the previous one is recycled, so the view no longer
        // references the recycled one.
        super.setImageBitmap(bitmap);
        if ( mBitmap != null ) {
            if ( !mBitmap.isRecycled() ) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
        mBitmap = bitmap;
        
        
        float w = (float)mBitmap.getWidth();
        float h = (float)mBitmap.getHeight();
        
        // Example: a 1000x1000 bitmap in a 1080x1920 parent gives 1.08, but 1.08 * 1000 = 1080 is
        // shorter than 1920, so the height ratio 1.92 wins; times 1.5 that is 2.88.
        mScale = parentWidth / w;
        if ( mScale * h < parentHeight ) {
            mScale = parentHeight / h;
        }
        
        mScale *= 1.5f; // zoom
        
        // Offsets that centre the unscaled bitmap in the parent; with w = 1000 and parentWidth =
        // 1080, initX = 40.
        float initX = -((w - parentWidth) / 2f);
        float initY = -(h - parentHeight) / 2f;
        
        // Drift distance is up to a tenth of the parent size, e.g. at most 108 px across a 1080 px
        // parent, in a random direction on each axis.
        float xDiff = (parentWidth/10f) * mRng.nextFloat();
        float yDiff = (parentHeight/10f) * mRng.nextFloat(); 
        
        float endX = mRng.nextBoolean() ? initX - xDiff : initX + xDiff;
        float endY = mRng.nextBoolean() ? initY - yDiff : initY + yDiff;
        
        float zoomBy = 0.3f * mRng.nextFloat();
        
        float endScale = mRng.nextBoolean() ? mScale - zoomBy : mScale + zoomBy;
        ScaleAnimation scaleAnimation = new ScaleAnimation(mScale, endScale, mScale, endScale,
                Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
        // With RELATIVE_TO_PARENT pivots, initialize resolves the 0.5 values against the parent
        // size, so scaling centres on the middle of the view.
        scaleAnimation.initialize((int) w, (int) h, (int) parentWidth, (int) parentHeight);
        scaleAnimation.setDuration(DRIFT_TIME);

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, initX, Animation.ABSOLUTE, endX,
                Animation.ABSOLUTE, initY, Animation.ABSOLUTE, endY);
        translateAnimation.initialize((int) w, (int) h, (int) parentWidth, (int) parentHeight);
        translateAnimation.setDuration(DRIFT_TIME);
        
        mAnimationSet = new AnimationSet(true);
        
        
        mAnimationSet.setInterpolator(mInterpolator);
        mAnimationSet.addAnimation(translateAnimation);
        mAnimationSet.addAnimation(scaleAnimation);

        // start leaves the start time unset, so the drift begins at the first getTransformation
        // call in onDraw.
        mAnimationSet.start();
    }
    
    public void stop() {
        mAnimationSet = null;
    }

    /**
     * setImageMatrix invalidates the view when the matrix changes, so each draw schedules another
     * while the drift is moving; the new matrix shows on the following frame.
     */
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ( mAnimationSet != null ) {
            mAnimationSet.getTransformation(System.currentTimeMillis(), mTransformation);
            Matrix matrix = mTransformation.getMatrix();
            setImageMatrix(matrix);
        }        
    }
}
