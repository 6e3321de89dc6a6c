/*
 * Drives a three-slot photo carousel over a list of photo sources that wraps around at both ends.
 * Slot 1 of mPhotoViews holds the photo at mPostion, slot 0 the previous photo and slot 2 the next
 * one, and gesture and frame calls from outside are forwarded to these PhotoViews. When a
 * PhotoView reports a swipe, the listener below fires the new position at the start. At the finish
 * it rotates the array so the old neighbour becomes the current slot, and the freed view is
 * reloaded for the new far side. Textures two steps away on each side are requested ahead through
 * TextureManager.
 */
package com.velvevex.android.glphotoflipper;

import com.velvevex.android.photos.migration.PhotoSource;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class PhotoFlipperController {
    private final static String TAG = "PhotoFlipperController";
    
    public interface OnNewPositionListener {
        public void onNewPosition(int newPosition);
    }
    
    public interface OnSwipeListener {
        public void onSwipeLeftStarted();
        
        public void onSwipeLeftFinished();
        
        public void onSwipeRightStarted();
        
        public void onSwipeRightFinished();
    }
    private PhotoView mPhotoViews[];
    private PhotoFlipperView mSurfaceView;
    private ArrayList<PhotoSource> mSources;
    private OnNewPositionListener mOnNewPositionListener = null;
    /**
     * Shared by all three PhotoViews; apart from setPosition, this is the only code that changes
     * mPostion.
     */
    private OnSwipeListener mOnSwipeListener = new OnSwipeListener() {
        
        public void onSwipeRightStarted() {
            mPhotoViews[0].startSlideRight();
            mPhotoViews[2].startSlideRight();
            
            // Listeners hear the target position when the slide begins, before mPostion itself is
            // updated at the finish.
            onNewPosition(previousPosition(mPostion));
        }
        
        public void onSwipeRightFinished() {
            PhotoView tmp;
            
            // Rotate right: the old previous view becomes current, the old current becomes next,
            // and the old next is reused as the new previous slot.
            tmp = mPhotoViews[0];
            mPhotoViews[0] = mPhotoViews[2];
            mPhotoViews[2] = mPhotoViews[1];
            mPhotoViews[1] = tmp;
            
            mPostion = previousPosition(mPostion);
            
            mPhotoViews[0].initXPos(0);
            
            // The reused view gets the busy texture before it is pointed at the photo two places
            // behind the old position.
            mPhotoViews[0].setTexture(mSurfaceView.mBusyTextureInfo, 0);
            
            prepareAdjacentPhotos();
            mPhotoViews[0]
                    .setNewPhoto(mSources.get(previousPosition(mPostion)), 0, false);
            
            mPhotoViews[1].initXPos(1);
            mPhotoViews[2].initXPos(2);
            mPhotoViews[1].setNewPhoto(mSources.get(mPostion), 1, true);
        }
        
        public void onSwipeLeftStarted() {
            mPhotoViews[0].startSlideLeft();
            mPhotoViews[2].startSlideLeft();
            
            onNewPosition(nextPosition(mPostion));
        }
        
        public void onSwipeLeftFinished() {
            PhotoView tmp;
            
            // Rotate left: the old current view becomes previous, the old next becomes current,
            // and the old previous is reused for the new next photo.
            tmp = mPhotoViews[0];
            mPhotoViews[0] = mPhotoViews[1];
            mPhotoViews[1] = mPhotoViews[2];
            mPhotoViews[2] = tmp;
            
            mPostion = nextPosition(mPostion);
            
            mPhotoViews[0].initXPos(0);
            mPhotoViews[1].initXPos(1);
            mPhotoViews[2].initXPos(2);
            mPhotoViews[2].setTexture(mSurfaceView.mBusyTextureInfo, 2);
            
            prepareAdjacentPhotos();
            
            mPhotoViews[1].setNewPhoto(mSources.get(mPostion), 1, true);
            mPhotoViews[2]
                    .setNewPhoto(mSources.get(nextPosition(mPostion)), 2, false);
        }
    };
    /**
     * Index into mSources of the photo shown in slot 1.
     */
    private int mPostion;
    
    public PhotoFlipperController(final GL10 gl, final PhotoFlipperView surfaceView,
            final int deviceWidth, final int deviceHeight,
            final ArrayList<PhotoSource> sources, final int position) {
        mSurfaceView = surfaceView;
        mSources = sources;
        mPostion = position;
        
        initGalleryItems(gl, deviceWidth, deviceHeight);
    }
    
    /**
     * Caches textures of photos in vicinity of the new Postion
     */
    private void prepareAdjacentPhotos() {
        // Requests textures one and two steps away on both sides, with a null callback. With three
        // sources at position 0 the calls cover 1, 2, 2 and 1, so each neighbour is asked for
        // twice.
        TextureManager.getTexture(
                mSources.get(nextPosition(mPostion)), mSurfaceView, null,
                false);
        TextureManager.getTexture(
                mSources.get(previousPosition(mPostion)), mSurfaceView, null,
                false);
        
        TextureManager.getTexture(
                mSources.get(nextPosition(nextPosition(mPostion))), mSurfaceView,
                null, false);
        TextureManager.getTexture(
                mSources.get(previousPosition(previousPosition(mPostion))),
                mSurfaceView, null, false);
    }
    
    private void initGalleryItems(final GL10 gl, final int deviceWidth,
            final int deviceHeight) {
        mPhotoViews = new PhotoView[3];
        mPhotoViews[0] = new PhotoView(gl, mSurfaceView, deviceWidth,
                deviceHeight);
        mPhotoViews[1] = new PhotoView(gl, mSurfaceView, deviceWidth,
                deviceHeight);
        mPhotoViews[2] = new PhotoView(gl, mSurfaceView, deviceWidth,
                deviceHeight);
        
        // The current photo is loaded first, and it is the only call that passes true to
        // setNewPhoto.
        mPhotoViews[1].setNewPhoto(mSources.get(mPostion), 1, true);
        mPhotoViews[0].setNewPhoto(mSources.get(previousPosition(mPostion)), 0,
                false);
        mPhotoViews[2].setNewPhoto(mSources.get(nextPosition(mPostion)), 2, false);
        
        mPhotoViews[0].setOnSwipeListener(mOnSwipeListener);
        mPhotoViews[1].setOnSwipeListener(mOnSwipeListener);
        mPhotoViews[2].setOnSwipeListener(mOnSwipeListener);
        
        prepareAdjacentPhotos();
    }
    
    public void setVisible(final boolean isVisible) {
        mPhotoViews[0].setVisible(isVisible);
        mPhotoViews[1].setVisible(isVisible);
        mPhotoViews[2].setVisible(isVisible);
    }
    
    public void reinitDimensions(final int deviceWidth, final int deviceHeight) {
        mPhotoViews[0].reinitDimensions(deviceWidth, deviceHeight);
        mPhotoViews[1].reinitDimensions(deviceWidth, deviceHeight);
        mPhotoViews[2].reinitDimensions(deviceWidth, deviceHeight);
    }
    
    public void setPosition(final int position) {
        mPostion = position;
        mPhotoViews[1].setNewPhoto(mSources.get(mPostion), 1, true);
        mPhotoViews[0].setNewPhoto(mSources.get(previousPosition(mPostion)), 0,
                false);
        mPhotoViews[2].setNewPhoto(mSources.get(nextPosition(mPostion)), 2, false);
    }
    
    public void setOnNewPositionListener(final OnNewPositionListener listener) {
        mOnNewPositionListener = listener;
    }
    
    private void onNewPosition(final int newPosition) {
        if (mOnNewPositionListener != null) {
            mOnNewPositionListener.onNewPosition(newPosition);
        }
    }
    
    public void touchUp() {
        mPhotoViews[0].touchUp();
        mPhotoViews[1].touchUp();
        mPhotoViews[2].touchUp();
    }
    
    public void moveBy(final int dx, final int dy) {
        mPhotoViews[1].moveBy(dx, dy);
        
        // The neighbours follow the drag only when the current view reports it is at screen size;
        // otherwise only the current photo moves.
        if (mPhotoViews[1].isScaledToScreenSize()) {
            mPhotoViews[0].moveBy(dx, dy);
            mPhotoViews[2].moveBy(dx, dy);
        }
    }
    
    public void startZoom(final float worldFingerDistance, final float physFingerDistance) {
        mPhotoViews[1].startScale(worldFingerDistance, physFingerDistance);
        // The neighbours receive touchUp when a pinch starts, and later scale calls go to the
        // current view only.
        mPhotoViews[0].touchUp();
        mPhotoViews[2].touchUp();
    }
    
    public void scale(final float scale, final float dx, final float dy) {
        mPhotoViews[1].scale(scale, dx, dy);
    }
    
    public void update() {
        mPhotoViews[0].update();
        mPhotoViews[2].update();
        mPhotoViews[1].update();
    }
    
    /**
     * The current view is drawn last, so its draw calls are issued after both neighbours'.
     */
    public void draw() {
        mPhotoViews[0].draw();
        mPhotoViews[2].draw();
        mPhotoViews[1].draw();
    }
    
    public boolean isAnimating() {
        return mPhotoViews[1].isAnimating();
    }
    
    /**
     * First photo is cyclic to last photo
     */
    private int nextPosition(final int posiiton) {
        // Wraps forward. With 5 sources, position 4 gives 0; with a single source, both directions
        // give 0.
        return (posiiton < (mSources.size() - 1)) ? (posiiton + 1) : 0;
    }
    
    private int previousPosition(final int posiiton) {
        return (posiiton > 0) ? (posiiton - 1) : mSources.size() - 1;
    }
    
    public void onDoubleTap(final float x, final float y) {
        mPhotoViews[1].onDoubleTap(x, y);
    }
}
