/*
 * Describes each tab through a Type constant: its label text, selected and unselected icons,
 * whether it is removable, and the fragment class it opens. Type.buildTabButton creates a button
 * that inflates the tab layout, and setup fills in the icons. For non-removable types, setup also
 * adds the label, rendered into a bitmap with a light typeface that all buttons share. setScale
 * runs the selection transition from 0 to 1. It fades the selected icon and highlight in and the
 * unselected icon out, and it shrinks the label. setScale reads the type, so it needs setup to
 * have run first.
 */
package com.velvevex.android.photos.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.ExploreFragment;
import com.velvevex.android.photos.activities.main.FacebookFragment;
import com.velvevex.android.photos.activities.main.FeedFragment;
import com.velvevex.android.photos.activities.main.TwitterFragement;
import com.velvevex.android.photos.activities.main.UserPhotosGridFragment;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;

public class TabButton extends FrameLayout implements TrackHelper.Trackable {
    @SuppressWarnings("unused")
    private static final String TAG = "TabButton";
    
    
    public enum Type {
        LIGHTBOX(R.string.main_lightbox, R.drawable.btn_lightbox_icon_selected, R.drawable.btn_lightbox_icon_normal, false, FeedFragment.class),
        MY_PHOTOS(R.string.main_my_photos, R.drawable.btn_myphotos_selected, R.drawable.btn_myphotos_normal, false, UserPhotosGridFragment.class),
        FACEBOOK(R.string.main_facebook, R.drawable.btn_facebook_selected, R.drawable.btn_facebook_normal, true, FacebookFragment.class),
        TWITTER(R.string.main_twitter, R.drawable.btn_twitter_selected, R.drawable.btn_twitter_normal, true, TwitterFragement.class),
        EXPLORE(R.string.main_explore, R.drawable.btn_explore_icon_selected, R.drawable.btn_explore_icon_normal, false, ExploreFragment.class);

        // ++++++++++++++
        // Configuration
        // ++++++++++++++
        int mTextResId;
        int mIconOnResId;
        int mIconOffResId;
        /**
         * Removable types get no label: setup hides the text view and setScale leaves it alone.
         */
        boolean mIsRemovable;
        Class<? extends Fragment> mFragmentClass;
        
        Type(int resId, int iconOnResId, int iconOffResId, boolean isRemoveable, Class<? extends Fragment> fragmentClass) {
            mTextResId = resId;
            mIconOnResId = iconOnResId;
            mIconOffResId = iconOffResId;
            mIsRemovable = isRemoveable;
            mFragmentClass = fragmentClass;
        }

        // ++++++++++++++
        // Build
        // ++++++++++++++
        public TabButton buildTabButton(Context context) {
            final TabButton btn = new TabButton(context);
            // setup is private, but the enum is nested inside TabButton, so it can still call it.
            btn.setup(this, mTextResId, mIconOnResId, mIconOffResId);
            return btn;
        }
        
        // ++++++++++++++
        // Getters
        // ++++++++++++++
        public int getTextResId() {
            return mTextResId;
        }
        public boolean isRemovable() {
            return mIsRemovable;
        }
        
        // ++++++++++++++
        // Helper methods
        // ++++++++++++++
        public boolean isAssociatedFragment(Object obj) {
            // Compares exact classes, so a subclass of the fragment class does not match, and a
            // null argument throws a NullPointerException.
            return obj.getClass() == mFragmentClass;
        }
        
        public Fragment buildFragment() {
            try {
                DebugLog.d(TAG, "Creating new fragment: %s", mFragmentClass);
                // newInstance needs an accessible no-argument constructor; any failure is rethrown
                // as an IllegalStateException.
                return mFragmentClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot build fragment", e);
            }
        }
    }
    
    
    // Instance
    private Type mType;
    private ImageView mTabOnImageView;
    private ImageView mTabOffImageView;
    private ImageView mTabBgSelectedImageView;
    private ImageView mTabTextImageView;
    private float mScale;

    public TabButton(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tab_button, this, true);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);

        mTabBgSelectedImageView = (ImageView) findViewById(R.id.imageViewTabButtonBackgroundSelected);
        mTabOnImageView = (ImageView) findViewById(R.id.imageViewTabButtonOnIcon);
        mTabOffImageView = (ImageView) findViewById(R.id.imageViewTabButtonOffIcon);
        mTabTextImageView = (ImageView) findViewById(R.id.imageViewTabButtonText);
    }
    
    private void setup(Type type, int resIdText, int resIdIconOn, int resIdIconOff) {
        mType = type;
        
        final int textPaddingRight = getResources().getDimensionPixelSize(R.dimen.action_bar_right_padding_text);
        if (type.isRemovable()) {
            mTabTextImageView.setVisibility(View.GONE);
        } else {
            mTabTextImageView.setVisibility(View.VISIBLE);
            // The label gets no left padding, and its right padding comes from a dimension.
            mTabTextImageView.setImageBitmap(getTextBitmap(getResources().getString(resIdText), Color.WHITE, 0, textPaddingRight));
        }
        
        mTabOnImageView.setImageResource(resIdIconOn);
        mTabOffImageView.setImageResource(resIdIconOff);
    }
    
    
    // ++++++++++++++++++++++++++++++++++++++
    // Bitmap Drawing Methods
    // ++++++++++++++++++++++++++++++++++++++

    private Bitmap getTextBitmap(String text, int color, int paddingLeft, int paddingRight) {
        final int textSize = getResources().getDimensionPixelSize(R.dimen.action_bar_default_font_size);
        return getTextBitmap(text, textSize, color, paddingLeft, paddingRight);
    }

    private Bitmap getTextBitmap(String text, float textSize, int color, int paddingLeft, int paddingRight) {
        // Get the text and paint width
        final Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(getTypeFace());
        final int textWidth = (int) FloatMath.ceil(textPaint.measureText(text));
        // ascent is negative, so its negation plus descent is the full line height, rounded up:
        // for -20.3 and 5.2 this gives 26.
        final int textHeight = (int) FloatMath.ceil(-textPaint.ascent() + textPaint.descent());
        // padding
        final int bitmapWidth = textWidth + paddingLeft + paddingRight;
        final int bitmapHeight = textHeight;
        // Build the bitmap
        final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Clears the new bitmap to fully transparent so that only the glyphs show.
        bitmap.eraseColor(0); // Make transparent
        // Puts the baseline one descent above the bottom edge, so descenders fit below it and the
        // ascent reaches the top: at height 26 with descent 5.2, the baseline sits at 20.8.
        canvas.drawText(text, paddingLeft, bitmap.getHeight() - textPaint.descent(), textPaint);
        return bitmap;
    }

    // Shared by all tab buttons, loaded once
    private static Typeface sTypeFace;
    /**
     * Loaded from assets on first use and kept in a static field, so later buttons reuse the same
     * Typeface.
     */
    private Typeface getTypeFace() {
        if (sTypeFace == null) {
            sTypeFace = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf");
        }
        return sTypeFace;
    }
    
    
    
    /**
     * At scale 0.5 both icons get alpha round(127.5), which is 128, and an 80 px label is laid out
     * 40 px wide.
     */
    public void setScale(float scale) {
        // Text is scaled manually; text, icons and background highlight are faded with the scale.
        mScale = scale;
        
        if (!mType.isRemovable()) {
            final BitmapDrawable textDrawable = (BitmapDrawable)mTabTextImageView.getDrawable();
            textDrawable.setAlpha(Math.round(255 * scale));
            
            final Matrix matrix = mTabTextImageView.getImageMatrix();
            // Scales the label about its left edge at half the view height, so it shrinks toward
            // the left while staying vertically centred.
            matrix.setScale(scale, scale, 0, mTabTextImageView.getHeight()/2);
            // Narrows the label's layout width to match the scaled bitmap, so neighbouring views
            // close up; requestLayout below applies this change.
            mTabTextImageView.getLayoutParams().width = Math.round(textDrawable.getBitmap().getWidth() * scale);
        }

        mTabOnImageView.getDrawable().setAlpha(Math.round(255 * scale));
        // The unselected icon fades the opposite way, so the two icons cross-fade.
        mTabOffImageView.getDrawable().setAlpha(Math.round(255 * (1-scale)));
        mTabBgSelectedImageView.getBackground().setAlpha(Math.round(255 * scale));
        
        invalidate();
        requestLayout();
    }
    
    public float getScale() {
        return mScale;
    }

    public Type getType() {
        return mType;
    }
    
    @Override
    public String getName() {
        // Uses the enum constant name, for example FACEBOOK, as the tracking name.
        return mType.name();
    }
}
