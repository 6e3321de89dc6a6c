package com.velvevex.android.photos.views.collageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapLoader;
import com.velvevex.android.photos.bitmap.BitmapLoader.Volatility;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.bitmap.BitmapSource.Type;
import com.velvevex.android.photos.bitmap.BitmapUtils;
import com.velvevex.android.photos.cache.BitmapCache;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.RemoteImageView;

/**
 * A combination of {@link ImageView} and {@link BitmapLoader} that can load
 * images directly from the web.
 * 
 * The 'view flipper' lets you switch between the loading view (default) and the
 * image view (the drawable for this view is replaced by the contents of the
 * downloaded image url).
 */
public class RemoteCollageImageView extends RemoteImageView {

    private static final String TAG = "RemoteCollageImageView";
    private static final long FADE_DURATION = 200L;

    /**
     * A half-transparent black overlay is drawn over the image while it is pressed.
     */
    private static final int sTouchColour = Color.argb(128, 0, 0, 0);

    /**
     * Child 0 is this placeholder and child 1 is mImageView. The order of the addView calls in
     * init fixes these indices.
     */
    private ImageView mNotLoadedView = null;
    private ImageView mImageView = null;

    private BitmapSource mCurrentImageSource = null;
    private int mPosition = -1;

    private BitmapLoader mBitmapLoader;
    private BitmapCache mBitmapCache = BitmapCache.getInstance();

    private boolean mScaled = false;

    public RemoteCollageImageView(Context context) {
        super(context);
        init(context);
    }

    public RemoteCollageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mBitmapLoader = new BitmapLoader();

        // initialise the loading view
        mNotLoadedView = new ImageView(context);
        ViewGroup.LayoutParams bgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mNotLoadedView.setLayoutParams(bgParams);
        mNotLoadedView.setImageResource(R.color.gridThumbBackground);
        addView(mNotLoadedView);

        // initialise the image view
        mImageView = new ImageView(context);
        ViewGroup.LayoutParams fgParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mImageView.setLayoutParams(fgParams);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView);

        mScaled = false;
        setDisplayedChild(0);
    }

    @Override
    public void loadOnlyIfInMemCache(BitmapSource imageSource, int position) {
        mPosition = position;
        mCurrentImageSource = imageSource;

        // The memory cache is always keyed by the MED file name, even when a LRG image was loaded.
        // scaleBitmap stores under the same key.
        Bitmap bitmap = mBitmapCache.getFromMemory(imageSource.getAbsoluteFileName(Type.MED));
        if (bitmap != null) {
            // the image is in the cache
            mImageView.setImageBitmap(bitmap);

            // Animations are removed so that a recycled view switches instantly, then restored for
            // later network loads.
            removeAnimations();
            setDisplayedChild(1);
            setAnimations();

        } else {
            removeAnimations();
            mScaled = false;
            setDisplayedChild(0);
            setAnimations();
        }
    }

    /**
     * Start loading the image if it is not already loading or displayed.
     */
    public void startLoading(BitmapSource imageSource, int position) {

        mPosition = position;

        // first find the image size to download
        Type imageType = pickImageType(imageSource);

        // start loading the image if we are not already loading it
        if (mCurrentImageSource == null || !mCurrentImageSource.getAbsoluteFileName(imageType).equals(imageSource.getAbsoluteFileName(imageType))) {
            mCurrentImageSource = imageSource;
            mBitmapLoader.cancel();
            mImageView.setImageResource(R.drawable.loading);
            // The loader does not cache; scaleBitmap puts the view-sized bitmap in memory instead.
            mBitmapLoader.loadAsync(imageSource, imageType, Bitmap.Config.RGB_565, Volatility.DO_NOT_CACHE, this);
        }
    }

    @Override
    public void resumeLoading() {
        // Resume only while the placeholder is still shown.
        if (getDisplayedChild() == 0 && mCurrentImageSource != null) {
            mBitmapLoader.loadAsync(mCurrentImageSource, pickImageType(mCurrentImageSource), Bitmap.Config.RGB_565,
                    Volatility.DO_NOT_CACHE, this);
        }
    }

    private Type pickImageType(BitmapSource imageSource) {
        Type imageType;
        // try to download a medium-size image if one is available
        if (imageSource.getUri(Type.MED) != null && imageSource.getUri(Type.MED).toString().length() > 0) {
            imageType = Type.MED;
        } else {
            DebugLog.d(TAG, "WARNING: Using large images, might run out of memory");
            imageType = Type.LRG;
        }
        return imageType;
    }

    /**
     * Set the image to the unavailable drawable.
     */
    @Override
    public void onFailure(Exception e) {
        mImageView.setImageResource(R.drawable.unavailable);
        // The placeholder is never scaled or put in the memory cache.
        mScaled = true;
        showImage();
    }

    /**
     * Set the image view to show the bitmap.
     */
    @Override
    public void onLoaded(Bitmap bitmap, Type imageType, boolean isFromMemCache) {
        // Cache hits appear without the fade.
        if (isFromMemCache) {
            removeAnimations();
            mImageView.setImageBitmap(bitmap);
        } else {

            setAnimations();
            mImageView.setImageBitmap(bitmap);

            // scale the image to its final size and keep it in the memory cache
            scaleBitmap();
        }
        showImage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // for when we scroll and the view is reloaded from an existing bitmap
        // put in cache
        if (getDisplayedChild() == 1 && !mScaled) {
            scaleBitmap();
        }
    }

    /**
     * Scale the bitmap that is in the {@link ImageView}
     */
    private void scaleBitmap() {

        if (mCurrentImageSource != null) {

            // The drawable must be a BitmapDrawable at this point, or the cast throws.
            Bitmap mBitmap = ((BitmapDrawable) mImageView.getDrawable()).getBitmap();
            int mParentWidth = getWidth();
            int mParentHeight = getHeight();

            int bitmapWidth = mBitmap.getWidth();
            int bitmapHeight = mBitmap.getHeight();

            if (mParentWidth > 0 && mParentHeight > 0) {

                // if the bitmap is really large then re-size it to the aspect
                // ratio of the view
                if (bitmapWidth > mParentWidth && bitmapHeight > mParentHeight) {
                    Bitmap scaledBitmap = null;
                    // Example with an 800x600 bitmap and a 400x200 view: 400*0.75=300>=200, so it
                    // becomes 400x300. With a 300x300 view, 225<300, so it becomes 400x300 via the
                    // other branch.
                    if (mParentWidth * ((float) bitmapHeight / bitmapWidth) >= mParentHeight) {
                        int scaleWidth = mParentWidth;
                        int scaleHeight = (int) (mParentWidth * ((float) bitmapHeight / bitmapWidth));
                        // Skip the copy when a side already matches.
                        if (scaleWidth != bitmapWidth && scaleHeight != bitmapHeight) {
                            scaledBitmap = BitmapUtils.createScaledBitmap(mBitmap, scaleWidth, scaleHeight);
                            mImageView.setImageBitmap(null);
                        }
                    } else {
                        int scaleWidth = (int) (mParentHeight * ((float) bitmapWidth / bitmapHeight));
                        int scaleHeight = mParentHeight;
                        if (scaleWidth != bitmapWidth && scaleHeight != bitmapHeight) {
                            scaledBitmap = BitmapUtils.createScaledBitmap(mBitmap, scaleWidth, scaleHeight);
                            mImageView.setImageBitmap(null);
                        }
                    }

                    // set the new bitmap
                    if (scaledBitmap != null) {
                        mImageView.setImageBitmap(scaledBitmap);

                        // save the scaled image in the mem cache
                        mBitmapCache.putInMemory(mCurrentImageSource.getAbsoluteFileName(Type.MED), scaledBitmap);
                    }
                } else {
                    // Smaller bitmaps are cached as they are.
                    mBitmapCache.putInMemory(mCurrentImageSource.getAbsoluteFileName(Type.MED), mBitmap);
                }

                // This is set even when nothing was rescaled, so onLayout does not repeat the
                // work.
                mScaled = true;
            }

        }
    }

    // ============================================================
    // Transition animations
    // ============================================================

    AlphaAnimation inAnimation;
    AlphaAnimation outAnimation;

    private void showImage() {
        setDisplayedChild(1);
        mImageView.postInvalidate();
    }

    private void setAnimations() {
        if (inAnimation == null) {
            inAnimation = new AlphaAnimation(0.0f, 1.0f);
            inAnimation.setDuration(FADE_DURATION);
        }
        setInAnimation(inAnimation);

        if (outAnimation == null) {
            // Alpha 1.0 to 1.0 keeps the outgoing child opaque, so only the incoming image fades
            // in over it.
            outAnimation = new AlphaAnimation(1.0f, 1.0f);
            outAnimation.setDuration(FADE_DURATION);
        }
        setOutAnimation(outAnimation);
    }

    private void removeAnimations() {
        if (inAnimation != null) {
            inAnimation.cancel();
        }

        if (outAnimation != null) {
            outAnimation.cancel();
        }

        setInAnimation(null);
        setOutAnimation(null);
    }

    // ============================================================
    // View recycling
    // ============================================================

    @Override
    public void reset() {

        // Animations are dropped so that the switch to the placeholder is immediate while
        // recycling.
        setInAnimation(null);
        setOutAnimation(null);

        // reset flags and display the 'unloaded' view
        mScaled = false;
        setDisplayedChild(0);

        // cancel downloads
        mBitmapLoader.cancel();
        // A null source makes the next startLoading always load.
        mCurrentImageSource = null;

        // empty bitmap to help garbage collection
        mImageView.setImageBitmap(null);
        postInvalidate();
    }

    // ============================================================
    // Getters
    // ============================================================

    public int getPosition() {
        return mPosition;
    }

    // ============================================================
    // Touch overlay
    // ============================================================

    @Override
    public void cancelLoading() {
        mBitmapLoader.cancel();
    }

    public void clearTouchState() {
        mImageView.clearColorFilter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Non-clickable views get no overlay and do not consume the event.
        if (!isClickable())
            return false;

        // ACTION_MASK strips the pointer-index bits so multi-touch actions compare correctly.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN) {
            mImageView.setColorFilter(sTouchColour, PorterDuff.Mode.SRC_ATOP);

        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE) {
            clearTouchState();
        }

        return super.onTouchEvent(event);
    }

}
