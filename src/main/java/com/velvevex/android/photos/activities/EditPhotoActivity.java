/*
 * Lets the user choose a filter for a photo and flip, rotate or crop it, showing a scaled preview
 * above a strip of filtered thumbnails. Once the layout is measured, onGlobalLayout sizes the
 * thumbnails, and prepareImageViews queues one thumbnail task per filter and loads or reuses the
 * preview. Taps on thumbnails and on flip, rotate and crop update mBitmapPreview and the ordered
 * mTransformations list. Preview loading, filtering and crop work run in static nested tasks that
 * hold the activity weakly and are looked up by id after the activity is recreated, so they
 * reattach rather than restart. OK either writes the preview to a caller's EXTRA_OUTPUT or opens
 * TagPhotoActivity with the filter and transformations.
 */
package com.velvevex.android.photos.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapSize;
import com.velvevex.android.photos.bitmap.BitmapUtils;
import com.velvevex.android.photos.cropimage.CropActivity;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.imageprocessing.ImageProcessing;
import com.velvevex.android.photos.imageprocessing.ImageProcessingException;
import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter;
import com.velvevex.android.photos.imageprocessing.transformations.CropTransformation;
import com.velvevex.android.photos.imageprocessing.transformations.FlipTransformation;
import com.velvevex.android.photos.imageprocessing.transformations.Rotate90Transformation;
import com.velvevex.android.photos.imageprocessing.transformations.Transformation;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.tasks.BackgroundTask;
import com.velvevex.android.photos.tasks.BackgroundTaskWeak;
import com.velvevex.android.photos.utils.ResUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.BusySpinner;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class EditPhotoActivity extends AbstractActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Used as the log tag and returned by getName.
     */
    private static final String TAG = "EditPhotoActivity";
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_STATE_CURRENT_FILTER = "CurrentFilter";
    private static final String SAVED_STATE_CURRENT_BITMAP = "CurrentBitmap";
    
    /**
     * Intent extra keys. onCreate needs ORIGINAL_FILE_NAME_KEY, and startTagPhotoActivity forwards
     * it together with IS_IMPORTED_PHOTO_KEY.
     */
    public static final String ORIGINAL_FILE_NAME_KEY = "com.velvevex.android.photos.activities.EditPhotoActivity.originalFileName";
    public static final String IS_IMPORTED_PHOTO_KEY = "com.velvevex.android.photos.activities.EditPhotoActivity.isImported";
    
    /**
     * Extra that carries mCurrentFilter.asInt() to TagPhotoActivity.
     */
    public static final String CURRENT_FILTER_KEY = "com.velvevex.android.photos.activities.EditPhotoActivity.currentFilter";
    
    /**
     * Extra that carries mTransformations as a parcelable list to TagPhotoActivity.
     */
    public static final String TRANSFORMATION_KEY = "com.velvevex.android.photos.activities.EditPhotoActivity.transformations";
    
    /**
     * If the bounding dimension of the preview image exceed this value, let's resize
     * it to avoid potential OOM errors.
     */
	private static final int MAX_PIXELS_PREVIEW = 864 * 600;

    /**
     * Ids the preview and filter tasks register under, so isRunning and getRunningTask can find a
     * task that an earlier instance of this activity started.
     */
    private static final String LOAD_PREVIEW_TASK_ID = "LoadPreviewBitmapTask";
    private static final String FILTER_TASK_ID = "FilterTaskWeak";
    
    /**
     * One file name shared by the temp original, root and thumbnail directories; every load, save
     * and delete path is built from it.
     */
    private String mOriginalFileName;
    /**
     * Full-size preview with the current filter and transformations. It is null while loading and
     * is recycled and set to null by applyFilter until the new filtered result arrives.
     */
    private Bitmap mBitmapPreview;
    
    private LoadPreviewBitmapTaskWeak mLoadPreviewTask;
    
    /**
     * The last filter that was applied successfully. It is set by FilterTaskWeak.onCompleted or by
     * restored state, used by ApplyCropTask, and sent on to TagPhotoActivity.
     */
    private Filter mCurrentFilter = Filter.NONE;
    
    private ProgressDialog mProgressDialog = null;
    
    /**
     * Thumbnail tasks in flight, kept so they can be cancelled when the strip is rebuilt or the
     * activity is destroyed.
     */
    private ArrayList<FilteredThumbCreatingTask> mFilteredThumbCreatingTasks = 
		  new ArrayList<FilteredThumbCreatingTask>();
    
    private ImageView mPreviewImage;
    private LinearLayout mThumbLayout;
    private BusySpinner mBusySpinner;
    
    /**
     * Ordered flips, rotations and at most one crop. The filter and crop tasks replay this list on
     * a bitmap freshly loaded from disk, because they do not start from mBitmapPreview.
     */
    private ArrayList<Transformation> mTransformations = new ArrayList<Transformation>();
    
    /**
     * Ids of the progress dialogs built in onCreateDialog while the crop tasks run; onResume shows
     * them again.
     */
    private static final int DIALOG_ID_PREPARE_FOR_CROP = 1;
    private static final int DIALOG_ID_APPLY_CROP = 2;

    /**
     * Matched in onActivityResult to recognise the CropActivity result.
     */
    private static final int REQUEST_CODE_CROP_PHOTO = 1;

    /**
     * Ids the crop tasks register under so onResume can find them again.
     */
    public static final String PREPARE_FOR_CROP_TASK_ID = "com.velvevex.android.photos.activities.EditPhotoActivity.PrepareForCropTask";
    public static final String APPLY_CROP_TASK_ID = "com.velvevex.android.photos.activities.EditPhotoActivity.ApplyCropTask";

    /**
     * Order of the thumbnails in the strip. applyFilter maps a filter to a thumbnail child by its
     * index in this array, so thumbnails are expected in the layout in this order.
     */
    private Filter[] mFilterPresentationOrder = {
	  	Filter.NONE,
	  	Filter.INSTAFIX,
	  	Filter.ANSEL,
	  	Filter.LOMO,
	  	Filter.TESTINO,
	  	Filter.RETRO,
	  	Filter.REDSCALE,
	  	Filter.XPRO,
	  	Filter.BLACK_AND_WHITE,
	  	Filter.SEPIA,
	  	Filter.CYANO,
	  	Filter.PORTIA,
	  	Filter.FISHEYE,
	  	Filter.DOTTY,
	  	Filter.EIGHT_BIT,
	  	Filter.GEORGIA,
	  	Filter.SAHARA,
	  	Filter.HDR
  };

    // A global thread pool executor to limit the amount of threads accessing the cpu concurrently.
    private static ThreadPoolExecutor mThumbFilterExecutor = new ThreadPoolExecutor(1, 1, 3, TimeUnit.SECONDS,
	  	  new LinkedBlockingQueue<Runnable>());
    
  /**
   * Core and maximum size are both one and the queue is unbounded, as for the thumbnail executor,
   * so tasks run one at a time in submission order. FilterTaskWeak and LoadPreviewBitmapTaskWeak
   * share this one, so a filter task waits behind any preview load queued before it.
   */
  private static ThreadPoolExecutor mFilterExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
  		new LinkedBlockingQueue<Runnable>());
  

    /**
     * Restores state, checks the required file name, and defers view setup until the layout has
     * been measured.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.edit_photo);

        mBusySpinner = (BusySpinner) findViewById(R.id.busySpinner);
        // The spinner stays visible until a preview bitmap is shown; the preview-load and filter
        // completions hide it.
        mBusySpinner.setVisibility(View.VISIBLE);
        
        // Retrieve the currently applied filter if any
        if(savedInstanceState != null) {
            int currentFilterInt = savedInstanceState.getInt(
            		SAVED_STATE_CURRENT_FILTER, Filter.NONE.asInt());
            mCurrentFilter = Filter.fromInt(currentFilterInt);
            
            Bitmap b = savedInstanceState.getParcelable(SAVED_STATE_CURRENT_BITMAP);
            // A restored bitmap is used only if it exists and has not been recycled. Otherwise the
            // filter falls back to NONE, so a filter is not kept without the bitmap that shows it.
            if(b != null && !b.isRecycled()) {
            	mBitmapPreview = b;
            }
            else {
            	mCurrentFilter = Filter.fromInt(Filter.NONE.asInt());
            }
        }
        
        // Without this name no file can be found, so the else branch reports the problem and
        // finishes.
        mOriginalFileName = getIntent().getStringExtra(ORIGINAL_FILE_NAME_KEY);
        
        if(mOriginalFileName != null) {
	        mThumbLayout = (LinearLayout) findViewById(R.id.linearLayoutThumbs);
	        mPreviewImage = (ImageView) findViewById(R.id.imageViewPreview);
	        
	        // The thumbnail and preview sizes depend on measured view sizes, so setup waits for
	        // onGlobalLayout.
	        mPreviewImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
	        
	        // Let's verify if a filter is currently being applied. If so, let's obtain the running
	        // task and point it to this activity.
	        if(BackgroundTask.isRunning(FILTER_TASK_ID)) {
	            // A filter started by an earlier instance, for example before a configuration
	            // change, is still running. Its progress dialog is shown again and the task is
	            // pointed at this activity so that onCompleted updates these views.
	            FilterTaskWeak mFilterTaskWeak = (FilterTaskWeak) BackgroundTask.getRunningTask(FILTER_TASK_ID);
	     
	            String filterName = getString(mFilterTaskWeak.getFilter().getNameResId());
	            String progressMessage = getString(R.string.photo_applying_filter, filterName);
	            // Cancelable, so the user can close the dialog while the task keeps running.
	            mProgressDialog = ProgressDialog.show(EditPhotoActivity.this, "", progressMessage, true);
	            mProgressDialog.setCancelable(true);
	            
	                mFilterTaskWeak.setRef(EditPhotoActivity.this);
	            
	        }
        } 
        else {
    		// Reports a synthetic NullPointerException to TrackHelper, then tells the user and
    		// closes the activity.
    		TrackHelper.trackException(TAG, 
    			new NullPointerException("mOriginalFileName is null in extra while creating EditPhotoActivity"));
        	Toast.makeText(EditPhotoActivity.this, R.string.photo_loading_failed, Toast.LENGTH_SHORT).show();
        	EditPhotoActivity.this.finish();
        }
    }
    
    /**
     * A showing dialog is dismissed here; onCreate or applyFilter creates a new one when needed.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	if(mProgressDialog != null && mProgressDialog.isShowing()) {
    		mProgressDialog.dismiss();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// The crop tasks outlive recreation. setRef makes their callbacks reach this instance, and
    	// the blocking dialog is shown again only while the task is still running.
    	PrepareForCropTask prepareForCropTask = (PrepareForCropTask) BackgroundTaskWeak.getRunningTask(PREPARE_FOR_CROP_TASK_ID);
    	if(prepareForCropTask != null) {
    		prepareForCropTask.setRef(this);
    		if(prepareForCropTask.isRunning()) {
    			showDialog(DIALOG_ID_PREPARE_FOR_CROP);
    		}
    	}

    	ApplyCropTask applyCropTask = (ApplyCropTask) BackgroundTaskWeak.getRunningTask(APPLY_CROP_TASK_ID);
    	if(applyCropTask != null) {
    		applyCropTask.setRef(this);
    		if(applyCropTask.isRunning()) {
    			showDialog(DIALOG_ID_APPLY_CROP);
    		}
    	}
    }
    
    /**
     * Stops pending thumbnail work and frees the thumbnail bitmaps.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    	// Cancel all thumb filtering tasks
    	for(FilteredThumbCreatingTask task : mFilteredThumbCreatingTasks) {
    		task.cancel();
    	}
    	mFilteredThumbCreatingTasks.clear();
        
        // Each child is an edit_photo_thumb view from addFilterThumb that holds a BitmapDrawable,
        // which the casts rely on. Each thumbnail bitmap is recycled.
        LinearLayout thumbs = (LinearLayout) findViewById(R.id.linearLayoutThumbs);

        // Recycle the previous filtered thumbs
        ImageView filteredThumb;
        int count = thumbs.getChildCount();
        for(int i=0; i<count; i++) {
        	View view = thumbs.getChildAt(i);
        	
        	filteredThumb = (ImageView) view.findViewById(R.id.imageViewFilterThumb);
        	BitmapDrawable bitmapDrawable = (BitmapDrawable) filteredThumb.getDrawable();
        	Bitmap bitmap = bitmapDrawable.getBitmap();
        	bitmap.recycle();
        }
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CropActivity was started with getRectOnly, so it returns only a RectF under "rect". The
		// crop is then applied in the background to a freshly loaded preview.
		if(requestCode == REQUEST_CODE_CROP_PHOTO && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			
			RectF cropRect = extras.getParcelable("rect");
			showDialog(DIALOG_ID_APPLY_CROP);
			new ApplyCropTask(this, cropRect).execute();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The bitmap goes into the Bundle as a parcelable; onCreate checks that it has not been
        // recycled before using it.
        outState.putInt(SAVED_STATE_CURRENT_FILTER, mCurrentFilter.asInt());
        outState.putParcelable(SAVED_STATE_CURRENT_BITMAP, mBitmapPreview);
    }
    
    @Override
    public void onBackPressed() {
    	// Abandoning the edit deletes the root copy, the temp original and the thumbnail for this
    	// file name. deleteQuietly returns false instead of throwing when a file is missing, and
    	// that result is only logged.
    	super.onBackPressed();
    	
    	setResult(RESULT_CANCELED);
    	
    	File file = null; 
    	
    	// Delete photos from root directory
    	file = new File(Photo.ROOT_DIRECTORY,
    			mOriginalFileName);
    	boolean success = FileUtils.deleteQuietly(file);
    	DebugLog.d(TAG, "Tried to delete lrg photo file: %s. Success: %s",
    			file.getAbsolutePath(), success);
    	
    	// Delete photos from original directory
    	String originalPhotoPath = UserPhoto.TEMP_ORIGINAL_DIRECTORY + 
    			mOriginalFileName;
    	file = new File(originalPhotoPath);
    	success = FileUtils.deleteQuietly(file);
    	DebugLog.d(TAG, "Tried to delete original photo file: %s. Success: %s",
    			originalPhotoPath, success);
    	
    	// Delete photos from thumbnails directory
    	originalPhotoPath = UserPhoto.THM_DIRECTORY + 
    			mOriginalFileName;
    	file = new File(originalPhotoPath);
    	success = FileUtils.deleteQuietly(file);
    	DebugLog.d(TAG, "Tried to delete thm photo file: %s. Success: %s",
    			originalPhotoPath, success);
    	
    	EditPhotoActivity.this.finish();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Both crop dialogs are indeterminate and not cancelable, so the user waits for the task;
    	// the task callbacks close them with removeDialog.
    	switch(id) {
    	case DIALOG_ID_PREPARE_FOR_CROP:
    		return ProgressDialog.show(this, "", 
    				getString(R.string.edit_photo_preparing_for_crop), true, false);
    	case DIALOG_ID_APPLY_CROP:
    		return ProgressDialog.show(this, "", 
    				getString(R.string.edit_photo_applying_crop), true, false);
    	default:
    		return super.onCreateDialog(id);
    	}
    }
    
    /**
     * Builds the thumbnail strip and the preview once view sizes are known; thumbSize is the pixel
     * width of each thumbnail.
     */
    private void prepareImageViews(int thumbSize) {       
    	// Also, cancel any thumbnail creation task still going on
    	if(!mFilteredThumbCreatingTasks.isEmpty()) {
    		for(FilteredThumbCreatingTask task : mFilteredThumbCreatingTasks) {
    			task.cancel();
    		}
    		mFilteredThumbCreatingTasks.clear();
    	}
    	
    	String originalPhotoPath = UserPhoto.TEMP_ORIGINAL_DIRECTORY + 
    			mOriginalFileName;
    	
        // A null result means the temp original could not be decoded, so the activity finishes.
        Bitmap thumbBitmap = BitmapUtils.decodeFile(originalPhotoPath, thumbSize, thumbSize);
        if(thumbBitmap == null) {
        	Toast.makeText(EditPhotoActivity.this, R.string.photo_loading_failed, Toast.LENGTH_SHORT).show();
        	EditPhotoActivity.this.finish();
        } 
        else {
	        int origBitmapHeight = thumbBitmap.getHeight();
	        int origBitmapWidth  = thumbBitmap.getWidth();
	        
	        // The width is always thumbSize and the height keeps the aspect ratio. For example, a
	        // 120x90 decode with thumbSize 96 gives ratio 0.75, newHeight 72 and a 96x72
	        // thumbnail.
	        float ratio = (float) origBitmapHeight / (float) origBitmapWidth;
	        
	        int newHeight = (int) (ratio * (float) thumbSize);
	        thumbBitmap = Bitmap.createScaledBitmap(
	        		thumbBitmap, thumbSize, newHeight, true);
	        
	        // Making sure that the thumbs are rotated properly
			int exifOrientation = ImageProcessing.getExifOrientation(originalPhotoPath);
			
			try {
				// Rotated to match the EXIF orientation, then shown in the preview until the full
				// preview arrives. If rotation throws, the warning is logged, the preview is left
				// unset and the unrotated thumbnail is still used for the filter tasks.
				thumbBitmap = ImageProcessing.rotate(thumbBitmap, ImageProcessing.RotateAngle.fromIntAngle(exifOrientation), 
						PhotoFilter.PhotoType.FILTER_THUMB);
				
				mPreviewImage.setImageBitmap(thumbBitmap);
				
			} 
			catch (ImageProcessingException e) {
				Log.w(TAG, "Unable to rotate image", e);
			}
	        
	        
	        // Every task receives the same thumbBitmap; FilteredThumbCreatingTask copies it before
	        // filtering, so the shared source stays unfiltered.
	        for(Filter filter : mFilterPresentationOrder) {
	        	FilteredThumbCreatingTask task = 
					  new FilteredThumbCreatingTask(EditPhotoActivity.this, filter, thumbBitmap);
	        	mFilteredThumbCreatingTasks.add(task);
			  
	        	// This task runs on a global thread pool executor, so no new thread is
	        	// created per thumbnail.
	        	task.execute();
	        }
	        
	        // Three cases. An existing preview, such as one restored from saved state, is reused.
	        // A running load task is reattached. Otherwise a load starts, unless a filter task is
	        // running, because that task delivers its own preview.
	        if(mBitmapPreview != null) {
	        	  // If the layout is changing while a preview bitmap is already available
	        	// let's use it instead of reloading it from the disk.
	        	mPreviewImage.setImageBitmap(mBitmapPreview);
	        	mBusySpinner.setVisibility(View.GONE);
	        }
	        else if(BackgroundTask.isRunning(LOAD_PREVIEW_TASK_ID)) {
	        	mLoadPreviewTask = (LoadPreviewBitmapTaskWeak) BackgroundTask.getRunningTask(LOAD_PREVIEW_TASK_ID);
	        	
	        	mLoadPreviewTask.setRef(this);
	        }
	        else if(!BackgroundTask.isRunning(FILTER_TASK_ID)) {
	        	// The measured preview view size is the target decode size.
	        	mLoadPreviewTask = new LoadPreviewBitmapTaskWeak(this, mOriginalFileName, 
	        			  mPreviewImage.getWidth(), mPreviewImage.getHeight());
	        	mLoadPreviewTask.execute();
	        }
        }
    }

    /**
     * Loads the original photo scaled to the preview size, rotated and mutable.
     * 
     * @return The rotated and scaled bitmap, or null
     */
    public static Bitmap loadOriginalPreviewBitmap(String originalFileName,
    		int previewImageWidth, int previewImageHeight) {
        
        // The preview is always built from the temp original, never from the filtered root copy.
        String originalPictFilename = UserPhoto.TEMP_ORIGINAL_DIRECTORY + originalFileName;
        
        // See the comment in the MAX_PIXELS_PREVIEW definition
        if(previewImageHeight * previewImageWidth > MAX_PIXELS_PREVIEW) {
            
            BitmapSize bs = BitmapUtils.getScaledSize(previewImageWidth, previewImageHeight, MAX_PIXELS_PREVIEW);
            previewImageHeight = bs.height;
            previewImageWidth = bs.width;
        }

        
        Bitmap bitmap = null;
        boolean outOfMemError;
        
        // Each OutOfMemoryError shrinks both sides by a quarter, truncated to int by the compound
        // assignment: 800x600 becomes 600x450, then 450x337. The loop stops on success or once
        // either side is 128 or less. If that last attempt failed, bitmap stays null.
        while(true) {
        	outOfMemError = true;
        	try {
                bitmap = BitmapUtils.decodeFile(originalPictFilename,
                		previewImageWidth, previewImageHeight);
                
                outOfMemError = false;
        	}
        	catch(OutOfMemoryError e) {
        		previewImageWidth *= 0.75f;
        		previewImageHeight *= 0.75f;
        	}
        	if(!outOfMemError ||
        			previewImageHeight <= 128 || previewImageWidth <= 128)
        		break;
        }
        
        // Making sure that the photo is rotated properly
		int exifOrientation = ImageProcessing.getExifOrientation(originalPictFilename);
		
		try {
			// Rotation and the mutable copy both run on whatever bitmap came back. Each failure is
			// logged and the previous bitmap is kept.
			bitmap = ImageProcessing.rotate(bitmap, ImageProcessing.RotateAngle.fromIntAngle(exifOrientation), 
					PhotoFilter.PhotoType.FILTER_PREVIEW);
		} 
		catch (ImageProcessingException e) {
			Log.w(TAG, "Unable to rotate the bitmap", e);
		}
		
		try {
			// A mutable bitmap is needed because FilterTaskWeak and onClickFlip apply changes to
			// the bitmap without taking a returned one.
			bitmap = ImageProcessing.makeBitmapMutable(bitmap, PhotoFilter.PhotoType.FILTER_PREVIEW);
		} 
		catch (ImageProcessingException e) {
			Log.e(TAG, "Unable to make the bitmap mutable", e);
		}
		
		return bitmap;
    }
    
    /**
     * Shows a cancelable progress dialog, shows a quick thumbnail version where possible, and
     * queues the full filter on a fresh preview.
     */
    private void applyFilter(Filter filter) {
        String filterName = getString(filter.getNameResId());
        String progressMessage = getString(R.string.photo_applying_filter, filterName);
        mProgressDialog = ProgressDialog.show(EditPhotoActivity.this, "", progressMessage, true);
        mProgressDialog.setCancelable(true);

        if(mBitmapPreview != null) {
        	// Using the filtered preview to avoid having to wait for the entire filter
        	// to be applied. The currently applied filtering may leave a gap between it
        	// and the filtered bitmap we got for the thumbnail, but it's OK since both
        	// will be replaced soon anyways.
        	// In the specific case where some transformations exist (aside of the filter
        	// chosen), the bitmap we used for the preview is the latest version with all
        	// the transformations applied. If we used a thumb instead, all the transformations
        	// will be lost and we'd need to re-apply them all, which is a loss in perfs.
        	boolean addedPreview = false;
        	// A thumbnail is reused only when there are no transformations, because thumbnails are
        	// made from the untransformed original. The filter's index in mFilterPresentationOrder
        	// is taken as its child index in the strip.
        	if(mThumbLayout.getChildCount() > 0 && mTransformations.isEmpty()) { 
	    		ImageView filteredThumb;
		    	View view = null;
	        	int count = mFilterPresentationOrder.length;
	        	
				for(int i=0; i<count; i++) {
					if(mFilterPresentationOrder[i] != filter) {
						continue;
					}
					
		        	view = mThumbLayout.getChildAt(i);
			        filteredThumb = (ImageView) view.findViewById(R.id.imageViewFilterThumb);
			        
			        BitmapDrawable drawable = (BitmapDrawable) filteredThumb.getDrawable();
			        Bitmap bitmap = drawable.getBitmap();
			        
			        mPreviewImage.setImageBitmap(bitmap);
			        // Bitmap filtering is switched off so the small thumbnail is scaled up without
			        // smoothing; the completion handlers switch it back on.
			        mPreviewImage.getDrawable().setFilterBitmap(false);
			        addedPreview = true;
			        break;
	        	}
				
				if(!addedPreview) {
					mPreviewImage.setImageBitmap(null);
				}
        	}
    		else {
    			mPreviewImage.setImageBitmap(null);
    		}
        	
        	// Recycled only after the view has been given another bitmap or null. It stays null
        	// until FilterTaskWeak.onCompleted sets the new result.
        	mBitmapPreview.recycle();
        	mBitmapPreview = null;
        }
        
        if(mLoadPreviewTask != null) {
        	// Don't let a concurrent task override the data set by our new filter after it's done.
        	mLoadPreviewTask.cancel();
        }

        // Passes the current view size and the transformation list; the task copies the list, so
        // later taps do not change this run.
        FilterTaskWeak filterTask = new FilterTaskWeak(filter, this, mOriginalFileName, 
        		mPreviewImage.getWidth(), mPreviewImage.getHeight(), mTransformations);
        filterTask.execute();
    }
    
    /**
     * Appends one thumbnail to the strip; called from FilteredThumbCreatingTask.onCompleted, so
     * thumbnails appear in the order their tasks finish.
     */
    private void addFilterThumb(Bitmap thumbBitmap, Filter filter) {
    	// This final copy is captured by the click listener below.
    	final Filter currentFilter = filter;
    	
    	// Create a new View
    	LayoutInflater inflater = LayoutInflater.from(EditPhotoActivity.this);
    	View thumbView = inflater.inflate(R.layout.edit_photo_thumb, null);

    	// Add the needed data
    	ImageView imageThumb = (ImageView) thumbView.findViewById(R.id.imageViewFilterThumb);
    	imageThumb.setImageBitmap(thumbBitmap);

    	TextView textViewName = (TextView) thumbView.findViewById(R.id.textViewFilterName);
    	textViewName.setText(filter.getNameResId());
    	
    	thumbView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilter(currentFilter);
			}
		});

    	// Add this new filter thumbnail to the gallery
    	mThumbLayout.addView(thumbView);
    }
    
    /**
     * If the preview is still loading, setSaveOnSuccess shows a saving dialog and the load task
     * calls saveAndContinue when it completes.
     */
    public void onClickOk(View v) {
    	// If the preview is still loading, save once it is done
    	if(BackgroundTask.isRunning(LOAD_PREVIEW_TASK_ID)) {
    		mLoadPreviewTask.setSaveOnSuccess(true);
    	}
    	else {
    		saveAndContinue();
    	}
    }
    
    /**
     * The return value of apply is not used, so the displayed bitmap is mBitmapPreview after
     * apply. Two flips in a row cancel out: [Rotate, Flip] followed by a flip leaves [Rotate].
     */
    public void onClickFlip(View v) {
    	try {
			FlipTransformation flipTranformation = new FlipTransformation();
			flipTranformation.apply(mBitmapPreview, PhotoFilter.PhotoType.FILTER_PREVIEW);
			mPreviewImage.setImageBitmap(mBitmapPreview);

			if(!mTransformations.isEmpty() && 
					mTransformations.get(mTransformations.size()-1) instanceof FlipTransformation) {
				// Flipping twice! Let's undo this
				mTransformations.remove(mTransformations.size()-1);
			}
			else {
				mTransformations.add(flipTranformation);
			}
		} 
    	catch (ImageProcessingException e) {
			Log.w(TAG, e);
			DebugLog.d(TAG, e.getMessage());
		}
    }
    
    /**
     * The view is cleared before mBitmapPreview is replaced by the bitmap the rotation returns.
     */
    public void onClickRotate(View v) {
    	try {
    		mPreviewImage.setImageBitmap(null);
    		
    		Rotate90Transformation rotate90Transformation = new Rotate90Transformation();
    		mBitmapPreview = rotate90Transformation.apply(mBitmapPreview, PhotoFilter.PhotoType.FILTER_PREVIEW);
			mPreviewImage.setImageBitmap(mBitmapPreview);

			// Let's apply some logic. Instead of storing four instances of Rotate90Transformation,
			// a fourth rotation cancels the previous three
			if(mTransformations.size() < 3) {
				mTransformations.add(rotate90Transformation);
			}
			else {
				int size = mTransformations.size();
				
				if(mTransformations.get(size-1) instanceof Rotate90Transformation &&
						mTransformations.get(size-2) instanceof Rotate90Transformation &&
						mTransformations.get(size-3) instanceof Rotate90Transformation) {
					
					mTransformations.remove(mTransformations.size()-1);
					mTransformations.remove(mTransformations.size()-1);
					mTransformations.remove(mTransformations.size()-1);
				}
				else {
					mTransformations.add(rotate90Transformation);
				}
			}
		} 
    	catch (ImageProcessingException e) {
			Log.w(TAG, e);
			DebugLog.d(TAG, e.getMessage());
		}
    }
    
    /**
     * The blocking dialog is shown first; the task then writes the crop source file and launches
     * CropActivity.
     */
    public void onClickCrop(View v) {
    	showDialog(DIALOG_ID_PREPARE_FOR_CROP);
    	new PrepareForCropTask(this).execute();
    }
    
    private void startTagPhotoActivity() {
        Intent intent = new Intent(EditPhotoActivity.this, TagPhotoActivity.class);
        // The imported flag is passed through from this activity's own intent and defaults to
        // false.
        intent.putExtra(ORIGINAL_FILE_NAME_KEY, mOriginalFileName);
        intent.putExtra(CURRENT_FILTER_KEY, mCurrentFilter.asInt());        
        intent.putExtra(IS_IMPORTED_PHOTO_KEY, getIntent().getBooleanExtra(IS_IMPORTED_PHOTO_KEY, false));
        intent.putParcelableArrayListExtra(TRANSFORMATION_KEY, mTransformations);
        startActivity(intent);
    }

    /**
     * Has two exits: write to the caller's EXTRA_OUTPUT and finish, or move on to
     * TagPhotoActivity.
     */
    private void saveAndContinue() {
    	if(mProgressDialog != null && mProgressDialog.isShowing()) {
    		mProgressDialog.dismiss();
    	}
    	
        // When the extra 'output' is passed, write the photo there and return to the caller
        boolean goToTagActivity = true;
        // The preview is written to the Uri's path and the result is set to OK, or to CANCELED on
        // IOException. In both cases finally deletes the temp original and finishes the activity.
        if(getIntent().hasExtra(MediaStore.EXTRA_OUTPUT)) {
        	Uri extraOutputUri = (Uri) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        	
        	try {
				BitmapUtils.writeBitmapInFile(new File(extraOutputUri.getPath()), mBitmapPreview);
				setResult(RESULT_OK);
				
			} 
    		catch (IOException e) {
    			Log.w(TAG, e);
    			Toast.makeText(EditPhotoActivity.this, R.string.photo_saving_failed, 
    					Toast.LENGTH_SHORT).show();
    			
        		setResult(RESULT_CANCELED);
			}
    		finally {
    			String filteredPhotoPath = UserPhoto.TEMP_ORIGINAL_DIRECTORY +
    					mOriginalFileName;
    			FileUtils.deleteQuietly(new File(filteredPhotoPath));
    			finish();
    		}
    		
    		// Don't go to the TagPhotoActivity
        	goToTagActivity = false;
        }
        
        
        // On this path the activity is not finished and stays beneath TagPhotoActivity.
        if(goToTagActivity) {
        	startTagPhotoActivity();
        }
    }
    
    /**
     * Runs once after the first layout pass and starts prepareImageViews with the thumbnail size
     * in pixels.
     */
    @Override
    public void onGlobalLayout() {
    	// We do this to make this method triggered once, while we need the layout
    	// to be computed.
    	mPreviewImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);

    	final DisplayMetrics scale = ResUtils.getDefaultDisplayMetrics(this);
    	// The dimension in pixels is divided by density to get dip, then converted back to pixels
    	// with the default display metrics. When both use the same density the size is unchanged,
    	// for example 144 px at 3.0 becomes 48 dip and then 144 px again.
    	float thumbDipSizeF = getResources().getDimension(R.dimen.filter_thumb_width) / scale.density;
    	int pixels = (int) 	TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
    			  thumbDipSizeF, scale);
    	
    	prepareImageViews(pixels);
    }
    
    /**
     * Called from the tasks' doWorkInBackground with their result; a null argument falls back to
     * mBitmapPreview.
     */
    private void savePreviewToFile(Bitmap bitmap) {
    	Bitmap outputBitmap = bitmap;
    	if(outputBitmap == null) {
    		outputBitmap = mBitmapPreview;
    	}

    	// An IOException is only logged, so the calling task still completes successfully.
    	try {
    		// Writing the bitmap in the root directory. We'll use that one to
    		// re-filter it afterwards.
			BitmapUtils.writeBitmapInFile(
					new File(Photo.ROOT_DIRECTORY, mOriginalFileName), 
					outputBitmap);
			
			// We also need to replace the thumbnail of the photo.
			Bitmap thumbBitmap = BitmapUtils.createUserPhotoThumbnail(outputBitmap);
			BitmapUtils.writeBitmapInFile(
					new File(UserPhoto.THM_DIRECTORY + mOriginalFileName), 
					thumbBitmap);
		} 
    	catch (IOException e) {
			Log.w(TAG, e);
		}
    }
    
    /**
     * Rebuilds the preview from disk, replays the transformations, applies one filter, saves the
     * result and shows it. It registers under FILTER_TASK_ID so a recreated activity can reattach.
     */
    private static class FilterTaskWeak extends BackgroundTaskWeak<EditPhotoActivity, Bitmap> {
        private Filter mFilter;
        private String mOriginalFilename;
        
        private int mPreviewImageWidth;
        private int mPreviewImageHeight;
        
        private ArrayList<Transformation> mTransformations;
        
        public FilterTaskWeak(Filter filter, EditPhotoActivity ref, String originalFilename, 
        		int previewImageWidth, int previewImageHeight, ArrayList<Transformation> transformations) {
            // Runs on the shared single-thread mFilterExecutor.
            super(ref, mFilterExecutor);
            setId(FILTER_TASK_ID);

            this.mFilter = filter;
            
            this.mOriginalFilename = originalFilename;
            this.mPreviewImageWidth = previewImageWidth;
            this.mPreviewImageHeight = previewImageHeight;
            // This is a copy of the activity's list, so the task sees the entries recorded when it
            // was created.
            this.mTransformations = new ArrayList<Transformation>(transformations);
        }

        @Override
        protected Bitmap doWorkInBackground() throws Exception {        
            // Starts from the file on disk, because applyFilter has already recycled
            // mBitmapPreview.
            Bitmap orig = getOriginalPreviewBitmap();
            
            // Transformations are applied in the user's order. A failing one is logged and
            // skipped, and orig keeps its previous value.
            for(Transformation transformation : mTransformations) {
            	try {
					orig = transformation.apply(orig, PhotoFilter.PhotoType.FILTER_PREVIEW);
				} 
            	catch (ImageProcessingException e) {
            		Log.w(TAG, e);
				}
            }
            
            // Only orig is kept, so the filter's effect reaches the result through changes made to
            // orig.
            mFilter.apply(orig, PhotoFilter.PhotoType.FILTER_PREVIEW);
            
            // Write the filtered bitmap in the root directory to make it accessible
            // as the original image if this one is edited again.
            EditPhotoActivity ref = getRef();
            if(ref != null) {
            	ref.savePreviewToFile(orig);
            }
            
            return orig;
        }
        
        @Override
        protected void onCompleted(Bitmap filteredBitmap) {
        	EditPhotoActivity ref = getRef();
        	if(ref != null) {
        		// Sets the new preview and makes the filter current only on success.
        		ref.mBitmapPreview = filteredBitmap;
            	ref.mCurrentFilter = mFilter;
            	ref.mPreviewImage = (ImageView) ref.findViewById(R.id.imageViewPreview);

            	ref.mPreviewImage.setImageBitmap(filteredBitmap);
            	
            	// Apply bitmap filtering again
            	ref.mPreviewImage.getDrawable().setFilterBitmap(true);
            	
            	if(ref.mProgressDialog != null) {
                ref.mProgressDialog.dismiss();
                }
            	
            	ref.mBusySpinner.setVisibility(View.GONE);
        	}
        }
        
        @Override
        protected void onFailed(Exception e) {
        	// mCurrentFilter is left unchanged. If a progress dialog exists, it is closed and the
        	// unfiltered preview is reloaded, because applyFilter already recycled the previous
        	// one.
        	EditPhotoActivity ref = getRef();
        	if(ref != null) {
        		Toast.makeText(ref, R.string.photo_loading_failed, Toast.LENGTH_SHORT).show();
                
                if(ref.mProgressDialog != null) {
                    ref.mProgressDialog.dismiss();
                    
                    ref.mLoadPreviewTask = new LoadPreviewBitmapTaskWeak(ref, 
                    		ref.mOriginalFileName, ref.mPreviewImage.getWidth(), ref.mPreviewImage.getHeight());
                    ref.mLoadPreviewTask.execute();
                }
        	}
        }
        
        private Bitmap getOriginalPreviewBitmap() {
        	return EditPhotoActivity.loadOriginalPreviewBitmap(mOriginalFilename, 
        			mPreviewImageWidth, mPreviewImageHeight);
        }
        
        public Filter getFilter() {
        	return mFilter;
        }
    }
    
    /**
     * Loads the rotated, scaled original as the preview, saves it as the root copy and shows it.
     * It can also run saveAndContinue once done.
     */
    private static class LoadPreviewBitmapTaskWeak extends BackgroundTaskWeak<EditPhotoActivity, Bitmap> {
        private String mOriginalFileName;
        private int mPreviewWidth;
        private int mPreviewHeight;
        private boolean mSaveOnSuccess;
        
        public LoadPreviewBitmapTaskWeak(EditPhotoActivity ref, String originalFileName,
        		int previewWidth, int previewHeight) {
            super(ref, mFilterExecutor);
            setId(LOAD_PREVIEW_TASK_ID);
            
            mSaveOnSuccess = false;
            
            mOriginalFileName = originalFileName;
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            
            // The constructor uses ref directly, so it must be given a live activity.
            ref.mBusySpinner.setVisibility(View.VISIBLE);
        }
        
        /**
         * Shows a cancelable saving dialog, which saveAndContinue dismisses when onCompleted calls
         * it.
         */
        public void setSaveOnSuccess(boolean status) {
        	mSaveOnSuccess = status;
        	
        	EditPhotoActivity ref = getRef();
        	if(ref != null) {
				ref.mProgressDialog = new ProgressDialog(ref);
				ref.mProgressDialog.setCancelable(true);
				ref.mProgressDialog.setMessage(ref.getString(R.string.photo_saving));
				ref.mProgressDialog.show();
        	}
        }

        @Override
        protected Bitmap doWorkInBackground() throws Exception {
        	Bitmap bitmap = EditPhotoActivity.loadOriginalPreviewBitmap(
        			mOriginalFileName, mPreviewWidth, mPreviewHeight);
        	
        	// Write the preview bitmap in the root directory to make it accessible
            // as the original image if this one is edited again.
        	EditPhotoActivity ref = getRef();
        	if(ref != null) {
        		ref.savePreviewToFile(bitmap);
        	}
        	
        	return bitmap;
        }
        
        @Override
        protected void onCompleted(Bitmap result) {
        	EditPhotoActivity ref = getRef();
        	if(ref != null) {
        		ref.mBitmapPreview = result;
                ref.mPreviewImage.setImageBitmap(result);
                // Apply bitmap filtering again
                ref.mPreviewImage.getDrawable().setFilterBitmap(true);
                ref.mBusySpinner.setVisibility(View.GONE);

                // Are we waiting for the preview to save it to the disk?
                if(mSaveOnSuccess) {
                	ref.saveAndContinue();
                }
        	}
        	else {
        		// Nothing can show the bitmap once the activity is gone, so its pixel memory is
        		// released.
        		result.recycle();
        	}
        }
        
        @Override
        protected void onFailed(Exception e) {}
    }
    
    
    /**
     * Filters one thumbnail on the shared single-thread thumbnail executor, holding the activity
     * only through its own WeakReference.
     */
    private static class FilteredThumbCreatingTask extends BackgroundTask<Bitmap> {
    	private WeakReference<EditPhotoActivity> mActivityRef = null;
    	private Bitmap mOriginalThumb = null;
    	private Filter mFilter;
    	
    	public FilteredThumbCreatingTask(EditPhotoActivity activity,  
    		  Filter filter, Bitmap thumb) {
    		super(mThumbFilterExecutor);
    		
    		this.mActivityRef = new WeakReference<EditPhotoActivity>(activity);
    		
    		this.mFilter = filter;
    		this.mOriginalThumb = thumb;
    	}
    	
		@Override
		protected Bitmap doWorkInBackground() throws Exception {
			// A mutable copy is filtered and the filter's returned bitmap is used, so the shared
			// source thumbnail stays untouched for the other tasks.
			Bitmap bitmap = mOriginalThumb.copy(mOriginalThumb.getConfig(), true);
			return mFilter.apply(bitmap, PhotoFilter.PhotoType.FILTER_THUMB);
		}

		@Override
		protected void onCompleted(Bitmap result) {
			EditPhotoActivity activity = mActivityRef.get();
			// The result is dropped if the activity has been collected.
			if(activity != null) {
				activity.addFilterThumb(result, mFilter);
			}
		}

		@Override
		protected void onFailed(Exception e) {
			EditPhotoActivity activity = mActivityRef.get();
			if(activity != null) {
				Toast.makeText(activity, R.string.photo_loading_failed, Toast.LENGTH_SHORT).show();
			}
		}
    }
    
    @Override
	public String getName() {
		return TAG;
	}
    
    /**
     * Writes the crop source image and then launches CropActivity. It runs on the executor the
     * one-argument constructor chooses.
     */
    private static class PrepareForCropTask extends BackgroundTaskWeak<EditPhotoActivity, Void> {
		private File mCropFile;
		
		public PrepareForCropTask(EditPhotoActivity ref) {
			super(ref);
			setId(PREPARE_FOR_CROP_TASK_ID);
		}

		@Override
		protected Void doWorkInBackground() throws Exception {
			// Reads the activity's view size and its live mTransformations list, not a copy. If
			// the activity is gone, mCropFile stays null.
			EditPhotoActivity ref = getRef();
			if(ref != null) {
				// Write the preview with all non-crop transformations applied to a temp file for the CropActivity.
				Bitmap bitmap = EditPhotoActivity.loadOriginalPreviewBitmap(ref.mOriginalFileName, 
						ref.mPreviewImage.getWidth(), ref.mPreviewImage.getHeight());
				
				ArrayList<Transformation> tranformations = ref.mTransformations;
				for(Transformation tranformation : tranformations) {
					// Crops are skipped so the user picks a new crop on the uncropped image with
					// every other transformation applied; ApplyCropTask then replaces the old
					// crop.
					if(tranformation.getType() != Transformation.Type.CROP) {
						bitmap = tranformation.apply(bitmap, PhotoFilter.PhotoType.FILTER_PREVIEW);
					}
				}
				// A fixed file name in the cache directory, so each crop overwrites the previous
				// temp image.
				mCropFile = new File(UserPhoto.CACHE_DIRECTORY, "crop_temp.jpg");
				BitmapUtils.writeBitmapInFile(mCropFile, bitmap);
			}
			
			return null;
		}
		
        @Override
		protected void onCompleted(Void result) {
			EditPhotoActivity ref = getRef();
			if(ref != null) {
				// Start the CropActivity for a result with the prepared image
		    	Intent intent = new Intent(ref, CropActivity.class);
		    	
		    	// CropActivity reads these extras: the source path, no scaling, return only the
		    	// rectangle, and no face detection.
		    	intent.putExtra("image-path", mCropFile.getAbsolutePath());
		    	
		    	intent.putExtra("scale", false);
		    	intent.putExtra("getRectOnly", true);
		    	intent.putExtra("doFaceDetection", false);
		    	
				// The dialog is removed before the crop screen starts.
				ref.removeDialog(DIALOG_ID_PREPARE_FOR_CROP);
				ref.startActivityForResult(intent, REQUEST_CODE_CROP_PHOTO);
			}
		}

		@Override
		protected void onFailed(Exception e) {
			EditPhotoActivity ref = getRef();
			if(ref != null) {
				ref.removeDialog(DIALOG_ID_PREPARE_FOR_CROP);
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(ref, ref.getString(R.string.edit_photo_preparing_for_crop_failed), 0).show();
			}
		}
    }
    
	/**
	 * Reloads the preview, replaces any crop in the activity's list with the new rectangle,
	 * replays the list, and applies the current filter.
	 */
	private static class ApplyCropTask extends BackgroundTaskWeak<EditPhotoActivity, Bitmap> {
		private RectF mCropRect;

		public ApplyCropTask(EditPhotoActivity ref, RectF cropRect) {
			super(ref);
			mCropRect = cropRect;
			setId(APPLY_CROP_TASK_ID);
		}

		@Override
		protected Bitmap doWorkInBackground() throws Exception {
			EditPhotoActivity ref = getRef();
			Bitmap bitmap = null;
			
			if(ref != null) {
				bitmap = EditPhotoActivity.loadOriginalPreviewBitmap(
						ref.mOriginalFileName, ref.mPreviewImage.getWidth(), 
						ref.mPreviewImage.getHeight());
				
				ArrayList<Transformation> transformations = ref.mTransformations;
				
				// Let's remove the precedent crop transformations
				Iterator<Transformation> iter = transformations.iterator();
				while(iter.hasNext()) {
					if(iter.next().getType() == Transformation.Type.CROP)
						iter.remove();
				}
				
				CropTransformation cropTransformation = 
						new CropTransformation(mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom);
				transformations.add(cropTransformation);
				
				// The returned bitmaps are used here, then the current filter is applied to the
				// fully transformed result.
				for(Transformation transformation : transformations) {
					bitmap = transformation.apply(bitmap, PhotoFilter.PhotoType.FILTER_PREVIEW);
				}
				bitmap = ref.mCurrentFilter.apply(bitmap, PhotoFilter.PhotoType.FILTER_PREVIEW);				
			}
			
			return bitmap;
		}

		@Override
		protected void onCompleted(Bitmap result) {
			EditPhotoActivity ref = getRef();
			if(ref != null) {
				// The new result becomes mBitmapPreview; the bitmap it replaces is not recycled
				// here.
				ref.mBitmapPreview = result;
		        ref.mPreviewImage.setImageBitmap(result);
		        ref.mPreviewImage.getDrawable().setFilterBitmap(true);
		        
				ref.removeDialog(DIALOG_ID_APPLY_CROP);
			}
		}

		@Override
		protected void onFailed(Exception e) {
			EditPhotoActivity ref = getRef();
			if(ref != null) {
				// The blocking dialog is removed on failure as well, so the screen does not stay
				// locked.
				ref.removeDialog(DIALOG_ID_APPLY_CROP);
				Toast.makeText(ref, ref.getString(R.string.edit_photo_applying_crop_failed), 0).show();
			}
		}
	}
}
