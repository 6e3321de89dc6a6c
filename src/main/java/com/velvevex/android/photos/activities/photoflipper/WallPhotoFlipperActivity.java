package com.velvevex.android.photos.activities.photoflipper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.WallPhotosActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.FlagOperation;
import com.velvevex.android.photos.operations.lightbox.RetrievePhotoOperation;
import com.velvevex.android.photos.operations.lightbox.WallPhotosOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.RemoteThumbImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * The Photo photoflipper activity
 * 
 */
public class WallPhotoFlipperActivity extends AbstractLightboxPhotoFlipper {
	
	private static final String TAG = "WallPhotoFlipperActivity";
	
	/**
	 * Intent extra keys; onResume prefers the parcelled User under USER_OBJECT_KEY and only falls
	 * back to building a User from the id under USER_ID_KEY.
	 */
	public static final String USER_OBJECT_KEY = "com.velvevex.android.photos.activities.slideshow.WallPhotoFlipperActivity.mUser";
	public static final String USER_ID_KEY = "com.velvevex.android.photos.activities.slideshow.WallPhotoFlipperActivity.userId";
	
	private Button mReadInBrowserButton1;
	private Button mReadInBrowserButton2;
	
	// Flag photo support 
	private static final String FLAG_TYPE_NUDITY = "nudity";
	private static final String FLAG_TYPE_COPYRIGHT = "copyright";
	/**
	 * Dialog ids are hash codes of fixed strings, used only to route requests inside
	 * onCreateDialog.
	 */
	private static final int DIALOG_ID_FLAG_PHOTO = "DIALOG_ID_FLAG_PHOTO".hashCode();
	private static final int DIALOG_ID_FLAG_COPYRIGHT = "DIALOG_ID_FLAG_COPYRIGHT".hashCode();
	/**
	 * Id of the most recently started flag operation, or null before the first flag;
	 * onPrepareOptionsMenu asks FlagOperation whether it is still running.
	 */
	private String mFlagOperationId;
	private FlagOperationListener mFlagOperationListener;
	
	private CheckBox mLikeButton;
	
	private User mTargetUser;
	
	/*
	 * Flag operation support 
	 */
	private static class FlagOperationListener implements OperationListener<Void> {
		public void onSuccess(Operation<Void> operation, List<Void> result) {
			Toast.makeText(LightboxPhotosApplication.getGlobalApplicationContext(), R.string.photo_flagged, Toast.LENGTH_SHORT).show();
		}
		public void onFailure(Operation<Void> operation, Exception e) {
			Toast.makeText(LightboxPhotosApplication.getGlobalApplicationContext(), R.string.photo_flagging_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The top panel and comments header come from the base class, so super.onCreate must run
		// before these lookups.
		mReadInBrowserButton1 = (Button) mWallPhotoTopPanel.findViewById(R.id.btnBrowser);
		mReadInBrowserButton1.setOnClickListener(this);
		
		mReadInBrowserButton2 = (Button) mCommentsHeader.findViewById(R.id.btnReadInBrowser);
		mReadInBrowserButton2.setOnClickListener(this);
		
		mBusySpinner = (BusySpinner)mWallPhotoTopPanel.findViewById(R.id.progressSpinner);
		mBusySpinner.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onResume() {
		// Cleared on every resume so a user from an earlier intent is not reused when the new
		// intent carries neither extra.
		mTargetUser = null;
		
		Parcelable userParcel = this.getIntent().getParcelableExtra(USER_OBJECT_KEY);
		if (userParcel != null) {
			mTargetUser = (User)userParcel;
		} else {
			String userId = this.getIntent().getStringExtra(USER_ID_KEY);
			if (userId != null) {
				mTargetUser = new User(this.getIntent().getStringExtra(USER_ID_KEY));
			}
		}
	
		// mTargetUser is settled before the base class resumes, so anything it triggers sees the
		// current choice of wall or single photo.
		super.onResume();

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		if (id == DIALOG_ID_FLAG_PHOTO) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.photo_flag_confirmation_dialog_message)
			       .setCancelable(true)
			       .setPositiveButton(R.string.photo_flag_nudity, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                WallPhotoFlipperActivity.this.flagPhoto(FLAG_TYPE_NUDITY, "", "");
			           }
			       })
			       .setNegativeButton(R.string.photo_flag_copyright, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			                WallPhotoFlipperActivity.this.showDialog(DIALOG_ID_FLAG_COPYRIGHT);
			           }
			       });
			result = builder.create();
		} else if (id == DIALOG_ID_FLAG_COPYRIGHT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = layoutInflater.inflate(R.layout.copyright_dialog_layout, (ViewGroup)findViewById(R.id.layout_root));
			final EditText urlEditText = (EditText) layout.findViewById(R.id.editTextSourceUrl);
			final EditText infoEditText = (EditText) layout.findViewById(R.id.editTextDescription);
			
			builder.setView(layout);
			builder.setTitle(R.string.photo_flag_copyright_dialog_title)
			       .setCancelable(true)
			       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                WallPhotoFlipperActivity.this.flagPhoto(FLAG_TYPE_COPYRIGHT, urlEditText.getEditableText().toString(), infoEditText.getEditableText().toString());
			           }
			       })
			       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			final AlertDialog alertDialog = builder.create();
			result = alertDialog;
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				public void onShow(DialogInterface dialog) {
					urlEditText.setText("http://");
					urlEditText.setSelection(7);
					infoEditText.setText("");
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			TextWatcher textWatcher = new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				public void afterTextChanged(Editable s) {
					Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					String url = urlEditText.getEditableText().toString();
					String info = infoEditText.getEditableText().toString();
					if (!isValidCopyrightUrl(url) && (info == null || info.length() <= 0) ) {
						okButton.setEnabled(false);
					} else {
						okButton.setEnabled(true);
					}
				}
			};
			urlEditText.addTextChangedListener(textWatcher);
			infoEditText.addTextChangedListener(textWatcher);
		} else {
			result = super.onCreateDialog(id);
		}
		
		return result;
	}
	
	private boolean isValidCopyrightUrl(String urlString) {
		boolean isValid = false;

		if (urlString != null && urlString.length() >= 7 && !urlString.equals("http://") && !urlString.equals("https://")) {
			try {
				new URL(urlString);
				isValid = true;
			} catch (MalformedURLException e) {
				isValid = false;
			}
		}
		
		return isValid;
	}
	
	@Override
	public Operation<AbstractPhoto> getPhotoOperation(AbstractPhoto startPhoto) {
		Operation<?> retPhotoOperation;
		// With a target user the flipper walks that user's wall from startPhoto; otherwise it
		// fetches the single photo whose id the base class holds in mPhotoId.
		if (mTargetUser != null) {
			retPhotoOperation = WallPhotosOperation.create(mTargetUser, startPhoto, true);
		} else {
			retPhotoOperation = RetrievePhotoOperation.create(mPhotoId, false);
		}
		// Unchecked cast: both factory results are treated as operations yielding AbstractPhoto.
		return (Operation<AbstractPhoto>) retPhotoOperation;
	}
	
	@Override
	public View getTopPanel() {
		return mWallPhotoTopPanel;
	}

	public void onClick(View view) {
		
		// Both read-in-browser buttons open the current photo's source URL in a web intent and
		// record the same conversion click event.
		switch(view.getId()) {
			case R.id.btnBrowser:
				// fall-through to common handling
			case R.id.btnReadInBrowser:
				Intent readIntent = 
					IntentUtils.buildWebIntent(this.getApplicationContext(), mCurrentPhoto.getSourceUrl());
				startActivity(readIntent);
				TrackHelper.trackEvent("Conversion", "Read in browser button Click", mCurrentPhoto.getSourceUrl());
				
				break;
		}
		
	}
	
	public void onClickProfile(View view) {
		if (mCurrentPhoto != null && mCurrentPhoto.getUser() != null) {
			Intent intent = new Intent(this, WallPhotosActivity.class);
			// The profile screen is opened with the poster's id under the literal extra key
			// "userId".
			intent.putExtra("userId", mCurrentPhoto.getUser().getId());
			startActivity(intent);
		}
	}

	@Override
	protected void setupTopPanel() {
		//Profile Picture
		User user = mCurrentPhoto.getUser();
		if (user != null) {
			RemoteThumbImageView profileImageView = (RemoteThumbImageView)mWallPhotoTopPanel.findViewById(R.id.imageViewProfile);
			profileImageView.startLoading(user);
			
			//Profile Display Name
			((TextView)mWallPhotoTopPanel.findViewById(R.id.textViewDisplayName)).setText(user.getDisplayname());
			
			//Location
			TextView locationTextView = (TextView)mWallPhotoTopPanel.findViewById(R.id.textViewLocation);
			Place place = mCurrentPhoto.getPlace();
			// The location line is shown only for a place with a non-empty name; otherwise it is
			// removed from the layout with GONE.
			if (place != null && place.getName() != null && place.getName().length() > 0) {
				locationTextView.setText(place.getName());
				locationTextView.setVisibility(View.VISIBLE);
			} else {
				locationTextView.setVisibility(View.GONE);
			}
		} else {
			// Without a user, the profile, name and location views are not touched, but the like,
			// spinner and browser-button setup below still runs.
			Log.w(TAG, "Unable to setup user in top pannel: user is null");
		}
		
		//Like
		final boolean isLiked = mCurrentPhoto.getLike(); 
		mLikeButton = (CheckBox)mWallPhotoTopPanel.findViewById(R.id.btnLike);
		//detach the listener so setting the state does not trigger it
		mLikeButton.setOnCheckedChangeListener(null);
		mLikeButton.setChecked(isLiked);
		mLikeButton.setOnCheckedChangeListener(this);
		
		//busy spinner
		mBusySpinner = (BusySpinner)mWallPhotoTopPanel.findViewById(R.id.progressSpinner);
		mBusySpinner.setVisibility(View.INVISIBLE);
		
		// Read in browser
		mReadInBrowserButton1.setVisibility(
				mCurrentPhoto.getSourceUrl() != null && mCurrentPhoto.getSourceUrl().length() > 0 ? 
						View.VISIBLE : View.GONE);
		
		//Seperator1 set visibility to match
		mWallPhotoTopPanel.findViewById(R.id.seperator1).setVisibility(
				mReadInBrowserButton1.getVisibility());
		
		// A view event is recorded every time the top panel is set up while the browser button is
		// visible, that is, once per photo with a source URL.
		if (mReadInBrowserButton1.getVisibility() == View.VISIBLE )
			TrackHelper.trackEvent("Conversion", "Read in browser button View", mCurrentPhoto.getSourceUrl());

	}
	
	@Override
	protected void setupBottomPanel() {
		super.setupBottomPanel();
		
		// Read in browser
		mReadInBrowserButton2.setVisibility(
				mCurrentPhoto.getSourceUrl() != null && mCurrentPhoto.getSourceUrl().length() > 0 ? 
						View.VISIBLE : View.GONE);

	}
	
	/*
	 * Options menu 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.photo_menu, menu);
	    // The shared photo menu is reused, and the share entry is retitled to say a link is
	    // shared.
	    menu.findItem(R.id.share).setTitle(R.string.share_photo_link);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Flagging is enabled only when a photo is showing and no earlier flag operation is still
		// running, which blocks a second report while one is in flight. The item is visible only
		// to logged-in users.
		menu.findItem(R.id.flag).setEnabled(
				mCurrentPhoto != null && (mFlagOperationId == null || 
				!FlagOperation.isRunning(mFlagOperationId)));
		menu.findItem(R.id.flag).setVisible(CurrentUser.isLoggedIn());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.share:
				sharePhotoLink();
				break;
			case R.id.flag:
				showDialog(DIALOG_ID_FLAG_PHOTO);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/*
	 * Flag photo operation support
	 */
	private void flagPhoto(String type, String url, String details) {
		// A new listener is created per flag, and the field keeps only the latest one.
		mFlagOperationListener = new FlagOperationListener();
		Operation<Void> flagOperation = FlagOperation.create(mCurrentPhoto, type, url.equals("http://") ? null : url, details);
		mFlagOperationId = flagOperation.getId();
		flagOperation.executeAsync(mFlagOperationListener);
	}

	@Override
	public String getName() {
		// The class tag doubles as the screen name.
		return TAG;
	}

}
