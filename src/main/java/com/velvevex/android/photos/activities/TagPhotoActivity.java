/*
 * Lets the user set a photo's title, privacy album, target social networks, place and geotag, then
 * saves it locally and hands it to an upload operation. An intent carrying PHOTO_ID_KEY opens an
 * existing photo for editing. Without it, a new photo is built from the EditPhotoActivity extras.
 * On upload, onClickUpload writes the choices into mUserPhoto and starts SavePhotoBackgroundTask,
 * which writes the scaled files and geotag off the UI thread; its onCompleted then starts
 * SaveUserPhotoOperation, which reports back through onSuccess or onFailure. mToggleButtons and
 * mSocialNetworks are parallel lists indexed together, and LocationHelper fixes feed
 * ShowLocationBackgroundTaskWeak, which caches a reverse-geocoded place name that the save step
 * reuses.
 */
package com.velvevex.android.photos.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.bitmap.BitmapUtils;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.imageprocessing.transformations.Transformation;
import com.velvevex.android.photos.location.LocationHelper;
import com.velvevex.android.photos.location.LocationListener;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.SaveUserPhotoOperation;
import com.velvevex.android.photos.sync.SyncManager;
import com.velvevex.android.photos.tasks.BackgroundTaskWeak;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.MediaUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.TabButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;

/**
 * Listens to three sources: save-operation results, check changes on the radio buttons, geotag and
 * network toggles, and location fixes from LocationHelper.
 */
public class TagPhotoActivity extends AbstractActivity implements OperationListener<UserPhoto>, 
	CompoundButton.OnCheckedChangeListener, LocationListener {

	private static final String TAG = "TagPhotoActivity";
		
	/**
	 * Bundle key for the running operation's id, so a recreated activity can tell whether a save
	 * is still in progress and show the progress dialog again.
	 */
	private static final String SAVE_PHOTO_OPERATION_ID_KEY = "com.velvevex.android.photos.activities.TagPhotoActivity.mSavePhotoOperationId";
	private static final String CURRENT_PLACE_KEY = "com.velvevex.android.photos.activities.TagPhotoActivity.mCurrentPlace";
	/**
	 * Fixed id under which the save task is registered; onCreate uses it to find a task started by
	 * a previous instance of this activity.
	 */
	private static final String SAVE_PHOTO_BACKGROUND_TASK_ID = "com.velvevex.android.photos.activities.TagPhotoActivity.SAVE_PHOTO_BACKGROUND_TASK_ID";

	/**
	 * Intent extra whose presence alone switches the screen into edit mode; its value is looked up
	 * with UserPhoto.findInDatabase.
	 */
	public static final String PHOTO_ID_KEY = "com.velvevex.android.photos.activities.TagPhotoActivity.photoId";
	
	public static final int REQUEST_CODE_PICK_PLACE = 1;

	/**
	 * Dialog ids used with showDialog and removeDialog; onCreateDialog builds the matching dialog
	 * for each.
	 */
	private static final int TWITTER_WARNING_DIALOG_ID = 1;
	private static final int FOURSQUARE_WARNING_DIALOG_ID = 2;

	private CheckBox mFacebookToggle;
	private CheckBox mTwitterToggle;
	private CheckBox mFlickrToggle;
	private CheckBox mTumblrToggle;
	private CheckBox mFoursquareToggle;
	private RadioButton mPublicButton;
	private RadioButton mUnlistedButton;
	private RadioButton mPrivateButton;
	private CheckBox mLocationToggle;
	private CheckBox mGeoTagToggle;
	private TextView mLocationTextView;
	private TextView mDescriptionText1;
	private TextView mDescriptionText2;
	private TextView mFacebookToggleText;
	private TextView mTwitterToggleText;
	private TextView mFlickrToggleText;
	private TextView mTumblrToggleText;
	private TextView mFoursquareToggleText;
	private TextView mGeoTagToggleText;
	private LinearLayout mFacebookContainer;
	private LinearLayout mTwitterContainer;
	private LinearLayout mFlickrContainer;
	private LinearLayout mTumblrContainer;
	private LinearLayout mFoursquareContainer;
	private Button mUploadButton;

	/**
	 * True when an existing photo is being edited; it selects the initialisation path, skips file
	 * generation and live location lookup, and decides whether a sync starts after success.
	 */
	private boolean mIsEditing;
	private UserPhoto mUserPhoto = null;
	/**
	 * Edits passed in from EditPhotoActivity; it stays null in edit mode, and onClickUpload
	 * applies it only when it is non-empty.
	 */
	private ArrayList<Transformation> mTransformations = null;
	/**
	 * Set in SavePhotoBackgroundTask.onCompleted and kept across recreation through
	 * onSaveInstanceState.
	 */
	private String mSavePhotoOperationId;

	private ProgressDialog mProgressDialog;

	/**
	 * The place picked in PickPlaceActivity; it is written to the photo only if the geotag toggle
	 * is checked at upload time.
	 */
	private Place mCurrentPlace;
	
	/**
	 * Cached result of ShowLocationBackgroundTaskWeak; setPhotoGeoLocation reuses it instead of
	 * reverse-geocoding again.
	 */
	private String mGeocodedApproxPlace = null;

	/**
	 * Created lazily by startGeoTagging, so it stays null in edit mode and until geotagging is
	 * first switched on.
	 */
	private LocationHelper mLocationHelper = null;

	private Location mLocation = null;

	/**
	 * Parallel to mSocialNetworks: toggle i stands for network i, so the order of
	 * toggleButtonsArray must follow SocialNetwork.values().
	 */
	private List<CheckBox> mToggleButtons;

	private SocialNetwork[] mSocialNetworks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.save_and_share);

		String photoId = getIntent().getStringExtra(PHOTO_ID_KEY);
		// A photo id means edit mode; no id means a new photo described by the EditPhotoActivity
		// extras.
		if (photoId != null) {
			// Editing an existing photo
			mIsEditing = true;
			mUserPhoto = UserPhoto.findInDatabase(photoId);
			// An unknown id ends the activity at once; the return keeps the widget setup below
			// from running against a null photo.
			if (mUserPhoto == null) {
				Toast.makeText(this, R.string.photo_loading_failed,
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			mCurrentPlace = mUserPhoto.getPlace();
			// BitmapFactory.decodeFile returns null when the THM file is missing or unreadable, so
			// the preview may be left empty.
			Bitmap thumbnail = BitmapFactory.decodeFile(mUserPhoto
					.getAbsoluteFileName(BitmapSource.Type.THM));
			updateImageView(thumbnail);
		} else {
			mIsEditing = false;
			
			boolean isImported = getIntent().getBooleanExtra("com.velvevex.android.photos.activities.EditPhotoActivity.isImported", false);
			String originalFileName = getIntent().getStringExtra("com.velvevex.android.photos.activities.EditPhotoActivity.originalFileName");
			// A missing filter extra falls back to Filter.fromInt(0).
			Filter currentFilter = Filter.fromInt(getIntent().getIntExtra("com.velvevex.android.photos.activities.EditPhotoActivity.currentFilter", 0));
			mTransformations = getIntent().getParcelableArrayListExtra("com.velvevex.android.photos.activities.EditPhotoActivity.transformations");
			
			mUserPhoto = UserPhoto.createUnfiltered(originalFileName, currentFilter, isImported);
			Bitmap thumbnail = getThumbnail();
			updateImageView(thumbnail);
		}

		// Must run before any of the initialisers below, because they all use the widget fields
		// and mToggleButtons filled in here.
		initialiseWidgets();
		// A fresh start takes its settings from the photo or from the user's sticky preferences; a
		// restart reads back only the place and the operation id, then redoes the geotag setup.
		if (savedInstanceState == null) {
			if (mIsEditing) {
				initializeButtonsFromPhoto();
			} else {
				initializeButtonsFromPreferences();
			}
		} else {
			Parcelable savedPlace = savedInstanceState.getParcelable(CURRENT_PLACE_KEY);
			mCurrentPlace = (savedPlace == null) ? null : (Place) savedPlace;
			mSavePhotoOperationId = savedInstanceState.getString(SAVE_PHOTO_OPERATION_ID_KEY);
			if (mIsEditing) {
				setGeoTagToggleVisibilityFromPhoto();
			} else {
				initialiseGeoTagToggleButtonFromPreferences();
			}
		}
		
		// A save that outlived the previous instance gets its progress dialog back. The operation
		// case only checks SaveUserPhotoOperation.isRunning for the stored id.
		if (mSavePhotoOperationId != null && SaveUserPhotoOperation.isRunning(mSavePhotoOperationId)) {
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.photo_saving), true);
			mProgressDialog.setCancelable(true);
		} else if (SavePhotoBackgroundTask.isRunning(SAVE_PHOTO_BACKGROUND_TASK_ID)) {
			((BackgroundTaskWeak) SavePhotoBackgroundTask.getRunningTask(SAVE_PHOTO_BACKGROUND_TASK_ID)).setRef(this);
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.photo_saving), true);
			mProgressDialog.setCancelable(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PICK_PLACE) {
			// A cancelled pick clears the place, and updatePlaceViews then unchecks the location
			// toggle to match.
			if (resultCode == RESULT_OK) {
				mCurrentPlace = (Place) data.getParcelableExtra("com.velvevex.android.photos.activities.PickPlaceActivity.place");
			} else {
				mCurrentPlace = null;
			}
			updatePlaceViews();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed here; onCreate shows a new dialog if the save is still running when the
		// activity is rebuilt.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
        // Location updates stop whenever the screen leaves the foreground.
        stopGeoTagging();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CURRENT_PLACE_KEY, mCurrentPlace);
        outState.putString(SAVE_PHOTO_OPERATION_ID_KEY, mSavePhotoOperationId);
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so network connections made elsewhere, such as in ConnectActivity
		// opened by onClickMore, show up on return.
		initVisibilityForToggleButtons();

		DebugLog.d(TAG, "Sticky album: %s", CurrentUser.getStickyAlbum());
		for (int i = 0; i < mSocialNetworks.length; i++) {
			DebugLog.d(TAG, "Sticky network %s : %s", 
					mSocialNetworks[i].getName(), CurrentUser.getStickyPostTo(mSocialNetworks[i]));
		}
		// Labels, geotag text, privacy description and place text are recomputed from the widgets'
		// current states.
		updateSocialToggleButtonLabels();
		
		updateGeoTagToggleButtonText();
		
		updatePrivateButtonViews();
		updateUnlistedButtonViews();
		updatePublicButtonViews();
		updatePlaceViews();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		// Warns that tweeting conflicts with private. "OK" checks public, and onCheckedChanged
		// handles the rest. The other button unchecks Twitter and removes the dialog so it is
		// rebuilt next time.
		if (id == TWITTER_WARNING_DIALOG_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.save_and_share_error_twitter_public);
			builder.setPositiveButton(R.string.save_and_share_error_twitter_button_ok, 
										new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPublicButton.setChecked(true);
				}
			});
			builder.setNegativeButton(R.string.save_and_share_error_twitter_button_dont_tweet, 
										new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mTwitterToggle.setChecked(false);
					removeDialog(TWITTER_WARNING_DIALOG_ID);
				}
			});
			dialog = builder.create();
		} else if (id == FOURSQUARE_WARNING_DIALOG_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.save_and_share_error_foursquare_no_location);
			builder.setNeutralButton(R.string.ok, 
									new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mFoursquareToggle.setChecked(false);
					removeDialog(FOURSQUARE_WARNING_DIALOG_ID);
				}
			});
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Shared handler for the privacy radio buttons, the geotag toggle and the five network
		// toggles. Unchecking a radio button has no case below, so only the newly checked button's
		// text is applied.
		if (isChecked) {
			switch (buttonView.getId()) {
				case R.id.btnGeoTag:
					onGeoTagOn();
					break;
				case R.id.btn_private:
					updatePrivateButtonViews();
					// Choosing private or unlisted unchecks every network toggle; each
					// setChecked(false) comes back through this method and sets that label to
					// "off".
					switchOffAllServices();
					if (mTwitterToggle.isChecked()) {
						showDialog(TWITTER_WARNING_DIALOG_ID);
					}
					break;
				case R.id.btn_public:
					updatePublicButtonViews();
					break;
				case R.id.btn_unlisted:
					updateUnlistedButtonViews();
					switchOffAllServices();
					break;
				case R.id.btn_facebook:
					mFacebookToggleText.setText(R.string.save_and_share_on);
					break;
				case R.id.btn_twitter:
					mTwitterToggleText.setText(R.string.save_and_share_on);
					// Turning Twitter on while private is selected raises the Twitter warning.
					if (mPrivateButton.isChecked()) {
						showDialog(TWITTER_WARNING_DIALOG_ID);
					}
					break;
				case R.id.btn_flickr:
					mFlickrToggleText.setText(R.string.save_and_share_on);
					break;
				case R.id.btn_tumblr:
					mTumblrToggleText.setText(R.string.save_and_share_on);
					break;
				case R.id.btn_foursquare:
					mFoursquareToggleText.setText(R.string.save_and_share_on);
					// Foursquare needs a place, so turning it on with the location toggle
					// unchecked raises the Foursquare warning.
					if (!mLocationToggle.isChecked()) {
						showDialog(FOURSQUARE_WARNING_DIALOG_ID);
					}
					break;
			}
		} else {
			switch (buttonView.getId()) {
				case R.id.btnGeoTag:
					onGeoTagOff();
					break;
				case R.id.btn_facebook:
					mFacebookToggleText.setText(R.string.save_and_share_off);
					break;
				case R.id.btn_twitter:
					mTwitterToggleText.setText(R.string.save_and_share_off);
					break;
				case R.id.btn_flickr:
					mFlickrToggleText.setText(R.string.save_and_share_off);
					break;
				case R.id.btn_tumblr:
					mTumblrToggleText.setText(R.string.save_and_share_off);
					break;
				case R.id.btn_foursquare:
					mFoursquareToggleText.setText(R.string.save_and_share_off);
					break;
			}
		}
	}

	private void onGeoTagOn() {
		updateGeoTagToggleButtonText();
		// Only a new photo looks up a live location; an edited photo keeps the geotag it already
		// has.
		if (!mIsEditing) {
			startGeoTagging();
		}
		mLocationToggle.setVisibility(View.VISIBLE);
		mLocationTextView.setVisibility(View.VISIBLE);
        // Stores the choice as the sticky default for later photos.
        CurrentUser.setStickyGeoTag(mGeoTagToggle.isChecked());
	}

	private void onGeoTagOff() {
		updateGeoTagToggleButtonText();
		stopGeoTagging();
		mLocationToggle.setVisibility(View.GONE);
		mLocationTextView.setVisibility(View.GONE);
        CurrentUser.setStickyGeoTag(mGeoTagToggle.isChecked());
	}

	/**
	 * Shows or hides the "more" label and its button together.
	 */
	private void setMoreButtonVisibility(int visibility) {
		final TextView gotoMore = (TextView) findViewById(R.id.txt_more);
		final ImageButton moreButton = (ImageButton) findViewById(R.id.btn_more);
		gotoMore.setVisibility(visibility);
		moreButton.setVisibility(visibility);
	}

	private void initialiseWidgets() {
		mDescriptionText1 = (TextView) findViewById(R.id.textViewDescription1);
		mDescriptionText2 = (TextView) findViewById(R.id.textViewDescription2);
		
		mPublicButton = (RadioButton) findViewById(R.id.btn_public);
		mPublicButton.setOnCheckedChangeListener(this);
		mUnlistedButton = (RadioButton) findViewById(R.id.btn_unlisted);
		mUnlistedButton.setOnCheckedChangeListener(this);
		mPrivateButton = (RadioButton) findViewById(R.id.btn_private);
		mPrivateButton.setOnCheckedChangeListener(this);
		
		mFacebookToggleText = (TextView) findViewById(R.id.textViewFacebookToggle);
		mTwitterToggleText = (TextView) findViewById(R.id.textViewTwitterToggle);
		mFlickrToggleText = (TextView) findViewById(R.id.textViewFlickrToggle);
		mTumblrToggleText = (TextView) findViewById(R.id.textViewTumblrToggle);
		mFoursquareToggleText = (TextView) findViewById(R.id.textViewFoursquareToggle);
		
		mFacebookToggle = (CheckBox) findViewById(R.id.btn_facebook);
		mTwitterToggle = (CheckBox) findViewById(R.id.btn_twitter);
		mFlickrToggle = (CheckBox) findViewById(R.id.btn_flickr);
		mTumblrToggle = (CheckBox) findViewById(R.id.btn_tumblr);
		mFoursquareToggle = (CheckBox) findViewById(R.id.btn_foursquare);
		
		mFacebookContainer = (LinearLayout) findViewById(R.id.facebookToggleContainer);
		mTwitterContainer = (LinearLayout) findViewById(R.id.twitterToggleContainer);
		mFlickrContainer = (LinearLayout) findViewById(R.id.flickrToggleContainer);
		mTumblrContainer = (LinearLayout) findViewById(R.id.tumblrToggleContainer);
		mFoursquareContainer = (LinearLayout) findViewById(R.id.foursquareToggleContainer);
		
		mGeoTagToggle = (CheckBox) findViewById(R.id.btnGeoTag);
		mGeoTagToggleText = (TextView) findViewById(R.id.textViewGeoTagToggle);
		
		mLocationToggle = (CheckBox) findViewById(R.id.btn_location);
		mLocationTextView = (TextView) findViewById(R.id.textViewLocation);

		mUploadButton = (Button) findViewById(R.id.btn_upload);
		// Editing, or a logged-out user, gets a plain "save" button without its icon; only a
		// logged-in user creating a photo sees "upload".
		if (mIsEditing || !CurrentUser.isLoggedIn()) {
			mUploadButton.setText(R.string.save_and_share_btn_save);
			mUploadButton.setCompoundDrawables(null, null, null, null);
		} else {
			mUploadButton.setText(R.string.save_and_share_btn_upload);
		}
		
		// Index order matters: toggle i is matched to SocialNetwork.values()[i] everywhere. The
		// check below compares only the counts and throws on a mismatch.
		CheckBox[] toggleButtonsArray = {
				mFacebookToggle,
				mTwitterToggle,
				mFlickrToggle,
				mTumblrToggle,
				mFoursquareToggle
		};
		mToggleButtons = new ArrayList<CheckBox>();
		Collections.addAll(mToggleButtons, toggleButtonsArray);
		
		mSocialNetworks = SocialNetwork.values();
		
		if (mSocialNetworks.length != mToggleButtons.size()) {
			throw new RuntimeException("There should be an equal amount of toggle buttons and social networks");
		}
		
		TextView postToText = (TextView) findViewById(R.id.postToTextView);
		if (!CurrentUser.isLoggedIn()) {
			postToText.setText(R.string.save_and_share_not_logged_in);
		}
	}

	/**
	 * Label i belongs to toggle i, so this array must use the same order as toggleButtonsArray.
	 */
	private void updateSocialToggleButtonLabels() {
		TextView[] toggleButtonLabels = {
				mFacebookToggleText, 
				mTwitterToggleText, 
				mFlickrToggleText, 
				mTumblrToggleText, 
				mFoursquareToggleText 
		};
		if (toggleButtonLabels.length != mToggleButtons.size()) {
			throw new RuntimeException("There should be an equal amount of toggle buttons and labels");
		}
		for (int i = 0; i < mToggleButtons.size(); i++) {
			toggleButtonLabels[i].setText(mToggleButtons.get(i).isChecked() ? R.string.save_and_share_on : R.string.save_and_share_off);
		}
	}
	
	/**
	 * While editing, the text names the photo's stored approximate place when it has one; for a
	 * new photo, ShowLocationBackgroundTaskWeak may replace the text once a place name is found.
	 */
	private void updateGeoTagToggleButtonText() {
		if (mGeoTagToggle.isChecked()) {
			String approxPlace = mUserPhoto.getApproxGeocodedPlace();
			if (approxPlace != null && approxPlace.length() > 0) {
				mGeoTagToggleText.setText(getString(R.string.save_and_share_geotag_on_with_place, approxPlace));
			} else {
				mGeoTagToggleText.setText(R.string.save_and_share_geotag_on);
			}
		} else {
			mGeoTagToggleText.setText(R.string.save_and_share_geotag_off);
		}
	}
	
	private void initializeButtonsFromPhoto() {
		EditText titleTextView = (EditText) findViewById(R.id.editTextTitle);
		titleTextView.setText(mUserPhoto.getTitle());
		
		initializePrivacyButtons(mUserPhoto.getAlbum());
		
		for (int i = 0; i < mToggleButtons.size(); i++) {
			// A photo with no locally updated fields starts with every network off; otherwise each
			// toggle shows whether the photo is already set to post there.
			if (mUserPhoto.getLocallyUpdatedFields().isEmpty()) {
				mToggleButtons.get(i).setChecked(false);
			} else {
				SocialNetwork current = mSocialNetworks[i];
				mToggleButtons.get(i).setChecked(mUserPhoto.isPostingTo(current));
			}
		}
		
		mCurrentPlace = mUserPhoto.getPlace();
		updatePlaceViews();
		
		updateGeoTagToggleButtonText();
		setGeoTagToggleVisibilityFromPhoto();
	}

	private void initializeButtonsFromPreferences() {		
		initializePrivacyButtons(CurrentUser.getStickyAlbum());
		
		// The loop stops one short, so the last toggle in the list, the Foursquare one, is not
		// restored from the sticky preferences.
		for (int i = 0; i < mToggleButtons.size() - 1; i++) {
			mToggleButtons.get(i).setChecked(CurrentUser.getStickyPostTo(mSocialNetworks[i]));
		}
		
		initialiseGeoTagToggleButtonFromPreferences();
	}

	private void initialiseGeoTagToggleButtonFromPreferences() {
		// The listener is attached before setChecked so a change to checked runs onGeoTagOn. The
		// explicit call covers a box that was already checked, since setChecked fires no event
		// without a change; otherwise onGeoTagOn runs twice.
		mGeoTagToggle.setOnCheckedChangeListener(this);
		boolean shouldGeoTagOn = CurrentUser.getStickyGeoTag();
		mGeoTagToggle.setChecked(shouldGeoTagOn);
		if (shouldGeoTagOn) {
			onGeoTagOn();
		}
		updateGeoTagToggleButtonText();
	}
	
	private void initializePrivacyButtons(String albumId) {
		// A null albumId throws here; an id matching none of the three leaves every privacy button
		// as it is.
		if (albumId.equals("private")) {
			mPrivateButton.setChecked(true);
		} else if (albumId.equals("unlisted")) {
			mUnlistedButton.setChecked(true);
		} else if (albumId.equals("public")) {
			mPublicButton.setChecked(true);
		}
	}

	private void setGeoTagToggleVisibilityFromPhoto() {
		// With no place and no geotag, the whole geotag and location section is hidden.
		if (mCurrentPlace == null && !mUserPhoto.hasGeoTag()) {
			mGeoTagToggle.setVisibility(View.GONE);
			mGeoTagToggleText.setVisibility(View.GONE);
			
			mLocationToggle.setVisibility(View.GONE);
			mLocationTextView.setVisibility(View.GONE);
			
			findViewById(R.id.locationLayout).setVisibility(View.GONE);
		} else {
			mGeoTagToggle.setVisibility(View.VISIBLE);
			mGeoTagToggleText.setVisibility(View.VISIBLE);
			
			// Location visibility is taken from the toggle's state before it is forced on below,
			// and the listener is attached only after the forced check, so that check does not run
			// onGeoTagOn.
			mLocationToggle.setVisibility(mGeoTagToggle.isChecked() ? View.VISIBLE : View.GONE);
			mLocationTextView.setVisibility(mGeoTagToggle.isChecked() ? View.VISIBLE : View.GONE);
			
			mGeoTagToggle.setChecked(true);
			mGeoTagToggle.setOnCheckedChangeListener(this);
			
			findViewById(R.id.locationLayout).setVisibility(View.VISIBLE);
		}
	}

	private void initVisibilityForToggleButtons() {
		LinearLayout[] containers = {
			mFacebookContainer, 
			mTwitterContainer, 
			mFlickrContainer,
			mTumblrContainer,
			mFoursquareContainer
		};
		if (containers.length != mToggleButtons.size()) {
			throw new RuntimeException("There should be an equal amount of toggle buttons and containers");
		}
		int numConnectedForLoggedInUser = 0;
		for (int i = 0; i < mToggleButtons.size(); i++) {
			// The listener is attached on every resume; the setChecked(false) calls below go
			// through onCheckedChanged and update the labels.
			mToggleButtons.get(i).setOnCheckedChangeListener(this);
			// Logged in: only connected networks are shown, and unconnected ones are also
			// unchecked so they can't be posted to. Logged out: every network is shown but
			// unchecked and disabled.
			if (CurrentUser.isLoggedIn()) {
				if (CurrentUser.isConnectedTo(mSocialNetworks[i])) {
					containers[i].setVisibility(View.VISIBLE);
					numConnectedForLoggedInUser++;
				} else {
					containers[i].setVisibility(View.GONE);
					mToggleButtons.get(i).setChecked(false);
				}
			} else {
				containers[i].setVisibility(View.VISIBLE);
				mToggleButtons.get(i).setChecked(false);
				mToggleButtons.get(i).setEnabled(false);
			}
		}

		LinearLayout socialButtons = (LinearLayout) findViewById(R.id.socialButtonsContainer);
		ImageView allButtonsImage = (ImageView) findViewById(R.id.socialButtonsOffImage);
		if (CurrentUser.isLoggedIn()) {
			// A logged-in user with no connected networks sees the "all off" image in place of the
			// toggle panel, and the "more" button is hidden.
			if (numConnectedForLoggedInUser == 0) {
				setMoreButtonVisibility(View.GONE);
				allButtonsImage.setVisibility(View.VISIBLE);
				socialButtons.setVisibility(View.GONE);
			} else {
				setMoreButtonVisibility(View.VISIBLE);
				allButtonsImage.setVisibility(View.GONE);				
				socialButtons.setVisibility(View.VISIBLE);
			}
		} else {
			setMoreButtonVisibility(View.GONE);
		}
	}

	private void switchOffAllServices() {
		// Each setChecked(false) fires onCheckedChanged, which turns that toggle's label to "off".
		for (CheckBox box: mToggleButtons) {
			box.setChecked(false);
		}
	}

	private void updateImageView(Bitmap bitmap) {
		ImageView imageView = (ImageView) findViewById(R.id.imageViewPreview);
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Keeps the location checkbox in step with mCurrentPlace. Setting its state here does not call
	 * onClickSetLocation, which only runs on a user click.
	 */
	public void updatePlaceViews() {
		if (mCurrentPlace == null) {
			mLocationTextView.setText(R.string.save_and_share_set_location);
			mLocationToggle.setChecked(false);
		} else {
			mLocationTextView.setText(mCurrentPlace.getName());
			mLocationToggle.setChecked(true);
		}
	}

	private void updatePublicButtonViews() {
		// Each updateXButtonViews method does nothing unless its own button is checked, so
		// onResume can call all three and only the selected one writes the description.
		if (mPublicButton.isChecked()) {
			if (CurrentUser.isLoggedIn()) {
				mDescriptionText1.setText(R.string.save_and_share_public_text1);
				// The second line, the user's public page text, is shown only to a logged-in user
				// on the public option.
				mDescriptionText2.setText(getString(R.string.save_and_share_public_text2, CurrentUser.getUserName()));
				mDescriptionText2.setVisibility(View.VISIBLE);
			} else {
				mDescriptionText1.setText(R.string.save_and_share_public_text1_unregistered);
				mDescriptionText2.setVisibility(View.GONE);
			}
		}
	}

	private void updateUnlistedButtonViews() {
		if (mUnlistedButton.isChecked()) {
			if (CurrentUser.isLoggedIn()) {
				mDescriptionText1.setText(R.string.save_and_share_unlisted_text);
			} else {
				mDescriptionText1.setText(R.string.save_and_share_unlisted_text_unregistered);
			}
			mDescriptionText2.setVisibility(View.GONE);
		}
	}

	private void updatePrivateButtonViews() {
		if (mPrivateButton.isChecked()) {
			if (CurrentUser.isLoggedIn()) {
				mDescriptionText1.setText(R.string.save_and_share_private_text);
			} else {
				mDescriptionText1.setText(R.string.save_and_share_private_text_unregisrered);
			}

			mDescriptionText2.setVisibility(View.GONE);
		}
	}

	public void onClickSetLocation(View v) {
		final CheckBox locationButton = (CheckBox) v;
		// By the time the click arrives the checkbox has already flipped, so checked means the
		// user wants to pick a place and unchecked means clear it.
		if (locationButton.isChecked()) {
			final Intent intent = new Intent(this, PickPlaceActivity.class);
			// When editing, the picker is seeded with the photo's geotag, or else its place; a new
			// photo opens the picker with no coordinates.
			if (mIsEditing) {
				if (mUserPhoto.hasGeoTag()) {
					intent.putExtra("Longitude", mUserPhoto.getLongitude());
					intent.putExtra("Latitude", mUserPhoto.getLatitude());
				} else if (mUserPhoto.getPlace() != null) {
					intent.putExtra("Longitude", mUserPhoto.getPlace().getLng());
					intent.putExtra("Latitude", mUserPhoto.getPlace().getLat());
				}
			}
			startActivityForResult(intent, REQUEST_CODE_PICK_PLACE);
		} else {
			mCurrentPlace = null;
			mLocationTextView.setText(R.string.save_and_share_set_location);
		}
	}

	public void onClickMore(View v) {
		final Intent connectActivity = new Intent(this, ConnectActivity.class);
		startActivity(connectActivity);
	}
	
	public void onClickUrl(View v) {
		final Intent userPageIntent = IntentUtils.buildWebIntent(this, "http://" + getString(R.string.save_and_share_public_text2, CurrentUser.getUserName()));
		startActivity(userPageIntent);
	}

	public void onClickUpload(View v) {
		// Update transformations - if the activity was created from the EditPhotoActivity
		if (mTransformations != null && !mTransformations.isEmpty()) {
			mUserPhoto.updateTransformations(mTransformations);
		}
		
		// Update title
		final String title = ((TextView) findViewById(R.id.editTextTitle)).getText().toString();
		mUserPhoto.updateTitle(title);

		// Update location
        CurrentUser.setStickyGeoTag(mGeoTagToggle.isChecked());
        // The picked place is kept only while geotagging is on; with the toggle off the photo's
        // place is set to null.
        mUserPhoto.updatePlace(mGeoTagToggle.isChecked() ? mCurrentPlace : null);

		// Update privacy properties
		if (mPublicButton.isChecked()) {
			mUserPhoto.updateAlbum("public");
		} else if (mUnlistedButton.isChecked()) {
			mUserPhoto.updateAlbum("unlisted");
		} else if (mPrivateButton.isChecked()) {
			mUserPhoto.updateAlbum("private");
		}

		// Update PostTo networks
		final Set<SocialNetwork> postToNetworks = new TreeSet<SocialNetwork>();
		for (int i = 0; i < mToggleButtons.size(); i++) {
			final CheckBox currentButton = mToggleButtons.get(i);
			// Only toggles whose own visibility is VISIBLE and which are checked count; network i
			// comes from the parallel mSocialNetworks array.
			if (currentButton.getVisibility() == View.VISIBLE && currentButton.isChecked()) {
				postToNetworks.add(mSocialNetworks[i]);
			}
		}
		mUserPhoto.updatePostTo(postToNetworks);

		// Update the number of photos taken
		CurrentUser.incrementNumPhotosTaken();
		
		// The update calls above record which fields changed. With no changes nothing is saved,
		// and the user is sent straight back to the main screen.
		if (!mUserPhoto.getLocallyUpdatedFields().isEmpty()) {
			// Show progress dialog
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.photo_saving), true);
			mProgressDialog.setCancelable(true);
			
			// Save photo into file system and upload using save user photo operation
			SavePhotoBackgroundTask savePhotoBackgroundTask = new SavePhotoBackgroundTask(this);
			savePhotoBackgroundTask.setId(SAVE_PHOTO_BACKGROUND_TASK_ID);
			savePhotoBackgroundTask.execute();
			
			// Update sticky preferences
			if (mPublicButton.isChecked()) {
				CurrentUser.setStickyAlbum("public");
			} else if (mUnlistedButton.isChecked()) {
				CurrentUser.setStickyAlbum("unlisted");
			} else if (mPrivateButton.isChecked()) {
				CurrentUser.setStickyAlbum("private");
			}
			// The sticky network choices are saved from each toggle's checked state, whether or
			// not it was visible.
			for (int i = 0; i < mToggleButtons.size(); i++) {
				CurrentUser.setStickyPostTo(mSocialNetworks[i], mToggleButtons.get(i).isChecked());
			}
		} else {
			backToMainActivity();
		}
	}

	/**
	 * Runs on the background thread of SavePhotoBackgroundTask and only for new photos: it derives
	 * the MED and THM files from the LRG file, registers the image with the media scanner, and can
	 * copy the original.
	 */
	private void savePhoto() throws IOException {
		// Decode the LRG version from the file system
		final Bitmap bitmap = BitmapFactory.decodeFile(mUserPhoto.getAbsoluteFileName(BitmapSource.Type.LRG));
		// This exception and any IOException reach SavePhotoBackgroundTask.onFailed. That method
		// shows a toast and deletes the MED and THM files.
		if (bitmap == null) {
			throw new IllegalStateException("Unable to decode bitmap in save photo");
		}
		
		// Save MED version on the file system
		final int maxDimension = 320;
		Bitmap medBitmap;
		// The longer side is scaled to 320 and the other in proportion. For example 1600x1200
		// gives 320x240, 1200x1600 gives 240x320, and a square, which takes the else branch, gives
		// 320x320.
		if(bitmap.getWidth() > bitmap.getHeight()) {
			medBitmap = BitmapUtils.createScaledBitmap(bitmap, maxDimension, (int)((float)bitmap.getHeight()/(float)bitmap.getWidth() * maxDimension  ));
		}
		else {
			medBitmap = BitmapUtils.createScaledBitmap(bitmap, (int)(((float)bitmap.getWidth())/(float)bitmap.getHeight() * maxDimension), maxDimension);
		}
		// When scaling returns null, no MED file is written.
		if(medBitmap != null) {
			BitmapUtils.writeBitmapInFile(new File(mUserPhoto.getAbsoluteFileName(BitmapSource.Type.MED)), medBitmap);
			medBitmap.recycle();
		}

		// Save THM version on the file system		
		final Bitmap thumb = BitmapUtils.createUserPhotoThumbnail(bitmap);
		BitmapUtils.writeBitmapInFile(new File(mUserPhoto.getAbsoluteFileName(BitmapSource.Type.THM)), thumb);
		thumb.recycle();
		
		MediaUtils.scanFile(getApplicationContext(), mUserPhoto.getAbsoluteFileName(BitmapSource.Type.LRG), "image/jpeg");
		
		//If we have specified that we want to save the original photos...
		final File tempOriginalFile = new File(mUserPhoto.getTempOriginalAbsoluteFileName());
		// Only when the user has chosen to keep originals is the temp original copied to its
		// permanent path, with the parent folders created first; a failed copy throws IOException
		// into onFailed.
		if (CurrentUser.shouldSaveOriginalPhotos()) {
			//Copy the original photo to its permanent location
			File originalFile = new File(mUserPhoto.getOriginalAbsoluteFileName());
			originalFile.getParentFile().mkdirs();
			FileUtils.copyFile(tempOriginalFile, originalFile);
			
			MediaUtils.scanFile(getApplicationContext(), originalFile.getAbsolutePath(), "image/jpeg");
		}

	}

	/**
	 * Returns null when the THM file can't be decoded, leaving the preview empty.
	 */
	private Bitmap getThumbnail() {

		final Bitmap bitmap = BitmapFactory.decodeFile(mUserPhoto.getAbsoluteFileName(
				BitmapSource.Type.THM));
		
		return bitmap;

	}
	
	private void backToMainActivity() {
		// Opens the main screen on the My Photos tab; this method does not finish this activity.
		startActivity(IntentUtils.buildMainActivityIntent(this, TabButton.Type.MY_PHOTOS));
	}

	@Override
	public void onSuccess(Operation<UserPhoto> operation, List<UserPhoto> result) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		// Only a new photo starts a sync; an edit goes straight back to the main screen.
		if (!mIsEditing) {
			SyncManager.getInstance().startSync(getApplicationContext());
		}
		
		backToMainActivity();
	}

	@Override
	public void onFailure(Operation<UserPhoto> operation, Exception e) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		Log.w(TAG, e);
		Toast.makeText(this, R.string.photo_saving_failed, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Does the file and geotag work off the UI thread, then starts the upload operation. Every
	 * callback reads the activity through getRef and does nothing if it returns null.
	 */
	private static class SavePhotoBackgroundTask extends BackgroundTaskWeak<TagPhotoActivity, Void> {
		
		public SavePhotoBackgroundTask(TagPhotoActivity ref) {
			super(ref);
		}
		
		@Override
		protected Void doWorkInBackground() throws Exception {
			final TagPhotoActivity activity = getRef();
			if (activity != null) {
				//If this is a new photo (not editing), save the new photo
				if(!activity.mIsEditing) {
					activity.savePhoto();
				}
				
				// Update geo tag
				activity.setPhotoGeoLocation();
			}			
			
			return null;
		}
		
		@Override
		protected void onCompleted(Void result) {
			final TagPhotoActivity activity = getRef();
			if (activity != null) {
				// The operation id is stored on the activity so onSaveInstanceState keeps it. The
				// activity is passed as the listener, so onSuccess or onFailure follows.
				final Operation<UserPhoto> operation = SaveUserPhotoOperation.create(activity.mUserPhoto);
				activity.mSavePhotoOperationId = operation.getId();
				operation.executeAsync(activity);
			}
		}
		
		@Override
		protected void onFailed(Exception e) {
			final TagPhotoActivity activity = getRef();
			if (activity != null) {
				if (activity.mProgressDialog != null) {
					activity.mProgressDialog.dismiss();
				}
				
				Toast.makeText(activity, R.string.photo_saving_failed, Toast.LENGTH_SHORT).show();
				TrackHelper.trackException(TAG, e);
				// For a new photo, the MED and THM files written by savePhoto are deleted so a
				// failed save leaves none of them behind; deleteQuietly ignores files that were
				// never written.
				if (!activity.mIsEditing) {
					FileUtils.deleteQuietly(new File(activity.mUserPhoto.getAbsoluteFileName(BitmapSource.Type.MED)));
					FileUtils.deleteQuietly(new File(activity.mUserPhoto.getAbsoluteFileName(BitmapSource.Type.THM)));
				}
			}
		}
		
	}

	private void setPhotoGeoLocation() {
		// Update geotag
		if (!mIsEditing && mGeoTagToggle.isChecked()) {
			if (mLocation != null) {
				mUserPhoto.setGeoTag(mLocation.getLongitude(), mLocation.getLatitude());
				// The cached place name is used when present; otherwise the coordinates are
				// reverse-geocoded here, on the background thread.
				mUserPhoto.setApproxGeocodedPlace(mGeocodedApproxPlace != null ? mGeocodedApproxPlace :
					LocationHelper.getReverseGeocodedApproxArea(this, mLocation));
			} else if (mLocationHelper != null) {
				// Fall back to the last known location when no location was found
				Location location = mLocationHelper.getLastKnownLocation();
				if (location != null) {
					mUserPhoto.setGeoTag(location.getLongitude(), location.getLatitude());
					mUserPhoto.setApproxGeocodedPlace(mGeocodedApproxPlace != null ? mGeocodedApproxPlace :
						LocationHelper.getReverseGeocodedApproxArea(this, location));
				} else if (mCurrentPlace != null) {
					mUserPhoto.setGeoTag(mCurrentPlace.getLng(), mCurrentPlace.getLat());
					mUserPhoto.setApproxGeocodedPlace(mGeocodedApproxPlace != null ? mGeocodedApproxPlace :
						LocationHelper.getReverseGeocodedApproxArea(this, mCurrentPlace.getLng().doubleValue(), mCurrentPlace.getLat().doubleValue()));
				}
			}			
		} else if (!mGeoTagToggle.isChecked()) {
			mUserPhoto.removeGeoTag();
		}
	}

	private void startGeoTagging() {
		DebugLog.d(TAG, "startGeoTagging");
        // A single helper is reused across toggles, with this activity as both context and
        // listener.
        if (mLocationHelper == null) {
            mLocationHelper = new LocationHelper(this, this);
        }
        mLocationHelper.startRetrievingLocation();
	}
	
	private void stopGeoTagging() {
        if (mLocationHelper != null) {
            mLocationHelper.stopRetrievingLocation();
        }
	}

	@Override
	public void onFoundLocation(Location location) {
		// Each fix replaces the stored location and starts a new reverse-geocode task, so several
		// tasks can be in flight at once.
		mLocation = location;
		
		ShowLocationBackgroundTaskWeak showLocationBackgroundTaskWeak = new ShowLocationBackgroundTaskWeak(this);
		showLocationBackgroundTaskWeak.execute();
	}

	@Override
	public void onUnableToFindLocation(Exception exception) {
		// Nothing to do here
	}

	/**
	 * Class used to show onto the UI the approximate place that a photo was taken
	 *
	 */
	private static class ShowLocationBackgroundTaskWeak extends BackgroundTaskWeak<TagPhotoActivity, String> {

		public ShowLocationBackgroundTaskWeak(TagPhotoActivity ref) {
			super(ref);
		}

		@Override
		protected String doWorkInBackground() throws Exception {
			// Prefers the latest fix and falls back to the helper's last known location; with
			// neither a fix nor a helper it returns null.
			final TagPhotoActivity activity = getRef();
			if (activity != null) {
				if (activity.mLocation != null) {
					return LocationHelper.getReverseGeocodedApproxArea(activity, activity.mLocation); 
				} else if (activity.mLocationHelper != null) {
					// Fall back to the last known location
					final Location location = activity.mLocationHelper.getLastKnownLocation(); 
					return LocationHelper.getReverseGeocodedApproxArea(activity, location);
				}
			}
	        return null;
		}

		@Override
		protected void onCompleted(String result) {
			// A null or empty result is ignored, and so is a result that arrives after the geotag
			// toggle was switched off; otherwise the label shows the place and the name is cached
			// for setPhotoGeoLocation.
			if (result != null && result.length() != 0) {
				final TagPhotoActivity activity = getRef();
				if (activity != null) {
					if (activity.mGeoTagToggle.isChecked()) {
			        	String toggleText = activity.getString(R.string.save_and_share_geotag_on_with_place, result);
			        	activity.mGeoTagToggleText.setText(toggleText);
			        	activity.mGeocodedApproxPlace = result;
					}
				}				
			}
		}

		@Override
		protected void onFailed(Exception e) {
			// Nothing to do here
		}
		
	}
	
	@Override
	public String getName() {
		return TAG;
	}
}
