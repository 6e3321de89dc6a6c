/*
 * Draws four filled rectangles in a two-by-two layout and steps their colours through a fixed
 * table to show that work is in progress. init builds the colour table, onLayout works out the
 * rectangles from the view bounds and padding, and onDraw picks the current table row and paints
 * one colour per rectangle. onDraw reads the rectangles, so it depends on onLayout having run
 * first. Each draw ends by calling invalidate, so the view keeps redrawing itself while it is
 * shown.
 */
package com.velvevex.android.photos.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velvevex.android.photos.R;

public class BusySpinner extends View {
    @SuppressWarnings("unused")
    private static final String TAG = "BusySpinner";
    
    
    /**
     * Time the colour row last advanced; starting at 0 means the very first draw already advances
     * the row, from 0 to 1.
     */
    private long mBusyDrawLastTime;
    private int mBusyColorIndex;
    private Paint mBusyPaint = new Paint();
    /**
     * Nine rows, one per animation frame, each with four colours in rectangle order: top-left,
     * top-right, bottom-left, bottom-right.
     */
    private int[][] mBusyColours = null;
    /**
     * Top-left rectangle; Rect2 is top-right, Rect3 bottom-left and Rect4 bottom-right.
     */
    private RectF mSquare1Rect1;
    private RectF mSquare1Rect2;
    private RectF mSquare1Rect3;
    private RectF mSquare1Rect4;
    
    
    public BusySpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BusySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BusySpinner(Context context) {
        super(context);
        init();
    }

    private void init() {
        mBusyPaint.setStyle(Paint.Style.FILL);
        Resources res = getResources();
        mBusyColours = new int[][]{
                {res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerWhite)},
                {res.getColor(R.color.busySpinnerBlack), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerWhite)},
                {res.getColor(R.color.busySpinnerDarkGrey), res.getColor(R.color.busySpinnerBlack), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerWhite)},
                {res.getColor(R.color.busySpinnerMediumGrey), res.getColor(R.color.busySpinnerDarkGrey), res.getColor(R.color.busySpinnerBlack), res.getColor(R.color.busySpinnerWhite)},
                {res.getColor(R.color.busySpinnerLightGrey), res.getColor(R.color.busySpinnerMediumGrey), res.getColor(R.color.busySpinnerDarkGrey), res.getColor(R.color.busySpinnerBlack)},
                {res.getColor(R.color.busySpinnerBlack), res.getColor(R.color.busySpinnerLightGrey), res.getColor(R.color.busySpinnerMediumGrey), res.getColor(R.color.busySpinnerDarkGrey)},
                {res.getColor(R.color.busySpinnerDarkGrey), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerLightGrey), res.getColor(R.color.busySpinnerMediumGrey)},
                {res.getColor(R.color.busySpinnerMediumGrey), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerLightGrey)},
                {res.getColor(R.color.busySpinnerLightGrey), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerWhite), res.getColor(R.color.busySpinnerWhite)},
        };
    }    

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // left and right are in parent coordinates, so subtracting left (and right padding) leaves
        // the inner width of this view.
        float boxWidth = right - getPaddingRight() - (getPaddingLeft() + left);
        float boxHeight = bottom - getPaddingBottom() - (getPaddingTop() + top);
        int xOffset = getPaddingLeft();
        int yOffset = getPaddingTop();
        int xMax = (int)(xOffset + boxWidth);
        int yMax = (int)(yOffset + boxHeight);
                     
        // xMax and xOffset are ints, so the division truncates before doubling: an inner width of
        // 100 gives 40 with a gap of 20, and 103 also gives 40.
        float square1Width = (xMax - xOffset) / 5 * 2;
        float square1Height = (yMax - yOffset) / 5 * 2;
        float spaceBetweenWidth = square1Width / 2;
        float spaceBetweenHeight = square1Height / 2;

        // 10x10 grid
        //  Square 1: sx1=0-3, sx2=4-5, sx3=6-9, sx4=0-3, sx5=4-5, sx6=6-9
        //  Square 1: sy1=0-3, sy2=4-5, sy3=6-9, sy4=0-3, sy5=4-5, sy6=6-9
        
        mSquare1Rect1 = new RectF(xOffset, yOffset, xOffset + square1Width, yOffset + square1Height);
        // The right-hand rectangles run to xMax or yMax, so they take any remainder: at width 103
        // the top-right one spans 60 to 103, 43 wide.
        mSquare1Rect2 = new RectF(mSquare1Rect1.right + spaceBetweenWidth, yOffset, xMax, yOffset + square1Height);
        mSquare1Rect3 = new RectF(xOffset, mSquare1Rect1.bottom + spaceBetweenHeight, xOffset + square1Width, yMax);
        mSquare1Rect4 = new RectF(mSquare1Rect3.right + spaceBetweenWidth, mSquare1Rect3.top, xMax, yMax);
    }    
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // The row only changes once more than 100 ms have passed, so the colour speed does not
        // depend on how often the view redraws.
        if (now - mBusyDrawLastTime > 100) {
            mBusyColorIndex++;
            if (mBusyColorIndex >= mBusyColours.length) {
                mBusyColorIndex = 0;
            }
            mBusyDrawLastTime = now;
        }
        mBusyPaint.setColor(mBusyColours[mBusyColorIndex][0]);
        canvas.drawRect(mSquare1Rect1, mBusyPaint);
        mBusyPaint.setColor(mBusyColours[mBusyColorIndex][1]);
        canvas.drawRect(mSquare1Rect2, mBusyPaint);
        mBusyPaint.setColor(mBusyColours[mBusyColorIndex][2]);
        canvas.drawRect(mSquare1Rect3, mBusyPaint);
        mBusyPaint.setColor(mBusyColours[mBusyColorIndex][3]);
        canvas.drawRect(mSquare1Rect4, mBusyPaint);
        
        // Schedules the next draw straight away, which keeps the animation running for as long as
        // the view is drawn.
        invalidate();
    }
}
