/*
 * Screen for connecting and disconnecting the user's social network accounts. Tapping a network's
 * button starts an asynchronous delete of its credentials when the user is already connected.
 * Otherwise it begins connecting: Facebook through the SDK's authorize flow, whose onComplete
 * saves the token with an asynchronous save operation, and other networks through a connect
 * intent. Operation ids are kept in instance state so that onResume can reattach the weakly
 * referencing listeners to operations still running after recreation. Button labels and
 * backgrounds are refreshed on every resume and after each successful operation.
 */
package com.velvevex.android.photos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.credentials.CredentialsManager;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.AbstractOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.DeleteCredentialsOperation;
import com.velvevex.android.photos.operations.lightbox.SaveCredentialsOperation;
import com.velvevex.android.photos.utils.FacebookConnectHelper;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;

import java.lang.ref.WeakReference;
import java.util.List;

public class ConnectActivity extends AbstractActivity
		implements View.OnClickListener, Facebook.DialogListener {
	private static final String TAG = "ConnectActivity";

	/**
	 * Boolean extra; when true, onCreate removes it and starts Facebook authorization immediately,
	 * so later reads of this intent see false.
	 */
	public static final String FACEBOOK_CONNECT_ON_START = 
			"com.velvevex.android.photos.ConnectActivity.FACEBOOK_CONNECT_ON_START";

	private static final String CURRENT_SAVE_OPERATION_KEY = "com.velvevex.android.photos.ConnectActivity.save.operationId";
	private static final String CURRENT_DELETE_OPERATION_KEY = "com.velvevex.android.photos.ConnectActivity.delete.operationId";

	// buttons ordered according to SocialNetwork enum
	private static final int[] mButtons = { R.id.connectFacebookButton,
			R.id.connectTwitterButton, R.id.connectFlickrButton,
			R.id.connectTumblrButton, R.id.connectFoursquareButton };

	/**
	 * Created in onCreate with the helper's app id; it also receives the authorize result
	 * forwarded from onActivityResult.
	 */
	private Facebook mFacebook;

	private SaveCredentialsListener mSaveCredentialListener;
	private DeleteCredentialsListener mDeleteCredentialListener;

	/**
	 * Ids of the latest save and delete operations, null until one starts; restored from saved
	 * state and used in onResume to reattach listeners.
	 */
	private String mCurrentSaveOperationId;
	private String mCurrentDeleteOperationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.connect);

		if (savedInstanceState != null) {
			mCurrentSaveOperationId = savedInstanceState
					.getString(CURRENT_SAVE_OPERATION_KEY);
			mCurrentDeleteOperationId = savedInstanceState
					.getString(CURRENT_DELETE_OPERATION_KEY);
		}

		// The listeners are static nested classes holding the activity weakly, so a running
		// operation does not keep a destroyed activity reachable; results arriving after
		// collection are dropped.
		mSaveCredentialListener = new SaveCredentialsListener(
				new WeakReference<ConnectActivity>(this));
		mDeleteCredentialListener = new DeleteCredentialsListener(
				new WeakReference<ConnectActivity>(this));
		mFacebook = new Facebook(FacebookConnectHelper.getFacebookAppId());

		if (getIntent().getBooleanExtra(FACEBOOK_CONNECT_ON_START, false)) {
			getIntent().removeExtra(FACEBOOK_CONNECT_ON_START);
			// connect through facebook immediately
			mFacebook.authorize(this,
					FacebookConnectHelper.FB_PERMISSIONS_ALL, this);
		}
	}

	@Override
	public void onClick(View v) {
		// The done button closes the screen; any id other than the five network buttons is
		// ignored.
		if (v.getId() == R.id.connectDoneButton) {
			finish();
		} else {
			SocialNetwork site;
			if (v.getId() == R.id.connectFacebookButton) {
				site = SocialNetwork.FACEBOOK;
			} else if (v.getId() == R.id.connectTwitterButton) {
				site = SocialNetwork.TWITTER;
			} else if (v.getId() == R.id.connectFlickrButton) {
				site = SocialNetwork.FLICKR;
			} else if (v.getId() == R.id.connectTumblrButton) {
				site = SocialNetwork.TUMBLR;
			} else if (v.getId() == R.id.connectFoursquareButton) {
				site = SocialNetwork.FOURSQUARE;
			} else {
				return;
			}

			DebugLog.d(TAG, "%s button pressed", site.toString());
			// A connected network means this tap disconnects. The delete runs asynchronously under
			// the waiting dialog, and for Facebook the basic permissions in CredentialsManager are
			// cleared right away, before the delete completes.
			if (CurrentUser.isConnectedTo(site)) {
				Operation<CredentialsContainer> operation = DeleteCredentialsOperation
						.create(site);
				mCurrentDeleteOperationId = operation.getId();
				operation.executeAsync(mDeleteCredentialListener);
				// waiting dialog
				showDialog(DIALOG_WAITING_ID);
				if (site == SocialNetwork.FACEBOOK) {
					CredentialsManager.clearFacebookBasicPermissions();
				}
			} else {
				if (site == SocialNetwork.FACEBOOK) {
					mFacebook.authorize(this,
							FacebookConnectHelper.FB_PERMISSIONS_ALL, this);
				} else {
					startActivity(IntentUtils.buildConnectIntent(this, site));
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request code used by the Facebook authorize flow
		if (requestCode == FacebookConnectHelper.DEFAULT_AUTH_ACTIVITY_CODE) {
			mFacebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.d(TAG, "onResume");
		updateSocialNetworkButtons();
		// Reattaching is attempted only when an id was kept; the waiting dialog reappears only if
		// that operation is still running.
		if (mCurrentSaveOperationId != null
				&& AbstractOperation.reattachIfRunning(mCurrentSaveOperationId,
						mSaveCredentialListener)) {
			DebugLog.d(TAG, "Resuming save operation");
			// waiting dialog
			showDialog(DIALOG_WAITING_ID);
		}
		if (mCurrentDeleteOperationId != null
				&& AbstractOperation.reattachIfRunning(
						mCurrentDeleteOperationId, mDeleteCredentialListener)) {
			DebugLog.d(TAG, "Resuming delete operation");
			// waiting dialog
			showDialog(DIALOG_WAITING_ID);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.d(TAG, "Saving instance state");
		// Only ids that exist are written; a missing key is read back as null in onCreate.
		if (mCurrentSaveOperationId != null) {
			outState.putString(CURRENT_SAVE_OPERATION_KEY,
					mCurrentSaveOperationId);
		}
		if (mCurrentDeleteOperationId != null) {
			outState.putString(CURRENT_DELETE_OPERATION_KEY,
					mCurrentDeleteOperationId);
		}
	}

	private void showToast(int resId) {
		Toast.makeText(this, this.getString(resId), Toast.LENGTH_SHORT).show();
	}

	private void showToast(int resId, Object... formatArgs) {
		Toast.makeText(this, this.getString(resId, formatArgs),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Walks SocialNetwork.values() by index against mButtons, so that array must list button ids
	 * in the enum's order with at least as many entries. Each button shows disconnect when
	 * connected and connect otherwise.
	 */
	private void updateSocialNetworkButtons() {
		DebugLog.d(TAG, "Updating social network buttons");
		SocialNetwork[] networks = SocialNetwork.values();
		for (int i = 0; i < networks.length; i++) {
			Button currentButton = (Button) findViewById(mButtons[i]);
			boolean isConnected = CurrentUser.isConnectedTo(networks[i]);
			if (isConnected) {
				currentButton.setBackgroundResource(R.drawable.btn_disconnect);
				currentButton.setText(this
						.getString(R.string.connect_disconnect));
			} else {
				currentButton.setBackgroundResource(R.drawable.btn_connect);
				currentButton.setText(this.getString(R.string.connect_connect));
			}
		}
	}

	/**
	 * Differs from DeleteCredentialsListener only in its toast strings. Both remove the waiting
	 * dialog, and both refresh the buttons only on success.
	 */
	private static class SaveCredentialsListener implements
			OperationListener<CredentialsContainer> {
		private static final String TAG = "SaveCredentialsListener";

		private WeakReference<ConnectActivity> mActivity;

		public SaveCredentialsListener(
				WeakReference<ConnectActivity> activity) {
			DebugLog.d(TAG, "SaveCredentialsListener created");
			mActivity = activity;
		}

		@Override
		public void onSuccess(Operation<CredentialsContainer> operation,
				List<CredentialsContainer> result) {
			// Null once the activity has been collected; the result then has no visible effect.
			ConnectActivity activity = mActivity.get();
			if (activity != null) {
				activity.removeDialog(DIALOG_WAITING_ID);
				activity.updateSocialNetworkButtons();
				activity.showToast(R.string.connect_save_success);
			}
		}

		@Override
		public void onFailure(Operation<CredentialsContainer> operation,
				Exception e) {
			ConnectActivity activity = mActivity.get();
			if (activity != null) {
				activity.removeDialog(DIALOG_WAITING_ID);
				activity.showToast(R.string.connect_save_failure);
			}
		}
	}

	private static class DeleteCredentialsListener implements
			OperationListener<CredentialsContainer> {
		private static final String TAG = "DeleteCredentialsListener";

		private WeakReference<ConnectActivity> mActivity;

		public DeleteCredentialsListener(
				WeakReference<ConnectActivity> activity) {
			DebugLog.d(TAG, "DeleteCredentialsListener created");
			mActivity = activity;
		}

		@Override
		public void onSuccess(Operation<CredentialsContainer> operation,
				List<CredentialsContainer> result) {
			ConnectActivity activity = mActivity.get();
			if (activity != null) {
				activity.removeDialog(DIALOG_WAITING_ID);
				activity.updateSocialNetworkButtons();
				activity.showToast(R.string.connect_delete_success);
			}
		}

		@Override
		public void onFailure(Operation<CredentialsContainer> operation,
				Exception e) {
			ConnectActivity activity = mActivity.get();
			if (activity != null) {
				activity.removeDialog(DIALOG_WAITING_ID);
				activity.showToast(R.string.connect_delete_failure);
			}
		}
	}

	@Override
	public void onComplete(Bundle values) {
		DebugLog.d(TAG, "facebook onComplete");
		String token = mFacebook.getAccessToken();
		DebugLog.d(TAG, "facebook token received");
		FacebookCredential credential = CurrentUser.getFacebook();
		if (credential == null) {
			credential = new FacebookCredential(token);
		}
		credential.setToken(token);
		final Operation<CredentialsContainer> operation = SaveCredentialsOperation
				.create(credential);
		mCurrentSaveOperationId = operation.getId();
		operation.executeAsync(mSaveCredentialListener);
		showDialog(DIALOG_WAITING_ID);
	}

	@Override
	public void onFacebookError(FacebookError e) {
		DebugLog.d(TAG, "facebook onFacebookError");
		// The SDK's error message fills the format argument of fb_general_error.
		showToast(R.string.fb_general_error, e.getMessage());
	}

	@Override
	public void onError(DialogError e) {
		DebugLog.d(TAG, "facebook onError");
		showToast(R.string.fb_connection_error);
	}

	@Override
	public void onCancel() {
		DebugLog.d(TAG, "facebook onCancel");
	}

	@Override
	public String getName() {
		return TAG;
	}
}
