/*
 * Arranges a list of photos into collage rows for a list view, where each row uses one of several
 * layouts whose tag string has one character per tile: 'L' marks a landscape tile and any other
 * character a portrait tile. The constructor inflates every layout once to read these tags and the
 * default row's child count. generateRows then walks the photos, shuffles the layouts and takes
 * the first one whose tile orientations match the next photos, or the default square row if none
 * match. getRowView inflates the chosen layout, sizes its tiles from the view width and loads each
 * photo into its tile, using only the memory cache while the list is flinging.
 */
package com.velvevex.android.photos.adapters;

import android.content.Context;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.RemoteImageView;
import com.velvevex.android.photos.views.collageview.RemoteCollageImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class CollageAdapter extends BaseAdapter
                              implements View.OnClickListener, ScrollAwareAdapter {
	
	private static final String TAG = "CollageAdapter";
	
	/**
	 * Aspect ratio for tiles: a landscape tile is width/√2 tall and a portrait tile is width·√2
	 * tall.
	 */
	private static final float SQUARE_ROOT_OF_TWO = FloatMath.sqrt(2); 
	
    /**
     * Ties each constant to a row layout resource; the order of values() decides the order in
     * which mConfigs is filled before any shuffling.
     */
    private enum LayoutType {
        COLLAGE_1 (R.layout.collage_1),
        COLLAGE_2 (R.layout.collage_2),
        COLLAGE_3 (R.layout.collage_3),
        COLLAGE_4 (R.layout.collage_4),
        COLLAGE_5 (R.layout.collage_5),
        COLLAGE_6 (R.layout.collage_6),
        COLLAGE_7 (R.layout.collage_7),
        COLLAGE_8 (R.layout.collage_8),
        COLLAGE_9 (R.layout.collage_9),
        COLLAGE_10 (R.layout.collage_10),
        COLLAGE_11 (R.layout.collage_11),
        COLLAGE_12 (R.layout.collage_12),
        COLLAGE_DEFAULT (R.layout.collage_default);
       
        int mLayoutId;
        LayoutType(int layoutId) {
            this.mLayoutId = layoutId;
        }
        
        public int asLayoutId() {
            return mLayoutId;
        }
        
        /**
         * Returns the constant whose layout id matches, or COLLAGE_DEFAULT for any unknown id; it
         * is used here only in a debug message.
         */
        public static LayoutType fromLayoutId(int layoutId) {
        	for (LayoutType v : values()) {
        		if (v.asLayoutId() == layoutId) return v;
        	}
        	return COLLAGE_DEFAULT;
        }
    }
    
    /**
     * One entry per row: the layout chosen for it and the index in mPhotos of the row's first
     * photo, with the row's photos running consecutively from there.
     */
    private static class LayoutIdRowIndex {
    	int layoutId;
    	int photoIndex;
    	public LayoutIdRowIndex(int layoutId, int photoIndex){
    		this.layoutId = layoutId;
    		this.photoIndex = photoIndex;
    	}
    }
    
    /*
     * The Holder, which corresponds to a row,
     * has references to up to 8 image views.
     */
    public static class CollageImageHolder implements RemoteImageView.RemoteImageViewHolder {
        /**
         * imageViewN holds the view with id tileN; getRowView sets only as many as the layout has
         * tiles and leaves the rest null, which is why each method checks for null.
         */
        public RemoteCollageImageView imageView1;
        public RemoteCollageImageView imageView2;
        public RemoteCollageImageView imageView3;
        public RemoteCollageImageView imageView4;
        public RemoteCollageImageView imageView5;
        public RemoteCollageImageView imageView6;
        public RemoteCollageImageView imageView7;
        public RemoteCollageImageView imageView8;
        
        /**
         * The layout's tag string, kept here because getRowView replaces the row view's own tag
         * with this holder.
         */
        public String tag;
    
        @Override
        public void resetImageViews() {
        	if (imageView1 != null) imageView1.reset();
        	if (imageView2 != null) imageView2.reset();
        	if (imageView3 != null) imageView3.reset();
        	if (imageView4 != null) imageView4.reset();
        	if (imageView5 != null) imageView5.reset();
        	if (imageView6 != null) imageView6.reset();
        	if (imageView7 != null) imageView7.reset();
        	if (imageView8 != null) imageView8.reset();
        }

        @Override
        public void clearTouchState() {
        	if (imageView1 != null) imageView1.clearTouchState();
        	if (imageView2 != null) imageView2.clearTouchState();
        	if (imageView3 != null) imageView3.clearTouchState();
        	if (imageView4 != null) imageView4.clearTouchState();
        	if (imageView5 != null) imageView5.clearTouchState();
        	if (imageView6 != null) imageView6.clearTouchState();
        	if (imageView7 != null) imageView7.clearTouchState();
        	if (imageView8 != null) imageView8.clearTouchState();
        	
        }
        
        /**
         * Left empty because getRowView starts each tile's load itself with that tile's own photo
         * and index.
         */
        @Override
        public void startLoading(BitmapSource bitmapSource) {
            // handled individually by the CollageAdapter
        }

        @Override
        public void loadOnlyIfInMemCache(BitmapSource bitmapSource) {
            // handled individually by the CollageAdapter
        }

        @Override
        public void cancelLoading() {
        	if (imageView1 != null) imageView1.cancelLoading();
        	if (imageView2 != null) imageView2.cancelLoading();
        	if (imageView3 != null) imageView3.cancelLoading();
        	if (imageView4 != null) imageView4.cancelLoading();
        	if (imageView5 != null) imageView5.cancelLoading();
        	if (imageView6 != null) imageView6.cancelLoading();
        	if (imageView7 != null) imageView7.cancelLoading();
        	if (imageView8 != null) imageView8.cancelLoading();
        }

        @Override
        public void resumeLoading() {
        	if (imageView1 != null) imageView1.resumeLoading();
        	if (imageView2 != null) imageView2.resumeLoading();
        	if (imageView3 != null) imageView3.resumeLoading();
        	if (imageView4 != null) imageView4.resumeLoading();
        	if (imageView5 != null) imageView5.resumeLoading();
        	if (imageView6 != null) imageView6.resumeLoading();
        	if (imageView7 != null) imageView7.resumeLoading();
        	if (imageView8 != null) imageView8.resumeLoading();
        }
    }
    
  //constructor variables
    private LayoutInflater mInflater;
    /**
     * Holds the list passed to the constructor, so photos added to it are picked up by
     * notifyDataSetChanged.
     */
    private List<AbstractPhoto> mPhotos = new ArrayList<AbstractPhoto>();
    private int mViewWidth;
    
    //instance variables
    private int mNumPhotos;
    /**
     * The row plan: one entry per row, in display order, and its size is what getCount returns.
     */
    private ArrayList<LayoutIdRowIndex> mRowLayoutConfigs = new ArrayList<LayoutIdRowIndex>();
    /**
     * Maps each non-default layout id to its tag string, read once in initLayoutConfigs.
     */
    private HashMap<Integer, String> mLayoutConfigs = new HashMap<Integer, String>();  
    /**
     * Ids of the non-default layouts; generateRows shuffles this list in place before choosing
     * each row.
     */
    private ArrayList<Integer> mConfigs = new ArrayList<Integer>();
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private Random mRNG = new Random();
    /**
     * Number of children in the default layout, which is how many photos a default row takes.
     */
    private int mNumDefaultSquares;
    public int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    
    /**
     * initLayoutConfigs has to run first, because generateRows reads mConfigs, mLayoutConfigs and
     * mNumDefaultSquares.
     */
    public CollageAdapter(Context context, List<AbstractPhoto> photos, int viewWidth) {
    	DebugLog.d(TAG, "collage CollageAdapter");
    	mViewWidth = viewWidth;
    	mPhotos = photos;
    	mNumPhotos = mPhotos.size();
        mInflater = LayoutInflater.from(context);
        initLayoutConfigs();
        generateRows();
    }
    
    /**
     * Inflates each layout without a parent just to read it: for non-default layouts the String
     * tag, and for the default layout its child count.
     */
    private void initLayoutConfigs() {
        DebugLog.d(TAG, "collage initLayoutConfigs");
        for (LayoutType c: LayoutType.values()) {
        	int id = c.asLayoutId();
            if (id != R.layout.collage_default) {
    	        View v = mInflater.inflate(id, null);
    	        String tag = (String)v.getTag();
    	        
    	        mLayoutConfigs.put(id, tag);
    	        mConfigs.add(id);
            }
            else {
            	View v = mInflater.inflate(id, null);
            	LinearLayout ll = (LinearLayout)v;
            	mNumDefaultSquares = ll.getChildCount();
            }
        }
	}
    
    /**
     * On the first build it starts at photo 0. On later builds it removes the last row and
     * re-plans from that row's first photo, because that row may have fallen back to default when
     * too few photos were left. For example, if the last row started at photo 10, then after new
     * photos are added, rows are rebuilt from photo 10 on.
     */
    private void generateRows() {
    	DebugLog.d(TAG, "collage generateRows numPhotos:" + mPhotos.size());
    	int photoIndex;
    	// mNumPhotos still holds the count from the previous build here; it is updated on the next
    	// line.
    	if (mNumPhotos == 0 || mPhotos.isEmpty() || mRowLayoutConfigs.isEmpty()) {
    		photoIndex = 0;
    		mRowLayoutConfigs.clear();
    	}
    	else {
    		// regenerate starting from the last row, which may not have been full
    		LayoutIdRowIndex layoutIdRowIndex = mRowLayoutConfigs.remove(mRowLayoutConfigs.size() - 1);
    		photoIndex = layoutIdRowIndex.photoIndex;
    	}
    	
    	mNumPhotos = mPhotos.size();
    	String config;
    	int layoutId;
        // Each pass adds one row and moves photoIndex on by that row's tile count, so the loop
        // stops once every photo has a row.
        for(;photoIndex<mPhotos.size();)
        {
        	/* randomly shuffle the configs to prevent the same 
        	 * layouts from showing up most, if not all, the time.
        	 */
        	Collections.shuffle(mConfigs, mRNG);
        	int configsSize = mConfigs.size();
        	layoutId = 0;
        	config = null;
        	// The first layout in shuffled order that matches wins, so any compatible layout can
        	// be picked.
        	for (int i=0; i<configsSize; i++) {
        		int curLayoutId = mConfigs.get(i).intValue();
        		String curConfig = mLayoutConfigs.get(curLayoutId);
        		if (isLayoutCompatible(curConfig, photoIndex)) {
        			// found match
        			layoutId = curLayoutId;
        			config = curConfig;
        			break;
        		}
        	}
        	// Also reached near the end of the list, since isLayoutCompatible rejects layouts that
        	// need more photos than remain.
        	if (config == null) {
        		// no matching config; use default
        		layoutId = R.layout.collage_default;
        		config = "default";
        	}
        	
        	mRowLayoutConfigs.add(new LayoutIdRowIndex(layoutId, photoIndex));
        	
        	// number of photos on the row depends on the number of squares in this layout
        	photoIndex += config.equals("default") ? mNumDefaultSquares : config.length();
        }
	}

	/**
	 * Compares each tile character with the photo at the matching consecutive position. A photo
	 * counts as landscape only when its medium width is strictly greater than its height, so
	 * square photos match portrait tiles. Returns false as soon as the layout would run past the
	 * end of mPhotos.
	 */
	private boolean isLayoutCompatible(String config, int photoIndex) {
		for (int i=0; i<config.length(); i++) {
    		if ((photoIndex+i) >= mPhotos.size()) return false;
    		
    		AbstractPhoto c = mPhotos.get(photoIndex+i);
    		boolean configRequiresLandscape = config.charAt(i) == 'L' ? true : false;
    		boolean isPhotoLandscape = c.getMedWidth() > c.getMedHeight() ? true : false;
    		
    		if (configRequiresLandscape != isPhotoLandscape) {
    			return false;
    		}
    	}
		return true;
	}
	    
	/*
     * called everytime view is being shown.
     * sets each ImageView's width equally, and
     * height appropriately (based on the aspect ratio).
     */
    private void setImageViewDimensions(LinearLayout rowView) {
        // The tag is still the layout's string here, because getRowView calls this before
        // replacing the tag with the holder.
        String tag = (String)rowView.getTag();
        // Default rows size only tile1 to tile3 as squares.
        if (tag.equals("default")) {
        	/*For the default, divide layout equally into square slots.*/
        	
        	/*tile 1*/
        	RemoteCollageImageView tile1 = (RemoteCollageImageView) rowView.findViewById(R.id.tile1);
        	LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) tile1.getLayoutParams();
        	// For example, a width of 720 with 3 default squares gives 240×240 tiles.
        	params1.width = mViewWidth / mNumDefaultSquares;
        	params1.height = params1.width;
        	tile1.setLayoutParams(params1);
        	/*tile 2*/
        	RemoteCollageImageView tile2 = (RemoteCollageImageView) rowView.findViewById(R.id.tile2);
        	LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) tile2.getLayoutParams();
        	params2.width = mViewWidth / mNumDefaultSquares;
        	params2.height = params2.width;
        	tile2.setLayoutParams(params2);
        	/*tile 3*/
        	RemoteCollageImageView tile3 = (RemoteCollageImageView) rowView.findViewById(R.id.tile3);
        	LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) tile3.getLayoutParams();
        	params3.width = mViewWidth / mNumDefaultSquares;
        	params3.height = params3.width;
        	tile3.setLayoutParams(params3);
        }
        
        else /*Generic case*/{
        	boolean isLandscape;
        	int viewId;
        	// Generic layouts have one tile per tag character, with the tile ids mapped from the
        	// character's position.
        	final int numViews = tag.length();
        	for (int i=0; i<numViews; i++) {
        		isLandscape = tag.charAt(i) == 'L' ? true : false;
        	
            	switch(i) {
            		case 0:
            			viewId = R.id.tile1; break;
            		case 1:
            			viewId = R.id.tile2; break;
            		case 2:
            			viewId = R.id.tile3; break;
            		case 3:
            			viewId = R.id.tile4; break;
            		case 4:
            			viewId = R.id.tile5; break;
            		case 5:
            			viewId = R.id.tile6; break;
            		case 6:
            			viewId = R.id.tile7; break;
            		case 7:
            			viewId = R.id.tile8; break;
            		default:
            			viewId = 0;
            	}
            	RemoteCollageImageView imageView = (RemoteCollageImageView) rowView.findViewById(viewId);
            	LinearLayout.LayoutParams imageViewParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            	LinearLayout parentLayout = (LinearLayout) imageView.getParent();
            	
            	// A direct child gets its layout weight's share of the view width; for example,
            	// weight 0.5 of 720 gives 360 wide, 254 tall if landscape or 509 tall if portrait.
            	if (parentLayout == rowView) { // child of the main layout
                	float width = imageViewParams.weight * mViewWidth;
                	imageViewParams.width = (int)width;
                	
                	float height = isLandscape ? (width / SQUARE_ROOT_OF_TWO) : (SQUARE_ROOT_OF_TWO * width);
                	imageViewParams.height = (int)height;
                	
                	imageView.setLayoutParams(imageViewParams);
            	}
            	else { // child of a sub-layout (parentLayout)
                	// A tile inside a nested layout takes its width from that layout's weight, and
                	// the nested layout's height is one tile's height times its child count. For
                	// example, weight 0.5 of 720 with two landscape tiles gives tiles of 360×254
                	// and a column 508 tall.
                	LinearLayout.LayoutParams parentLayoutParams = (LinearLayout.LayoutParams) parentLayout.getLayoutParams();
                	float width = parentLayoutParams.weight * mViewWidth;
                	parentLayoutParams.width = (int)width;
                	
                	float height = isLandscape ? (width / SQUARE_ROOT_OF_TWO) : (SQUARE_ROOT_OF_TWO * width);
                	parentLayoutParams.height = (int)height;
                	
                	parentLayoutParams.height *= parentLayout.getChildCount();
                	parentLayout.setLayoutParams(parentLayoutParams);
                	
                	
                	imageViewParams.width = (int)width;
                	
                	height = isLandscape ? (width / SQUARE_ROOT_OF_TWO) : (SQUARE_ROOT_OF_TWO * width);
                	imageViewParams.height = (int)height;
                	imageView.setLayoutParams(imageViewParams);
            	}
        	}
        }
    }
    
	/**
	 * Builds the view for one row from its plan entry, then fills its tiles with consecutive
	 * photos starting at the entry's photo index.
	 */
	private View getRowView(int rowNum, View convertView)
	{
		//get layoutId and index for generating the row
		LayoutIdRowIndex layoutIdRowIndex = mRowLayoutConfigs.get(rowNum);
		int layoutId = layoutIdRowIndex.layoutId;
		int index = layoutIdRowIndex.photoIndex;
		
	    View rowView;
	    // The holder is built only when a row is inflated; later code reads it back from the
	    // view's tag.
	    if (convertView == null)
	    {
	    	rowView = mInflater.inflate(layoutId, null);
	    	setImageViewDimensions((LinearLayout)rowView);
	    	// Disables the row view itself; clicks reach the adapter through each tile's listener,
	    	// set below.
	    	rowView.setEnabled(false);
	    	
			String tag = (String)rowView.getTag();
			int count;
			if (tag.equals("default")) {
				count = mNumDefaultSquares;
			} else {
				count = tag.length();
			}
			CollageImageHolder holder = new CollageImageHolder();
			holder.tag = tag;
        
			for (int i=0; i<count; i++)
	        { 
	        	switch (i) {
	        	case 0:
	        		holder.imageView1 = (RemoteCollageImageView) rowView.findViewById(R.id.tile1);
	        		break;
	        	case 1:
	        		holder.imageView2 = (RemoteCollageImageView) rowView.findViewById(R.id.tile2);
	        		break;
	        	case 2:
	        		holder.imageView3 = (RemoteCollageImageView) rowView.findViewById(R.id.tile3);
	        		break;
	        	case 3:
	        		holder.imageView4 = (RemoteCollageImageView) rowView.findViewById(R.id.tile4);
	        		break;
	        	case 4:
	        		holder.imageView5 = (RemoteCollageImageView) rowView.findViewById(R.id.tile5);
	        		break;
	        	case 5:
	        		holder.imageView6 = (RemoteCollageImageView) rowView.findViewById(R.id.tile6);
	        		break;
	        	case 6:
	        		holder.imageView7 = (RemoteCollageImageView) rowView.findViewById(R.id.tile7);
	        		break;
	        	case 7:
	        		holder.imageView8 = (RemoteCollageImageView) rowView.findViewById(R.id.tile8);
	        		break;
	        	default:
	        		break;
	        	}
	        }
	        // Replaces the layout's tag string with the holder; the string survives in holder.tag.
	        rowView.setTag(holder);
        
	    }
	    else {
	    	rowView = convertView;
	    }
	    
		// From here on, the same code serves both freshly inflated and recycled rows.
		CollageImageHolder holder = (CollageImageHolder)rowView.getTag();
		String tag = holder.tag;
		
		int count;
		if (tag.equals("default")) {
			count = mNumDefaultSquares;
		}
		else {
			count = tag.length();
		}
		// Tiles past the end of mPhotos are hidden and reset, which can happen only on the final
		// row.
		for (int i=0; i<count; i++)
        { 
        	RemoteCollageImageView view = null;
        	switch (i) {
        	case 0:
        		view = holder.imageView1;
        		break;
        	case 1:
        		view = holder.imageView2;
        		break;
        	case 2:
        		view = holder.imageView3;
        		break;
        	case 3:
        		view = holder.imageView4;
        		break;
        	case 4:
        		view = holder.imageView5;
        		break;
        	case 5:
        		view = holder.imageView6;
        		break;
        	case 6:
        		view = holder.imageView7;
        		break;
        	case 7:
        		view = holder.imageView8;
        		break;
        	default:
        		break;
        	}
        	if (view == null) {
        		DebugLog.d(TAG, "ImageView not found. tag: " + tag 
        				+ " i:" + i + " type: " + LayoutType.fromLayoutId(layoutId));
        	}

            if (index < mPhotos.size())
            {
            	
                AbstractPhoto source = mPhotos.get(index);
                // While flinging, a tile shows its photo only if it is already in the memory
                // cache; the photo's index in mPhotos is passed along in both cases.
                if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
                	view.loadOnlyIfInMemCache(source, index);
                }
                else {
                	view.startLoading(source, index);
                }
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(this);
                index++;
            }
            else {
            	view.setVisibility(View.GONE);
            	view.reset();
            }
        }
		return rowView;
	}
 
    @Override
    public void notifyDataSetChanged() {
        // Rebuilds the row plan before notifying, so getCount already reflects new photos when the
        // list asks for it.
        generateRows();
        super.notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {
		// Counts rows, not photos.
		return mRowLayoutConfigs.size();
	}

	@Override
	public Object getItem(int position) {
		return mRowLayoutConfigs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Always passes null, so each call inflates and sizes a new row and convertView is not
		// reused.
		return getRowView(position, null);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }
	
	@Override
	public void onClick(View v) {
		/*
         * Adapters that just want to deal with individual photos
         * can just deal with the RemoteCollageImageView that's been
         * clicked.
         */
		RemoteCollageImageView imageView = (RemoteCollageImageView)v;
        if (mOnItemClickListener != null) {
            // Reports the clicked tile to the listener with a null parent, using the tile's own
            // getPosition and view id.
            mOnItemClickListener.onItemClick(null, imageView, imageView.getPosition(), imageView.getId());
        }
	}
	
	@Override
	public void setScrollState(int state) {
		mScrollState = state;
	}
	
	@Override
	public int getScrollState() {
		return mScrollState;
	}
    
}
