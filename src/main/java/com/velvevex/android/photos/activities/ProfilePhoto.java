/*
 * Lets the user take or pick a photo, shows a square centre crop of it as a preview, and on Done
 * saves and uploads it as the logged-in user's profile photo. A single temporary file on external
 * storage is the handoff: the picker and TakePhoto write to it, onActivityResult and onCreate
 * decode it, and onDestroy deletes it when the activity finishes. Saving and uploading run on a
 * worker thread; on failure a pending flag is stored in shared preferences when the file was
 * saved, and an alert is shown before finishing. mNewPhoto decides whether Done saves anything.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.migration.FileUtil;
import com.velvevex.android.photos.utils.CameraUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This activity enables the user to set their profile photo. Takes new photo or selects existing one as profile photo.
 *
 */
public class ProfilePhoto extends Activity implements View.OnClickListener {

	private static final String TAG = "SetProfilePhoto";
	private Button mDoneButton;
	private Button mTakePhotoButton;
	private Button mSelectPhotoButton;
	private ImageView mProfileImage;
	private Bitmap mBitmap;
	/**
	 * Kept in the root of external storage; mFilePath holds its full path.
	 */
	private static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";
	private Handler mHandler;
	private String mFilePath;
	/**
	 * Set true by every setImage call; only onCreate's fallback branch resets it, so a leftover
	 * temp file counts as a new photo.
	 */
	private boolean mNewPhoto;
	ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getTempFile and the take-photo intent build the same path from the same directory and
		// name.
		mFilePath = Environment.getExternalStorageDirectory() + File.separator + TEMP_PHOTO_FILE;
		mNewPhoto = false;
		mBitmap = null;
		mHandler = new Handler();
		setContentView(R.layout.set_profile_photo_layout);
		mDoneButton = (Button) findViewById(R.id.btn_done);
		mDoneButton.setOnClickListener(this);
		mSelectPhotoButton = (Button) findViewById(R.id.btn_select_photo);
		mSelectPhotoButton.setOnClickListener(this);
		mTakePhotoButton = (Button) findViewById(R.id.btn_take_photo);
		mTakePhotoButton.setOnClickListener(this);
		mProfileImage = (ImageView) findViewById(R.id.image_profile_photo);
		File file = new File(mFilePath);
		// A temp file can still be here because onDestroy deletes it only when finishing.
		if(file.exists()) { // Set the photo from the existing local file
			Bitmap bm = BitmapFactory.decodeFile(mFilePath); 
			setImage(bm);
		} else { // Use the locally stored current profile photo
			LightboxPhotos app = (LightboxPhotos) getApplication();
			User user = app.getLoggedInUser();
			String path = FileUtil.generateFileName(user.photoUrl);
			Bitmap bm = BitmapFactory.decodeFile(path);
			setImage(bm);
			// Undoes the true set by setImage, so Done does not re-upload the unchanged current
			// photo.
			mNewPhoto = false;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		// Request codes match those started in onClick: 8 for the picker and 9 for TakePhoto. Both
		// results are read from mFilePath, not from the intent's data.
		switch (requestCode) {
		case 8: // selected image
			if(resultCode == RESULT_OK) {
				if(imageReturnedIntent != null) {
						Bitmap bm = BitmapFactory.decodeFile(mFilePath);
						setImage(bm);
				}
			} 
			break;
		case 9: // taken picture
			if (resultCode == RESULT_OK) {
				Bitmap bm = BitmapFactory.decodeFile(mFilePath);
				setImage(bm);
			}
			break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelled so the dialog does not outlive the paused window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroy that is not finishing, such as a recreation, keeps the temp file for onCreate
		// to reload.
		if (isFinishing()) {
			// delete the temporary file if it exists.
			File file = new File(mFilePath);
			if(file.exists()) {
				file.delete();
			}
		}
	}

	private void setImage(Bitmap bitmap) {
		// A null bitmap from a failed decode is replaced by the raw profile_icon resource.
		if(bitmap == null) {
			final InputStream is = getResources().openRawResource(R.raw.profile_icon);
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// Centre crop to the shorter side; for example, a 200x100 bitmap gives dim 100, left 50
		// and top 0, so drawing at (-50, 0) keeps the middle 100x100.
		int dim = w > h ? h : w; // dimension of the cropped bitmap
		mBitmap = Bitmap.createBitmap(dim, dim, bitmap.getConfig());
		Canvas canvas = new Canvas(mBitmap);
		float left = ((float)(w - dim))/2.0f; // left margin of bitmap to place on cropped bitmap
		float top = ((float)(h - dim))/2.0f; // top margin of bitmap to place on cropped bitmap
		canvas.drawBitmap(bitmap, -left, -top, null);
		// The source is recycled; only the cropped copy in mBitmap is kept.
		bitmap.recycle();
		mProfileImage.setImageBitmap(mBitmap);
		// For bitmaps under 128 px, bitmap filtering is turned off, so an upscaled preview shows
		// sharp pixels.
		if (mBitmap.getWidth() < 128 || mBitmap.getHeight() < 128)
			mProfileImage.getDrawable().setFilterBitmap(false);
		mNewPhoto = true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == mDoneButton.getId()) {
			if (mNewPhoto && mBitmap != null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage(getString(R.string.dialog_saving_txt));
				mProgressDialog.show();
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						// Scale the photo up so that it is at least 128px wide and high.
						int width = mBitmap.getWidth();
						int height = mBitmap.getHeight();
						float ratio = (float) width/height;
						// mBitmap is square after setImage, so a 90x90 photo has ratio 1.0 and
						// becomes 128x128; height is checked first, and width only when the height
						// is at least 128.
						if (mBitmap.getHeight() < 128) {
							height = 128;
							width = (int) (height*ratio);
							mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, true);
						} else if (mBitmap.getWidth() < 128) {
							width = 128;
							height = (int) (width/ratio);
							mBitmap = Bitmap.createScaledBitmap(mBitmap, width, height, true);
						}
						// Save the photo to the local profile photo file
						final LightboxPhotos app = (LightboxPhotos) getApplication();
						User user = app.getLoggedInUser();
						// Overwrites the file that onCreate decodes for the user's photoUrl, so
						// the next visit shows the new photo.
						String path = FileUtil.generateFileName(user.photoUrl);
						FileOutputStream os = null;
						boolean saved = false;
						try {
							os = new FileOutputStream(new File(path));
							saved = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							CameraUtils.closeSilently(os);
						}
												
						// upload the profile photo, and if unsuccessful show dialog with message.
						boolean success = saved && User.apiProfilePhoto(app);
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.cancel();
						}
						if(!success) {
							// remember that the profile photo was not uploaded.
							if (saved) {
								SharedPreferences preferences = getSharedPreferences("PhotoSyncPrefsFile", MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putBoolean("pendingProfilePhoto", true);
								editor.commit();
							}
							// The alert must be built on the main thread; its OK button finishes
							// with RESULT_OK, just as the success path does.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePhoto.this);
									builder.setMessage(R.string.alert_dialog_profile_not_uploaded_txt);
									builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											setResult(RESULT_OK);
											ProfilePhoto.this.finish();
										}
									});
									builder.show();
								}
							});
						} else {
							setResult(RESULT_OK);
							ProfilePhoto.this.finish();
						}
					}
				});
				th.start();
			} else {
				// No new photo: finish without saving.
				setResult(RESULT_OK);
				ProfilePhoto.this.finish();
			}
		} else if(id == mSelectPhotoButton.getId()) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			photoPickerIntent.setType("image/*");
			// Passes a crop request to the picker and sets the temp file URI as the JPEG output.
			photoPickerIntent.putExtra("crop", "true");
			Uri tempUri = getTempUri();
			// With no mounted external storage, no picker is started.
			if (tempUri == null) {
				return;
			}
			photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
			photoPickerIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(photoPickerIntent, 8);
		} else if(id == mTakePhotoButton.getId()) {
			Intent takePhotoIntent = new Intent(ProfilePhoto.this, TakePhoto.class);
			takePhotoIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// TakePhoto is given the same temp file as its output.
			takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE)));
			startActivityForResult(takePhotoIntent, 9);
		}
	}

	private Uri getTempUri() {
		File f = getTempFile();
		return f == null ? null : Uri.fromFile(f);
	}

	private File getTempFile() {
		if (isSDCARDMounted()) {
			File f = new File(Environment.getExternalStorageDirectory(),TEMP_PHOTO_FILE);
			try {
				// Creates an empty file if none exists; an IOException is only printed, and the
				// File is still returned.
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return f;
		} else {
			return null;
		}
	}

	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState(); 
		// Only MEDIA_MOUNTED counts as available; states such as read-only mounts return false.
		if (status.equals(Environment.MEDIA_MOUNTED)) 
			return true; 
		else
			return false;
	}
}
