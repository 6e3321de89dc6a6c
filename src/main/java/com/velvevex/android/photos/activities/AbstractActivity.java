/*
 * Base activity that records a page view in onCreate through TrackHelper and clears the bitmap
 * memory cache on low memory. It builds two shared dialogs by id: a not-logged-in dialog from
 * CurrentUser and an indeterminate, cancelable loading dialog. Any other id falls through to the
 * superclass.
 */
package com.velvevex.android.photos.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.cache.BitmapCache;
import com.velvevex.android.photos.lifecycle.ManagedLifeCycleActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.utils.TrackHelper;

public abstract class AbstractActivity extends ManagedLifeCycleActivity
		implements TrackHelper.Trackable {

	private static final String TAG = "AbstractActivity";

	/**
	 * Derived from a fixed string's hashCode, so the value is the same on every run and is
	 * unlikely to equal small literal ids such as DIALOG_WAITING_ID.
	 */
	protected static final int DIALOG_ID_NOT_LOGGED_IN = 
			"com.velvevex.android.photos.activities.AbstractActivity.DIALOG_ID_NOT_LOGGED_IN"
					.hashCode();

	protected static final int DIALOG_WAITING_ID = 234;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackHelper.trackPage(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// clear the bitmap cache when the application is low on memory
		BitmapCache.getInstance().clearMemory();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (DIALOG_ID_NOT_LOGGED_IN== id) {
			dialog = CurrentUser.createNotLoggedInDialog(this);
		} else if(DIALOG_WAITING_ID == id){
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.loading_wait));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
