/*
 * A GridView whose column count comes from an available width divided by a thumbnail size
 * dimension, rounded to the nearest whole number and at least 1. getColumnWidth then returns that
 * width shared evenly between the columns.
 */
package com.velvevex.android.photos.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.GridView;

import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.R;

public class ResizableGridView extends GridView {
    @SuppressWarnings("unused")
    private static final String TAG = "ResizableGridView";
    
    private int mNumColumns = 4;
    private int mAvailableWidth;
    
        
    public ResizableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
    }

    public ResizableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableGridView(Context context) {
        super(context);
    }
    
    public void calculateNumColumns(int availableWidth) {
        mAvailableWidth = availableWidth;
        Context context = LightboxPhotosApplication.getGlobalApplicationContext();
        Resources res = context.getResources();
        // Rounds rather than truncates: 1080 px over a 250 px thumbnail is 4.32, which gives 4,
        // and 1000 over 300 gives 3.
        mNumColumns = Math.round((float)mAvailableWidth / res.getDimensionPixelSize(R.dimen.grid_thm_size));
        if (mNumColumns <= 0) {
            mNumColumns = 1;
        }
        setNumColumns(mNumColumns);
    }

    @Override
    public int getColumnWidth() {
        // Integer division drops any remainder, so 1080 over 4 columns gives 270. Before
        // calculateNumColumns runs, the width is 0, so this returns 0.
        return mAvailableWidth / mNumColumns;
    }
}
