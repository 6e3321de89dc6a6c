package com.velvevex.android.glphotoflipper;

import android.graphics.PointF;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.view.animation.DecelerateInterpolator;

import com.velvevex.android.lib.downloadmanager.DownloadManager;
import com.velvevex.android.photos.migration.PhotoSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A PhotoView represents a single photo on the screen.  It also handles all image loading, transitions,
 * scaling, etc for a image.  It is controlled by {@link PhotoFlipperController}.
 */
public class PhotoView {
	private static final String TAG = "PhotoView";

	/**
	 * Resting position flag used when moving between photos
	 */
	public static final int RESTING_POSITON_LEFT = 0;

	/**
	 * Resting position flag used when moving between photos
	 */
	public static final int RESTING_POSITON_CENTRE = 1;
	
	/**
	 * Resting position flag used when moving between photos
	 */
	public static final int RESTING_POSITON_RIGHT = 2;
	

	/**
	 * Animation state used when nothing is animation or transitioning
	 */
	private static final int ANIM_STATE_NONE = 0;

	/**
	 * Animation state used when the current photo is restoring to its initial position and size
	 */
	private static final int ANIM_STATE_RESTORE_TO_INIT = 1;

	/**
	 * Animation state used when the current photo is sliding off to the right
	 */
	private static final int ANIM_STATE_SLIDE_RIGHT = 2;

	/**
	 * Animation state used when the current photo is sliding off to the left
	 */
	private static final int ANIM_STATE_SLIDE_LEFT = 3;

	/**
	 * Animation state used use when current photo is zooming in
	 */
	private static final int ANIM_STATE_ZOOM_IN = 4;

	/**
	 * Duration used when restoring to original position
	 */
	private static final int DURATION_FIT_TO_SCREEN = 350;

	/**
	 * Duration used when sliding a photo off the screen
	 */
	private static final int DURATION_TO_SLIDE = 250;

	/**
	 * Duration used to zoom into image
	 */
	private static final int DURATION_FIT_TO_ZOOM_IN = 450;

	/**
	 * Number of vertex per square
	 */
	private static final int VERTS = 4;

	/**
	 * Elapsed time of the current animation.  It is advanced by a fixed step on every update()
	 * instead of being read from the system clock.
	 */
	private long mFakeTimeElapsed;

	/**
	 * The FloatBuffer holding the vertices of the object.  Float buffers are used so that they can be
	 * passed to the graphics pipeline without being pre-processed.
	 */	
	private FloatBuffer mFVertexBuffer;		

	/**
	 * Used to hold the texture coordinates that map our texture to the square
	 */
	private FloatBuffer mTexBuffer;


	/**
	 * Handle that points to the texture associated with this photo view
	 * */
	private int mTextureId = -1;

	/**
	 * Handle that points to the index buffer associated with this View
	 */
	private int mIndexBufferIndex;
	/**
	 * Handle that points to the vertex buffer associated with this View 
	 */
	private int mVertBufferIndex = 0;		

	/**
	 * Handle that points to the texture coordinate buffer associated with this View 
	 */
	private int mTextureCoordBufferIndex;			

	/**
	 * Index buffer holding the two triangles that make up the square
	 */
	private CharBuffer mIndexBuffer;

	/**
	 * When animating we start with a start position so we know where we're "from".  This holds
	 * that position.
	 */
	private PointF mAnimStartPos = new PointF();

	/**
	 * When animating we start with a start scale so we know where we're "from". This holds that
	 * start scale or zoom value
	 */
	private float mAnimStartScale;

	/**
	 * The current animation state
	 */
	private int mAnimState = ANIM_STATE_NONE;

	/**
	 * A listener callback that is called when a swipe left or right takes place on a photo
	 */
	private PhotoFlipperController.OnSwipeListener mOnSwipeListener = null;

	/**
	 * Decelerating interpolator is used for animation to make it slow down as it nears the
	 * end of its run.
	 */
	private DecelerateInterpolator mInterpolator = new DecelerateInterpolator();

	/**
	 * The photo source associated with this View
	 */
	private PhotoSource mSource;

	/**
	 * The width of the image
	 */
	private int mBitmapWidth;

	/**
	 * The height of the image
	 */
	private int mBitmapHeight;

	/**
	 * The size the source texture needs to be stretched to to fill app height or width.  This
	 * is used as a reference point for zooming in and out.
	 */
	private float mScaledToScreenTextureSize;

	/**
	 * When transitioning we want to keep a reference to the start position's scale. This is 
	 * to allow interpolation between two scale values
	 */
	private float mStartScale;

	/**
	 * the pivot point that was used when scaling was started
	 */
	private float mStartPivotX;

	/**
	 * the pivot point that was used when scaling was started
	 */
	private float mStartPivotY;

	/**
	 * One of the RESTING_POSITON_* values. Only the centre view starts swipes on touchUp().
	 */
	private int mRestPosition;
	private boolean mIsVisible = true;

	/**
	 * Last size handled by reinitDimensions(), so repeated calls with the same size do nothing.
	 */
	int mPreviousWidth = 0;
	int mPreviousHeight = 0;

	private TextureManager.TextureInfo mCurrentTextureInfo = null;

	/**
	 * Horizontal drag accumulated since the last touchUp().
	 */
	private int mMovedByX = 0;

	private PhotoFlipperView mSurfaceView;

	private float mViewWidth;
	private float mViewHeight;
	private float mStartScalePosX;
	private float mStartScalePosY;
	/**
	 * Rest position that restore animations return to and swipe thresholds are measured from.
	 */
	private float mInitX;
	private float mInitY;

	/**
	 * Gap between neighbouring photos, one fifth of the view width.
	 */
	private float mSpacing;
	/**
	 * Side length of the loaded texture; a double tap zooms to twice this.
	 */
	private float mTextureSize;
	private float mCurrentScaledTextureSize;
	private float mPosX;
	private float mPosY;
	/**
	 * Distance past the rest position that starts a swipe, one fifteenth of the view width.
	 */
	private float mMinSwipeDist;
	
	/**
	 * A texture that finished loading while an animation was running.  It replaces the current
	 * texture once the animation ends.
	 */
	private TextureManager.TextureInfo mQueuedTextureReplacement = null;

	
	/**
	 * Construct a PhotoView
	 * @param gl The GL object
	 * @param surfaceView the view that contains the GL surface
	 * @param viewWidth width in pixels of the view
	 * @param viewHeight height in pixels of the view
	 */
	public PhotoView(GL10 gl, PhotoFlipperView surfaceView, int viewWidth, int viewHeight) {
		mSurfaceView = surfaceView;
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
		mPreviousWidth = viewWidth;
		mPreviousHeight = viewHeight;

		mSpacing = mViewWidth / 5;
		mMinSwipeDist = mViewWidth / 15;
		
		// create the vertex buffer
		ByteBuffer vbb = ByteBuffer.allocateDirect(VERTS * 3 * 4);
		// GL reads these bytes directly, so they must be in native byte order.
		vbb.order(ByteOrder.nativeOrder());
		mFVertexBuffer = vbb.asFloatBuffer();

		// create the texture buffer
		ByteBuffer tbb = ByteBuffer.allocateDirect(VERTS * 2 *4);
		tbb.order(ByteOrder.nativeOrder());
		mTexBuffer = tbb.asFloatBuffer();

		// create the index buffer
		mIndexBuffer = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asCharBuffer();
		int idx = 0;
		// Two triangles that share the 1-2 diagonal cover the unit square, given the row-by-row
		// corner numbering in set().
		mIndexBuffer.put(idx++, (char) 0);
		mIndexBuffer.put(idx++, (char) 1);
		mIndexBuffer.put(idx++, (char) 2);
		mIndexBuffer.put(idx++, (char) 1);
		mIndexBuffer.put(idx++, (char) 2);
		mIndexBuffer.put(idx++, (char) 3);

		//******* The order of vertexes and texture coodinates MUST match
		// create a unit square with a corner at the origin
		set(0, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
		set(1, 0, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		set(0, 1, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f);
		set(1, 1, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f);

		// Point to our buffers
	    mFVertexBuffer.position(0);
	    mTexBuffer.position(0);
	    mIndexBuffer.position(0);
	    
	    generateHardwareBuffers(gl);
	}

	/**
	 * Reinit certain params of the PhotoView when the view size changes
	 * @param width width of this PhotoView in pixels
	 * @param height height of this PhotoView in pixels
	 */
	public void reinitDimensions(int width, int height) {
		// check if the view has really changed size
		if (mPreviousWidth == width && mPreviousHeight == height) {
			return; 
		}

		mPreviousWidth = width;
		mPreviousHeight = height;

		// get current scale factor for later on
		float scaleFactor = mCurrentScaledTextureSize;

		//save screen size
		mViewWidth = width;
		mViewHeight = height;

		mSpacing = mViewWidth / 5;
		mMinSwipeDist = mViewWidth / 15;
		
		// Set the current texture size at it's minimum scaled to texture
		TextureManager.TextureInfo info = mCurrentTextureInfo;
		mBitmapWidth = info.bitmapWidth;
		mBitmapHeight = info.bitmapHeight;

		// Condition for if source image should be fit to horizontal or vertical screen edge
		// this can vary from photo to photo so it needs to be recalculated
		float ratioToScreen;
		// Compares the bitmap width, scaled so its height matches the view height, against the
		// view width. For an 800x600 bitmap in a 480x800 view, 800/600*800 ≈ 1067 > 480, so it
		// fits horizontally. With a 1024 texture the result is 1024/800*480 = 614.4 px, and
		// ratioToScreen is 0.6.
		if (mViewHeight / mBitmapHeight * mBitmapWidth > mViewWidth ) {
			mScaledToScreenTextureSize = (info.sizeF / mBitmapWidth) * mViewWidth; // fit horizontally
			ratioToScreen = mViewWidth / mBitmapWidth;
		}
		else {
			mScaledToScreenTextureSize = (info.sizeF / mBitmapHeight) * mViewHeight; // fit vertically
			ratioToScreen = mViewHeight / mBitmapHeight;
		}

		//check if we are still using the mBusyTexture, which should not be deleted after being used
		//only delete textures that we know are high quality textures
		if (mTextureId != -1 && mTextureId != mSurfaceView.mBusyTextureId 
				&& mTextureId != info.textureId
				&& mCurrentTextureInfo != null && mCurrentTextureInfo.isHighQuality) {
			TextureManager.deleteTexture(mTextureId);
		}

		mTextureId = info.textureId;

		// set the X and Y position based on position restration and set scale based on restoration
		mCurrentScaledTextureSize = mScaledToScreenTextureSize;
		// Only mInitY is updated here; a side view's mPosY is carried to it by the restore
		// animation.
		mInitY = (mViewHeight - (info.sizeF * ratioToScreen)) / 2;
		mTextureSize = info.sizeF;

		initXPos(mRestPosition);
		
		// The new fit is approached from 0.75x below, or from 1.25x above when the old size was
		// larger, and the restore then animates into place. For example, a new fit of 614.4 px
		// starts at 460.8.
		float scaleRatio = .75f;
		if (scaleFactor > mCurrentScaledTextureSize) {
			scaleRatio = 1.25f;
		}
		
		//if centered then start from a slightly scaled size so the restore animates into the new fit
		if (mRestPosition == RESTING_POSITON_CENTRE) {
			
			mCurrentScaledTextureSize *= scaleRatio;
			mPosY = (mViewHeight - (info.sizeF * (ratioToScreen * scaleRatio))) / 2;
			mPosX = (mViewWidth  - (info.sizeF * (ratioToScreen * scaleRatio))) / 2;
		}
		
		// get the position and scale restored to original positions
		startRestoreToInit();
	}

	/**
	 * Sets if this photoview is visible looking or not
	 * @param isVisible - is this photo visible
	 */
	public void setVisible(boolean isVisible) {
		mIsVisible  = isVisible;		
	}

	/**
	 * Set a new photo to be shown in this View
	 * @param source the PhotoSource to use
	 * @param restPosition the resting position for this photo
	 * @param isHighQuality a flag indicating if this should be a high quality texture
	 */
	public void setNewPhoto(final PhotoSource source, int restPosition, final boolean isHighQuality) {
		// Loading is skipped only when both the URL and the quality match what is shown, so a high
		// quality copy can replace a low quality one of the same photo.
		if (mCurrentTextureInfo != null && mCurrentTextureInfo.source != null 
				&& mCurrentTextureInfo.source.getUrl().equals(source.getUrl())
				&& mCurrentTextureInfo.isHighQuality == isHighQuality) return;
		
		//keep track of the new url we are loading
		mSource = source;

		// set a busy texture, only if there is nothing else to set
		if (mTextureId == -1) {
			setTexture(mSurfaceView.mBusyTextureInfo, restPosition);
		}

		// The same callback serves a cached file and a finished download.
		final TextureManager.OnTextureLoadedCallback textureLoaded = new TextureManager.OnTextureLoadedCallback() {
			public void onTextureLoaded(TextureManager.TextureInfo info) {

				//make sure this TextureInfo has the same source as our current source
				//that means we want to load this texture, and that it wasn't replaced in the meantime
				//if it was replaced we need to delete the texture
				if (info != null && mSource.equals(info.source)) {
					// see if we are in the middle of an animation
					if (mAnimState == ANIM_STATE_NONE) {
						// Uses mRestPosition, not the restPosition argument, so a view that
						// moved while loading keeps its current slot.
						setTexture(info, mRestPosition);
						// The texture just applied is newer than any queued one, so the queued
						// one is dropped.
						deleteQueuedReplacement();
					}
					else {
						// setTexture() would end the running animation, since initXPos() sets
						// ANIM_STATE_NONE; setAnimState() applies this when the animation
						// finishes.
						deleteQueuedReplacement();
						mQueuedTextureReplacement = info;
					}
				}
				else if (info != null && info.textureId != -1 && info.isHighQuality) {
					TextureManager.deleteTexture(info.textureId);
				}
			}
		};

		// see if we already have this photo cached, or if we need to download it
		File file = mSource.getFile();
		if (file != null && file.exists()) {
			TextureManager.getTexture(mSource, mSurfaceView, textureLoaded, isHighQuality);
		}
		else {
			String url = mSource.getUrl();
			String filePath = mSource.getFilePath();

			DownloadManager.downloadFile(url, filePath, new DownloadManager.OnFileDownloadedCallback() {
				public void onFileDownloadedCallback(String url, String savePath, boolean isSuccessful) {
					// if download was sucessful then we'll use this texture
					if (isSuccessful && url.equals(mSource.getUrl())) {
						File file = mSource.getFile();
						if (file.exists()) {
							TextureManager.getTexture(mSource, mSurfaceView, textureLoaded, isHighQuality);
						}
					}
				}
			});
		}
	}

	/**
	 * This will delete the texture that is queued for replacement.  This is to get rid of old 
	 * textures that we no longer use.  If there are any textures queued they will be deleted.
	 */
	private void deleteQueuedReplacement() {
		if (mQueuedTextureReplacement != null) {
			// low quality textures belong to the TextureManager cache and are deleted when evicted
			if (mQueuedTextureReplacement.isHighQuality) {
				TextureManager.deleteTexture(mQueuedTextureReplacement.textureId);
			}
			mQueuedTextureReplacement = null;
		}	
	}

	/**
	 * Set the texture info to be used for this View
	 * @param info the TextureInfo to use
	 * @param restPosition the rest position for the view
	 */
	public void setTexture(TextureManager.TextureInfo info, int restPosition) {

		mBitmapWidth = info.bitmapWidth;
		mBitmapHeight = info.bitmapHeight;

		// Condition for if source image should be fit to horizontal or vertical screen edge
		float ratioToScreen;
		// Same fit test as in reinitDimensions(). mViewHeight is a float, so the division is not
		// truncated.
		if (mViewHeight / mBitmapHeight * mBitmapWidth > mViewWidth ) {
			mScaledToScreenTextureSize = (info.sizeF / mBitmapWidth) * mViewWidth; // fit horizontally
			ratioToScreen = mViewWidth / mBitmapWidth;
		}
		else {
			mScaledToScreenTextureSize = (info.sizeF / mBitmapHeight) * mViewHeight; // fit vertically
			ratioToScreen = mViewHeight / mBitmapHeight;
		}

		//check if we are still using the mBusyTexture, which should not be deleted after being used
		//only delete textures that we know are high quality textures
		if (mTextureId != -1 && mTextureId != mSurfaceView.mBusyTextureId 
				&& mCurrentTextureInfo != null && mCurrentTextureInfo.isHighQuality) {
			TextureManager.deleteTexture(mTextureId);
		}

		mTextureId = info.textureId;

		// set the X and Y position based on position restration and set scale based on restoration
		mCurrentScaledTextureSize = mScaledToScreenTextureSize;
		// Centres the drawn square vertically; with the numbers above, (800 - 1024*0.6)/2 = 92.8.
		mPosY = (mViewHeight - (info.sizeF * ratioToScreen)) / 2;
		mInitY = mPosY;
		mTextureSize = info.sizeF;

		initXPos(restPosition);

		mCurrentTextureInfo = info;

		// request a render so the ui is responsive
		mSurfaceView.requestRender();
	}

	/**
	 *	Set the X position based on the resting position
	 */
	public void initXPos(int restPosition) {
		switch (restPosition) {
		case RESTING_POSITON_LEFT:
			// Each side slot sits one view width plus mSpacing away from the centred position.
			// With a 480 px view, mSpacing is 96, so the left slot is the centred x minus 576.
			// Every case ends any running animation. An unknown value leaves the position as it is
			// but still stores mRestPosition.
			mPosX = -(mScaledToScreenTextureSize - mViewWidth) / 2 - mViewWidth - mSpacing; //position off the left edge
			mInitX = mPosX;
			setAnimState(ANIM_STATE_NONE);
			break;

		case RESTING_POSITON_CENTRE:
			mInitX = -(mScaledToScreenTextureSize - mViewWidth) / 2;
			// The centre view keeps the drag made since the last touchUp(), so a texture arriving
			// mid-drag does not snap the photo back.
			mPosX = mInitX + mMovedByX;
			setAnimState(ANIM_STATE_NONE);
			break;

		case RESTING_POSITON_RIGHT:
			mPosX = -(mScaledToScreenTextureSize - mViewWidth) / 2  + mViewWidth + mSpacing; //position off the right edge
			mInitX = mPosX;
			setAnimState(ANIM_STATE_NONE);
			break;
		}
		
		mRestPosition = restPosition;
	}

	/**
	 * Move photo by the specified offset
	 * @param x horizontal pixels to move this photo
	 * @param y vertical pixels to move this photo
	 */
	public void moveBy(int x, int y) {
		// Drags are ignored while any animation runs.
		if (mAnimState == ANIM_STATE_NONE) {
			mPosX += x;
			mMovedByX += x;
			// don't do Y movement if we are size to fit
			if (mCurrentScaledTextureSize != mScaledToScreenTextureSize) {
				// Only a photo whose size differs from the fit, by exact float comparison, pans
				// vertically.
				mPosY += y;
			}

			mSurfaceView.requestRender();
		}
	}

	/**
	 * Call this at the start of the scale.  Note<br><br>
	 * startScale(pivot)<br>
	 * scale(1.0f)<br>
	 * should be called at the start of the pinch event
	 * @param localPivotX x point to scale around
	 * @param localPivotY y point to scale around
	 */
	public void startScale(float localPivotX, float localPivotY) {
		if (mAnimState == ANIM_STATE_NONE || mAnimState == ANIM_STATE_ZOOM_IN) {
			mStartScale = mCurrentScaledTextureSize;
			// Offset of the photo origin from the pivot at the start size; scale() multiplies it
			// by the scale factor.
			mStartScalePosX = mPosX - localPivotX;
			mStartScalePosY = mPosY - localPivotY;
			mSurfaceView.requestRender();
		}
	}

	/**
	 * Scale this photo by the scale factor, the current width of this texture will
	 * be (mStartScale * scaleFactor).  Call <code>startScale(pivot)</code> at the start of
	 * this event so the relativePivot can be obtained.<br><br>
	 * startScale(pivot)<br>
	 * scale(1.0f)<br>
	 * should be called at the start of the pinch event
	 * @param scaleFactor the aspect ratio to scale by, 2.0 means that the current size is 2x the original size
	 * @param globalPivotX the x location to pivot the zoom around
	 * @param globalPivotY the y location to pivot the zoom around
	 */
	public void scale(float scaleFactor, float globalPivotX, float globalPivotY) {
		if (mAnimState == ANIM_STATE_NONE || mAnimState == ANIM_STATE_ZOOM_IN) {
			mCurrentScaledTextureSize = mStartScale * scaleFactor; 
			// The offset from the pivot is scaled and added back, so the photo point under the
			// pivot stays under it. With mPosX 100 and a pivot at 200 the offset is -100. At
			// factor 2, mPosX = -200 + 200 = 0, and the point that was 100 px into the photo is
			// now 200 px in, still at x 200. A global pivot that differs from the start pivot also
			// pans the photo.
			mPosX = mStartScalePosX * scaleFactor + globalPivotX;  
			mPosY = mStartScalePosY * scaleFactor + globalPivotY;
			mSurfaceView.requestRender();
		}
	}

	/**
	 * Called when a touch event ends.  At this point a restore animation, a
	 * transition to another photo animation, or nothing
	 */
	public void touchUp() {
		// this clears the currently movementdestination we return to
		mMovedByX = 0;

		if (mRestPosition == RESTING_POSITON_CENTRE) {
			if (mAnimState == ANIM_STATE_NONE) {
				// check if image is at least as big as scaled to screen size
				if (mCurrentScaledTextureSize >= mScaledToScreenTextureSize) {
					// if the photo has been slid far enough to the right then slide right
					if (mPosX > mInitX + mMinSwipeDist) {
						startSlideRight();
						if (mOnSwipeListener != null) {
							mOnSwipeListener.onSwipeRightStarted();
						}
					}
					// if photo has been slid far enough to the left then slide left
					else if (mViewWidth -  (mPosX + mCurrentScaledTextureSize) > mInitX + mMinSwipeDist) {
						startSlideLeft();
						if (mOnSwipeListener != null) {
							mOnSwipeListener.onSwipeLeftStarted();
						}
					}
					// else if exactly fit to screen, restore the position; a zoomed in photo stays put
					else if (mCurrentScaledTextureSize <= mScaledToScreenTextureSize) {
						startRestoreToInit();
					}
				}
				else { //if smaller then return to init
					if (mCurrentScaledTextureSize <= mScaledToScreenTextureSize) {
						startRestoreToInit();
					}
				}
			}
		}
		else {
			if (mAnimState == ANIM_STATE_NONE) {
				startRestoreToInit();
			}
		}
	}

	/**
	 * Start image restore animation
	 */
	private void startRestoreToInit() {
		// record where we are animating from
		mAnimStartPos.x = mPosX;
		mAnimStartPos.y = mPosY;
		mAnimStartScale = mCurrentScaledTextureSize;

		setAnimState(ANIM_STATE_RESTORE_TO_INIT);
	}

	/**
	 * Do image restore animation
	 * @param timeElapsed the number of ms that have elapsed since the animation started
	 */
	private void doRestoreToInit(long timeElapsed) {
		// calculate % transition
		float t = timeElapsed / (float) DURATION_FIT_TO_SCREEN;

		// interpolate
		float interpolation = mInterpolator.getInterpolation(t);
		mPosX =  mAnimStartPos.x + ((mInitX - mAnimStartPos.x) * interpolation);
		mPosY =  mAnimStartPos.y + ((mInitY - mAnimStartPos.y) * interpolation);
		mCurrentScaledTextureSize = mAnimStartScale + ((mScaledToScreenTextureSize - mAnimStartScale) * interpolation);

		// cleanup
		if (t >= 1.0f) {
			mPosX = mInitX;
			mPosY = mInitY;
			mCurrentScaledTextureSize = mScaledToScreenTextureSize;

			setAnimState(ANIM_STATE_NONE);
		}
	}

	/**
	 * Start sliding photo to the right
	 */
	public void startSlideRight() {
		// record where we are animating from
		mAnimStartPos.x = mPosX ;
		mAnimStartPos.y = mPosY;
		mAnimStartScale = mCurrentScaledTextureSize;

		setAnimState(ANIM_STATE_SLIDE_RIGHT);
	}

	/**
	 * Slide the photo to the right
	 * @param timeElapsed miliseconds elapsed since the animation started
	 */
	private void doSlideRight(long timeElapsed) {
		// calculate % transition
		float t = timeElapsed / (float) DURATION_TO_SLIDE;

		// interpolate start, dest
		// the destination includes the spacing between photos
		float interpolation = mInterpolator.getInterpolation(t);
		// The target lies one view width plus mSpacing to the right of the rest position, the same
		// distance as a neighbour slot.
		mPosX = mAnimStartPos.x + ((mInitX + mViewWidth + mSpacing - mAnimStartPos.x) * interpolation);
		mPosY = mAnimStartPos.y + ((mInitY - mAnimStartPos.y) * interpolation);
		mCurrentScaledTextureSize = mAnimStartScale + ((mScaledToScreenTextureSize - mAnimStartScale) * interpolation);

		// cleanup
		if (t >= 1.0f) {
			mPosX = mInitX + mViewWidth;
			mCurrentScaledTextureSize = mScaledToScreenTextureSize;
			setAnimState(ANIM_STATE_NONE);
			// Only the view in the centre slot reports the finished swipe.
			if (mRestPosition == RESTING_POSITON_CENTRE && mOnSwipeListener != null) {
				mOnSwipeListener.onSwipeRightFinished();
			}
		}
	}

	/**
	 * Start sliding photo to the left
	 */
	public void startSlideLeft() {
		// record where we are animating from
		mAnimStartPos.x = mPosX;
		mAnimStartPos.y = mPosY;
		mAnimStartScale = mCurrentScaledTextureSize;

		setAnimState(ANIM_STATE_SLIDE_LEFT);
	}

	/**
	 * Slide the photo to the left
	 * @param timeElapsed miliseconds elapsed since the animation started
	 */
	private void doSlideLeft(long timeElapsed) {
		// calculate % transition
		float t = timeElapsed / (float) DURATION_TO_SLIDE;

		// iterate start, destination
		// the destination includes the spacing between photos
		float interpolation = mInterpolator.getInterpolation(t);
		mPosX = mAnimStartPos.x - (mAnimStartPos.x - (mInitX - mViewWidth - mSpacing)) * interpolation;
		mPosY = mAnimStartPos.y + ((mInitY - mAnimStartPos.y) * interpolation);
		mCurrentScaledTextureSize = mAnimStartScale + ((mScaledToScreenTextureSize - mAnimStartScale) * interpolation);

		// cleanup
		if (t >= 1.0f) {
			mPosX = mInitX - mViewWidth;
			mCurrentScaledTextureSize = mScaledToScreenTextureSize;
			setAnimState(ANIM_STATE_NONE);
			if (mRestPosition == RESTING_POSITON_CENTRE && mOnSwipeListener != null) {
				mOnSwipeListener.onSwipeLeftFinished();
			}
		}
	}

	private void startZoomIn(float pivotX, float pivotY) {
		// record where we are animating from
		mAnimStartScale = mCurrentScaledTextureSize;
		mStartPivotX = pivotX;
		mStartPivotY = pivotY;

		// get initial scale size set so we have somewhere to zoom from
		setAnimState(ANIM_STATE_ZOOM_IN);
		// The state is switched first because startScale() only records its start values in the
		// NONE or ZOOM_IN states. The same pivot then serves as both the local and the global
		// pivot, so the zoom stays centred on the tapped point.
		startScale(pivotX, pivotY);
	}

	private void doZoomIn(long timeElapsed) {
		// calculate % transition
		float t = timeElapsed / (float) DURATION_FIT_TO_ZOOM_IN;

		// zoom towards twice the texture size
		float interpolation = mInterpolator.getInterpolation(t);
		// The factor runs from 1 to 2*mTextureSize/mAnimStartScale, which takes the size from its
		// start value to twice the texture size. For example, a 1024 texture fitted at 614.4 px
		// ends with a factor near 3.33 and a size of 2048. This works because startScale() set
		// mStartScale to the same value as mAnimStartScale.
		float scaleFactor =  ((((mTextureSize * 2) / mAnimStartScale) - 1) * interpolation) + 1;
		scale(scaleFactor, mStartPivotX, mStartPivotY);

		// cleanup
		if (t >= 1.0f) {
			// Only the size is snapped here; the position keeps the last value scale() produced.
			mCurrentScaledTextureSize = mTextureSize * 2;
			setAnimState(ANIM_STATE_NONE);
		}
	}

	/**
	 * The draw method for the square with the GL context
	 */
	public void draw() {
		if (mIsVisible ==  true) {
			// bind the previously generated texture
			GLES10.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			// A view without its own texture draws the shared busy texture.
			if (mTextureId == -1) {
				GLES10.glBindTexture(GL10.GL_TEXTURE_2D, mSurfaceView.mBusyTextureId);
			}
			else {
				GLES10.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);				
			}

			GLES10.glPushMatrix();

			// Position and size start from identity, not from the caller's matrix, which the push
			// and pop keep intact. The unit square is scaled first and then translated, so it
			// covers mPosX to mPosX + mCurrentScaledTextureSize.
			GLES10.glLoadIdentity();

			// translate into position
			GLES10.glTranslatef(mPosX, mPosY, 0.0f);

			// scale the unit square up to the current texture size
			GLES10.glScalef(mCurrentScaledTextureSize, mCurrentScaledTextureSize, 1.0f);


			// draw things
			if (mVertBufferIndex == 0) {
				// Put vertices into the pipeline
				GLES10.glVertexPointer(3, GL10.GL_FLOAT, 0, mFVertexBuffer);

				// Put tex coords into the pipeline
				GLES10.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);

				// The native indices way - draw!
				GLES10.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			}
			else {
				// bind the vertex and draw from the buffer
				GLES11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
				GLES11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);   // draw them

				// bind the texture vertex and draw from the buffer
				GLES11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTextureCoordBufferIndex);
				GLES11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0); // draw them

				// bind the index buffer and draw the elements
				GLES11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
				GLES11.glDrawElements(GL11.GL_TRIANGLES, 6, GL11.GL_UNSIGNED_SHORT, 0); // draw them

				// reset the buffers
				GLES11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
				GLES11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
			}


			GLES10.glPopMatrix();
		}
	}

	/**
	 * Call this every frame to update the animation
	 */
	public void update() {
		if (mAnimState != ANIM_STATE_NONE) {
			//20 ms is added on every update, regardless of the real time passed since the last render
			mFakeTimeElapsed += 20;

			// do the proper animation
			switch (mAnimState) {
			case ANIM_STATE_RESTORE_TO_INIT:
				doRestoreToInit(mFakeTimeElapsed);
				break;

			case ANIM_STATE_SLIDE_RIGHT:
				doSlideRight(mFakeTimeElapsed);
				break;

			case ANIM_STATE_SLIDE_LEFT:
				doSlideLeft(mFakeTimeElapsed);
				break;

			case ANIM_STATE_ZOOM_IN:
				doZoomIn(mFakeTimeElapsed);
				break;
			}

			// request a render if we're animating so we'll see smooth animations
			mSurfaceView.requestRender();
		}
	}

	/**
	 * Set universal animation state & timers
	 * @param state the animation state
	 */
	private void setAnimState(int state) {
		// The timer restarts only on a real state change; asking for the current state again
		// leaves the clock running. The state is stored before the queued texture is applied, so
		// the setAnimState(ANIM_STATE_NONE) that setTexture() reaches through initXPos() returns
		// at once instead of recursing.
		if (mAnimState != state) {
			mFakeTimeElapsed = 0;
			mAnimState = state;

			// if there is a queued replacement and we're done animating use it
			if (mAnimState == ANIM_STATE_NONE && mQueuedTextureReplacement != null) {
				setTexture(mQueuedTextureReplacement, mRestPosition);
				mQueuedTextureReplacement = null;
			}

			// request a render so the new state is shown
			mSurfaceView.requestRender();
		}
	}

	/**
	 * Get if the photo is currently scaled to screen size
	 * @return <code>true</code> if we're at scale to fit screen size
	 */
	public boolean isScaledToScreenSize() {
		// Exact float comparison, so a pinch that ends near the fit does not count as fitted.
		return mCurrentScaledTextureSize == mScaledToScreenTextureSize;
	}

	/**
	 * Set the OnSwipeListener that should receive swipe events
	 * @param onSwipeListener a listener that should receive swipe events
	 */
	public void setOnSwipeListener(PhotoFlipperController.OnSwipeListener onSwipeListener) {
		mOnSwipeListener = onSwipeListener;
	}

	/**
	 * Sets the vertex and texture coordinate for one corner of the square.
	 */

	private void set(int x, int y, float vX, float vY, float vZ, float tX, float tY) {
		// Corner (x, y) goes to slot y*2+x, so (0,0)=0, (1,0)=1, (0,1)=2 and (1,1)=3. The index
		// buffer's triangles 0-1-2 and 1-2-3 depend on this numbering. The offsets below count
		// floats, not bytes, and the absolute puts leave the buffer positions alone.
		int idx =  (y * 2) + x;
		// Buffer the vertex
		int startByte = idx * 3; //3 floats per vertex (x,y,z)
		mFVertexBuffer.put(startByte, vX);
		mFVertexBuffer.put(startByte + 1, vY);
		mFVertexBuffer.put(startByte + 2, vZ);

		// Buffer the texture coordinate
		int tStartByte = idx * 2; //2 floats per texture coordinate (x,y)
		mTexBuffer.put(tStartByte, tX);
		mTexBuffer.put(tStartByte + 1, tY);	
	}

	/**
	 * Generates the hardware buffers if vertex buffers are supported and not yet created
	 */
	public void generateHardwareBuffers(GL10 gl) {
		// glGenBuffers never returns name 0, so 0 means no hardware buffers exist and draw() uses
		// the client-side arrays.
		if (mVertBufferIndex == 0 && gl instanceof GL11) {
			GL11 gl11 = (GL11) gl;
			int[] buffer = new int[1];

			// vertex information
			gl11.glGenBuffers(1, buffer, 0);
			mVertBufferIndex = buffer[0];

			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertBufferIndex);
			// 12 floats at 4 bytes give 48 bytes. The texture buffer below is 8*4 = 32 bytes and
			// the index buffer 6*2 = 12.
			int size = mFVertexBuffer.capacity() * (Float.SIZE / 8);
			gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, mFVertexBuffer, GL11.GL_STATIC_DRAW);

			// texture coordinate information
			gl11.glGenBuffers(1, buffer, 0);
			mTextureCoordBufferIndex = buffer[0];

			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTextureCoordBufferIndex);
			size = mTexBuffer.capacity() * (Float.SIZE / 8);
			gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, mTexBuffer, GL11.GL_STATIC_DRAW);

			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);

			// indexes
			gl11.glGenBuffers(1, buffer, 0);
			mIndexBufferIndex = buffer[0];

			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIndex);
			size = mIndexBuffer.capacity() * (Character.SIZE / 8);
			gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, size, mIndexBuffer, GL11.GL_STATIC_DRAW);

			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
	}

	public void onDoubleTap(float x, float y) {
		// zoom in if the photo fits inside the screen, otherwise restore it to fit the screen
		if (mCurrentScaledTextureSize <= mScaledToScreenTextureSize) {
			startZoomIn(x, y);
		} 
		else {
			startRestoreToInit();
		}
	}

	public boolean isAnimating() {
		return (mAnimState != ANIM_STATE_NONE);
	}
}
