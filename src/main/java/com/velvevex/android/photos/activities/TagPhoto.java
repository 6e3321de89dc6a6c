package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvevex.android.bitmapprovider.BitmapProvider;
import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.Place;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.migration.FileUtil;
import com.velvevex.android.photos.beta.util.MyLocation;
import com.velvevex.android.photos.services.PhotoSync;
import com.velvevex.android.photos.views.DescriptionEditText;

import java.io.File;
import java.util.Calendar;

public class TagPhoto extends Activity implements View.OnClickListener, CheckBox.OnCheckedChangeListener{

	private static final String TAG = "TagPhoto";
	
	/**
	 * Maximum distance in meters between the last selected place and the
	 * current location for that place to be reused.
	 */
	private static final int MAX_DIST = 250;
	
	private static final String PREF_LAST_PLACE_URI_STRING = "LastSelectedPlace";
	private static final String PREF_LAST_PLACE_TIME = "LastSelectedTime";
	
	private static final String PREF_MAKE_PUBLIC = "MakePublicOnLightbox";
	private static final String PREF_POST_TO_FACEBOOK = "PostToFacebook";
	private static final String PREF_POST_TO_TWITTER = "PostToTwitter";
	private static final String PREF_POST_TO_FOURSQUARE = "PostToFoursquare";
	private static final String PREF_POST_TO_TUMBLR = "PostToTumblr";
	
	private boolean mSocialNetworksChanged = false;
	
	private static final long HOUR_MS = 3600000;
	
    private ImageView mPhotoPreviewImage;
    
    private DescriptionEditText mPhotoDescriptionEditText;
    private TextView mPhotoLocationText;
    private CheckBox mPhotoLocationButton;
    private CheckBox mFacebookButton;
    private CheckBox mTwitterButton;
    private CheckBox mFoursquareButton;
    private CheckBox mTumblrButton;
    private CheckBox mMakePublicButton;
    private Button mSaveButton;
    private Button mAddSocialNetworkButton;
    
    private LightboxPhotos mApplication;
    private Handler mHandler = new Handler();
    
    private String mFilteredPhotoFilename;
    private String mOriginalPhotoFilename;
    
    private int mFilterType;
    private int mRowIndex;
    
    private User mUser;
    
    private Place mPlace;
    private boolean mIsPickPlaceActivityResult = false;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_photo_layout);
		
		mApplication = (LightboxPhotos)this.getApplication();
		mUser = mApplication.getLoggedInUser();
		mPlace = mApplication.lastPlaceSelection;
		
		mPhotoPreviewImage = (ImageView)findViewById(R.id.image_view_photo_preview);
		
		Intent intent = this.getIntent();
		mFilteredPhotoFilename = intent.getStringExtra("filtered");
		mOriginalPhotoFilename = intent.getStringExtra("original");
		mFilterType = intent.getIntExtra("filterType", 0);
		mRowIndex = intent.getIntExtra("rowIndex", -1);
		
		if(mFilteredPhotoFilename == null) {
			finish();
			return;
		}
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				BitmapProvider.getIntance().decodeFile(mFilteredPhotoFilename, 
						new BitmapProvider.OnBitmapReadyCallback(5) {
					@Override
					public void onBitmapReady(final Bitmap photoBitmap, int resultCode) {
						mPhotoPreviewImage.post(new Runnable() {
							@Override
							public void run() {
								mPhotoPreviewImage.setImageBitmap(photoBitmap);
							}
						});
					}
				});
			}
		});
		t.start();

		mPhotoDescriptionEditText = (DescriptionEditText)findViewById(R.id.edt_txt_description);
		
		mPhotoLocationText = (TextView) findViewById(R.id.txt_location);
        mPhotoLocationButton = (CheckBox) findViewById(R.id.btn_location);
        mPhotoLocationButton.setOnClickListener(this);
        mPhotoLocationButton.setOnCheckedChangeListener(this);
        
        mMakePublicButton = (CheckBox) findViewById(R.id.btn_make_public);
        mMakePublicButton.setOnCheckedChangeListener(this);
        
        mSaveButton = (Button) findViewById(R.id.btn_save);
        mSaveButton.setOnClickListener(this);
        
        mFacebookButton = (CheckBox) findViewById(R.id.btn_facebook);
        
        mTwitterButton = (CheckBox) findViewById(R.id.btn_twitter);
        mTwitterButton.setOnCheckedChangeListener(this);
        
        mFoursquareButton = (CheckBox) findViewById(R.id.btn_foursquare);
        mFoursquareButton.setOnCheckedChangeListener(this);
        
        mTumblrButton = (CheckBox) findViewById(R.id.btn_tumblr);
        
        mUser = mApplication.getLoggedInUser();
        setSocialNetworksButtonsVisibility();
        
        mAddSocialNetworkButton = (Button)findViewById(R.id.btn_add);
        mAddSocialNetworkButton.setOnClickListener(this);
		
        mIsPickPlaceActivityResult = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save user choices as defaults for the next photo
		
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(PREF_MAKE_PUBLIC, mMakePublicButton.isChecked());
		editor.putBoolean(PREF_POST_TO_FACEBOOK, mFacebookButton.isChecked());
		editor.putBoolean(PREF_POST_TO_TWITTER, mTwitterButton.isChecked());
		editor.putBoolean(PREF_POST_TO_FOURSQUARE, mFoursquareButton.isChecked());
		editor.putBoolean(PREF_POST_TO_TUMBLR, mTumblrButton.isChecked());
		
		if(mPlace != null) {
			editor.putString(PREF_LAST_PLACE_URI_STRING, mPlace.toUri().toString());
			editor.putLong(PREF_LAST_PLACE_TIME, Calendar.getInstance().getTimeInMillis());
		} else {
			editor.putString(PREF_LAST_PLACE_URI_STRING, "");
		}
		
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mIsPickPlaceActivityResult) {
			return;
		}
		
		// Apply user default choices
		
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		
		boolean makePublic = prefs.getBoolean(PREF_MAKE_PUBLIC, true);
		mMakePublicButton.setChecked(makePublic);
		
		boolean post = prefs.getBoolean(PREF_POST_TO_FACEBOOK, false);
		mFacebookButton.setChecked(post);
		
		post = prefs.getBoolean(PREF_POST_TO_TWITTER, false);
		if(mMakePublicButton.isChecked() && post) {
			mTwitterButton.setChecked(true);
		} else {
			mTwitterButton.setChecked(false);
		}
		
		post = prefs.getBoolean(PREF_POST_TO_TUMBLR, false);
		mTumblrButton.setChecked(post);
		
		long lastPlaceTime = prefs.getLong(PREF_LAST_PLACE_TIME, -1);
		long now = Calendar.getInstance().getTimeInMillis();
		
		if(lastPlaceTime == -1 || (now - lastPlaceTime) > HOUR_MS ) {
			unsetPlace();
		}
		else {
			
			String lastPlaceUriStr = prefs.getString(PREF_LAST_PLACE_URI_STRING, "");
			if(lastPlaceUriStr.length() > 0) {
				Uri lastPlaceUri = Uri.parse(lastPlaceUriStr);
				mPlace = new Place(lastPlaceUri);
				
				MyLocation loc = new MyLocation(getApplicationContext());
				Location location = loc.getLastKnownLocation();
				float[] results = new float[1];
				if(location != null) {
					Location.distanceBetween(mPlace.lat, mPlace.lng, 
											 location.getLatitude(), 
											 location.getLongitude(), 
											 results);
				}
				
				if(results[0] > MAX_DIST) {
					unsetPlace();
				}
				else {
					mPhotoLocationText.setText(mPlace.name);
					mPhotoLocationButton.setChecked(true);
				}
			}
			else {
				unsetPlace();
			}
		}
		
		// Seems that if it's not tagged with a place it can't be posted on Foursquare
		post = prefs.getBoolean(PREF_POST_TO_FOURSQUARE, false);
		if(mPhotoLocationButton.isChecked() && post) {
			mFoursquareButton.setChecked(true);
		} else {
			mFoursquareButton.setChecked(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			File temp = new File(mFilteredPhotoFilename);
			temp.delete();
			
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			/*
			 * Returning from PickPlace activity
			 */
			mIsPickPlaceActivityResult = true;
			
			if(resultCode == Activity.RESULT_OK) {
				mPlace = new Place(data.getData());
				mApplication.lastPlaceSelection = mPlace;
				mPhotoLocationText.setText(mPlace.name);
				mPhotoLocationButton.setChecked(true);
			} 
			else {
				mPhotoLocationButton.setChecked(false);
			}	
		} 
		else if (requestCode == 1) {
			
			if (resultCode == Activity.RESULT_OK) {
				/*
				 * Returning from Connect activity
				 */
				mUser = mApplication.getLoggedInUser();
				mSocialNetworksChanged |= setSocialNetworksButtonsVisibility();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);    
		}
	}
	
	private void unsetPlace(){
		mPhotoLocationButton.setChecked(false);
		mPhotoLocationText.setText(R.string.txt_where_was_this_photo_taken);
		mFoursquareButton.setChecked(false);
		mPlace = null;
	}

	private void savePhotoSharingSettings(){
		
		if(!mMakePublicButton.isChecked()) {
			
			mApplication.lastShareSelection = '\0';
		}
		else {
			
			mApplication.lastShareSelection = '\u0001';
		}
	}
	
	private boolean setSocialNetworksButtonsVisibility() {
		
		boolean result = false;
		
		if(mUser.facebookId.length() == 0) {
			if(mFacebookButton.getVisibility() != View.GONE) {
				mFacebookButton.setVisibility(View.GONE);
				result = true;
			}
		} else {
			if(mFacebookButton.getVisibility() != View.VISIBLE) {
				mFacebookButton.setVisibility(View.VISIBLE);
				result = true;
			}
		}
		
		if(mUser.twitterId.length() == 0) {
			if(mTwitterButton.getVisibility() != View.GONE) {
				mTwitterButton.setVisibility(View.GONE);
				result = true;
			}
		} else {
			if(mTwitterButton.getVisibility() != View.VISIBLE) {
				mTwitterButton.setVisibility(View.VISIBLE);
				result = true;
			}
		}
		
		if(mUser.foursquareId.length() == 0) {
			if(mFoursquareButton.getVisibility() != View.GONE) {
				mFoursquareButton.setVisibility(View.GONE);
				result = true;
			}
		} else {
			if(mFoursquareButton.getVisibility() != View.VISIBLE) {
				mFoursquareButton.setVisibility(View.VISIBLE);
				result = true;
			}
		}
		
		if(mUser.tumblrId.length() == 0) {
			if(mTumblrButton.getVisibility() != View.GONE) {
				mTumblrButton.setVisibility(View.GONE);
				result = true;
			}
		} else {
			if(mTumblrButton.getVisibility() != View.VISIBLE) {
				mTumblrButton.setVisibility(View.VISIBLE);
				result = true;
			}
		}
		
		return result;
	}
	
	private void savePhoto(){
		
		Photo photo = Photo.processPhoto(mOriginalPhotoFilename, mFilteredPhotoFilename);
		
		photo.username = mUser.username;
		photo.sourceUsername = mUser.username;
		photo.sourcePhotoUrl = mUser.photoUrl;
		photo.type = 1;
		photo.placeId = null;
		if(mPlace != null) {
			photo.placeJson = mPlace.toJSONString();
		}
		photo.title = mPhotoDescriptionEditText.getText().toString();
		photo.share = mApplication.lastShareSelection;
		photo.status = 8;
		photo.filterType = mFilterType;
		
		if((mFacebookButton.getVisibility() == View.VISIBLE) && mFacebookButton.isChecked()) {
			photo.postTo += "facebook|";
		}
		if((mTwitterButton.getVisibility() == View.VISIBLE) && mTwitterButton.isChecked()) {
			photo.postTo += "twitter|";
		}
		if((mFoursquareButton.getVisibility() == View.VISIBLE) && mFoursquareButton.isChecked()) {
			photo.postTo += "foursquare|";
		}
		if((mTumblrButton.getVisibility() == View.VISIBLE) && mTumblrButton.isChecked()) {
			photo.postTo += "tumblr|";
		}
		
		if(mRowIndex == -1) {
			mApplication.photoDB.insertPhoto(photo);
		} else {
			mApplication.photoDB.updatePhoto(mRowIndex, photo);
		}
		mApplication.resetUserPhotos();
		
		Intent sync = new Intent(getApplicationContext(), PhotoSync.class);
		sync.putExtra(PhotoSync.EXTRA_MODE, PhotoSync.MODE_UPLOAD);
		startService(sync);
	}
	
	
	@Override
	public void onClick(View v) {
		
		int viewId = v.getId();
		
		if(viewId == mPhotoLocationButton.getId()) {
			if(mPhotoLocationButton.isChecked()) {
				Intent intent = new Intent(this, PickPlace.class);
				intent.setData(Uri.parse("?return_selected_place=true"));
				startActivityForResult(intent, 0);
			} else {
				mPhotoLocationText.setText(R.string.txt_where_was_this_photo_taken);
				mPlace = null;
			}
		}
		else if(viewId == mMakePublicButton.getId()){
			// Nothing to do for this button
		}
		else if(viewId == mSaveButton.getId()){
			// Save the sharing settings, then the photo in a separate thread
			savePhotoSharingSettings();
			
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.dialog_message_saving));
			dialog.show();
			
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					savePhoto();
					
					mApplication.setRemoveTempFilesOnNextStartupPrefFlag(false);
					
					if(mSocialNetworksChanged) {
						
						setResult(3);
						
					} else {
					
						setResult(Activity.RESULT_OK);
					}
					
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							dialog.cancel();
							TagPhoto.this.finish();
						}
					});
				}
			});
			t.start();
		}
		else if(viewId == mAddSocialNetworkButton.getId()){
			
			Intent intent = new Intent(this, Connect.class);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if(buttonView == mTwitterButton && isChecked) {
			if(!mMakePublicButton.isChecked()) {
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.alert_make_public_message);
				dialog.setPositiveButton(R.string.btn_txt_make_public, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						mMakePublicButton.setChecked(true);
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(R.string.btn_txt_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						mTwitterButton.setChecked(false);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
		else if(buttonView == mMakePublicButton && !isChecked) {
			mTwitterButton.setChecked(false);
		}
		else if(buttonView == mFoursquareButton && isChecked) {
			if(!mPhotoLocationButton.isChecked()) {
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.alert_make_no_location_foursquare_message);
				dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						mFoursquareButton.setChecked(false);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
		else if(buttonView == mPhotoLocationButton && !isChecked) {
			mFoursquareButton.setChecked(false);
		}
	}
}
