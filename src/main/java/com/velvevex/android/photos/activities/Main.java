/*
 * Runs the app's main screen: one GLGridView holding four photo grids (popular, friends feed, the
 * user's own photos, news), switched by radio-button tabs. After login and storage checks, a
 * worker thread fetches the four photo lists one after another through the application object,
 * turns them into thumbnail sources and posts to the UI thread to attach the grid; only then are
 * listeners wired and the starting tab chosen. Later background reloads report through mHandler,
 * where msg.arg1 picks which grid to replace. A bound sync service is driven through Messengers:
 * the activity registers mMessenger as a client, asks for sync state and list-sync time, and
 * reloads grids when IncomingHandler hears that a sync finished. It also imports images shared
 * through multiple-share intents and reacts to results from the camera, viewer, settings and
 * import screens.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.velvevex.android.bitmapprovider.BitmapProvider;
import com.velvevex.android.lib.downloadmanager.DownloadManager;
import com.velvevex.android.lib.glgridview.GLGridItem;
import com.velvevex.android.lib.glgridview.GLGridView;
import com.velvevex.android.photos.migration.GLPhoto;
import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.migration.FileUtil;
import com.velvevex.android.photos.services.Location;
import com.velvevex.android.photos.services.PhotoSync;
import com.velvevex.android.photos.utils.Maths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click and checked-change listener for its own tab and bar buttons; onClick tells
 * them apart by view id and onCheckedChanged by reference.
 */
public class Main extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private static final String TAG = "Main";
	
	/**
	 * Grid indices inside mGridView; they must match the order in which initGrids adds the lists
	 * to gridSources (popular, feed, camera roll, news).
	 */
	private static final int GRID_ID_POPULAR = 0;
	private static final int GRID_ID_FEED = 1;
	private static final int GRID_ID_CAMERA_ROLL = 2;
	private static final int GRID_ID_NEWS = 3;
	
	/**
	 * extractThumbSources downloads a missing thumbnail only when its URL starts with one of
	 * these; otherwise it can only rebuild the thumbnail from the large file.
	 */
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	private static final int LOWER_BAR_STATE_NONE = 0;
	private static final int LOWER_BAR_STATE_MY_LIGHTBOX = 1;
	private static final int LOWER_BAR_STATE_TRENDS = 2;

	/**
	 * Carried in msg.arg1, not msg.what, of messages to mHandler; each update value comes with an
	 * ArrayList<GLPhoto> in msg.obj and maps to one grid: 1 to popular (0), 2 to feed (1), 3 to
	 * camera roll (2), 4 to news (3).
	 */
	private static final int MESSAGE_ARG_DISMISS_PROGRESS_DIALOG = 0;
    private static final int MESSAGE_ARG_UPDATE_GRID_0 = 1;
    private static final int MESSAGE_ARG_UPDATE_GRID_1 = 2;
    private static final int MESSAGE_ARG_UPDATE_GRID_2 = 3;
    private static final int MESSAGE_ARG_UPDATE_GRID_3 = 4;

	/**
	 * Ids for items added in onCreateOptionsMenu; each item gets its own click listener.
	 */
	private static final int MENU_SLIDESHOW = 1;
	private static final int MENU_SETTINGS = 2;
	private static final int MENU_DEBUG = 3;
	
	/**
	 * Values put in the "PhotoSource" extra for PhotoFlipper and SlideShowActivity; the grid id to
	 * source mapping lives in initGrids and the slideshow menu listener.
	 */
	public static final int PHOTOS_POPULAR = 0;
	public static final int PHOTOS_FRIENDS = 1;
	public static final int PHOTOS_BY_ME = 2;
	public static final int PHOTOS_NEWS = 4;
	public static final int PHOTOS_PLACES = 5;
	
	private LightboxPhotos mApplication;
	/**
	 * Created in onCreate only on the logged-in, storage-mounted path; every worker thread that
	 * posts or sends to it depends on that path having run.
	 */
	private Handler mHandler;
	
    private FrameLayout mGridSpace;

	private Gallery mTrendsGallery;
	private ImageButton mCameraButton;
	private RadioButton mLightboxButton;
	private RadioButton mCameraRollButton;
	private ViewSwitcher mTopBarSwitcher;
	private ViewFlipper mLowerTopBarFlipper;
	private RadioButton mPopularTabButton;
	private RadioButton mMyLightboxTabButton;
	private RadioButton mNewsTabButton;
	private RadioButton mMyFeedTabButton;
	private RadioButton mPhotoOfMeTabButton;
	
	private ImageButton mResyncButtonCameraRoll;
	private ImageButton mResyncButtonMain;
	
	private View mEmptyGridMessage;
	private TextView mEmptyGridMessageText;
	private Button mEmptyGridButton;
	private ProgressBar mEmptyGridSpinner;
	
	/**
	 * Set by onCheckedChanged when a bottom tab becomes checked and cleared by onClick; on a tap
	 * the checked-change callback runs before the click callback, so a tap that switches tabs does
	 * not also scroll to top.
	 */
	private boolean mBottomTabChanged;
	private GLGridView mGridView;
	
	private ViewTreeObserver mViewTreeObserver;

	private boolean mIsNewLaunch = true;
	
	/**
	 * Preferences file and key holding the newest list-sync time reported by the sync service;
	 * IncomingHandler compares against it to decide whether grids need reloading.
	 */
	private static final String PREFS_NAME = "MainPrefsFile";
	private static final String PREFS_LIST_SYNC_TIME = "MainPrefsListSyncTime";
	
	private ProgressDialog mDialog;
	
	/**
	 * Trend strings read by TrendsGalleryAdapter and by setEmptyGridMessage for the news grid.
	 */
	private String[] mTrends;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Started before the login check, so the location service runs even when this activity
		// immediately hands off to login.
		startService(new Intent(getApplicationContext(), Location.class));
		mApplication = (LightboxPhotos) getApplication();
		
		//check if user is logged in
		if(!mApplication.isUserLoggedIn()) {
			// Not logged in: hand over to LoginOrRegister and finish; no views, handler or grid
			// are set up on this path.
			Intent intent = new Intent(getApplicationContext(), LoginOrRegister.class);
			startActivity(intent);
			finish();
		} else {
			// Photos and thumbnails live on external storage, so without it the user only sees an
			// alert whose OK button closes the activity; the layout is never set.
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.alert_dialog_storage_not_mounted_title);
				dialog.setMessage(R.string.alert_dialog_storage_not_mounted_message);
				dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				});
				dialog.show();
			} else {
				setContentView(R.layout.main_layout);
				
				mGridSpace = (FrameLayout) findViewById(R.id.grid_space);
				
				mCameraButton = (ImageButton) findViewById(R.id.btn_camera);
				mLightboxButton = (RadioButton) findViewById(R.id.btn_lightbox);
				mCameraRollButton = (RadioButton) findViewById(R.id.btn_camera_roll);
			
				mTopBarSwitcher = (ViewSwitcher) findViewById(R.id.switcher_top_bar);
				mLowerTopBarFlipper = (ViewFlipper) findViewById(R.id.switcher_lower_top_bar);
				mPopularTabButton = (RadioButton) findViewById(R.id.btn_popular);
				mMyLightboxTabButton = (RadioButton) findViewById(R.id.btn_my_lightbox);
				mNewsTabButton = (RadioButton) findViewById(R.id.btn_trends);
				mMyFeedTabButton = (RadioButton) findViewById(R.id.btn_my_feed);
				mPhotoOfMeTabButton = (RadioButton) findViewById(R.id.btn_photos_of_me);
				mResyncButtonMain = (ImageButton) findViewById(R.id.btn_resync_1);
				mResyncButtonCameraRoll = (ImageButton) findViewById(R.id.btn_resync_2);
	
				mEmptyGridMessage = findViewById(R.id.empty_grid_message);
				mEmptyGridMessageText = (TextView) mEmptyGridMessage.findViewById(R.id.txt_empty_grid_message);
				mEmptyGridButton = (Button) mEmptyGridMessage.findViewById(R.id.btn_empty_grid);
				mEmptyGridSpinner = (ProgressBar) mEmptyGridMessage.findViewById(R.id.spinner_empty_grid_spinner);

				// Created on the UI thread, so updates posted from worker threads run there;
				// messages are routed by msg.arg1, and the unchecked casts rely on senders always
				// putting an ArrayList<GLPhoto> in msg.obj.
				mHandler = new Handler(new Handler.Callback() {
				
					@Override
					public boolean handleMessage(Message msg) {
						
						boolean handled = false;
						
						if (msg.arg1 == MESSAGE_ARG_DISMISS_PROGRESS_DIALOG) {
							// The dialog may already be gone, closed by onPause or by initGrids'
							// own cancel.
							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
							}
							handled = true;
						} else if (msg.arg1 == MESSAGE_ARG_UPDATE_GRID_0) {
							ArrayList<GLPhoto> sources = (ArrayList<GLPhoto>) msg.obj;
							// Each update branch swaps one grid's source, redraws, then recomputes
							// the empty-grid message because the current grid's item count may
							// have changed.
							mGridView.updateGrid(sources, GRID_ID_POPULAR);
							mGridView.refreshAll();
							setEmptyGridMessage();
							handled = true;
						} else if (msg.arg1 == MESSAGE_ARG_UPDATE_GRID_1) {
							ArrayList<GLPhoto> sources = (ArrayList<GLPhoto>) msg.obj;
							mGridView.updateGrid(sources, GRID_ID_FEED);
							mGridView.refreshAll();
							setEmptyGridMessage();
							handled = true;
						} else if (msg.arg1 == MESSAGE_ARG_UPDATE_GRID_2) {
							ArrayList<GLPhoto> sources = (ArrayList<GLPhoto>) msg.obj;
							mGridView.updateGrid(sources, GRID_ID_CAMERA_ROLL);
							mGridView.refreshAll();
							setEmptyGridMessage();
							handled = true;
						} else if (msg.arg1 == MESSAGE_ARG_UPDATE_GRID_3) {
							ArrayList<GLPhoto> sources = (ArrayList<GLPhoto>) msg.obj;
							mGridView.updateGrid(sources, GRID_ID_NEWS);
							mGridView.refreshAll();
							setEmptyGridMessage();
							handled = true;
						}
						
						// Returning false for an unknown arg1 lets the Handler fall back to its
						// own handleMessage.
						return handled;
					}
				
				});
				
				initGrids();
				
			}
		}
	}
    
    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	//so that getIntent() returns the newly passed in intent
    	setIntent(intent);
    	
    	// Only ACTION_SEND_MULTIPLE is handled here; the import runs on a new thread because it
    	// copies files and queries content providers.
    	if (isMultipleShareIntent()) {
    		Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Reads getIntent() inside the thread, which is why setIntent must run first.
					Bundle extras = getIntent().getExtras();
				    if (extras == null || !extras.containsKey(Intent.EXTRA_STREAM)) {
				        return;
				    }
				    
				    ArrayList<Parcelable> uris = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
				    String mimeType = getIntent().getType();
				    
				    // For image types, file URIs are imported by path and content URIs are
				    // resolved through a query; other schemes are skipped, but the camera-roll
				    // grid still reloads.
				    for (Parcelable parcelable : uris) {
				      Uri uri = (Uri) parcelable;
				      if (mimeType.startsWith("image/")) {
				      	String scheme = uri.getScheme();
						if (scheme.equals("file")) {
							String filePath = uri.getPath();
							importPhoto(filePath);
						} else if (scheme.equals("content")) {
							try {
								// Thrown when the query returns null or not exactly one row; the
								// stack trace is printed and the loop moves on to the next URI.
								initFromContentUri(Main.this, uri);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
						}
				      }
				      
				      // The camera-roll grid is reloaded after every URI rather than once at the
				      // end, so each import shows up as it lands.
				      mApplication.getUserPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
								
								@Override
								public void onPhotosReadyCallback(ArrayList<Photo> photos) {
									ArrayList<GLPhoto> sources = extractThumbSources(photos);
									Message msg = Message.obtain();
									msg.arg1 = MESSAGE_ARG_UPDATE_GRID_2;
									msg.obj = sources;
									mHandler.sendMessage(msg);
								}
							});
				    }
				    
				    // One upload sync after all URIs have been processed.
				    startSyncService(PhotoSync.MODE_UPLOAD);
				}
			});
    		thread.start();
    	}
    }

    private boolean isMultipleShareIntent() {
		String action = getIntent().getAction();
		return Intent.ACTION_SEND_MULTIPLE.equals(action);
	}

	/**
	 * Resolves a content URI to a file path by reading the single row its query returns, then
	 * imports that file.
	 */
	private void initFromContentUri(Context context, Uri uri) {
	    ContentResolver resolver = context.getContentResolver();
	    Cursor c = resolver.query(uri, null, null, null, null);
	    if (c == null) {
	        throw new IllegalArgumentException(
	                "Query on " + uri + " returns null result.");
	    }
	    try {
	        // Exactly one row is required: a query returning 0 or 2 rows throws
	        // IllegalArgumentException, which onNewIntent's caller catches.
	        if ((c.getCount() != 1) ||!c.moveToFirst()) {
	            throw new IllegalArgumentException(
	                    "Query on " + uri + " returns 0 or multiple rows.");
	        }
	        String filePath;
	        // Authorities starting with "mms" keep the path in the "fn" column; everything else is
	        // read from MediaStore's DATA column, and a missing column throws from
	        // getColumnIndexOrThrow.
	        if (uri.getAuthority().startsWith("mms")) {
	        	filePath = c.getString(c.getColumnIndexOrThrow("fn"));
	        } else {
	        	filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
	        }
	        importPhoto(filePath);
	    } finally {
	        // Runs on both the normal path and the throwing paths, so the cursor is always closed.
	        c.close();
	    }
	}
    
    /**
     * Canonical paths resolve symlinks and ".." before comparing, so a path that only looks
     * outside the data directory is still caught.
     */
    private boolean isInAppDataDir(File file) {
    	try {
    		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
    		String path = file.getCanonicalPath();
    		// Appending the separator stops a sibling from matching by prefix: with dataDir
    		// /data/data/app, /data/data/app/f is inside but /data/data/appx/f is not.
    		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
    	} catch (IOException e) {
    		// If either path cannot be resolved the file is treated as inside, so importPhoto
    		// skips it.
    		return true;
    	}
    }
    
    private void importPhoto(String filePath) {
    	File sourceFile = new File(filePath);
    	// Missing files and files inside the app's data directory are skipped without any error.
    	if (sourceFile.exists() && !isInAppDataDir(sourceFile)) {
    		// The source is copied twice: once to a unique original filename and once into the
    		// temp directory under the same name; both paths go to Photo.processPhoto.
    		File originalFile = new File(FileUtil.generateUniqueOriginalFilename());
    		FileUtil.copyfile(sourceFile, originalFile);
    		String tempFileName = originalFile.getName();
    		// Plain concatenation, so PHOTO_TEMP_DIRECTORY must already end with a separator.
    		String tempPath = new StringBuilder(String.valueOf(FileUtil.PHOTO_TEMP_DIRECTORY))
        								.append(tempFileName)
        								.toString();
	        File tempFile = new File(tempPath); 
	        FileUtil.copyfile(sourceFile, tempFile);
	        
	        Photo photo = Photo.processPhoto(originalFile.getAbsolutePath(), tempPath);
	        // Requires a logged-in user; the photo is attributed to that user as both owner and
	        // source.
	        User user = mApplication.getLoggedInUser();
		    photo.username = user.username;
		    photo.sourceUsername = user.username;
		    photo.sourcePhotoUrl = user.photoUrl;
		    photo.type = 1;
		    photo.placeId = null;
		    photo.status = 8;
			photo.filterType = 0;
            // The record is written before resetUserPhotos, so the next user-photo fetch can
            // include it.
            mApplication.photoDB.insertPhoto(photo);
            mApplication.resetUserPhotos();
    	}
    }
	
	private void initGrids() {
		
		// One view serves all four grids; the gridId passed to callbacks says which one was
		// touched.
		mGridView = new GLGridView(getApplicationContext(), false);
		
		// Every grid opens PhotoFlipper with request code 7, which onActivityResult watches for
		// deletions; position is the index within that grid.
		mGridView.setOnItemClickListener(new GLGridView.OnItemClickListener() {
			
			@Override
			public void onItemClick(GLGridItem item, int position, int gridId) {
				if(gridId == GRID_ID_POPULAR) {
					Intent intent = new Intent(Main.this, PhotoFlipper.class);
					intent.putExtra("PhotoSource", PHOTOS_POPULAR);
					intent.putExtra("StartPosition", position);
					startActivityForResult(intent, 7);
				} else if(gridId == GRID_ID_FEED) {
					Intent intent = new Intent(Main.this, PhotoFlipper.class);
					intent.putExtra("PhotoSource", PHOTOS_FRIENDS);
					intent.putExtra("StartPosition", position);
					startActivityForResult(intent, 7);
				} else if(gridId == GRID_ID_CAMERA_ROLL) {
					Intent intent = new Intent(Main.this, PhotoFlipper.class);
					intent.putExtra("PhotoSource", PHOTOS_BY_ME);
					intent.putExtra("StartPosition", position);
					startActivityForResult(intent, 7);
				} else if(gridId == GRID_ID_NEWS) {
					Intent intent = new Intent(Main.this, PhotoFlipper.class);
					intent.putExtra("PhotoSource", PHOTOS_NEWS);
					intent.putExtra("StartPosition", position);
					startActivityForResult(intent, 7);
				}
			}

		});
		
		// Shown until the UI-thread runnable below cancels it, or until onPause dismisses it.
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.dialog_message_loading_photos));
		mDialog.show();
		
		// The four fetches are nested so each starts only after the previous callback, and each
		// list is captured as a final so the innermost callback has all four.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				mApplication.getPopularPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
					
					@Override
					public void onPhotosReadyCallback(final ArrayList<Photo> popularPhotos) {
						
						mApplication.getFriendPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
							
							@Override
							public void onPhotosReadyCallback(final ArrayList<Photo> friendsPhotos) {
								
								mApplication.getUserPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
									
									@Override
									public void onPhotosReadyCallback(final ArrayList<Photo> userPhotos) {
										
										mApplication.getNewsPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
											
											@Override
											public void onPhotosReadyCallback(final ArrayList<Photo> newsPhotos) {
												
												// extractThumbSources may start thumbnail downloads
												// or resizes; the grid is redrawn as those finish.
												final ArrayList<GLPhoto> popularThumbPaths = extractThumbSources(popularPhotos);
												final ArrayList<GLPhoto> friendsPhotosThumbPaths = extractThumbSources(friendsPhotos);
												final ArrayList<GLPhoto> photosByMeThumbPaths = extractThumbSources(userPhotos);
												final ArrayList<GLPhoto> newsPhotosThumbPaths = extractThumbSources(newsPhotos);
												
												//adding the ArrayLists to another list should keep the references intact.
												final ArrayList<ArrayList<GLPhoto>> gridSources = new ArrayList<ArrayList<GLPhoto>>();
												// Insertion order defines grid index, matching
												// GRID_ID_POPULAR through GRID_ID_NEWS.
												gridSources.add(popularThumbPaths);
												gridSources.add(friendsPhotosThumbPaths);
												gridSources.add(photosByMeThumbPaths);
												gridSources.add(newsPhotosThumbPaths);
												
												// View changes must happen on the UI thread; adding
												// at index 0 puts the grid beneath the FrameLayout's
												// other children, such as the empty-grid message.
												mHandler.post(new Runnable() {
													
													@Override
													public void run() {
														mGridView.setGridSource(gridSources, false);
														mGridSpace.addView(mGridView, 0);
														mGridView.refreshAll();
														// The item-count listener is attached only once a
														// source exists, so setEmptyGridMessage always sees
														// a grid.
														mGridView.setOnNumGridItemsChangedListener(mOnNumGridItemsChangedListener);
														mDialog.cancel();
														// Runs only after the grid is attached, so listeners
														// and the starting tab never meet a null mGridView.
														postGridViewCreate();
													}
												});
												
											}
										});
									}
								});	
							}
						});
					}
				});
			}
		});
		thread.start();
	}
	
	private void postGridViewCreate() {

		// Listeners are wired only now, so tab changes made before the data arrives trigger no
		// grid switching.
		setupListeners();
		
		mTrendsGallery = (Gallery) findViewById(R.id.gallery_trends);
		
		// Re-measures the grid after every global layout, and re-applies the top offset whenever
		// the lower bar lays out, since its height is only known after layout.
		mViewTreeObserver = mGridView.getViewTreeObserver();
		mViewTreeObserver.addOnGlobalLayoutListener(mLayoutListener);
		mLowerTopBarFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				setGridTop();
			}
		});
		
		setStartingTabs();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request 3 comes from startTakePhoto. Result RESULT_OK or 8 reloads the camera roll and
		// shows it, 9 only refreshes the empty message, and 3 reloads and then starts a full sync.
		if (requestCode == 3) {
			
			if (resultCode == RESULT_OK || resultCode == 8) {
				updateCameraRollGrid();
				mEmptyGridMessage.setVisibility(View.GONE);
				// setChecked fires onCheckedChanged, which switches the top bar and the grid to
				// the camera roll.
				mCameraRollButton.setChecked(true);
			} else if (resultCode == 9) {
				setEmptyGridMessage();
				mCameraRollButton.setChecked(true);
			} else if (resultCode == 3) {
				
				// The full sync is started inside the callback, after the grid update has been
				// queued.
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						mApplication.getUserPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
							
							@Override
							public void onPhotosReadyCallback(ArrayList<Photo> photos) {
								ArrayList<GLPhoto> sources = extractThumbSources(photos);
								Message msg = Message.obtain();
								msg.arg1 = MESSAGE_ARG_UPDATE_GRID_2;
								msg.obj = sources;
								mHandler.sendMessage(msg);
								startSyncService(PhotoSync.MODE_FULL);
							}
						});				
					}
				});
				thread.start();
			}
			
		} else if (requestCode == 1) { //Connect from the empty grid message
			if (resultCode == RESULT_OK) {
				startSyncService(PhotoSync.MODE_FULL);
			}
		} else if (requestCode == 6) { //Settings
			// Settings result 5 logs out and 6 refreshes the camera roll as after an import.
			if (resultCode == 5) {
				logout();
			} else if (resultCode == 6) {
				importPhotos();
			}
		} else if (requestCode == 5) { //import photos
			if (resultCode == RESULT_OK) {
				importPhotos();
			}
		} else if (requestCode == 7) {
			if (resultCode == 7) {
				String deletedPath = data.getStringExtra("deleted");
				mGridView.removeGridItem(deletedPath, 2);
				updateGrids();
				startSyncService(PhotoSync.MODE_UPLOAD);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(mIsNewLaunch) {
        	mIsNewLaunch = false;
        }
	}
	
	/**
	 * Returns a new list holding the same Photo objects in the same order (Photo must therefore be
	 * a GLPhoto); as a side effect it makes sure each thumbnail file exists locally or is being
	 * fetched or built, without waiting for any of that.
	 */
	private ArrayList<GLPhoto> extractThumbSources(ArrayList<Photo> photos) {
		ArrayList<GLPhoto> thumbSources = new ArrayList<GLPhoto>();
		try {
			int i = 0;
			// Size is re-read on every pass and IndexOutOfBoundsException is caught, so if the
			// list shrinks while being read the method returns the photos collected so far.
			while (i < photos.size()) {
				Photo photo = photos.get(i);
				final String filename = FileUtil.generateFileName(photo.thmUrl);
				final String largeFileName = FileUtil.generateFileName(photo.lrgUrl);
				// Only thumbnails missing on disk are handled; existing files are used as they
				// are.
				if (!FileUtil.fileExists(filename)) {
					if (photo.thmUrl.startsWith(HTTP_PREFIX) || photo.thmUrl.startsWith(HTTPS_PREFIX)) {
						// After the download, whatever its status, a still-missing thumbnail is
						// built from the large file if that exists; otherwise the current grid is
						// redrawn to show the new file.
						DownloadManager.downloadFile(photo.thmUrl, filename, new DownloadManager.OnFileDownloadedCallback() {
							
							@Override
							public void onFileDownloadedCallback(String url,
									String savePath, boolean statusOk) {
								if (!FileUtil.fileExists(savePath) && FileUtil.fileExists(largeFileName)) {
									makeThumbFromLarge(largeFileName, filename);
								} else {
									if (mGridView != null) {
										mGridView.refreshCurrent();
									}
								}
							}
						});
					} else {
						// Non-HTTP thumbnail URLs cannot be fetched, so the only fallback is a
						// local large file; with none, nothing is done and the next call tries
						// again.
						if (FileUtil.fileExists(largeFileName)) {
							makeThumbFromLarge(largeFileName, filename);
						}
					}
				}
				thumbSources.add(photo);
				i++;
			}
		} catch (IndexOutOfBoundsException e) {
			//the photo list may change while it is being read
		}
		return thumbSources;
	}
	
	private void makeThumbFromLarge(final String largeFileName, final String saveFileName) {

		// Decodes the large file at roughly 128 by 128 and writes it as a JPEG at quality 75 to
		// saveFileName; on any non-OK result nothing is written, so a later extractThumbSources
		// call retries.
		BitmapProvider.getIntance().decodeApproxResizedFile(largeFileName, 128, 128, new BitmapProvider.OnBitmapReadyCallback(3) {
			
			@Override
			public void onBitmapReady(Bitmap bitmap, int result) {
				if (result == BitmapProvider.RESULT_CODE_OK) { //success
					try {
						FileOutputStream fos = new FileOutputStream(saveFileName);
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
							fos.flush();
						} finally {
							// The inner finally closes the stream even if compress or flush
							// throws; the outer finally recycles the bitmap on both success and
							// IOException.
							fos.close();
						}
						mGridView.refreshCurrent();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
			}
		});
	}
	
	/**
	 * The starting tab depends on whether the friend list is empty, so it waits for that list on a
	 * worker thread, unlike initGrids without asking for a reload.
	 */
	private void setStartingTabs() {
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				mApplication.getFriendPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
					
					@Override
					public void onPhotosReadyCallback(final ArrayList<Photo> photos) {
				
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// show the camera roll if the launching intent asks for it
								boolean StartCameraRoll = getIntent().getBooleanExtra("com.velvevex.android.photos.StartCameraRoll", false);
									
								if (StartCameraRoll) {
									mCameraRollButton.setChecked(true);
									setCurrentGrid(GRID_ID_CAMERA_ROLL);
								} else {
									// A logged-in user with at least one friend photo starts on
									// the feed grid; everyone else starts on popular.
									if(mApplication.isUserLoggedIn() && photos.size() > 0) {
										// go to my lightbox tab
										mMyFeedTabButton.setChecked(true);
										mLightboxButton.setChecked(true);
										mMyLightboxTabButton.setChecked(true);
										setCurrentGrid(GRID_ID_FEED);
									} else {
										//go to popular by default if user is not logged in or if they are logged in but don't have friends yet
										mMyFeedTabButton.setChecked(true);
										mLightboxButton.setChecked(true);
										mPopularTabButton.setChecked(true);
										setCurrentGrid(GRID_ID_POPULAR);
									}
								}
								
								// Called after the tab is chosen so the grid's top offset matches
								// the lower bar now showing.
								setGridTop();

							}
						});
						
						mBottomTabChanged = false;
					}
				});
			}
		});
		thread.start();
	}
	
    @Override
    protected void onDestroy() {
    	// Sends the unregister message before unbinding, so the service stops replying to this
    	// activity's messenger.
    	doUnbindSyncService();
    	super.onDestroy();
    }
	
    @Override
	protected void onPause() {
		super.onPause();
		if (mGridView != null) {
			// Pauses the grid's rendering and closes the progress dialog so it is not left
			// attached to a paused window.
			mGridView.onPause();
		}
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		LightboxPhotos.mTracker.dispatch();
	}
    

	@Override
	protected void onResume() {
		super.onResume();
		// Storage is checked again on every resume, since it can be unmounted while the activity
		// is in the background.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.alert_dialog_storage_not_mounted_title);
			dialog.setMessage(R.string.alert_dialog_storage_not_mounted_message);
			dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
				}
			});
			dialog.show();
		} else {
			// The first resume binds; later resumes reuse the binding to ask for the list-sync
			// time and reset the sync alarm, with replies arriving in IncomingHandler.
			if (!mIsBound) {
				doBindSyncService();
			} else {
				checkIfListUpdated();
				resetSyncAlarm();
			}
			if (mGridView != null) {
				mGridView.onResume();
			}
		}
	}
    
    
	/**
	 * Bottom buttons get both listeners (tab switching plus scroll-to-top); top tabs only need
	 * checked-change.
	 */
	private void setupListeners() {
		
		mCameraButton.setOnClickListener(this);
		mLightboxButton.setOnCheckedChangeListener(this);
		mLightboxButton.setOnClickListener(this);
		mCameraRollButton.setOnCheckedChangeListener(this);
		mCameraRollButton.setOnClickListener(this);
		mMyLightboxTabButton.setOnCheckedChangeListener(this);
		mPopularTabButton.setOnCheckedChangeListener(this);
		mPhotoOfMeTabButton.setOnCheckedChangeListener(this);
		mNewsTabButton.setOnCheckedChangeListener(this);
		mMyFeedTabButton.setOnCheckedChangeListener(this);
		mResyncButtonMain.setOnClickListener(this);
		mResyncButtonCameraRoll.setOnClickListener(this);
		
		// setEmptyGridMessage may later replace this with a listener that opens Connect.
		mEmptyGridButton.setOnClickListener(this);
	}
	
	private GLGridView.OnNumGridItemsChangedListener mOnNumGridItemsChangedListener = new GLGridView.OnNumGridItemsChangedListener() {
		
		@Override
		public void onNumGridItemsChanged(int numItems) {
			
			// Posted so the message update runs on the handler's thread whatever thread reports
			// the new count.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					setEmptyGridMessage();
				}
			});
		}
	};
	
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			// Posted so the grid recomputes its dimensions after the current layout pass has
			// finished.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mGridView.reinitGridDimensions();
				}
			});
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled = false;
		// The hardware camera key opens the capture screen just like the camera button; other keys
		// get default handling.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			startTakePhoto();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;

	}

	private void startTakePhoto() {
		
		Intent intent = new Intent(this, TakePhoto.class);
		intent.setAction("com.velvevex.android.photos.LIGHTBOX_ACTION_IMAGE_CAPTURE");
		
        // Request code 3 routes the result to the first branch of onActivityResult.
        startActivityForResult(intent, 3);
	}
	
	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == mCameraButton.getId()) {
			LightboxPhotos.mTracker.trackEvent("Bottom Bar", "Click", "Camera", 0);
			startTakePhoto();
		} else if (id == mLightboxButton.getId()) {
			// Tapping the bottom tab that is already selected scrolls to the top; a tap that just
			// switched tabs finds the flag set by onCheckedChanged and skips the scroll once.
			if (!mBottomTabChanged) {
				mGridView.scrollToTop();
			}
			mBottomTabChanged = false;
		} else if (id == mCameraRollButton.getId()) {
			if (!mBottomTabChanged) {
				mGridView.scrollToTop();
			}
			mBottomTabChanged = false;
		} else if (id == mResyncButtonMain.getId() || id == mResyncButtonCameraRoll.getId()) {
			LightboxPhotos.mTracker.trackEvent("Top Bar", "Click", "Sync", 0);
			startSyncService(PhotoSync.MODE_FULL);
		} else if  (id == mEmptyGridButton.getId()) {
			LightboxPhotos.mTracker.trackEvent("Empty Grid", "Click", "Import", 0);
			startImportActivity();
		}
	}
	
	private void updateGrids() {
		// Does nothing until initGrids has created the grid.
		if (mGridView != null) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Each list is reloaded and sent as soon as it is ready, so grids fill one by
					// one in the order popular, feed, own photos, news; the final refreshAll is
					// posted to the same handler and so runs after all four updates.
					mApplication.getPopularPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
						
						@Override
						public void onPhotosReadyCallback(ArrayList<Photo> popularPhotos) {
							ArrayList<GLPhoto> sources = extractThumbSources(popularPhotos);
							Message msg = Message.obtain();
							msg.arg1 = MESSAGE_ARG_UPDATE_GRID_0;
							msg.obj = sources;
							mHandler.sendMessage(msg);
							
							mApplication.getFriendPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
								
								@Override
								public void onPhotosReadyCallback(ArrayList<Photo> friendsPhotos) {
									ArrayList<GLPhoto> sources = extractThumbSources(friendsPhotos);
									Message msg = Message.obtain();
									msg.arg1 = MESSAGE_ARG_UPDATE_GRID_1;
									msg.obj = sources;
									mHandler.sendMessage(msg);
									
									mApplication.getUserPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
										
										@Override
										public void onPhotosReadyCallback(ArrayList<Photo> userPhotos) {
											ArrayList<GLPhoto> sources = extractThumbSources(userPhotos);
											Message msg = Message.obtain();
											msg.arg1 = MESSAGE_ARG_UPDATE_GRID_2;
											msg.obj = sources;
											mHandler.sendMessage(msg);
											
											mApplication.getNewsPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
												
												@Override
												public void onPhotosReadyCallback(ArrayList<Photo> newsPhotos) {
													ArrayList<GLPhoto> sources = extractThumbSources(newsPhotos);
													Message msg = Message.obtain();
													msg.arg1 = MESSAGE_ARG_UPDATE_GRID_3;
													msg.obj = sources;
													mHandler.sendMessage(msg);
													mHandler.post(new Runnable() {
														@Override
														public void run() {
															mGridView.refreshAll();
														}
													});
												}
											});
										}
									});
								}
							});
						}
					});
				}
			});
			thread.start();
		}
	}
	
	private void updateCameraRollGrid() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Reloads only the user's own photos, swaps them into grid 2 and then starts an
				// upload sync.
				mApplication.getUserPhotos(true, new LightboxPhotos.OnPhotosReadyCallback() {
					
					@Override
					public void onPhotosReadyCallback(ArrayList<Photo> photos) {
						ArrayList<GLPhoto> sources = extractThumbSources(photos);
						Message msg = Message.obtain();
						msg.arg1 = MESSAGE_ARG_UPDATE_GRID_2; //2 is camera roll grid
						msg.obj = sources;
						mHandler.sendMessage(msg);
						startSyncService(PhotoSync.MODE_UPLOAD);
					}
				});
			}
		});
		thread.start();
	}
	
	private void importPhotos() {
		updateCameraRollGrid();
		// The message is hidden right away rather than waiting for the reload to report a count.
		mEmptyGridMessage.setVisibility(View.GONE);
	}
	
	private void onListSyncDone() {

		updateGrids();
	}
	
	private void onSyncDone() {
		
		if (mResyncButtonMain != null) {
			// Both resync buttons are enabled again before the grids reload.
			mResyncButtonMain.setEnabled(true);
		}
		if (mResyncButtonCameraRoll != null) {
			mResyncButtonCameraRoll.setEnabled(true);
		}
		updateGrids();
	}
	
	/**
	 * True only when bindService succeeded; mService is non-null only between onServiceConnected
	 * and onServiceDisconnected, and every sender checks both.
	 */
	private boolean mIsBound;
	private Messenger mService = null;
	/**
	 * Passed as replyTo so the service's replies land in IncomingHandler; it is built during
	 * construction on the main thread, so replies are handled there.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	private ServiceConnection mServiceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        mService = new Messenger(service);
	        try {
	            // Registration failures are ignored; the activity then receives no replies.
	            Message msg = Message.obtain(null, PhotoSync.MSG_REGISTER_CLIENT); //register client
	            msg.replyTo = mMessenger;
	            mService.send(msg);   
	        } catch (RemoteException e) {}
	        
	        // Both resync buttons are disabled until the MSG_IS_SYNCING reply says whether a sync
	        // is running.
	        if (mResyncButtonCameraRoll != null) {
	        	mResyncButtonCameraRoll.setEnabled(false);
			}
			if (mResyncButtonMain != null) {
				mResyncButtonMain.setEnabled(false);
			}
			
			setSyncButtons();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        mService = null;
	    }
	};
	
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PhotoSync.MSG_SET_VALUE: //sync done
            	// MSG_SET_VALUE carries in arg1 which kind of sync finished: a list-only sync just
            	// reloads grids, a full sync also re-enables the resync buttons.
            	if (msg.arg1 == PhotoSync.MSG_LIST_SYNC_DONE) {
            		onListSyncDone();
            	} else if (msg.arg1 == PhotoSync.MSG_SYNC_DONE) {
            		onSyncDone();
            	}
                break;
            case PhotoSync.MSG_IS_SYNCING: //set sync buttons
            	// arg1 of 1 disables both resync buttons; any other value enables them.
            	if (msg.arg1 == 1) {
            		if (mResyncButtonCameraRoll != null) {
					mResyncButtonCameraRoll.setEnabled(false);
				}
				if (mResyncButtonMain != null) {
					mResyncButtonMain.setEnabled(false);
				}
            	} else {
            		if (mResyncButtonCameraRoll != null) {
            				mResyncButtonCameraRoll.setEnabled(true);
            		}
            		if (mResyncButtonMain != null) {
            				mResyncButtonMain.setEnabled(true);
            		}
            	}
            	break;
            case PhotoSync.MSG_LIST_SYNC_TIME: //list sync time
            	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            	long lastTime = settings.getLong(PREFS_LIST_SYNC_TIME, 0);
            	// The service splits the timestamp across arg1 and arg2; Maths.combineIntsToLong
            	// joins them back.
            	long syncLastTime = Maths.combineIntsToLong(msg.arg1, msg.arg2);
            	// A stored 0 means no time yet. With a stored 1000, an incoming 1500 is saved and
            	// triggers a reload, while an incoming 1000 changes nothing.
            	if (lastTime == 0 || syncLastTime > lastTime) {
            		SharedPreferences.Editor editor = settings.edit();
            		editor.putLong(PREFS_LIST_SYNC_TIME, syncLastTime);
            		editor.commit();
            		updateGrids();
            	}
            	break;
            default:
                super.handleMessage(msg);
            }
        }
    }
	
    private void doBindSyncService() {
    	Intent syncIntent = new Intent(getApplicationContext(), PhotoSync.class);
        // BIND_AUTO_CREATE creates the service if it is not running; mIsBound records whether the
        // bind took.
        mIsBound = bindService(syncIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void doUnbindSyncService() {
        if (mIsBound) {
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, PhotoSync.MSG_UNREGISTER_CLIENT); //unregister client
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {}
            }
            unbindService(mServiceConnection);
            mIsBound = false;
        }
    }
    
    private void startSyncService(int mode) {
    	Intent syncIntent = new Intent(getApplicationContext(), PhotoSync.class);
    	syncIntent.putExtra(PhotoSync.EXTRA_MODE, mode);
    	// Only full syncs are marked manual; upload syncs are not.
    	if (mode == PhotoSync.MODE_FULL) {
    		syncIntent.putExtra(PhotoSync.EXTRA_IS_MANUAL, true);
    	} else {
    		syncIntent.putExtra(PhotoSync.EXTRA_IS_MANUAL, false);
    	}
    	startService(syncIntent);
		// Only sends a message, so it is safe to call from the worker threads that start uploads;
		// the buttons change when the reply arrives.
		setSyncButtons();
		LightboxPhotos.mTracker.dispatch();
    }
    
    private void setSyncButtons() {
    	// When not bound or not yet connected the query is dropped; onServiceConnected asks again.
    	if (mIsBound && mService != null) {
	        try {
	        	Message msg = Message.obtain(null, PhotoSync.MSG_IS_SYNCING);
	            msg.replyTo = mMessenger;
	            mService.send(msg);   
	        } catch (RemoteException e) {}
        }
    }
    
    private void checkIfListUpdated() {
    	// Same bound-and-connected guard; onResume relies on this being a silent no-op before the
    	// service connects.
    	if (mIsBound && mService != null) {
	        try {
	        	Message msg = Message.obtain(null, PhotoSync.MSG_LIST_SYNC_TIME);
	            msg.replyTo = mMessenger;
	            mService.send(msg);   
	        } catch (RemoteException e) {}
        }
    }
	
	private void resetSyncAlarm() {
		if (mIsBound && mService != null) {
	        try {
	        	Message msg = Message.obtain(null, PhotoSync.MSG_RESET_SYNC_ALARM);
	            msg.replyTo = mMessenger;
	            mService.send(msg);   
	        } catch (RemoteException e) {}
        }
	}
    
	
	
	private void logout() {
		
		// Local caches and user data are cleared before the service is told, and the logout
		// message carries no replyTo.
		mApplication.clearCachedPhotoLists();
		LightboxPhotos app = (LightboxPhotos) getApplication();
		app.clearUser();
		if (mIsBound && mService != null) {
			try {
				Message msg = Message.obtain(null, PhotoSync.MSG_LOGOUT);
	            mService.send(msg);
		    } catch (RemoteException e) {}
		}
		
		Intent intent = new Intent(this, LoginOrRegister.class);
		startActivity(intent);
		// Finishing leads to onDestroy, which unbinds from the service.
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Unchecking events are ignored; only the newly checked button acts.
		if (buttonView == mLightboxButton) {
			if (isChecked) {
				// Top bar child 0 holds the lightbox tabs, child 1 the camera-roll bar.
				mTopBarSwitcher.setDisplayedChild(0);
				// Returning to the lightbox restores whichever top tab was last checked.
				if (mPopularTabButton.isChecked()) {
					setCurrentGrid(GRID_ID_POPULAR);
				} else if (mMyLightboxTabButton.isChecked()) {
					setLowerTabState(LOWER_BAR_STATE_MY_LIGHTBOX);
					setCurrentGrid(GRID_ID_FEED);
				} else if (mNewsTabButton.isChecked()) {
					setCurrentGrid(GRID_ID_NEWS);
					setLowerTabState(LOWER_BAR_STATE_TRENDS);
				}
				// Marks the change so the click that follows does not scroll to top.
				mBottomTabChanged = true;
				setEmptyGridMessage();
				LightboxPhotos.mTracker.trackEvent("Bottom Bar", "Click", "Lightbox", 0);
			}
			
		} else if (buttonView == mCameraRollButton) {
			if (isChecked) {
				mTopBarSwitcher.setDisplayedChild(1);
				setLowerTabState(LOWER_BAR_STATE_NONE);
				setCurrentGrid(GRID_ID_CAMERA_ROLL);
				mBottomTabChanged = true;
				setEmptyGridMessage();
				LightboxPhotos.mTracker.trackEvent("Bottom Bar", "Click", "Camera Roll", 0);
			}
		} else if (buttonView == mPopularTabButton) {
			if (isChecked) {
				setCurrentGrid(GRID_ID_POPULAR);
				setLowerTabState(LOWER_BAR_STATE_NONE);
				LightboxPhotos.mTracker.trackEvent("Top Bar", "Click", "Popular", 0);
			}
		} else if (buttonView == mMyLightboxTabButton) {
			if (isChecked) {
				setLowerTabState(LOWER_BAR_STATE_MY_LIGHTBOX);
				setCurrentGrid(GRID_ID_FEED);
				setEmptyGridMessage();
				LightboxPhotos.mTracker.trackEvent("Top Bar", "Click", "My Lightbox", 0);
			}
		} else if (buttonView == mNewsTabButton) {
			if (isChecked) {
				setCurrentGrid(GRID_ID_NEWS);
				setLowerTabState(LOWER_BAR_STATE_TRENDS);
				LightboxPhotos.mTracker.trackEvent("Top Bar", "Click", "News", 0);
			}
		}
	}
	
	private void setEmptyGridMessage() {
		
		// Popular never shows the message; the other grids show it only when the current grid has
		// no items.
		int id = mGridView.getCurrentGrid();
		int numItems = mGridView.getNumItems();
		
		if (numItems <= 0 && id != GRID_ID_POPULAR) {
			switch (id) {
				case GRID_ID_FEED:
					// With a connected account the feed may still be filling, so a spinner shows
					// while PhotoSync reports syncing; without one the button offers to connect.
					if (mApplication.isConnectedToFacebook() || mApplication.isConnectedToTwitter()) {
						mEmptyGridMessageText.setText(R.string.txt_empty_feed_connected);
						mEmptyGridButton.setVisibility(View.GONE);
						
						if (PhotoSync.isSyncing()) {
							mEmptyGridSpinner.setVisibility(View.VISIBLE);
						} else {
							mEmptyGridSpinner.setVisibility(View.INVISIBLE);
						}
					} else {
						mEmptyGridMessageText.setText(R.string.txt_empty_feed_not_connected);
						mEmptyGridButton.setText(getString(R.string.btn_txt_connect));
						mEmptyGridButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Main.this, Connect.class);
								// Request 1 starts a full sync when Connect returns RESULT_OK.
								startActivityForResult(intent, 1);
							}
						});
						mEmptyGridButton.setVisibility(View.VISIBLE);
						mEmptyGridSpinner.setVisibility(View.INVISIBLE);
					}
					mEmptyGridMessage.setVisibility(View.VISIBLE);
					break;
				case GRID_ID_CAMERA_ROLL:
					mEmptyGridMessageText.setText(R.string.txt_empty_camera_roll);
					mEmptyGridButton.setVisibility(View.INVISIBLE);
					mEmptyGridSpinner.setVisibility(View.INVISIBLE);
					mEmptyGridMessage.setVisibility(View.VISIBLE);
					break;
				case GRID_ID_NEWS:
					
					// Shown when mTrends is null or non-empty; an empty array hides the message.
					if (mTrends == null || mTrends.length > 0) {
						mEmptyGridMessageText.setText(R.string.txt_empty_trends);
						mEmptyGridButton.setVisibility(View.GONE);
						
						if (PhotoSync.isSyncing()) {
							mEmptyGridSpinner.setVisibility(View.VISIBLE);
						} else {
							mEmptyGridSpinner.setVisibility(View.INVISIBLE);
						}
						mEmptyGridMessage.setVisibility(View.VISIBLE);
					} else {
						mEmptyGridMessage.setVisibility(View.GONE);
					}
					break;
				default:
					// Any other id returns without changing the message's visibility.
					return;
			}
		} else {
			mEmptyGridMessage.setVisibility(View.GONE);
		}
	}
	
	private void setCurrentGrid(int id) {
		// The empty-grid message depends on which grid is current, so it is recomputed after every
		// switch.
		mGridView.setCurrentGrid(id);
		setEmptyGridMessage();
	}

	private void setLowerTabState(int state) {
		if (state == LOWER_BAR_STATE_NONE) {
			mLowerTopBarFlipper.setDisplayedChild(0);
		} else if (state == LOWER_BAR_STATE_MY_LIGHTBOX) {
			mLowerTopBarFlipper.setDisplayedChild(0);
		} else if (state == LOWER_BAR_STATE_TRENDS) {
			mLowerTopBarFlipper.setDisplayedChild(0);
		}
	}
	
	//change the top row of grid view so that it can accommodate the scrolling grid bar when the top tab is visible
	private void setGridTop() {
		// Child 0 puts the grid at the top; children 1 and 2 shift it down by the flipper's height
		// so the first row sits below the bar; any other index leaves the offset unchanged.
		int child = mLowerTopBarFlipper.getDisplayedChild();
		switch (child) {
		case 0:
			mGridView.changeTop(0);
			break;
		case 1:
			mGridView.changeTop(mLowerTopBarFlipper.getHeight());
			break;
		case 2:
			mGridView.changeTop(mLowerTopBarFlipper.getHeight());
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuItem menuSlideshow = menu.add(0, MENU_SLIDESHOW, 0, R.string.slideshow);
		menuSlideshow.setIcon(R.drawable.ic_menu_slideshow);
		menuSlideshow.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// The slideshow shows the same source as the grid currently visible.
				int gridId = mGridView.getCurrentGrid();
				if(gridId == GRID_ID_POPULAR) {
					Intent intent = new Intent(Main.this, SlideShowActivity.class);
					intent.putExtra("PhotoSource", PHOTOS_POPULAR);
					startActivity(intent);
				} else if(gridId == GRID_ID_FEED) {
					Intent intent = new Intent(Main.this, SlideShowActivity.class);
					intent.putExtra("PhotoSource", PHOTOS_FRIENDS);
					startActivity(intent);
				} else if(gridId == GRID_ID_CAMERA_ROLL) {
					Intent intent = new Intent (Main.this, SlideShowActivity.class);
					intent.putExtra("PhotoSource", PHOTOS_BY_ME);
					startActivity(intent);
				} else if(gridId == GRID_ID_NEWS) {
					Intent intent = new Intent(Main.this, SlideShowActivity.class);
					intent.putExtra("PhotoSource", PHOTOS_NEWS);
					startActivity(intent);
				}
				return true;
			}
		});
		
		MenuItem menuSettings = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		menuSettings.setIcon(R.drawable.ic_menu_preferences);
		menuSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				Intent settings = new Intent(Main.this, Settings.class);
				// Request 6 routes logout or import results back to onActivityResult.
				startActivityForResult(settings, 6);
				return true;
			}
		});
		
		// The debug item is added only when development features are enabled.
		if (LightboxPhotos.ENABLE_DEV_FEATURES) {
			MenuItem menuDebug = menu.add(0, MENU_DEBUG, 0, R.string.debug);
			menuDebug.setIcon(R.drawable.ic_menu_debug);
			menuDebug.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					startActivity(new Intent(Main.this, Debug.class));
					return true;
				}
			});
		}
		
		return true;
	}
	
	private class TrendsGalleryAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private int mSize;
		
		/**
		 * A count of Integer.MAX_VALUE with positions taken modulo the trend count makes the
		 * gallery seem endless; mTrends must be non-null and non-empty when the gallery asks for
		 * items.
		 */
		public TrendsGalleryAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
			mSize = Integer.MAX_VALUE;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Object getItem(int position) {
			// With three trends, position 7 gives 7 % 3 = 1, the second trend.
			return mTrends[position % mTrends.length];
		}

		@Override
		public long getItemId(int position) {
			return position % mTrends.length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			TextView textView;

			if (convertView == null) {
				// Inflated without a parent; recycled views are reused as they are and only their
				// text is replaced.
				textView = (TextView) mInflater.inflate(R.layout.trends_gallery_item, null);
			} else {
				textView = (TextView)convertView;
			}
			
			String text = (String)getItem(position);
			textView.setText(text);

			return textView;
		}
	}
	
	private void startImportActivity() {
		// Request 5 refreshes the camera roll when ImportPhotos returns RESULT_OK.
		startActivityForResult(new Intent(getApplicationContext(), ImportPhotos.class), 5);
	}
	
}
