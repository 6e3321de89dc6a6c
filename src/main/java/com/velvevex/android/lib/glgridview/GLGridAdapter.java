/*
 * Lays out a list of photos as a vertically scrolling grid of square GL items, draws the rows in
 * view, tracks touch selection, and loads item textures on a background thread. The constructor,
 * init and recalculateDimensions derive the column count from the width, then
 * calculateMeasurements derives the box size, row count, scroll limit and visible-item budget that
 * the layout, draw and loader code share. Items are kept both in display order and in a map keyed
 * by thumbnail URL, so updateSources can reuse them. checkTextures starts a thread that runs
 * run(), which queues unloaded items from the visible range outward and loads them while holding
 * the adapter lock, so draw and the other synchronized methods wait until loading ends.
 */
package com.velvevex.android.lib.glgridview;

import com.velvevex.android.photos.migration.GLPhoto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements Runnable so that the adapter itself is the body of the texture loader thread started
 * by checkTextures.
 */
public class GLGridAdapter implements Runnable {

	private static final String THREAD_NAME = "TextureLoader";
	private static final String TAG = "GLGridAdapter";
	
	private GLGridView mSurfaceView;
	
	/**
	 * scrollY is 0 at the top of the grid and turns negative as the user scrolls down, and
	 * minScroll is the lowest value a normal scroll reaches.
	 */
	public int scrollX = 0;
	public int scrollY = 0;
	public int minScroll;

	private GL10 mGL = null;

	private int mPadding;
	private int mWidth;
	private int mHeight;
	private int mNumTracks;
	private int mNumLines;
	private int mBoxSize;
	private int mLineHeight;
	private int mNumItems;
	private int mGridId;
	
	private ArrayList<GLPhoto> mSources;
	private ArrayList<GLGridItem> mGLGridItems;
	private HashMap<String, GLGridItem> mSourceItemMap = new HashMap<String, GLGridItem>();
	
	/**
	 * Holds -1 once a touch is released or completed, and onTouchUp and onTouchMove act only while
	 * it is not -1 and mTouchedItem is set.
	 */
	private int mTouchedItemIndex = 0;
	private int mFirstVisibleItem;
	private int mLastVisibleItem;
	private int mMaxNumVisibleSquares;
	private int mMovedXFromTouchedItem;
	private int mMovedYFromTouchedItem;

	private GLGridItem mTouchedItem = null;

	private boolean mIsVisible = false;
	private boolean mIsAnimating = false;
	private boolean mIsCheckingTextures = false;
	private boolean mCancelLoadItems = false;

	private Thread mThread = null;
	private LinkedList<GLGridItem> mTextureLoadingQueue = new LinkedList<GLGridItem>();
	
	// Listener
	private GLGridView.OnNumGridItemsChangedListener mOnNumGridItemsChangedListener = null;

	public GLGridAdapter(GLGridView surfaceView, GL10 gl, int padding, int width, int height, ArrayList<GLPhoto> sources, int gridId) {
		mGL = gl;
		mSurfaceView = surfaceView;
		mGridId = gridId;

		// dimensions
		mNumTracks = (int) (Math.ceil((float) (width - padding) / (float) (padding + 128)));
		mPadding = padding;
		mWidth = width;
		mHeight = height;

		// sources
		mSources = sources;
		mNumItems = sources.size();

		calculateMeasurements();
		createGridItems(gl);
		checkTextures();
	}
	
	public void init(GLGridView surfaceView, GL10 gl, int padding, int width,
			int height, ArrayList<GLPhoto> sources, int gridId) {
		mSurfaceView = surfaceView;
		mGridId = gridId;

		// dimensions
		mNumTracks = (int) (Math.ceil((float) (width - padding) / (float) (padding + 128)));
		mPadding = padding;
		mWidth = width;
		// Taken before the measurements change so the old relative position survives a new row
		// count.
		float percent = (float) scrollY / (float) minScroll;
		mHeight = height;

		// sources
		mSources = sources;
		mNumItems = sources.size();

		calculateMeasurements();
		
		// restore the previous relative scroll position
		scrollY = (int) (minScroll * percent);
		
		createGridItems(gl);
		checkTextures();
	}

	private void calculateMeasurements() {
		// Splits what remains after all gutters evenly: (720 - 6 * 8 - 8) / 6 = 110.
		mBoxSize = (mWidth - (mPadding * mNumTracks) - mPadding) / mNumTracks;
		// Rounds the row count up so a partial last row counts: 13 items in 6 columns give 3 rows.
		if (mNumItems % mNumTracks == 0)
			mNumLines = mNumItems / mNumTracks;
		else
			mNumLines = mNumItems / mNumTracks + 1;

		// With 10 rows of 118 pixels and height 1000 this is -(1180 - 1000 + 8) - 110 = -298,
		// allowing one extra box of travel past the last row.
		minScroll = (-((mNumLines * (mPadding + mBoxSize)) - mHeight + mPadding)) - mBoxSize;
		// A grid shorter than the view cannot scroll at all.
		if (mHeight > (mNumLines * (mPadding + mBoxSize))) {
			minScroll = 0;
		}
		
		// One extra row covers a row cut by both edges: ceil(1000 / 118) + 1 = 10 rows, so 60
		// items at most are drawn.
		int numVisibleLines = (int) (Math.ceil((double)mHeight / (double)(mPadding + mBoxSize)) + 1);
		mLineHeight = mBoxSize + mPadding;
		mMaxNumVisibleSquares = mNumTracks * numVisibleLines;
	}
	
	public synchronized void recalculateDimensions(int width, int height) {

		// dimensions
		mNumTracks = (int) (Math.ceil((float) (width - mPadding) / (float) (mPadding + 128)));
		mWidth = width;
		float percent = (float) scrollY / (float) minScroll;
		mHeight = height;

		calculateMeasurements();
		
		// check to see if the current scroll position is valid
		if (getGridHeight() < mHeight) {
			moveTo(0, mSurfaceView.mTop); // scroll back to the top
		} else {
			scrollY = (int) (minScroll * percent); // restore previous screen
													// scroll position
		}

		if (!mGLGridItems.isEmpty()) {
			// iterate over all grid items, lining them up in a grid
			int item = 0;
			for (int y = 0; y < mNumLines; y++) {
				// Row y starts after y + 1 gutters and y boxes, the same value as y * (box +
				// padding) + padding.
				int curYPos = ((y + 1) * mPadding) + (y * mBoxSize);
				for (int x = 0; x < mNumTracks; x++) {
					int curXPos = ((x + 1) * mPadding) + (x * mBoxSize);
					if (item > mGLGridItems.size()-1) {
						return;
					}
					
					GLGridItem gridItem = mGLGridItems.get(item);
					gridItem.setSize(mGL, mBoxSize, mBoxSize);
					item++;
					gridItem.setPos(curXPos, curYPos);
					
					// Stops once every item has a slot, leaving the rest of the last row empty.
					if (item == mNumItems) {
						return;
					}
				}
			}
		}
	}
	
	public int getGridHeight() {
		return mNumLines * (mPadding + mBoxSize);
	}

	private synchronized void createGridItems(GL10 gl) {
		mGLGridItems = new ArrayList<GLGridItem>(mNumItems);

		int padding = mPadding;
		int lineHeight = mLineHeight;
		int numTracks = mNumTracks;
		int x = 0;
		int y;
		int xPos;
		int yPos;
		
		for (int i = 0; i < mNumItems; i++) {
			// Column position advances by box plus padding, and the column counter wraps back to 0
			// after the last column.
			xPos = x * lineHeight + padding;
			if (++x == numTracks)
				x = 0;
			
			y = i / numTracks;
			yPos = y * lineHeight + padding;
			
			// The list size equals i here, so source i becomes item i.
			GLPhoto source = mSources.get(mGLGridItems.size());
			GLGridItem gridItem = new GLGridItem(gl, mSurfaceView, xPos, yPos, mBoxSize, mBoxSize, source);
			// Sources sharing a thumbnail URL keep only the last item in the map.
			mSourceItemMap.put(source.getThumbUrl(), gridItem);
			mGLGridItems.add(gridItem);
		}
		
		onNumItemsChanged();
	}
	
	// Listener
	public synchronized void onNumItemsChanged() {
		if (mOnNumGridItemsChangedListener != null) {
			mOnNumGridItemsChangedListener.onNumGridItemsChanged(mGLGridItems.size());
		}
	}

	public synchronized void updateSources(GL10 gl, ArrayList<GLPhoto> newSources) {
		mSources = newSources;
		mNumItems = mSources.size();
		
		calculateMeasurements();
		
		mGLGridItems.clear();
		
		HashMap<String, GLGridItem> newSourceItemMap = new HashMap<String, GLGridItem>();
		HashSet<String> files = new HashSet<String>();
		
		// An empty source list gives zero rows, so no items are built; the inner break ends the
		// last row, after which the outer loop also ends.
		for (int y = 0; y < mNumLines; y++) {
			int curYPos = ((y + 1) * mPadding) + (y * mBoxSize);
			for (int x = 0; x < mNumTracks; x++) {
				int curXPos = ((x + 1) * mPadding) + (x * mBoxSize);
				// reuse an existing grid item for this source, or create one
				GLPhoto source = mSources.get(mGLGridItems.size());
				// Items are matched by thumbnail URL, so an unchanged photo keeps its item and any
				// loaded texture and is only moved.
				GLGridItem gridItem = mSourceItemMap.get(source.getThumbUrl());
				if (gridItem == null) {
					gridItem = new GLGridItem(gl, mSurfaceView, curXPos, curYPos, mBoxSize, mBoxSize, source);
				} else {
					gridItem.setPos(curXPos, curYPos);
				}
				newSourceItemMap.put(source.getThumbUrl(), gridItem);
				files.add(source.getThumbUrl());
				mGLGridItems.add(gridItem);
				if (mGLGridItems.size() == mNumItems) {
					break;
				}
			}
		}

		onNumItemsChanged();
		
		// destroy all items in our hashmap that we didn't reuse
		mSourceItemMap.keySet().removeAll(files);
        for (GLGridItem gridItem: mSourceItemMap.values()) {
        	gridItem.destroy();
        }
		
        // set our new hashmap
        mSourceItemMap = newSourceItemMap;
        
        checkTextures();
	}

	public synchronized void removeItemByPath(String path) {
		int num = mGLGridItems.size();
		int removedIndex = -1;
		
		for (int i=0; i<num; i++) {
			GLGridItem item = mGLGridItems.get(i);
			if (item.getPath().equals(path)) {
				removedIndex = i;
				break;
			}
		}
		
		if (removedIndex != -1) {
			// Walking back from the end lets each later item take the position of the one before
			// it before that one has moved, closing the gap left by the removed item.
			for (int i=(num-1); i>removedIndex; i--) {
				GLGridItem item = mGLGridItems.get(i-1);
				GLGridItem mvItem = mGLGridItems.get(i);
				mvItem.setPos(item.x, item.y);
			}
			
			// destroy item
			GLGridItem removed = mGLGridItems.remove(removedIndex);
			mSources.remove(removedIndex);
			mSourceItemMap.remove(path);
			removed.destroy();
			
			// recalc stuff
			mNumItems--;
			calculateMeasurements();
			
			onNumItemsChanged();
		}
	}
	
	public synchronized int getNumItems() {
		return mGLGridItems.size();
	}

	public void moveBy(int x, int y) {
		// Above the top or past minScroll, drag distance is halved with integer division, so a 5
		// pixel drag moves 2.
		if (scrollY > mSurfaceView.mTop) {
			scrollX += x;
			scrollY += (y / 2);
		} else if (scrollY < minScroll) {
			scrollX += x;
			scrollY += (y / 2);
		} else {
			scrollX += x;
			scrollY += y;
		}
	}

	public void moveTo(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	public synchronized void onTouchDown(int x, int y) {
		// Subtracting the negative scroll turns the screen y into a grid y comparable with item
		// positions.
		int touchY = y - scrollY;
		// Searches only the range computed by the last draw or loader pass; strict comparisons
		// mean touches on gutters or box edges hit nothing.
		for (int i=mLastVisibleItem + 1; --i >= mFirstVisibleItem; ) {

			GLGridItem item = mGLGridItems.get(i);
			if (item.y < touchY && touchY < item.y + mBoxSize && item.x < x
					&& x < item.x + mBoxSize) {
				item.setTouched(true);
				mTouchedItemIndex = i;
				mTouchedItem = item;
				mMovedXFromTouchedItem = x;
				mMovedYFromTouchedItem = y;
				return;
			}
		}
	}

	public synchronized void selectAll() {
		for (int i=mGLGridItems.size(); --i >= 0;) {
			GLGridItem item = mGLGridItems.get(i);
			item.setSelected(true);
		}
	}
	
	public synchronized void deselectAll() {
		for (int i=mGLGridItems.size(); --i >= 0;) {
			GLGridItem item = mGLGridItems.get(i);
			item.setSelected(false);
		}
	}

	public synchronized void onTouchUp(GLGridView.OnItemClickListener listener, boolean isMultiSelectMode) {
		// A touch already released by onTouchMove gives no click.
		if (mTouchedItemIndex != -1 && mTouchedItem != null) {
			GLGridItem item = mGLGridItems.get(mTouchedItemIndex);
			if (isMultiSelectMode) {
				item.toggleSelected();
			}
			if (listener != null) {
				listener.onItemClick(item, mTouchedItemIndex, mGridId);
			}
			item.setTouched(false);
			mTouchedItemIndex = -1;
			mTouchedItem = null;
		}
	}

	public void onTouchMove(int x, int y) {
		if (mTouchedItemIndex != -1 && mTouchedItem != null) {
			GLGridItem item = mTouchedItem;
			// release if we've moved off of the touched item
			int movedOffX;
			int movedOffY;
			int touchY = y - scrollY;

			if (!(item.y < touchY && touchY < item.y + mBoxSize && item.x < x && x < item.x + mBoxSize)) {
				item.setTouched(false);
				mTouchedItemIndex = -1;
				mTouchedItem = null;
			} else {
				// release if we've moved far from where the touch started

				movedOffX = Math.abs(x - mMovedXFromTouchedItem);

				movedOffY = Math.abs(y - mMovedYFromTouchedItem);

				// Cancels the press once the finger travels more than half a box from the
				// touch-down point, 55 pixels for a 110 pixel box.
				if (movedOffX > (mBoxSize / 2) || movedOffY > (mBoxSize / 2)) {
					item.setTouched(false);
					mTouchedItemIndex = -1;
					mTouchedItem = null;
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void calculateVisibleItems(int scrollX, int scrollY) {
		int visibleFromY = 0;
        
        if (scrollY < 0)
        	visibleFromY = -scrollY / mLineHeight;
        
        mFirstVisibleItem = Math.max(mNumTracks * visibleFromY, 0);
        mLastVisibleItem = mFirstVisibleItem + mMaxNumVisibleSquares;
        
        // Clamping to the last item makes the range empty, last -1, when there are no items.
        if (mLastVisibleItem >= mNumItems) 
        	mLastVisibleItem = mNumItems-1;

	}
	
	public synchronized void draw(GL10 gl, boolean isMultiSelectMode) {
		if (mIsVisible && !mGLGridItems.isEmpty()) {
	        int padding = mPadding;
	        int lineHeight= mLineHeight;
			int numTracks = mNumTracks;
	        int scrollX = this.scrollX;
	        int scrollY = this.scrollY;
	        int x = 0;
	        int y;
	        int lastVisibleItem;
	        int xPos;
	        int yPos;
	        
	        calculateVisibleItems(scrollX, scrollY);
	        
	        lastVisibleItem = mLastVisibleItem;
	        
	        // The column counter starts at 0 because the first visible item is always a multiple
	        // of the column count.
	        for (int i = mFirstVisibleItem; i <= lastVisibleItem; i++) {
	        	xPos = (x * lineHeight) + padding;
	        	if (++x == numTracks) x = 0;
				
	        	// Together with the next line this yields i / numTracks: for 6 columns, i = 5
	        	// gives 6 / 6 = 1, corrected to row 0.
	        	y = ((i + 1) / numTracks);
				if (((i + 1) % numTracks) == 0) y--;
	        	yPos = (y * lineHeight) + padding;
	        	
	        	
				GLGridItem gridItem = mGLGridItems.get(i);
				
				gl.glPushMatrix();
				{
					// Draws in grid coordinates offset by the scroll, ignoring the positions
					// stored on each item.
					gl.glTranslatef(xPos, scrollY + yPos, 0f);
					gridItem.draw(isMultiSelectMode);
				}
				gl.glPopMatrix();
	        }
		}
	}

	public synchronized void destroy() {
		for (int i = mNumItems; --i >= 0;) {
			mGLGridItems.get(i).destroy();
		}
		mGLGridItems.clear();
		mSourceItemMap.clear();
		
		// Listeners are told the grid now holds 0 items.
		onNumItemsChanged();
	}

	public void setVisible(boolean visible) {
		mIsVisible = visible;
		checkTextures();
	}

	public void checkTextures() {
		if (!mIsAnimating && mIsVisible && !mIsCheckingTextures) {
			// At most one loader runs at a time; requests made while one is running are skipped
			// until a later call.
			if (mThread == null || !mThread.isAlive()) {
				// Set before start and cleared at the end of run, so calls in between start
				// nothing.
				mIsCheckingTextures = true;
				mThread = new Thread(this, THREAD_NAME);
				mThread.start();
			}
		}
	}

	public void animStarted() {
		mIsAnimating = true;
	}

	public void animStopped() {
		mIsAnimating = false;
		checkTextures();
	}

	public void run() {
		synchronized (this) {
			calculateVisibleItems(scrollX, scrollY);
			
			LinkedList<GLGridItem> textureLoadingQueue = mTextureLoadingQueue;
			textureLoadingQueue.clear();
			ArrayList<GLGridItem> gridItems = mGLGridItems;
			for (int i = mFirstVisibleItem; i <= mLastVisibleItem; i++) {
				if (i >= gridItems.size()) {
					mLastVisibleItem = i-1;
					break; // out of bounds
				}
				
				GLGridItem gridItem = gridItems.get(i);
				if (!gridItem.isTextureLoaded()) {
					if (!gridItem.isTextureLoading()) {
						textureLoadingQueue.add(gridItem);
					}
				}
			}
			
			// queue the off-screen items, alternating outward from the visible range
			int i = mLastVisibleItem + 1;
			int j = mFirstVisibleItem-1;
			int num = mNumItems;
			while (j >= 0 || i < num) {
				if (j >= 0) {
					GLGridItem gridItem = gridItems.get(j);
					if (!gridItem.isTextureLoaded() && !gridItem.isTextureLoading()) {
						textureLoadingQueue.add(gridItem);
					}
					
					j--;
				}
				if (i < num) {
					GLGridItem gridItem = gridItems.get(i);
					if (!gridItem.isTextureLoaded() && !gridItem.isTextureLoading()) {
						textureLoadingQueue.add(gridItem);
					}
					
					i++;
				}
			}
				
			// Only the adapter the view currently shows loads textures.
			if (mSurfaceView.isCurrentGridAdapter(this) && mIsVisible && !mIsAnimating && !textureLoadingQueue.isEmpty()) {
				loadItems();
			}

			mIsCheckingTextures = false;
		}
	}
	
	public void cancelLoadItems() {
		mCancelLoadItems = true;
	}
	
	public void onResume() {
		mCancelLoadItems = false;
		checkTextures();
	}

	private void loadItems() {
		synchronized (this) {
			for (GLGridItem gridItem: mTextureLoadingQueue) {
				// Flags are checked before each item, so cancelling, hiding or starting an
				// animation stops loading between bitmaps.
				if (mCancelLoadItems || !mIsVisible || mIsAnimating) {
					break;
				}
				gridItem.loadBitmap();
			}
			// Unloaded items skipped after a break are queued again by the next check.
			mTextureLoadingQueue.clear();
		}
	}

	public void setOnNumGridItemsChangedListener(GLGridView.OnNumGridItemsChangedListener listener) {
		mOnNumGridItemsChangedListener = listener;
	}
}
