/*
 * Shows one of several photo grids on an OpenGL surface and scrolls it with frame-stepped
 * animations. Each grid is a GLGridAdapter, kept in a map keyed by its index in the source lists.
 * initGrid must run with a GL context and after the sources are set: it builds or re-initialises
 * the adapters, restores the current grid and loads the shared busy, check and unavailable
 * textures. Touch and fling input is captured on the calling thread and applied in runnables
 * passed to queueEvent. Each update call draws the current grid, then either advances the active
 * animation by 15 time units or, when idle, runs one refresh that was deferred during an
 * animation.
 */
package com.velvevex.android.lib.glgridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES10;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.velvevex.android.lib.openglutils.GLSurfaceView;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.migration.GLPhoto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Acts as its own gesture listener. Only onFling does work, and it returns false, so onTouchEvent
 * still queues its own handling of the same event.
 */
public class GLGridView extends GLSurfaceView implements GestureDetector.OnGestureListener {
    public interface OnItemClickListener {
        /**
         * Passed to the current adapter on touch up; x and y are the tap position.
         */
        void onItemClick(GLGridItem gridItem, int x, int y);
    }

    public interface OnNumGridItemsChangedListener {
        /**
         * Handed to every adapter, both existing ones and those created later by initGrid.
         */
        void onNumGridItemsChanged(int i);
    }

    /**
     * Animation states read by update. Only one runs at a time, and deferred refreshes run only
     * while the state is ANIM_STATE_NONE.
     */
    private static final int ANIM_STATE_EASE_DOWN = 2;
    private static final int ANIM_STATE_EASE_UP = 1;
    private static final int ANIM_STATE_FLING = 3;
    private static final int ANIM_STATE_NONE = 0;
    private static final int ANIM_STATE_SCROLL_TO_TOP = 4;
    /**
     * Passed unchanged to every GLGridAdapter that is created or re-initialised.
     */
    private static final int PADDING = 6;
    private static final String TAG = "GLGridView";
    /**
     * Length of an ease in mFakeTimeElapsed units; at 15 per update an ease ends on the 30th
     * update.
     */
    private static final long TIME = 450;
    private static final long TIME_TO_SCROLL_TO_TOP = 100;
    /**
     * Shared by doEaseUp and doEaseDown; factor 2 gives 1 - (1 - t)^4.
     */
    private static DecelerateInterpolator mInterpolator;
    /**
     * Scales viscousFluid so that viscousFluid(1) returns 1; set in the static block.
     */
    private static float sViscousFluidNormalize;
    private static float sViscousFluidScale;
    /**
     * One-slot buffer that the busy and unavailable loaders pass to glGenTextures. Each loader
     * copies the new id out at once, since the slot is static and reused.
     */
    private static int[] sTextureNameWorkspace;
    /**
     * Four-int crop rectangle (x, y, width, height) reused by the busy and unavailable loaders.
     */
    public static int[] sCropWorkspace;
    private Context mContext;
    /**
     * Deceleration used by onFling for both fling duration and distance; set once in init.
     */
    private float mDeceleration;
    /**
     * Signed distance of the current ease down, including mTop when the grid is shorter than the
     * view.
     */
    private int mEaseDownDist;
    private int mEaseDownStartPos;
    /**
     * mTop minus the scrollY at the start of an ease up, so it is negative when the grid sits
     * below the top.
     */
    private int mEaseUpDist;
    /**
     * Signed fling distance; positive when velocityY is positive.
     */
    private int mFlingDist;
    /**
     * Fling length in mFakeTimeElapsed units, derived from the fling speed.
     */
    private int mFlingDuration;
    /**
     * How far a fling may run past either scroll bound before doFling stops it; initGrid sets a
     * quarter of the height and onFling recomputes it.
     */
    private int mFlingOvershoot;
    private int mFlingStart;
    private GestureDetector mGestureDetector;
    /**
     * Entry i holds the photos of grid i and is passed to adapter i; updateGrid replaces an
     * entry's contents in place.
     */
    private ArrayList<ArrayList<GLPhoto>> mGridSources;
    /**
     * View height stored by initGrid and reinitGridDimensions; scroll-to-top and fling overshoot
     * use it.
     */
    private int mHeight;
    private OnItemClickListener mOnItemClickLister;
    private float mPpi;
    /**
     * The last size used for the adapters; reinitGridDimensions does nothing while the view still
     * has this size.
     */
    private int mPreviousHeight;
    private int mPreviousWidth;
    private GLGridViewRenderer mRenderer;
    /**
     * scrollY of the current grid when scrollToTop was called; doScrollToTop moves away from it.
     */
    private float mScrollStartPos;
    /**
     * Last touch position; each move event updates it, so moveBy gets the delta since the previous
     * event.
     */
    private float mStartX;
    private float mStartY;
    /**
     * True between a queued down and the matching up; doFling and doScrollToTop stop while it is
     * set.
     */
    private boolean mTouchDown;
    private GLGridAdapter mCurrentGridAdapter;
    /**
     * Synchronized map from grid index to adapter. Keys are the indices 0 to size - 1, which the
     * index loops in the refresh, cancel and resume methods rely on.
     */
    private Map<Integer, GLGridAdapter> mGridAdapters;
    private boolean mIsSurfaceValid;
    /**
     * Texture ids are -1 while not loaded; each loader runs only while its id is -1, and onPause
     * sets them back to -1.
     */
    public int mBusyTextureId;
    public int mCheckOnTextureId;
    public int mCheckOffTextureId;
    public int mUnavailableTextureId;
    public boolean mIsReadOnly;
    /**
     * -1 means no grid is chosen; setCurrentGrid ignores -1.
     */
    public int mCurrentGridIndex;
    /**
     * Set when a refresh is asked for during an animation; update runs it once the animation state
     * is back to ANIM_STATE_NONE.
     */
    private boolean mRefreshAllRequested;
    private boolean mRefreshCurrentRequested;
    private boolean mIsMultiSelectMode;
    private int mAnimState;
    /**
     * Animation clock in fixed steps, not wall time. update adds 15 per call and each animation
     * start resets it to 0.
     */
    long mFakeTimeElapsed;
    /**
     * Top scroll bound. A grid whose scrollY is above it eases back up to it, and changeTop moves
     * grids when it changes.
     */
    public int mTop;
    private OnNumGridItemsChangedListener mOnNumGridItemsChangedListener;

    /**
     * Loads the busy image once into a GL texture with a crop rectangle, storing its id in
     * mBusyTextureId.
     */
    public class BusyTextureLoader {
        public void load(GL10 gl10) {
            if (GLGridView.this.mBusyTextureId == -1) {
                InputStream is = GLGridView.this.mContext.getResources().openRawResource(R.raw.loading);
                Bitmap bitmap;
                try {
                    // The stream is closed in the finally block even if decoding throws; a failed
                    // close is ignored.
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                // Needs a current GL context; the new name is copied out before the shared slot
                // can be reused.
                gl10.glGenTextures(1, GLGridView.sTextureNameWorkspace, 0);
                GLGridView.this.mBusyTextureId = GLGridView.sTextureNameWorkspace[0];
                gl10.glBindTexture(GL10.GL_TEXTURE_2D, GLGridView.this.mBusyTextureId);
                // Linear filtering when shrinking, nearest when enlarging, edges clamped, and
                // GL_MODULATE so the texture is multiplied by the current colour.
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
                // Crop rect flipped vertically for glDrawTexOES
                GLGridView.sCropWorkspace[0] = 0;
                // For a 64 by 48 bitmap this gives {0, 48, 64, -48}: start at row 48 and span 48
                // rows back toward row 0.
                GLGridView.sCropWorkspace[1] = bitmap.getHeight();
                GLGridView.sCropWorkspace[2] = bitmap.getWidth();
                GLGridView.sCropWorkspace[3] = -bitmap.getHeight();
                // Recycled only after its size has been read into the crop rectangle that is set
                // on the next line.
                bitmap.recycle();
                ((GL11) gl10).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, GLGridView.sCropWorkspace, 0);
            }
        }
    }

    /**
     * Loads the unchecked and checked images as two textures. Each uses its own local arrays
     * rather than the static workspaces.
     */
    public class CheckTextureLoader {
        private void loadCheckOff(GL10 gl10) {
            if (GLGridView.this.mCheckOffTextureId == -1) {
                InputStream is = GLGridView.this.mContext.getResources().openRawResource(R.raw.grid_check_off);
                Bitmap bitmap;
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // ARGB_8888 asks the decoder for 8 bits per channel including alpha.
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeStream(is, null, opts);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                int[] textures = new int[1];
                gl10.glGenTextures(1, textures, 0);
                GLGridView.this.mCheckOffTextureId = textures[0];
                gl10.glBindTexture(GL10.GL_TEXTURE_2D, GLGridView.this.mCheckOffTextureId);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
                // Same flipped crop rectangle as the busy texture, kept in a fresh array.
                int[] crop = new int[]{0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight()};
                bitmap.recycle();
                ((GL11) gl10).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
            }
        }

        private void loadCheckOn(GL10 gl10) {
            if (GLGridView.this.mCheckOnTextureId == -1) {
                InputStream is = GLGridView.this.mContext.getResources().openRawResource(R.raw.grid_check_on);
                Bitmap bitmap;
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeStream(is, null, opts);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                int[] textures = new int[1];
                gl10.glGenTextures(1, textures, 0);
                GLGridView.this.mCheckOnTextureId = textures[0];
                gl10.glBindTexture(GL10.GL_TEXTURE_2D, GLGridView.this.mCheckOnTextureId);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
                int[] crop = new int[]{0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight()};
                bitmap.recycle();
                ((GL11) gl10).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
            }
        }

        /**
         * Unchecked is loaded before checked; each is skipped while its id is already set.
         */
        public void load(GL10 gl10) {
            loadCheckOff(gl10);
            loadCheckOn(gl10);
        }
    }

    /**
     * Same steps as BusyTextureLoader for the unavailable image, storing the id in
     * mUnavailableTextureId and reusing both static workspaces.
     */
    public class UnavailableTextureLoader {
        public void load(GL10 gl10) {
            if (GLGridView.this.mUnavailableTextureId == -1) {
                InputStream is = GLGridView.this.mContext.getResources().openRawResource(R.raw.unavailable);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(is);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
                gl10.glGenTextures(1, GLGridView.sTextureNameWorkspace, 0);
                GLGridView.this.mUnavailableTextureId = GLGridView.sTextureNameWorkspace[0];
                gl10.glBindTexture(GL10.GL_TEXTURE_2D, GLGridView.this.mUnavailableTextureId);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl10.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
                gl10.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
                GLGridView.sCropWorkspace[0] = 0;
                GLGridView.sCropWorkspace[1] = bitmap.getHeight();
                GLGridView.sCropWorkspace[2] = bitmap.getWidth();
                GLGridView.sCropWorkspace[3] = -bitmap.getHeight();
                bitmap.recycle();
                ((GL11) gl10).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, GLGridView.sCropWorkspace, 0);
            }
        }
    }

    static {
        // With factor 2 the curve is 1 - (1 - t)^4, so t = 0.5 gives 0.9375 and most of an ease
        // happens early.
        mInterpolator = new DecelerateInterpolator(2.0f);
        sViscousFluidScale = 8.0f;
        // Must be 1 before the next line, because viscousFluid multiplies its result by this
        // value; the reciprocal then makes viscousFluid(1) equal 1.
        sViscousFluidNormalize = 1.0f;
        sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
        // Allocated once and shared by every instance.
        sTextureNameWorkspace = new int[1];
        sCropWorkspace = new int[4];
    }

    /**
     * Starts with no adapters and no current grid. The isReadOnly argument replaces the default
     * true set above it.
     */
    public GLGridView(Context context, ArrayList<ArrayList<GLPhoto>> sources, boolean isReadOnly) {
        super(context);
        this.mRenderer = null;
        this.mCurrentGridAdapter = null;
        this.mGridAdapters = Collections.synchronizedMap(new HashMap());
        this.mIsSurfaceValid = false;
        this.mBusyTextureId = -1;
        this.mCheckOnTextureId = -1;
        this.mCheckOffTextureId = -1;
        this.mUnavailableTextureId = -1;
        this.mIsReadOnly = true;
        this.mCurrentGridIndex = -1;
        this.mRefreshAllRequested = false;
        this.mRefreshCurrentRequested = false;
        this.mIsMultiSelectMode = false;
        this.mAnimState = ANIM_STATE_NONE;
        this.mFakeTimeElapsed = 0;
        this.mTop = 0;
        this.mOnNumGridItemsChangedListener = null;
        this.mGridSources = sources;
        this.mIsReadOnly = isReadOnly;
        init(context);
    }

    /**
     * Same as the first constructor, but passes the attribute set to the superclass.
     */
    public GLGridView(Context context, ArrayList<ArrayList<GLPhoto>> sources, boolean isReadOnly, AttributeSet attrs) {
        super(context, attrs);
        this.mRenderer = null;
        this.mCurrentGridAdapter = null;
        this.mGridAdapters = Collections.synchronizedMap(new HashMap());
        this.mIsSurfaceValid = false;
        this.mBusyTextureId = -1;
        this.mCheckOnTextureId = -1;
        this.mCheckOffTextureId = -1;
        this.mUnavailableTextureId = -1;
        this.mIsReadOnly = true;
        this.mCurrentGridIndex = -1;
        this.mRefreshAllRequested = false;
        this.mRefreshCurrentRequested = false;
        this.mIsMultiSelectMode = false;
        this.mAnimState = ANIM_STATE_NONE;
        this.mFakeTimeElapsed = 0;
        this.mTop = 0;
        this.mOnNumGridItemsChangedListener = null;
        this.mGridSources = sources;
        this.mIsReadOnly = isReadOnly;
        init(context);
    }

    /**
     * Leaves mGridSources null. initGrid calls size() on it, so setGridSource must be called
     * before the grid is initialised.
     */
    public GLGridView(Context context, boolean isReadOnly) {
        super(context);
        this.mRenderer = null;
        this.mCurrentGridAdapter = null;
        this.mGridAdapters = Collections.synchronizedMap(new HashMap());
        this.mIsSurfaceValid = false;
        this.mBusyTextureId = -1;
        this.mCheckOnTextureId = -1;
        this.mCheckOffTextureId = -1;
        this.mUnavailableTextureId = -1;
        this.mIsReadOnly = true;
        this.mCurrentGridIndex = -1;
        this.mRefreshAllRequested = false;
        this.mRefreshCurrentRequested = false;
        this.mIsMultiSelectMode = false;
        this.mAnimState = ANIM_STATE_NONE;
        this.mFakeTimeElapsed = 0;
        this.mTop = 0;
        this.mOnNumGridItemsChangedListener = null;
        this.mIsReadOnly = isReadOnly;
        init(context);
    }

    /**
     * Only stores the list and flag; existing adapters keep their old sources until initGrid
     * rebuilds or re-initialises them.
     */
    public void setGridSource(ArrayList<ArrayList<GLPhoto>> sources, boolean isReadOnly) {
        this.mGridSources = sources;
        this.mIsReadOnly = isReadOnly;
    }

    private void init(Context context) {
        this.mContext = context;
        setEGLConfigChooser(false);
        this.mRenderer = new GLGridViewRenderer(this);
        setRenderer(this.mRenderer);
        this.mGestureDetector = new GestureDetector(context, this);
        // 160 times the display density, so a density of 2 gives 320.
        this.mPpi = 160.0f * context.getResources().getDisplayMetrics().density;
        // With 320 ppi and the platform's default scroll friction of 0.015 this is about 386.0878
        // × 320 × 0.015 ≈ 1853.2.
        this.mDeceleration = (386.0878f * this.mPpi) * ViewConfiguration.getScrollFriction();
    }

    /**
     * Builds new adapters when their count differs from the number of source lists, for example
     * after destroy has emptied the map; otherwise it re-initialises each adapter in place. Both
     * paths end by rebinding the current grid and loading the shared textures.
     */
    public synchronized void initGrid(GL10 gl) {
        // Starting overshoot until a fling computes its own.
        this.mFlingOvershoot = getHeight() / 4;
        setAnimState(ANIM_STATE_NONE);
        this.mHeight = getHeight();
        this.mPreviousWidth = getWidth();
        this.mPreviousHeight = getHeight();
        int i;
        if (this.mGridAdapters == null || this.mGridAdapters.size() != this.mGridSources.size()) {
            for (i = 0; i < this.mGridSources.size(); i++) {
                ArrayList<GLPhoto> sources = this.mGridSources.get(i);
                // put replaces any adapter already stored under index i.
                GLGridAdapter adapter = new GLGridAdapter(this, gl, PADDING, getWidth(), this.mHeight, sources, i);
                this.mGridAdapters.put(Integer.valueOf(i), adapter);
                if (this.mOnNumGridItemsChangedListener != null) {
                    adapter.setOnNumGridItemsChangedListener(this.mOnNumGridItemsChangedListener);
                }
            }
            for (GLGridAdapter gridAdapter : this.mGridAdapters.values()) {
                // New adapters start at the current top bound.
                gridAdapter.moveTo(0, this.mTop);
            }
        } else {
            for (i = 0; i < this.mGridSources.size(); i++) {
                ArrayList<GLPhoto> sources = this.mGridSources.get(i);
                GLGridAdapter currentGridAdapter = this.mGridAdapters.get(Integer.valueOf(i));
                currentGridAdapter.init(this, gl, PADDING, getWidth(), this.mHeight, sources, i);
            }
            for (GLGridAdapter gridAdapter : this.mGridAdapters.values()) {
                // Re-initialised adapters keep the scroll position they had.
                gridAdapter.moveTo(0, gridAdapter.scrollY);
            }
        }
        // When the index is unchanged this takes the branch that fetches the adapter from the map
        // again, so mCurrentGridAdapter points at any adapter that was just created.
        setCurrentGrid(this.mCurrentGridIndex);
        // Each loader does nothing while its id is not -1. onPause resets the busy, check and
        // unavailable ids, so those textures are rebuilt here.
        new BusyTextureLoader().load(gl);
        new CheckTextureLoader().load(gl);
        new UnavailableTextureLoader().load(gl);
        requestRender();
    }

    /**
     * Runs only when the view size differs from the last stored size. Existing adapters are
     * resized in place and, unlike initGrid, are not moved.
     */
    public synchronized void reinitGridDimensions() {
        int width = getWidth();
        int height = getHeight();
        if (!(width == this.mPreviousWidth && height == this.mPreviousHeight)) {
            this.mPreviousWidth = width;
            this.mPreviousHeight = height;
            this.mHeight = height;
            setAnimState(ANIM_STATE_NONE);
            if (this.mGridAdapters == null) {
                for (int i = 0; i < this.mGridSources.size(); i++) {
                    ArrayList<GLPhoto> sources = this.mGridSources.get(i);
                    GLGridAdapter adapter = new GLGridAdapter(this, this.mRenderer.getGL(), PADDING, width, height, sources, i);
                    this.mGridAdapters.put(Integer.valueOf(i), adapter);
                    if (this.mOnNumGridItemsChangedListener != null) {
                        adapter.setOnNumGridItemsChangedListener(this.mOnNumGridItemsChangedListener);
                    }
                }
                setCurrentGrid(this.mCurrentGridIndex);
            } else {
                for (GLGridAdapter gridAdapter : this.mGridAdapters.values()) {
                    gridAdapter.recalculateDimensions(width, height);
                }
            }
            requestRender();
        }
    }

    public synchronized void setCurrentGrid(int gridIndex) {
        // -1 leaves everything as it is.
        if (gridIndex != -1) {
            if (gridIndex == this.mCurrentGridIndex) {
                // Rebinds from the map even though the index is unchanged, since the map may now
                // hold a different adapter for it.
                this.mCurrentGridAdapter = this.mGridAdapters.get(Integer.valueOf(gridIndex));
                if (this.mCurrentGridAdapter != null) {
                    setAnimState(ANIM_STATE_NONE);
                    this.mCurrentGridAdapter.setVisible(true);
                }
            } else {
                // Stored before the range check, so an index that has no adapter yet is picked up
                // later when initGrid calls this with the same index.
                this.mCurrentGridIndex = gridIndex;
                if (!(this.mGridAdapters == null || gridIndex >= this.mGridAdapters.size())) {
                    if (this.mCurrentGridAdapter != null) {
                        // Stops animation while the old adapter is still current, so animStopped
                        // reaches the adapter that was animating.
                        setAnimState(ANIM_STATE_NONE);
                        this.mCurrentGridAdapter.setVisible(false);
                    }
                    this.mCurrentGridAdapter = this.mGridAdapters.get(Integer.valueOf(gridIndex));
                    this.mCurrentGridAdapter.setVisible(true);
                    // The new grid may be outside its scroll bounds, in which case an ease starts
                    // here.
                    checkScrollBounds();
                    // Notifies global layout listeners that the shown grid has changed.
                    getViewTreeObserver().dispatchOnGlobalLayout();
                    requestRender();
                }
            }
        }
    }

    public int getNumItems() {
        // 0 while no grid is current.
        return this.mCurrentGridAdapter == null ? 0 : this.mCurrentGridAdapter.getNumItems();
    }

    public int getNumItems(int grid) {
        // 0 when there are no adapters or none is stored under the index.
        if (this.mGridAdapters == null || this.mGridAdapters.isEmpty()) {
            return 0;
        }
        GLGridAdapter adapter = this.mGridAdapters.get(Integer.valueOf(grid));
        return adapter == null ? 0 : adapter.getNumItems();
    }

    public int getCurrentGrid() {
        return this.mCurrentGridIndex;
    }

    public boolean isCurrentGridAdapter(GLGridAdapter adapter) {
        // Identity comparison with the current adapter.
        return this.mCurrentGridAdapter == adapter;
    }

    public synchronized void updateGrid(final ArrayList<GLPhoto> streams, final int gridPos) {
        if (this.mGridAdapters != null) {
            // The lookup and update run later in the queued runnable; an index with no adapter at
            // that point is ignored.
            queueEvent(new Runnable() {
                public void run() {
                    GLGridAdapter adapter = GLGridView.this.mGridAdapters.get(Integer.valueOf(gridPos));
                    if (adapter != null) {
                        ArrayList<GLPhoto> objects = GLGridView.this.mGridSources.get(gridPos);
                        // Refills the existing list object rather than replacing it, so
                        // mGridSources keeps the same list for this grid.
                        objects.clear();
                        objects.addAll(streams);
                        adapter.updateSources(GLGridView.this.mRenderer.getGL(), streams);
                    }
                }
            });
        }
    }

    public synchronized void removeGridItem(final String sourcePath, final int gridPos) {
        if (this.mGridAdapters != null) {
            // Queued like updateGrid; an unknown grid index does nothing.
            queueEvent(new Runnable() {
                public void run() {
                    GLGridAdapter adapter = GLGridView.this.mGridAdapters.get(Integer.valueOf(gridPos));
                    if (adapter != null) {
                        adapter.removeItemByPath(sourcePath);
                    }
                }
            });
        }
    }

    public void refreshAll() {
        // During an animation the refresh is only flagged, and update runs it once the state is
        // back to ANIM_STATE_NONE.
        if (this.mAnimState == ANIM_STATE_NONE) {
            doRefreshAll();
        } else {
            this.mRefreshAllRequested = true;
        }
    }

    /**
     * Checks the current grid's textures before those of the other grids, then re-checks the
     * current grid's scroll bounds. Without adapters the request stays flagged.
     */
    private void doRefreshAll() {
        if (this.mGridAdapters != null) {
            this.mRefreshAllRequested = false;
            if (this.mCurrentGridAdapter != null) {
                this.mCurrentGridAdapter.checkTextures();
            }
            int numGrids = this.mGridAdapters.size();
            for (int i = 0; i < numGrids; i++) {
                GLGridAdapter adapter = this.mGridAdapters.get(Integer.valueOf(i));
                if (adapter != this.mCurrentGridAdapter) {
                    adapter.checkTextures();
                }
            }
            checkScrollBounds();
            requestRender();
            return;
        }
        this.mRefreshAllRequested = true;
    }

    /**
     * Cancels loading on the current grid first, then on each other grid, in the same order as
     * doRefreshAll.
     */
    private void cancelRefreshAll() {
        if (this.mGridAdapters != null) {
            if (this.mCurrentGridAdapter != null) {
                this.mCurrentGridAdapter.cancelLoadItems();
            }
            int numGrids = this.mGridAdapters.size();
            for (int i = 0; i < numGrids; i++) {
                GLGridAdapter adapter = this.mGridAdapters.get(Integer.valueOf(i));
                if (adapter != this.mCurrentGridAdapter) {
                    adapter.cancelLoadItems();
                }
            }
        }
    }

    public void refreshCurrent() {
        // Deferred the same way as refreshAll.
        if (this.mAnimState == ANIM_STATE_NONE) {
            doRefreshCurrent();
        } else {
            this.mRefreshCurrentRequested = true;
        }
    }

    /**
     * Touches only the current grid; the other grids are left as they are.
     */
    private void doRefreshCurrent() {
        this.mRefreshCurrentRequested = false;
        if (this.mCurrentGridAdapter != null) {
            this.mCurrentGridAdapter.checkTextures();
        }
        checkScrollBounds();
        requestRender();
    }

    /** Deletes the texture unless the id is -1, and returns -1 for the caller to store. */
    private static int deleteTexture(int textureId) {
        if (textureId != -1) {
            GLES10.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        return -1;
    }

    /**
     * Besides dropping the shared textures, this cancels pending loads and clears the stored
     * item-count listener. Adapters already holding that listener keep it; only adapters created
     * later miss it unless it is set again.
     */
    public void onPause() {
        super.onPause();
        // The busy, unavailable and check textures are deleted and their ids set to -1 so initGrid
        // loads them again.
        this.mCheckOnTextureId = deleteTexture(this.mCheckOnTextureId);
        this.mCheckOffTextureId = deleteTexture(this.mCheckOffTextureId);
        this.mBusyTextureId = deleteTexture(this.mBusyTextureId);
        this.mUnavailableTextureId = deleteTexture(this.mUnavailableTextureId);
        cancelRefreshAll();
        this.mOnNumGridItemsChangedListener = null;
        // GLGridItem's hardware buffers are freed before they are forgotten.
        GLGridItem.freeHardwareBuffers();
        GLGridItem.forgetHardwareBuffers();
    }

    /**
     * Resumes the current grid first, then each other grid.
     */
    public void onResume() {
        super.onResume();
        if (this.mGridAdapters != null) {
            if (this.mCurrentGridAdapter != null) {
                this.mCurrentGridAdapter.onResume();
            }
            int numGrids = this.mGridAdapters.size();
            for (int i = 0; i < numGrids; i++) {
                GLGridAdapter adapter = this.mGridAdapters.get(Integer.valueOf(i));
                if (adapter != this.mCurrentGridAdapter) {
                    adapter.onResume();
                }
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The surface is marked valid after the superclass has handled it, and refreshAll then
        // checks or defers texture loading.
        super.surfaceCreated(holder);
        setSurfaceValid(true);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Marked invalid before the superclass tears the surface down.
        setSurfaceValid(false);
        super.surfaceDestroyed(holder);
    }

    private void setSurfaceValid(boolean isValid) {
        this.mIsSurfaceValid = isValid;
        // Each change of surface validity also asks for a full refresh.
        refreshAll();
    }

    public boolean isSurfaceValid() {
        return this.mIsSurfaceValid;
    }

    /**
     * Destroys and removes every adapter, but only while the renderer has a GL object. The next
     * initGrid then finds the count changed and builds new adapters.
     */
    public synchronized void destroy() {
        if (this.mRenderer != null) {
            GL10 gl = this.mRenderer.getGL();
            if (gl != null) {
                for (GLGridAdapter adapter : this.mGridAdapters.values()) {
                    adapter.destroy();
                }
                this.mGridAdapters.clear();
            }
        }
    }

    /**
     * Both move methods act only on the current grid and do nothing without one.
     */
    public void moveBy(int x, int y) {
        if (this.mCurrentGridAdapter != null) {
            this.mCurrentGridAdapter.moveBy(x, y);
        }
    }

    public void moveTo(int x, int y) {
        if (this.mCurrentGridAdapter != null) {
            this.mCurrentGridAdapter.moveTo(x, y);
        }
    }

    /**
     * Does nothing without a current grid. The animation itself runs in doScrollToTop.
     */
    public void scrollToTop() {
        if (this.mCurrentGridAdapter != null) {
            this.mScrollStartPos = (float) this.mCurrentGridAdapter.scrollY;
            this.mFakeTimeElapsed = 0;
            // The scroll starts from the scrollY recorded above.
            setAnimState(ANIM_STATE_SCROLL_TO_TOP);
            requestRender();
        }
    }

    /**
     * selectAll and deselectAll act only while this is on, and the flag is passed to draw and to
     * onTouchUp.
     */
    public void setMultiSelectMode(boolean multiSelect) {
        this.mIsMultiSelectMode = multiSelect;
    }

    public void selectAll() {
        if (this.mIsMultiSelectMode) {
            // Assumes a current grid exists whenever multi-select mode is on.
            this.mCurrentGridAdapter.selectAll();
            requestRender();
        }
    }

    public void deselectAll() {
        if (this.mIsMultiSelectMode) {
            this.mCurrentGridAdapter.deselectAll();
            requestRender();
        }
    }

    /**
     * Returns false without a current grid, so the event is not consumed. Coordinates are read
     * here and applied in a queued runnable, which is queued after any runnable that onFling added
     * for the same event.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        if (this.mCurrentGridAdapter == null) {
            return false;
        }
        if (this.mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        final float x = event.getX();
        final float y = event.getY();
        final int action = event.getAction();
        queueEvent(new Runnable() {
            public void run() {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        GLGridView.this.mStartX = x;
                        GLGridView.this.mStartY = y;
                        GLGridView.this.mTouchDown = true;
                        // A new touch stops any fling, ease or scroll to top.
                        GLGridView.this.setAnimState(ANIM_STATE_NONE);
                        GLGridView.this.mCurrentGridAdapter.onTouchDown((int) x, (int) y);
                        return;
                    case MotionEvent.ACTION_UP:
                        GLGridView.this.mTouchDown = false;
                        // The bounds check may replace a fling that onFling started for this same
                        // up event with an ease back inside the bounds.
                        GLGridView.this.checkScrollBounds();
                        GLGridView.this.mCurrentGridAdapter.onTouchUp(GLGridView.this.mOnItemClickLister, GLGridView.this.mIsMultiSelectMode);
                        return;
                    case MotionEvent.ACTION_MOVE:
                        // Moves by the change since the last event; going from y = 300 to y = 280
                        // moves the grid by -20.
                        GLGridView.this.moveBy((int) (x - GLGridView.this.mStartX), (int) (y - GLGridView.this.mStartY));
                        GLGridView.this.mStartX = x;
                        GLGridView.this.mStartY = y;
                        GLGridView.this.mCurrentGridAdapter.onTouchMove((int) x, (int) y);
                        return;
                    default:
                        return;
                }
            }
        });
        requestRender();
        return true;
    }

    /**
     * Does nothing without a current grid or when the state is unchanged. Moving to any non-none
     * state calls animStarted, including a switch from a fling to an ease.
     */
    private void setAnimState(int animState) {
        if (this.mCurrentGridAdapter != null && this.mAnimState != animState) {
            if (animState == ANIM_STATE_NONE) {
                this.mCurrentGridAdapter.animStopped();
            } else {
                this.mCurrentGridAdapter.animStarted();
            }
            this.mAnimState = animState;
            requestRender();
        }
    }

    /**
     * Draws first, then does one of two things. When idle it runs at most one deferred refresh,
     * and refresh-all is tried before refresh-current. Otherwise it adds 15 to the clock and
     * advances the active animation.
     */
    public void update(GL10 gl) {
        if (this.mCurrentGridAdapter != null) {
            this.mCurrentGridAdapter.draw(gl, this.mIsMultiSelectMode);
            if (this.mAnimState == ANIM_STATE_NONE) {
                if (this.mRefreshAllRequested) {
                    doRefreshAll();
                    return;
                } else if (this.mRefreshCurrentRequested) {
                    doRefreshCurrent();
                    return;
                } else {
                    return;
                }
            }
            this.mFakeTimeElapsed += 15;
            if (this.mAnimState == ANIM_STATE_EASE_UP) {
                doEaseUp(this.mFakeTimeElapsed);
            } else if (this.mAnimState == ANIM_STATE_EASE_DOWN) {
                doEaseDown(this.mFakeTimeElapsed);
            } else if (this.mAnimState == ANIM_STATE_FLING) {
                doFling(this.mFakeTimeElapsed);
            } else if (this.mAnimState == ANIM_STATE_SCROLL_TO_TOP) {
                doScrollToTop(this.mFakeTimeElapsed);
            }
        }
    }

    /**
     * This runs over TIME units through a DecelerateInterpolator with factor 2.
     */
    private void doEaseUp(long timeElapsed) {
        // Ratio goes past 1 on the last step, and the interpolator still returns about 1 there.
        float ratio = ((float) timeElapsed) / TIME;
        float curvedRatio = mInterpolator.getInterpolation(ratio);
        // Ends at mTop. With mTop 0 and a start of 120, mEaseUpDist is -120; at time 225 the ratio
        // is 0.5, the curve 0.9375, and the position (int)(-112.5) + 120 = 8.
        moveTo(this.mCurrentGridAdapter.scrollX, (this.mTop + ((int) (((float) this.mEaseUpDist) * curvedRatio))) - this.mEaseUpDist);
        if (ratio >= 1.0f) {
            setAnimState(ANIM_STATE_NONE);
        }
        requestRender();
    }

    /**
     * Moves from mEaseDownStartPos by mEaseDownDist with the same curve as doEaseUp; a start of
     * -600 with a distance of 100 ends at -500.
     */
    private void doEaseDown(long timeElapsed) {
        float ratio = ((float) timeElapsed) / TIME;
        float curvedRatio = mInterpolator.getInterpolation(ratio);
        moveTo(this.mCurrentGridAdapter.scrollX, ((int) (((float) this.mEaseDownDist) * curvedRatio)) + this.mEaseDownStartPos);
        if (ratio >= 1.0f) {
            setAnimState(ANIM_STATE_NONE);
        }
        requestRender();
    }

    /**
     * Grids resting at the old top, or lying beyond the new one, are set to the new top. Going
     * from 0 to 50, a grid at 0 or 80 moves to 50 and one at -200 stays.
     */
    public synchronized void changeTop(int top) {
        if (this.mGridAdapters != null) {
            for (GLGridAdapter adapter : this.mGridAdapters.values()) {
                if (adapter.scrollY == this.mTop || adapter.scrollY > top) {
                    adapter.moveTo(0, top);
                }
            }
        }
        this.mTop = top;
        requestRender();
    }

    public float getDecelerateInterpolation(float input, float factor) {
        // Factor 1 gives 1 - (1 - t)^2, so t = 0.5 gives 0.75; other factors use the exponent 2 ×
        // factor.
        if (factor == 1.0f) {
            return 1.0f - ((1.0f - input) * (1.0f - input));
        }
        return (float) (1.0d - Math.pow(1.0f - input, 2.0f * factor));
    }

    private void doFling(long timeElapsed) {
        // A finger on the screen stops the fling.
        if (this.mTouchDown) {
            setAnimState(ANIM_STATE_NONE);
            return;
        }
        float ratio = ((float) timeElapsed) / ((float) this.mFlingDuration);
        // This curve has the shape of motion under constant deceleration, matching the duration
        // and distance computed in onFling.
        float curvedRatio = getDecelerateInterpolation(ratio, 1.0f);
        float flingCurrDist = (float) ((int) (((float) this.mFlingDist) * curvedRatio));
        moveTo(this.mCurrentGridAdapter.scrollX, (int) (((float) this.mFlingStart) + flingCurrDist));
        // Stops when the time is used up or the grid is more than mFlingOvershoot past either
        // bound; checkScrollBounds then eases it back.
        if (ratio >= 1.0f || this.mCurrentGridAdapter.scrollY > this.mTop + this.mFlingOvershoot || this.mCurrentGridAdapter.scrollY < this.mCurrentGridAdapter.minScroll - this.mFlingOvershoot) {
            setAnimState(ANIM_STATE_NONE);
            checkScrollBounds();
        }
        requestRender();
    }

    private void doScrollToTop(long timeElapsed) {
        if (this.mTouchDown) {
            setAnimState(ANIM_STATE_NONE);
            return;
        }
        // TIME_TO_SCROLL_TO_TOP takes 7 frames at 15 per frame.
        float ratio = ((float) timeElapsed) / TIME_TO_SCROLL_TO_TOP;
        float curvedRatio = getDecelerateInterpolation(ratio, 1.0f);
        // The motion heads toward mHeight / 2. With start -1000 and height 800, the seventh step
        // has ratio 1.05 and curve 0.9975, giving diff -1396 and position 396.
        int diff = (int) ((this.mScrollStartPos - ((float) (this.mHeight / 2))) * curvedRatio);
        moveTo(this.mCurrentGridAdapter.scrollX, (int) (this.mScrollStartPos - ((float) diff)));
        if (ratio >= 1.0f) {
            setAnimState(ANIM_STATE_NONE);
            // The end position is usually above mTop, so this check starts an ease up to the top.
            checkScrollBounds();
        }
        requestRender();
    }

    private void checkScrollBounds() {
        if (this.mCurrentGridAdapter != null) {
            checkScrollBounds(this.mCurrentGridAdapter);
        }
    }

    /**
     * Starts an ease toward the nearer bound when scrollY is above mTop or below minScroll. Inside
     * the range the animation state is left as it is.
     */
    private void checkScrollBounds(GLGridAdapter gridAdapter) {
        if (gridAdapter.scrollY > this.mTop) {
            this.mFakeTimeElapsed = 0;
            this.mEaseUpDist = this.mTop - gridAdapter.scrollY;
            setAnimState(ANIM_STATE_EASE_UP);
        } else if (gridAdapter.scrollY < gridAdapter.minScroll) {
            this.mFakeTimeElapsed = 0;
            this.mEaseDownDist = gridAdapter.minScroll - gridAdapter.scrollY;
            // When the whole grid is shorter than the view, the ease goes a further mTop.
            this.mEaseDownDist += gridAdapter.getGridHeight() < this.mHeight ? this.mTop : 0;
            this.mEaseDownStartPos = gridAdapter.scrollY;
            setAnimState(ANIM_STATE_EASE_DOWN);
        }
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    /**
     * Scales x by 8. Below 1 it uses x - (1 - e^-x). Otherwise it uses start + (1 - start)(1 -
     * e^(1 - x)). Here start equals e^-1, the first branch's value at x = 1, so the two parts
     * meet.
     */
    static float viscousFluid(float x) {
        x *= sViscousFluidScale;
        float result;
        if (x < 1.0f) {
            result = x - (1.0f - ((float) Math.exp(((double) x) * -1.0d)));
        } else {
            float start = 36.787945f / 100.0f;
            result = start + ((1.0f - start) * (1.0f - ((float) Math.exp((double) (1.0f - x)))));
        }
        return result * sViscousFluidNormalize;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
        // The fling is set up on the GL queue, so the current scrollY is read there.
        queueEvent(new Runnable() {
            public void run() {
                GLGridView.this.mFlingStart = GLGridView.this.mCurrentGridAdapter.scrollY;
                float velocity = (float) Math.hypot((double) velocityX, (double) velocityY);
                // Speed comes from both axes, but only the sign of velocityY picks the direction.
                // At 3000 with a deceleration of 1853.2 the duration is about 1618 and the
                // distance 2428.
                GLGridView.this.mFlingDuration = (int) ((1000.0f * velocity) / GLGridView.this.mDeceleration);
                if (velocityY > 0.0f) {
                    GLGridView.this.mFlingDist = (int) ((velocity * velocity) / (2.0f * GLGridView.this.mDeceleration));
                } else {
                    GLGridView.this.mFlingDist = -((int) ((velocity * velocity) / (2.0f * GLGridView.this.mDeceleration)));
                }
                // A third of the height, scaled by speed capped at 6000; a height of 900 at speed
                // 3000 gives 150.
                GLGridView.this.mFlingOvershoot = (int) ((((float) GLGridView.this.mHeight) / 3.0f) * (Math.min(6000.0f, velocity) / 6000.0f));
                GLGridView.this.mFakeTimeElapsed = 0;
                GLGridView.this.setAnimState(ANIM_STATE_FLING);
            }
        });
        requestRender();
        // Returning false lets onTouchEvent also queue its up handling.
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        // May be null; it is read only when a touch ends.
        this.mOnItemClickLister = listener;
    }

    /**
     * Stored for adapters that initGrid creates later, and also given to every existing adapter at
     * once.
     */
    public void setOnNumGridItemsChangedListener(OnNumGridItemsChangedListener listener) {
        this.mOnNumGridItemsChangedListener = listener;
        if (!(this.mGridAdapters == null || this.mGridAdapters.isEmpty())) {
            for (GLGridAdapter adapter : this.mGridAdapters.values()) {
                adapter.setOnNumGridItemsChangedListener(listener);
            }
        }
    }
}
