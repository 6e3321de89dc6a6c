/*
 * Lets a logged-in user preview photo filters on a private copy of an incoming image, then save
 * the result and pass it to TagPhoto or back to a camera caller. onCreate copies the image from a
 * view intent, a share intent or an "original" extra into a new file. After the first layout it
 * decodes a screen-sized bitmap, which arrives on the main thread through mHandler, is rotated per
 * EXIF and scaled, and then drives the filter picker and buttons. The native PhotoFilters buffer
 * holds one image at a time and is shared by the thumbnail thread and the filter threads under
 * mFilterLock, with mIsThumbInNativeMemory recording which image it holds.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.bitmapprovider.BitmapProvider;
import com.velvevex.android.lib.imageprocessing.PhotoFilters;
import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.migration.FileUtil;
import com.velvevex.android.photos.services.PhotoSync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Filter extends Activity {

	/**
	 * Values of Message.arg1 that tell mHandler which kind of message it received.
	 */
	private static final int MESSAGE_ARG_CANCEL_DIALOG = 0;
	private static final int MESSAGE_ARG_ORIGINAL_BITMAP_LOADED = 1;

	private static final String TAG = "Filter";

	/**
	 * Filter type from sFilterList that was applied last, sent to TagPhoto as "filterType"; stays
	 * 0 until the user picks a filter.
	 */
	private int mCurrentFilterType = 0;

	/**
	 * mDialog is shown while saving and mProgressDialog while a filter is applied; onPause cancels
	 * both.
	 */
	private ProgressDialog mDialog;
	ProgressDialog mProgressDialog;

	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the activity, the
	 * main thread. Worker threads send messages here so that dialogs and views are touched only on
	 * that thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.arg1 == MESSAGE_ARG_CANCEL_DIALOG) {
				if (mDialog.isShowing())
					mDialog.cancel();
				return true;
			} else if (msg.arg1 == MESSAGE_ARG_ORIGINAL_BITMAP_LOADED) {
				// Bitmap decoded by BitmapProvider, handed over here so that originalBitmapLoaded
				// runs on the main thread.
				Bitmap origBitmap = (Bitmap) msg.obj;
				originalBitmapLoaded(origBitmap);
				return true;
			} else {
				return false;
			}
		}
	});

	/**
	 * Global layout fires many times, and this flag makes the bitmap decode start only once.
	 */
	private boolean mIsImageDataInitialised;
	private ImageView mImageView;
	/**
	 * Screen-sized working bitmap. Filters write their output into it in place, so after a filter
	 * is applied it holds filtered pixels, and saving compresses whatever it holds at that moment.
	 */
	private Bitmap mOriginalBitmap;

	/**
	 * Guards the single native image buffer and mIsThumbInNativeMemory across the thumbnail
	 * thread, the filter threads and freeUpMemory.
	 */
	private Object mFilterLock = new Object();

	private Gallery mFilterPickerGallery;
	private ListView mFilterPickerList;

	/** filter types passed to applyFilter, in the order of sFilterNames */
	private static int[] sFilterList = { 0, 1, 2, 6, 10, 5, 3, 4, 7, 8, 9 };

	/**
	 * Indexed like sFilterList: position 3 is "Lomo", which maps to type 6, and applyFilter builds
	 * it with nativeCreateLomo(0.75f, 0.75f, 0.75f).
	 */
	private static String[] sFilterNames = { "Original", "Instafix", "B&W",
			"Lomo", "Portia", "Retro", "Sepia", "Cyano", "Redscale", "XPro",
			"Fisheye" };

	/**
	 * Static, so the thumbnails outlive an activity instance. Index 0 is the unfiltered resized
	 * copy and index i holds the thumbnail for sFilterList[i]. The list is filled by createThumbs
	 * and cleared on save, discard and back.
	 */
	private static List<Bitmap> sFilterThumbs = Collections
			.synchronizedList(new ArrayList<Bitmap>());
	/**
	 * Thumbnail thread; createThumbs will not start a second one while this one is alive.
	 */
	private static Thread sThread = null;

	private Button mSaveButton;
	private Button mDiscardButton;

	/**
	 * Private copy of the photo, made in onCreate or passed in by the caller. The back and discard
	 * paths delete it.
	 */
	private String mOriginalPath;
	/**
	 * Set when saving: either the original path itself or a file of the same name in
	 * FileUtil.PHOTO_TEMP_DIRECTORY.
	 */
	private String mFilteredPath;

	/** row index passed by the caller, -1 if none */
	private int mRowIndex;

	/**
	 * True while the native buffer holds the 256-pixel-high thumbnail source instead of
	 * mOriginalBitmap. Any code that needs the other image must reload it before filtering.
	 */
	private boolean mIsThumbInNativeMemory = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LightboxPhotos app = (LightboxPhotos) getApplication();
		// Without a logged-in user the activity goes to the login screen and finishes before any
		// view or file is set up.
		if (!app.isUserLoggedIn()) {
			Intent intent = new Intent(getApplicationContext(),
					LoginOrRegister.class);
			startActivity(intent);
			finish();
		} else {

			Intent intent = getIntent();
			// The EXTERNAL_CONTENT_URI scheme is "content", so content URIs are streamed into a
			// new file. Any other URI is treated as a file path and copied.
			if (isViewIntent()) {
				if (intent.getData().toString()
						.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
								.getScheme())) {

					Uri uri = intent.getData();

					try {
						InputStream is = getContentResolver().openInputStream(
								uri);
						mOriginalPath = FileUtil
								.generateUniqueOriginalFilename();
						FileUtil.writeInputStreamToFile(is, mOriginalPath,
								null);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						finish();
						return;
					}

				} else {
					String filepath = intent.getData().getPath();
					// Refuses to copy anything inside this app's own data directory.
					if (isInAppDataDir(filepath)) {
						finish();
						return;
					}
					mOriginalPath = FileUtil.generateUniqueOriginalFilename();
					FileUtil.copyfile(new File(filepath), new File(
							mOriginalPath));
				}
				// -1 tells TagPhoto that no caller row is involved.
				mRowIndex = -1;
			} else if (isShareIntent()) {
				// A share intent must carry EXTRA_STREAM, or the activity finishes.
				Bundle extras = intent.getExtras();
				if (extras == null) {
					finish();
					return;
				}
				if (!extras.containsKey(Intent.EXTRA_STREAM)) {
					finish();
					return;
				}
				Uri sourceUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				if (intent.getType().startsWith("image/")) {
					if (sourceUri.getScheme().equals("content")) {
						try {
							initFromContentUri(this, sourceUri);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							finish();
							return;
						}
					} else if (sourceUri.getScheme().equals("file")) {
						initFromFile(this, sourceUri);
					}
					mRowIndex = -1;
				}
			} else {
				// Launched from inside the app, the caller supplies both the file path and the row
				// index.
				mOriginalPath = intent.getStringExtra("original");
				mRowIndex = intent.getIntExtra("rowIndex", -1);
			}

			setContentView(R.layout.filter_layout);

			mImageView = (ImageView) findViewById(R.id.image_view_photo);

			// The ImageView has zero size until it is laid out, and the decode needs its height,
			// so the work waits for the first global layout.
			ViewTreeObserver observer = mImageView.getViewTreeObserver();
			mIsImageDataInitialised = false;
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (!mIsImageDataInitialised) {
						mIsImageDataInitialised = true;
						initOriginalBitmap();
					}
				}
			});

		}
	}

	@Override
	public void finish() {
		// Every finish path of a view-intent launch starts the PhotoSync service.
		if (isViewIntent()) {
			Intent intent = new Intent(getApplicationContext(),
					PhotoSync.class);
			startService(intent);
		}
		super.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mDialog != null && mDialog.isShowing())
			mDialog.cancel();

		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	private boolean isViewIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		return Intent.ACTION_VIEW.equals(action);
	}

	private boolean isShareIntent() {
		Intent intent = getIntent();
		String action = intent.getAction();
		return Intent.ACTION_SEND.equals(action);
	}

	/**
	 * Canonical paths resolve "..", so a path like dataDir + "/../" + its own folder name + "/x"
	 * still counts as inside. The separator suffix keeps a sibling folder whose name merely starts
	 * with the data folder's name from matching. A null path gives false; an IOException gives
	 * true, so the file is refused.
	 */
	private boolean isInAppDataDir(String filepath) {
		if (filepath == null) {
			return false;
		}
		try {
			String dataDir = new File(getApplicationInfo().dataDir)
					.getCanonicalPath();
			String path = new File(filepath).getCanonicalPath();
			return path.equals(dataDir)
					|| path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Throws IllegalArgumentException instead of copying when the file lies in the app data
	 * directory.
	 */
	private void initFromFile(Context context, Uri uri) {
		String filepath = uri.getPath();
		if (isInAppDataDir(filepath)) {
			throw new IllegalArgumentException("File " + uri
					+ " cannot be opened.");
		}
		mOriginalPath = FileUtil.generateUniqueOriginalFilename();
		FileUtil.copyfile(new File(filepath), new File(mOriginalPath));
	}

	/**
	 * The query must return exactly one row. For an authority starting with "mms" the path comes
	 * from column "fn", otherwise from the DATA column. The finally block closes the cursor even
	 * when one of these checks throws.
	 */
	private void initFromContentUri(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();

		Cursor c = cr.query(uri, null, null, null, null);
		if (c == null) {
			throw new IllegalArgumentException("Query on " + uri
					+ " returns null result.");
		}

		try {
			if ((c.getCount() != 1) || !c.moveToFirst()) {
				throw new IllegalArgumentException("Query on " + uri
						+ " returns 0 or multiple rows.");
			}

			String filepath;
			if (uri.getAuthority().startsWith("mms")) {
				filepath = c.getString(c.getColumnIndexOrThrow("fn"));
			} else {
				filepath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
			}

			if (isInAppDataDir(filepath)) {
				throw new IllegalArgumentException("Query on " + uri
						+ " returns a file that cannot be opened.");
			}

			mOriginalPath = FileUtil.generateUniqueOriginalFilename();
			FileUtil.copyfile(new File(filepath), new File(mOriginalPath));
		} finally {
			c.close();
		}
	}

	// Pass original and filtered absolute paths to TagPhoto
	private void startTagActivity() {
		// Start Tag activity
		Intent intent = new Intent(Filter.this, TagPhoto.class);
		// TagPhoto reads these extras; request code 2 is matched in onActivityResult.
		intent.putExtra("original", mOriginalPath);
		intent.putExtra("filtered", mFilteredPath);
		intent.putExtra("filterType", mCurrentFilterType);
		intent.putExtra("rowIndex", mRowIndex);
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from TagPhoto other than cancel is passed up and this activity closes. A
		// cancel keeps the user here to choose another filter.
		if (requestCode == 2) {
			if (resultCode != RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back returns result code 4, deletes both file copies, clears the static thumbnails
			// so the next instance rebuilds them, and releases the native buffer.
			setResult(4);
			FileUtil.deleteFile(mOriginalPath);
			if (mFilteredPath != null && mFilteredPath.length() > 0) {
				if (FileUtil.fileExists(mFilteredPath)) {
					FileUtil.deleteFile(mFilteredPath);
				}
			}
			sFilterThumbs.clear();
			freeUpMemory();
			finish();
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Releases native memory before decoding. The view height is passed for both target
	 * dimensions. Only a RESULT_CODE_OK result is forwarded; on any other result the picker and
	 * buttons are never set up.
	 */
	private void initOriginalBitmap() {
		freeUpMemory();

		BitmapProvider p = BitmapProvider.getIntance();
		p.decodeApproxResizedFile(mOriginalPath, mImageView.getHeight(),
				mImageView.getHeight(),
				new BitmapProvider.OnBitmapReadyCallback(5) {

					@Override
					public void onBitmapReady(Bitmap origBitmap, int result) {
						if (result == BitmapProvider.RESULT_CODE_OK) {

							Message msg = Message.obtain();
							msg.arg1 = MESSAGE_ARG_ORIGINAL_BITMAP_LOADED;
							msg.obj = origBitmap;
							mHandler.sendMessage(msg);
						}
					}
				});
	}

	/**
	 * Rotates by the EXIF angle and recycles the decoded bitmap only when createBitmap returned a
	 * different object. If EXIF cannot be read, the bitmap stays unrotated.
	 */
	private void originalBitmapLoaded(Bitmap origBitmap) {

		try {
			// Orient the bitmap, if needed, for the camera image
			ExifInterface exif = new ExifInterface(mOriginalPath);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			int rotateBy;

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotateBy = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotateBy = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotateBy = 270;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			default:
				rotateBy = 0;
				break;
			}

			if (rotateBy != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotateBy);

				Bitmap rotatedBitmap = Bitmap.createBitmap(origBitmap, 0, 0,
						origBitmap.getWidth(), origBitmap.getHeight(), matrix,
						false);
				if (rotatedBitmap != origBitmap && rotatedBitmap != null) {
					origBitmap.recycle();
					origBitmap = rotatedBitmap;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		// Fits the width first and falls back to height. In a 480x800 view, a 1000x750 bitmap gets
		// scale 0.48 and becomes 480x360. A 600x1200 bitmap would be 960 high at 0.8, which is
		// over 800, so the scale becomes 0.667 and it becomes 400x800.
		float scale = mImageView.getWidth() / (float) origBitmap.getWidth();
		if (((float) origBitmap.getHeight()) * scale > mImageView.getHeight()) {
			scale = mImageView.getHeight() / (float) origBitmap.getHeight();
		}

		mOriginalBitmap = Bitmap.createScaledBitmap(origBitmap,
				(int) ((float) origBitmap.getWidth() * scale),
				(int) ((float) origBitmap.getHeight() * scale), true);
		if (mOriginalBitmap != origBitmap) {
			origBitmap.recycle();
		}

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int dx = display.getWidth();
		int dy = display.getHeight();
		// In a portrait display a landscape bitmap is centred and a portrait one is aligned to the
		// end; a landscape display does the reverse.
		if (dy > dx) {
			if (mOriginalBitmap.getWidth() > mOriginalBitmap.getHeight()) {
				mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else {
				mImageView.setScaleType(ImageView.ScaleType.FIT_END);
			}
		} else {
			if (mOriginalBitmap.getWidth() > mOriginalBitmap.getHeight()) {
				mImageView.setScaleType(ImageView.ScaleType.FIT_END);
			} else {
				mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		}

		mImageView.setImageBitmap(mOriginalBitmap);
		// Both steps read mOriginalBitmap, so they run only after it exists.
		initFilterPicker();
		initButtons();
	}

	private void initButtons() {
		mSaveButton = (Button) findViewById(R.id.btn_save);
		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The encode runs on a worker thread while this dialog shows; the dialog is closed
				// through mHandler.
				mDialog = new ProgressDialog(Filter.this);
				mDialog.setMessage(getString(R.string.dialog_message_saving));
				mDialog.show();

				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							File file = new File(mOriginalPath);
							String fileName = file.getName();
							Intent intent = getIntent();
							String action = intent.getAction();
							// Camera-capture actions overwrite the original file. Other actions
							// write a copy under the same file name in the temp directory.
							if (action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
									|| MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
								// Overwrite the original
								mFilteredPath = mOriginalPath;
							} else {
								// Save in the temp directory
								mFilteredPath = FileUtil.PHOTO_TEMP_DIRECTORY + fileName;
							}
							FileOutputStream fos = new FileOutputStream(
									mFilteredPath);
							// Writes the current, possibly filtered, mOriginalBitmap as JPEG at
							// quality 85.
							mOriginalBitmap.compress(
									Bitmap.CompressFormat.JPEG, 85, fos);
							fos.close();

							// The native buffer is no longer needed once the pixels are on disk.
							freeUpMemory();

							if (action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
									|| MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
								setResult(RESULT_OK);
								finish();
							} else {
								startTagActivity();
							}

							sFilterThumbs.clear();

							Message msg = Message.obtain();
							msg.arg1 = MESSAGE_ARG_CANCEL_DIALOG;
							mHandler.sendMessage(msg);

						} catch (FileNotFoundException e) {
							e.printStackTrace();
							onSaveFailed();
						} catch (IOException e) {
							e.printStackTrace();
							onSaveFailed();
						}
					}
				});
				t.start();
			}
		});

		mDiscardButton = (Button) findViewById(R.id.btn_discard);
		mDiscardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Discard releases native memory, deletes both copies, reports RESULT_CANCELED and
				// clears the shared thumbnails.
				freeUpMemory();
				FileUtil.deleteFile(mOriginalPath);
				if (mFilteredPath != null && mFilteredPath.length() > 0) {
					if (FileUtil.fileExists(mFilteredPath)) {
						FileUtil.deleteFile(mFilteredPath);
					}
				}
				setResult(Activity.RESULT_CANCELED);
				sFilterThumbs.clear();
				finish();
			}
		});
	}

	/**
	 * Called from the save thread, so the dialog is closed and the toast is shown through mHandler
	 * on the main thread.
	 */
	private void onSaveFailed() {
		Message msg = Message.obtain();
		msg.arg1 = MESSAGE_ARG_CANCEL_DIALOG;
		mHandler.sendMessage(msg);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Filter.this, R.string.photo_saving_failed,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Re-initialises the native buffer at 0x0 size. It takes mFilterLock so it cannot interleave
	 * with a load or a filter in progress.
	 */
	private void freeUpMemory() {
		synchronized (mFilterLock) {
			PhotoFilters.nativeInitMemory(0, 0);
			mIsThumbInNativeMemory = false;
		}
	}

	/**
	 * Callers also hold mFilterLock. The native buffer must hold an image of the same size as
	 * bitmapToProcess, because rows are copied by index over its full width and height. Type 0
	 * copies the stored original rows back, which undoes any filter. Other types build the filter
	 * natively and copy the processed rows. An unknown type leaves the bitmap untouched.
	 */
	private synchronized void applyFilter(int type, Bitmap bitmapToProcess) {
		switch (type) {
		case 0:
			setOriginalBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 1:
			PhotoFilters.nativeCreateInstafix();
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 2:
			PhotoFilters.nativeCreateBlackAndWhite();
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 3:
			PhotoFilters.nativeCreateSepia();
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 4:
			PhotoFilters.nativeCreateCyano();
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 5:
			PhotoFilters.nativeCreateRetro();
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 6:
			// Lomo
			PhotoFilters.nativeCreateLomo(0.75f, 0.75f, 0.75f);
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 7:
			// Redscale
			PhotoFilters.nativeCreateLomo(1.00f, 0.70f, 0.45f);
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 8:
			// XPro
			PhotoFilters.nativeCreateLomo(0.9f, 1.00f, 0.85f);
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 9:
			PhotoFilters.nativeCreateFisheye();
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		case 10:
			PhotoFilters.nativeCreateVintage();
			setProcessedBitmapPixelsFromNative(bitmapToProcess);
			break;
		}
	}

	/**
	 * Moves one row at a time through a single width-sized int buffer instead of a full-image
	 * array.
	 */
	private void setProcessedBitmapPixelsFromNative(Bitmap bitmapToProcess) {
		int width = bitmapToProcess.getWidth();
		int height = bitmapToProcess.getHeight();
		int[] rowPixelsBuffer = new int[width];

		for (int y = 0; y < height; ++y) {
			PhotoFilters.nativeGetProcessedRow(y, rowPixelsBuffer);
			bitmapToProcess.setPixels(rowPixelsBuffer, 0, width, 0, y, width, 1);
		}
	}

	private void setOriginalBitmapPixelsFromNative(Bitmap bitmapToProcess) {
		int width = bitmapToProcess.getWidth();
		int height = bitmapToProcess.getHeight();
		int[] rowPixelsBuffer = new int[width];

		for (int y = 0; y < height; ++y) {
			PhotoFilters.nativeGetOriginalRow(y, rowPixelsBuffer);
			bitmapToProcess.setPixels(rowPixelsBuffer, 0, width, 0, y, width, 1);
		}
	}

	/**
	 * Resizes the native buffer to this bitmap and pushes every row in, replacing whatever image
	 * it held before.
	 */
	private void setOriginalPixelsIntoNative(Bitmap bitmapToProcess) {
		int width = bitmapToProcess.getWidth();
		int height = bitmapToProcess.getHeight();

		PhotoFilters.nativeInitMemory(width, height);
		int[] rowPixelsBuffer = new int[bitmapToProcess.getWidth()];

		for (int y = 0; y < height; ++y) {
			bitmapToProcess
					.getPixels(rowPixelsBuffer, 0, width, 0, y, width, 1);
			PhotoFilters.nativeSetOriginalRow(rowPixelsBuffer);
		}
	}

	/**
	 * Sets up whichever of the gallery or the list layout is visible, and the gallery starts at
	 * position 2. Thumbnails start building, then the full bitmap is loaded into native memory.
	 * The same click listener is attached to both views.
	 */
	private void initFilterPicker() {

		mFilterPickerGallery = (Gallery) findViewById(R.id.filter_picker_gallery);
		mFilterPickerList = (ListView) findViewById(R.id.filter_picker_list);

		if (mFilterPickerGallery.getVisibility() == View.VISIBLE) {
			mFilterPickerGallery.setAdapter(new FilterAdapter());
			mFilterPickerGallery.setSelection(2);
		} else if (mFilterPickerList.getVisibility() == View.VISIBLE) {
			mFilterPickerList.setAdapter(new FilterAdapter());
		}

		createThumbs();

		synchronized (mFilterLock) {
			setOriginalPixelsIntoNative(mOriginalBitmap);
			mIsThumbInNativeMemory = false;
		}

		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					final int position, long id) {

				// getCount equals the array length, so the modulo only keeps a position inside the
				// arrays.
				mProgressDialog = ProgressDialog.show(Filter.this, "",
						"Applying " + sFilterNames[position % sFilterNames.length]
								+ " filter...", true);
				mProgressDialog.setCancelable(true);

				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// If the thumbnail thread last loaded its small image, the full bitmap is
						// reloaded first, because a filter works on whatever the native buffer
						// holds. The filter writes straight into mOriginalBitmap, and
						// postInvalidate redraws it from this worker thread.
						mCurrentFilterType = sFilterList[position
								% sFilterList.length];

						synchronized (mFilterLock) {
							if (mIsThumbInNativeMemory) {
								setOriginalPixelsIntoNative(mOriginalBitmap);
								mIsThumbInNativeMemory = false;
							}

							applyFilter(mCurrentFilterType, mOriginalBitmap);
						}

						mImageView.postInvalidate();

						mProgressDialog.dismiss();
					}
				});
				thread.start();
			}
		};

		mFilterPickerGallery.setOnItemClickListener(clickListener);
		mFilterPickerList.setOnItemClickListener(clickListener);
	}

	/**
	 * Does nothing while a thumbnail thread is running, or if the static list already has
	 * thumbnails.
	 */
	private void createThumbs() {
		if (sThread == null || !sThread.isAlive()) {

			if (!sFilterThumbs.isEmpty()) {
				return;
			}

			sThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Thumbnails are 256 high, with width from the aspect ratio: a 480x360 bitmap
					// gives a ratio of 0.75 and a width of 341.
					int thumbHeight = 256;
					float ratio = (float) mOriginalBitmap.getHeight()
							/ mOriginalBitmap.getWidth();
					int thumbWidth = (int) ((float) thumbHeight / ratio);
					Bitmap resizedBitmap = Bitmap.createScaledBitmap(
							mOriginalBitmap, thumbWidth, thumbHeight, true);

					synchronized (mFilterLock) {
						setOriginalPixelsIntoNative(resizedBitmap);
						mIsThumbInNativeMemory = true;
					}
					sFilterThumbs.add(resizedBitmap);

					for (int i = 1; i < sFilterList.length; ++i) {
						Bitmap thumb = Bitmap.createBitmap(thumbWidth,
								thumbHeight, resizedBitmap.getConfig());

						synchronized (mFilterLock) {
							// A filter click may have reloaded the full bitmap between two
							// thumbnails, so the thumbnail source is loaded again if needed.
							if (!mIsThumbInNativeMemory) {
								setOriginalPixelsIntoNative(resizedBitmap);
								mIsThumbInNativeMemory = true;
							}

							applyFilter(sFilterList[i], thumb);
						}

						sFilterThumbs.add(thumb);
						// Each finished thumbnail triggers a refresh of the picker on the main
						// thread.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								notifyDataSetChanged();
							}
						});
					}

					// Leaves the full bitmap in native memory so that the next filter click needs
					// no reload.
					synchronized (mFilterLock) {
						setOriginalPixelsIntoNative(mOriginalBitmap);
						mIsThumbInNativeMemory = false;
					}
				}
			});
			sThread.start();
		}
	}

	/**
	 * Refreshes the adapter of whichever picker view is visible; if neither is visible, nothing
	 * happens.
	 */
	private void notifyDataSetChanged() {
		FilterAdapter adapter = null;
		if (mFilterPickerGallery != null
				&& (mFilterPickerGallery.getVisibility() == View.VISIBLE)) {
			adapter = (FilterAdapter) mFilterPickerGallery.getAdapter();
		} else if (mFilterPickerList != null
				&& (mFilterPickerList.getVisibility() == View.VISIBLE)) {
			adapter = (FilterAdapter) mFilterPickerList.getAdapter();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The count is fixed at the number of filters even before their thumbnails exist, so the
	 * picker shows every name at once.
	 */
	private class FilterAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public FilterAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return sFilterList.length;
		}

		@Override
		public Object getItem(int position) {
			Object ret = null;
			// The size check and the catch both cover the shared list being filled or cleared by
			// another thread between the check and the get.
			if (position < sFilterThumbs.size()) {
				try {
					ret = sFilterThumbs.get(position);
				} catch (IndexOutOfBoundsException e) {
					// thumbnail list was cleared meanwhile
				}
			}
			return ret;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Reuses a recycled row view and inflates a new one only when there is none.
			if (view == null) {
				view = mInflater.inflate(R.layout.filter_item_layout,
						null);
			}

			ImageView imageThumb = (ImageView) view
					.findViewById(R.id.img_filter);
			Bitmap thumb = (Bitmap) getItem(position);
			if (thumb != null) {
				imageThumb.setImageBitmap(thumb);
				imageThumb.setBackgroundResource(android.R.color.transparent);
			} else {
				// A slot whose thumbnail is not ready yet shows a dark grey background.
				imageThumb.setBackgroundResource(R.color.dark_grey);
			}

			TextView textFilterName = (TextView) view
					.findViewById(R.id.txt_filter_name);
			textFilterName.setText(sFilterNames[position]);

			return view;
		}
	}
}
