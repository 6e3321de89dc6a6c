/*
 * Lists every external-storage image the media store reports, skipping paths inside the app's own
 * folder, and shows them newest first in a multi-select grid. A background thread builds each
 * item's thumbnail and sorts the list, then posts the grid setup to the UI thread. The selection
 * is kept in a set. Confirming it appends the photos to a static queue shared by all instances. A
 * single static worker then copies each file, records it as a Photo for the logged-in user and
 * counts down to zero. The queue, count and worker reference are only changed under the class
 * lock.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velvevex.android.bitmapprovider.BitmapProvider;
import com.velvevex.android.lib.glgridview.GLGridItem;
import com.velvevex.android.lib.glgridview.GLGridView;
import com.velvevex.android.photos.migration.GLPhoto;
import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.migration.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Lets the user pick gallery images to import. The same instance is also the Runnable for the
 * static worker thread, which drains sGLGridSources and finishes the activity that queued last
 * when the last queued photo is done.
 */
public class ImportPhotos extends Activity implements GLGridView.OnItemClickListener, View.OnClickListener, Runnable {

	private final static String TAG = "ImportPhotos";
	/**
	 * Any media path containing this segment is left out of the list.
	 */
	private final static String STRING_LIGHTBOX = "/Lightbox/";
	
	/**
	 * Created with the activity on the UI thread, so posted runnables run there; the loader thread
	 * uses it to touch views.
	 */
	private Handler mHandler = new Handler();

	private GLGridView mGridView;
    private FrameLayout mGridSpace;
    private ProgressDialog mDialog;
	/**
	 * Filled and sorted by the loader thread; Select All adds every entry to the selection.
	 */
	protected ArrayList<GLPhoto> mPaths;
	
	private Button mDoneButton;
	private Button mSelectAllButton;
	private Button mDeselectAllButton;
		
	/**
	 * Mirrors the grid's selected items; being a set, selecting an item twice or pressing Select
	 * All after manual picks never queues it twice.
	 */
	private HashSet<GLPhoto> mSelectedPaths = new HashSet<GLPhoto>();
	
	/**
	 * Photos queued but not yet processed, summed over all instances; +1 per queued photo in
	 * done(), -1 per photo in run().
	 */
	private static int sNumPhotosToImport = 0;
	private static ConcurrentLinkedQueue<GLPhoto> sGLGridSources = new ConcurrentLinkedQueue<GLPhoto>();
	/**
	 * Null when no worker runs; the worker clears it itself once it finds the queue empty.
	 */
	private static Thread sThread = null;
	private static ImportPhotos sImporter = null;

	private BitmapProvider mBitmapProvider = BitmapProvider.getIntance();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_photos_layout);

		mGridSpace = (FrameLayout) findViewById(R.id.grid_space);
		// Shown while the list and thumbnails load; cancelled once the grid is attached.
		mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.dialog_message_importing_photo_list));
        mDialog.show();
		
		mGridView = new GLGridView(getApplicationContext(), true);
		mGridView.setMultiSelectMode(true);
		mGridView.setOnItemClickListener(this);
		
		// Runs off the UI thread because each ImportPhoto constructor may decode an image and
		// write a thumbnail file.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String[] img = { MediaStore.Images.Media.DATA };
		        // Rows come ordered by path; the order by time is applied afterwards.
		        Cursor imagecursor = getContentResolver().query(
		                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img, null, null,
		                MediaStore.Images.Media.DATA);
		        int image_column_index = imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        int count = imagecursor.getCount();
		        // The loop is bounded by count, so an empty cursor adds nothing.
		        imagecursor.moveToFirst();
		        mPaths = new ArrayList<GLPhoto>();
		        for (int i = 0; i < count; i++) {
		        	String name = imagecursor.getString(image_column_index);
		            // Do not import photos from our app directory
		            if(!name.contains(STRING_LIGHTBOX)) {
		            	mPaths.add(new ImportPhoto(name));
		            }
		            imagecursor.moveToNext();
		        }
		        imagecursor.close();
		 
		        // sort based on time, newest first
		        GLPhoto[] arr = mPaths.toArray(new GLPhoto[mPaths.size()]);  
				// Explicit comparisons give newest first without subtracting longs into an int:
				// times 100 and 200 give compare(100, 200) = 1, so 200 sorts ahead.
				Arrays.sort(arr, new Comparator<GLPhoto>(){
		            public int compare(GLPhoto object1, GLPhoto object2) {             
		                return ((ImportPhoto)object1).getTime() < ((ImportPhoto)object2).getTime() ? 1 : ((ImportPhoto)object1).getTime() > ((ImportPhoto)object2).getTime() ? -1 : 0; 
		            }
		        });
				// Refills the same list object, which the grid and Select All then use.
				mPaths.clear();
				mPaths.addAll(Arrays.asList(arr));
				
				// The grid takes a list of grids; here there is one, at index 0, holding every
				// photo.
				final ArrayList<ArrayList<GLPhoto>> gridSources = new ArrayList<ArrayList<GLPhoto>>();
		        gridSources.add(mPaths);
		        
		        mHandler.post(new Runnable() {

					@Override
					public void run() {
				        // set source for the grid views
				        mGridView.setGridSource(gridSources,true);
						mGridSpace.addView(mGridView);

						// show the first grid
						mGridView.setCurrentGrid(0);
						mGridView.refreshAll();
						
						// Listeners are attached only after loading ends, so the buttons do
						// nothing before the grid exists.
						mDoneButton = (Button) findViewById(R.id.btn_done);
						mDoneButton.setOnClickListener(ImportPhotos.this);
					
						mSelectAllButton = (Button) findViewById(R.id.btn_select_all);
						mSelectAllButton.setOnClickListener(ImportPhotos.this);
					
						mDeselectAllButton = (Button) findViewById(R.id.btn_deselect_all);
						mDeselectAllButton.setOnClickListener(ImportPhotos.this);
	
						mDialog.cancel();
					}
		        	
		        });

			}
		});
		t.start();

	}

	@Override
	public void onItemClick(GLGridItem item, int position, int gridId) {
		// The set follows the item's selected state as the grid reports it.
		if (item.isSelected()) {
			// add photo file to hash set
			mSelectedPaths.add(item.getGLGridItemSource());
		} else {
			// remove photo file from hash set
			mSelectedPaths.remove(item.getGLGridItemSource());
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == mDoneButton.getId()) {
			done();
		} else if (id == mSelectAllButton.getId()) {
			mSelectedPaths.addAll(mPaths);
			mGridView.selectAll();
		} else if (id == mDeselectAllButton.getId()) {
			mSelectedPaths.clear();
			mGridView.deselectAll();
		}
	}

	@Override
    protected void onPause() {
		super.onPause();
		if (null != mGridView) {
			mGridView.onPause();
		}
	}
    	
	@Override
    protected void onResume() {
    	super.onResume();
    	if (null != mGridView) {
    		mGridView.onResume();
    	}
    }

    private void done() {
    	// With nothing selected, the activity ends as cancelled and no dialog is shown.
    	int numPhotos = mSelectedPaths.size();
    	if (numPhotos == 0) {
    		setResult(RESULT_CANCELED);
    		finish();
    	} else {
	    	Resources res = getResources();
			String photoPlural = res.getQuantityString(R.plurals.plural_photo, numPhotos);
			// The count fills the title twice, as a number and through the plural resource, e.g. 3
			// picks the quantity string for 3.
			String title = String.format(res.getString(R.string.alert_dialog_import_photos_title), numPhotos, photoPlural);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title)
			       .setMessage(R.string.alert_dialog_import_photos_message)
			       .setCancelable(false)
			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			        	   
			        	   mDialog = new ProgressDialog(ImportPhotos.this);
			        	   mDialog.setMessage(getString(R.string.dialog_message_importing_photo_list));
			        	   mDialog.show();
			        	   
			        	   // Shares the lock with run(): the worker either sees these items before
			        	   // it checks for empty, or has already cleared sThread, and then a new
			        	   // worker starts here.
			        	   synchronized (ImportPhotos.class) {
			        	   for(GLPhoto source: mSelectedPaths) {
			        		   sGLGridSources.add(source);
			        		   sNumPhotosToImport++;
			        	   }
			        	   sImporter = ImportPhotos.this;
				   		   // A live worker keeps draining and picks up the appended items, so a
				   		   // second thread is never started while one runs.
				   		   if (null == sThread || sThread.isAlive() == false) {
				   			   sThread = new Thread(ImportPhotos.this);
				   			   sThread.start();
				   		   }
			        	   }

			           }
			       })
			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
    	}
    }
    
    private void importPhoto(GLPhoto source) {
    	File sourceFile = source.getPhotoFile();
    	
    	// A vanished source is skipped, yet run() still decrements the count for it.
    	if (! sourceFile.exists()) return;

		// The source is copied twice, to a new unique original file and into the temp directory
		// under that file's name; Photo.processPhoto receives both paths.
		File originalFile = new File(FileUtil.generateUniqueOriginalFilename());
		FileUtil.copyfile(sourceFile, originalFile);
    	
    	String tempFileName = originalFile.getName();
    	String tempPath = FileUtil.PHOTO_TEMP_DIRECTORY + tempFileName;
    	File tempFile = new File(tempPath);
    	FileUtil.copyfile(sourceFile, tempFile);
    	
    	Photo photo = Photo.processPhoto(originalFile.getAbsolutePath(), tempPath);

        LightboxPhotos application = (LightboxPhotos) getApplication();
        // Requires a logged-in user; its name and photo URL become the photo's owner and source
        // fields.
        User user = application.getLoggedInUser();

        photo.username = user.username;
        photo.sourceUsername = user.username;
        photo.sourcePhotoUrl = user.photoUrl;
        photo.type         = 1;
        photo.placeId      = null;
        photo.status       = 8;
        photo.filterType   = 0;
        application.photoDB.insertPhoto(photo);

        // Runs after every single insert, not once per batch.
        application.resetUserPhotos();
    }
    
    /**
     * The thumbnail is stored in the temp directory under a name derived from the source path. If
     * that file already exists, it is reused without regenerating.
     */
    private String saveThumbnail(String filepath, String saveName) {
    	File file = new File(filepath);
		// The name is the hex hash of the full path plus "_" and the file name, e.g.
		// ".../IMG_1.jpg" becomes "<hex>_IMG_1.jpg", so same-named files in different folders
		// usually differ.
		String savepath = FileUtil.PHOTO_TEMP_DIRECTORY + Integer.toHexString(filepath.hashCode()) + "_" + file.getName();
		File savedFile = new File(savepath);
		// An existing thumbnail is reused, so reopening the screen does not regenerate it.
		if (savedFile.exists()) return savepath;
		// An embedded EXIF thumbnail is written as is, with no decoding.
		byte[] jpeg = getExifThumbnail(filepath);
		if (jpeg != null) {
			FileOutputStream out = null;
			try {
			    out = new FileOutputStream(savepath);
			    out.write(jpeg);
			    out.flush();
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write removes the partial file.
				savedFile.delete();
			} finally {
			    try {
			        if (null != out) out.close();
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
			}
		} else {
			// decode image size
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Bounds-only decode: it fills outWidth and outHeight and returns no bitmap.
			opts.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(filepath, opts);
			int orignalWidth = opts.outWidth;
			int originalHeight = opts.outHeight;
			  
			// maximum dimension
			int maxValue = 128;
			int sampleSize = 2;
			// Steps the divisor up while both sides still exceed 128, then back one: 1024x768
			// stops at 6 (768/6 = 128) and uses 5; 200x200 never loops and uses 1.
			while ((orignalWidth / sampleSize > maxValue) && (originalHeight / sampleSize > maxValue)) {
			    sampleSize++;
			}
			sampleSize--;
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(filepath, opts);
			// If decoding fails, the path is still returned even though no file was written.
			if (bitmap == null) return savepath;
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(savepath);
				// A failed compress removes the file it opened.
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) savedFile.delete();
			} catch (FileNotFoundException e) {
			    e.printStackTrace();
			} finally {
			    try {
			        if (out != null) out.close();
			    } catch (IOException e) {
			    	e.printStackTrace();
			    }
			    // Frees the bitmap's pixels once written, whether or not writing succeeded.
			    bitmap.recycle();
			}
		}
		return savepath; 
    }
    
    /**
     * Returns null when the file cannot be read for EXIF data or holds no thumbnail.
     */
    private static byte[] getExifThumbnail(String filepath){
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (exif != null && exif.hasThumbnail()) {
            return exif.getThumbnail(); 
        }
        return null;
    }

	/**
	 * Runs on sThread. Each removed photo decrements the shared count. At zero, the progress
	 * dialog of the activity that queued last is closed and that activity ends with RESULT_OK.
	 */
	@Override
	public void run() {
		while(true) {
			GLPhoto source;
			synchronized (ImportPhotos.class) {
				// Checking for empty and clearing sThread under the class lock pairs with done(),
				// so queued items are never stranded without a worker.
				if (sGLGridSources.isEmpty()) {
					sThread = null;
					return;
				}
				// Only dequeuing and counting hold the lock; the slow import runs outside it, so
				// confirming on the UI thread is not blocked by file copying.
				source = sGLGridSources.remove();
			}
			importPhoto(source);
			synchronized (ImportPhotos.class) {
				sNumPhotosToImport--;
				if (sNumPhotosToImport == 0) {
					// All the photos are imported.
					sImporter.mDialog.cancel();
					sImporter.setResult(RESULT_OK);
		    		sImporter.finish();
				}
			}
		}
	}
	
	/**
	 * Builds its thumbnail eagerly in the constructor; getTime reads the file on each call, so
	 * sorting checks the file system per comparison.
	 */
	class ImportPhoto implements GLPhoto {
		
		String filepath;
		String thumbpath;

		public ImportPhoto(String filepath) {
			thumbpath = saveThumbnail(filepath, filepath);
			this.filepath = filepath;
		}

		public long getTime() {
			File file = new File(filepath);
			// File.lastModified gives 0 for a missing file, so such photos sort last.
			return file.lastModified();
		}
		
		@Override
		public String getThumbUrl() {
			return thumbpath;
		}

		@Override
		public File getThumbFile() {
			return new File(thumbpath);
		}

		@Override
		public String getPhotoUrl() {
			return filepath;
		}

		@Override
		public File getPhotoFile() {
			return new File(filepath);
		}

		@Override
		public String getPhotoFilePath() {
			return filepath;
		}

		@Override
		public String getThumbFilePath() {
			return thumbpath;
		}
		
	}
}
