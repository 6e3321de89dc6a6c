/*
 * Cross-fades between two drifting image views while a background thread walks a list of image
 * URIs. On each pass the thread takes the source at the current position, wrapping to the start,
 * then downloads and decodes it. It posts the bitmap to the main thread, which loads it into the
 * hidden child and shows that child. mIsWaiting lets only one load be in flight, and while it is
 * set the thread sleeps SWITCH_TIME between checks. The source list and the position share the
 * list's own lock, and start needs at least one source.
 */
package com.velvevex.android.photos.beta.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.velvevex.android.bitmapprovider.BitmapProvider;
import com.velvevex.android.lib.downloadmanager.DownloadManager;
import com.velvevex.android.photos.migration.FileUtil;

import java.util.ArrayList;

public class SlideShowView extends ViewSwitcher implements Runnable {
    
    /**
     * Sleep between the worker's checks; a new image is requested only after the previous load has
     * finished and a sleep has passed, so images change at most about every 8 s plus load time.
     */
    public static final long SWITCH_TIME = 8000;
    
    private SlideShowImageView mImageView0 = null;
    private SlideShowImageView mImageView1 = null;
    private ArrayList<String> mImageSources = new ArrayList<String>();
    private Thread mThread = null;
    /**
     * Written by start and stop on the caller's thread and read by the worker loop, hence
     * volatile.
     */
    private volatile boolean mIsRunning;
    private int mPosition = 0;
    private Handler mHandler = new Handler();
    private float mWidth;
    private float mHeight;
    private static AccelerateDecelerateInterpolator interpolater = new AccelerateDecelerateInterpolator();
    private boolean mStartRequestedButDenied = false;
    /**
     * Set by the worker before a load and cleared by the runnable posted to the main thread.
     */
    private volatile boolean mIsWaiting = false;

    public SlideShowView(Context context) {
        super(context);
        initViews(context);
    }
    
    public SlideShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public void onDestory() {
        mImageView0.onDestroy();
        mImageView1.onDestroy();
    }

    /**
     * A source added after a denied start, such as one called with an empty list, starts the show
     * now.
     */
    public void addImageSource(final String uri) {
        synchronized (mImageSources) {
            mImageSources.add(uri);
        }
        
        if ( !isRunning() ) {
            if ( mStartRequestedButDenied ) {
                start();                
            }
        }
    }
    
    private void initViews(Context context) {
        mImageView0 = new SlideShowImageView(context);
        mImageView0.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView0, 0);
        mImageView1 = new SlideShowImageView(context);
        mImageView1.setScaleType(ImageView.ScaleType.MATRIX);
        addView(mImageView1, 1);
        setDisplayedChild(0);
        
        // Both fades last 1500 ms and run together, giving a cross-fade between the two children.
        final AlphaAnimation aa = new AlphaAnimation(0f, 1f);
        aa.setDuration(1500);
        aa.setInterpolator(interpolater);
        setInAnimation(aa);
        
        final AlphaAnimation ab = new AlphaAnimation(1f, 0f);
        ab.setDuration(1500);
        ab.setInterpolator(interpolater);
        setOutAnimation(ab);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void start() {
        // Width and height are read here and size every image loaded during this run.
        mWidth = this.getWidth();
        mHeight = this.getHeight();
        if ( !isRunning() && mImageView0 != null && mImageView1 != null && !mImageSources.isEmpty()) {
            mThread = new Thread(this);
            mStartRequestedButDenied = false;
            // Set before the thread starts so its loop condition already holds.
            mIsRunning = true;
            mThread.start();
        } else {
            // Also reached while a previous worker is still alive, e.g. still sleeping after stop,
            // so the next addImageSource retries the start.
            mStartRequestedButDenied = true;
        }
    }
    
    /**
     * The worker exits on its next loop check, which may come after its current sleep; the image
     * views keep their last matrix.
     */
    public void stop() {
        mIsRunning = false;
        if ( mImageView0 != null)
            mImageView0.stop();
        if ( mImageView1 != null)
            mImageView1.stop();
    }

    private boolean isRunning() {
        return ( mThread != null ) && ( mThread.isAlive() );
    }

    /**
     * The child not on screen receives the next bitmap.
     */
    private SlideShowImageView getHiddenImageView() {
        return (getDisplayedChild() == 0) ? mImageView1 : mImageView0;
    }
    
    /**
     * Sets the index of the next source the worker takes, under the same lock as the list.
     */
    public void setPosition(int pos) {
        synchronized (mImageSources) {
            mPosition = pos;
        }
    }
    
    public int getPosition() {
        synchronized (mImageSources) {
            return mPosition;
        }
    }

    @Override
    public void run() {
        while(mIsRunning) {
            if ( !mIsWaiting ) {
                // Marked before the request so the following passes sleep until the load finishes.
                mIsWaiting = true;
                final String uri;
                synchronized (mImageSources) {
                    uri = mImageSources.get(mPosition);
                    // Example: with 3 sources and position 2, source 2 is taken and the position
                    // wraps to 0.
                    mPosition++;
                    if ( mPosition >= mImageSources.size() ) {
                        mPosition = 0;
                    }
                }
                // Captured now, so the callback loads into the view that was hidden when the
                // request started.
                final SlideShowImageView hiddenImageView = getHiddenImageView();
                DownloadManager.downloadFile(uri, FileUtil.generateFileName(uri), new DownloadManager.OnFileDownloadedCallback() {
                    public void onFileDownloadedCallback(String url, String filePath, boolean success) {
                        BitmapProvider.getIntance().decodeFile(filePath, new BitmapProvider.OnBitmapReadyCallback(5) {
                            public void onBitmapReady(final Bitmap bitmap, final int resultCode) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // A failed download or null bitmap leaves the shown image
                                        // in place; the flag is cleared either way, so the next
                                        // pass moves on to the next source.
                                        if (success && bitmap != null) {
                                            hiddenImageView.setImageBitmap(bitmap, mWidth, mHeight);
                                            showNext();
                                        }
                                        mIsWaiting = false;
                                    }
                                });
                            }
                        });
                    }
                    
                });
            } else {
                try {
                    Thread.sleep(SWITCH_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
