/*
 * Shows a downloaded image in an ImageSwitcher, with a black placeholder at child 0 and the image
 * at child 1. setImageUrl records the URL, switches back to the placeholder, downloads the file
 * and decodes it. It then posts the bitmap through a Handler to setImage, which shows it only if
 * the URL still matches the latest one recorded. This way a view that is reused for another URL
 * never displays a stale image. setTempURL only records a URL, for callers that pass bitmaps to
 * setImage themselves.
 */
package com.velvevex.android.photos.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.velvevex.android.bitmapprovider.BitmapProvider;
import com.velvevex.android.lib.downloadmanager.DownloadManager;
import com.velvevex.android.photos.migration.FileUtil;

public class WebImageView extends ImageSwitcher {
    
    /**
     * Created on the constructing thread's looper, so posted decode results run on that thread,
     * where the views may be changed.
     */
    private Handler mHandler = new Handler();
    
    protected ImageView imageView;
    protected ImageView busyImage;
    private String mUrl;

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WebImageView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context ctx) {
        addBusyView(ctx);
        addImageView(ctx);
        // Start on the black placeholder; the image child is shown only once a bitmap arrives.
        setDisplayedChild(0);
    }

    @Override
    public void reset() {
        super.reset();
        imageView.setImageBitmap(null);
        setDisplayedChild(0);
        postInvalidate();
    }
    
    protected void addBusyView( Context ctx ) {
        busyImage = new ImageView(ctx);
        busyImage.setBackgroundColor( Color.BLACK );
        // The placeholder must sit at index 0 and the image at index 1, because every
        // setDisplayedChild call relies on these positions.
        addView( busyImage, 0  );
    }
    
    public void setImage(final Bitmap bitmap, final String url) {
        // mUrl must already be set by setImageUrl or setTempURL; otherwise equals is called on
        // null.
        if ( mUrl.equals(url)) {
            imageView.setImageBitmap( bitmap );
            // A null bitmap clears the image but leaves whichever child is displayed unchanged.
            if (bitmap != null) {
                setDisplayedChild(1);
                imageView.postInvalidate();
            }
        }
    }
    
    protected void addImageView( Context ctx ) {
        imageView = new ImageView(ctx);
        addView( imageView, 1 );
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }
    
    public void setTempURL(String url) {
        mUrl = url;
    }
    
    public void setImageUrl(final String url) {
        mUrl = url;
        reset();
        
        DownloadManager.downloadFile(url, FileUtil.generateFileName(url),
                new DownloadManager.OnFileDownloadedCallback() {
            @Override
            public void onFileDownloadedCallback(String url, String localPath, boolean success) {
                // A failed download is dropped, so the placeholder stays visible.
                if (!success) return;
                BitmapProvider.getIntance().decodeFile(localPath, 
                        new BitmapProvider.OnBitmapReadyCallback(3) {
                    @Override
                    public void onBitmapReady(final Bitmap bitmap, int resultCode) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                if ( mUrl.equals(url)) {
                                    setImage(bitmap, mUrl);
                                }
                            }
                        });
                    }
                });
            }
        });
    }
 
}
