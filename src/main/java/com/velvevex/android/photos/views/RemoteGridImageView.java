/*
 * Darkens a grid thumbnail while it is pressed: ACTION_DOWN lays a half-transparent black tint
 * over the image, and clearTouchState removes it again. No event here removes the tint, so callers
 * have to call clearTouchState.
 */
package com.velvevex.android.photos.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class RemoteGridImageView extends RemoteThumbImageView {
    @SuppressWarnings("unused")
    private static final String TAG = "RemoteGridImageView";
   
    /**
     * Alpha 128 of 255, which is about half-opaque black.
     */
    private static final int sTouchColour = Color.argb(128, 0, 0, 0);
    

    public RemoteGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RemoteGridImageView(Context context) {
        super(context);
    }

    // ++++++++++++++++++++++++++++++
    // Event Overrides
    // ++++++++++++++++++++++++++++++
    
    public void clearTouchState() {
        clearColorFilter();
    }
    
    // For touch feedback
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits so that the bare action can be compared.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            setColorFilter(sTouchColour, PorterDuff.Mode.SRC_ATOP);
            break;
        default:
            break;
        }
        // The event still goes to the parent class, so normal click handling continues after the
        // tint is set.
        return super.onTouchEvent(event);
    }
}
