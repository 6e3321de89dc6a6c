/*
 * Builds the settings screen from a preferences XML resource and rebuilds it on every resume,
 * after logout and after a debug base URL change. Each rebuild prunes entries by login state,
 * camera presence and whether the build is debuggable. Account and camera entries send their
 * clicks to onPreferenceClick, which opens the logout confirmation, clears the stored default
 * camera app or opens a market listing. The logout dialog and the base URL listener both call
 * CurrentUser.logout and then setupPreferences, so the visible entries match the logged-out state.
 */
package com.velvevex.android.photos.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
    
    @SuppressWarnings("unused")
    private static final String TAG = SettingsActivity.class.getSimpleName();
    
    /**
     * Id shared by showDialog, removeDialog and onCreateDialog; only this id gets the logout
     * confirmation.
     */
    private static final int LOGOUT_DIALOG_ID = 1;
    
    /**
     * Base page for the edit profile entry; setupPreferences appends the access token as a query
     * parameter when logged in.
     */
    private static final String LIGHTBOX_SETTINGS_URL = "https://photos.example/settings";
    
    /**
     * Key handed to the request factory to read and override the API base URL from the debug
     * category.
     */
    public static final String LIGHTBOX_API_REQUEST_BASE = "lightbox_api_request_base";
    
    /**
     * Key handed to the request factory to read and override the feed base URL from the debug
     * category.
     */
    public static final String LIGHTBOX_FEED_REQUEST_BASE = "lightbox_feed_request_base";

    /**
     * These preference fields are reassigned on every setupPreferences call, so onPreferenceClick
     * compares against the keys from the latest inflation.
     */
    private Preference mLogoutPref;
    
    private Preference mLoginPref;
    
    private Preference mSignupPref;
    
    private Preference mSyncPref;
    
    private Preference mEditProfilePref;
    
	private Preference mGetCameraPref;
	
	private Preference mClearCameraPref;
    
    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on resume picks up a login or signup finished in the activities that the
        // login and signup entries launch.
        setupPreferences();        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case LOGOUT_DIALOG_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.settings_logout_alert)
                    .setCancelable(true)
                    .setPositiveButton(R.string.settings_logout, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Logout is followed by a rebuild so the logged-out branch hides
                            // account-only entries; removeDialog drops the cached dialog so the
                            // next showDialog builds a new one.
                            CurrentUser.logout();
                            setupPreferences();
                            SettingsActivity.this.removeDialog(LOGOUT_DIALOG_ID);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SettingsActivity.this.removeDialog(LOGOUT_DIALOG_ID);
                        }
                    });
            dialog = builder.create();
            break;
        default:
            // Ids other than the logout one fall through to the platform default.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    private void setupPreferences() {
        PreferenceScreen prefScreenRoot = getPreferenceScreen();
        if (prefScreenRoot != null) {
            // Clearing first stops addPreferencesFromResource from appending a second copy of
            // every entry when this runs again.
            prefScreenRoot.removeAll();
        }
        addPreferencesFromResource(R.xml.preferences);

        PreferenceCategory accountCategory = (PreferenceCategory) findPreference("account");
        mLogoutPref = findPreference("logout");
        mLoginPref = findPreference("login");
        mSignupPref = findPreference("signup");
        mSyncPref = findPreference("syncing");
        mEditProfilePref = findPreference("editProfile");

        // Every account child gets this activity as click listener before the login-dependent
        // removals below.
        for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
        	accountCategory.getPreference(i).setOnPreferenceClickListener(this);
        }

        Preference publicPhotosPref = findPreference("public_photos_url");
        Preference profileDetails = findPreference("profileDetails");

        // Logged in: signup and login are hidden. Logged out: logout, social networks, public
        // photos, edit profile and sync are hidden.
        if (CurrentUser.isLoggedIn()) {
            // Setup "public photos" preference to check your public photo wall.
            publicPhotosPref.setSummary(CurrentUser.getDisplayPublicPhotoWallUrl());
            Intent publicPhotosIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CurrentUser
                    .getPublicPhotoWallUrl()));
            publicPhotosPref.setIntent(publicPhotosIntent);
            // Setup "edit profile" preference to change your profile details.
            Uri settingsUri = Uri.parse(LIGHTBOX_SETTINGS_URL);
            Uri.Builder uriBuilder = settingsUri.buildUpon();
            // The built URI is the settings URL followed by access_token and the current token,
            // opened with ACTION_VIEW.
            uriBuilder.appendQueryParameter("access_token", CurrentUser.getAccessToken());
            Intent changeDetailsIntent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
            profileDetails.setIntent(changeDetailsIntent);

            accountCategory.removePreference(mSignupPref);
            accountCategory.removePreference(mLoginPref);
        } else {
            mLoginPref.setIntent(IntentUtils.buildLoginIntent(this));
            mSignupPref.setIntent(IntentUtils.buildSignupIntent(this));

            accountCategory.removePreference(mLogoutPref);

            Preference socialPref = findPreference("socialnetworks");
            accountCategory.removePreference(socialPref);
            accountCategory.removePreference(publicPhotosPref);
            // Removed through the root screen, unlike the neighbouring removals from the account
            // category.
            getPreferenceScreen().removePreference(mSyncPref);
            accountCategory.removePreference(mEditProfilePref);
        }
        
        PreferenceCategory cameraCategory = (PreferenceCategory) findPreference("camera");
        // Found inside the camera category; get_camera below is looked up from the whole screen
        // and given the listener on its own.
        mClearCameraPref = cameraCategory.findPreference("clear_default_camera");

        for (int i = 0; i < cameraCategory.getPreferenceCount(); i++) {
        	cameraCategory.getPreference(i).setOnPreferenceClickListener(this);
        }

        mGetCameraPref = findPreference("get_camera");
		mGetCameraPref.setOnPreferenceClickListener(this);

        // Devices without a camera lose the whole camera category, so its click handlers are never
        // reached.
        if (!AndroidUtils.hasCamera(this)) {
        	getPreferenceScreen().removePreference(cameraCategory);
        }

        Preference version = findPreference("version");
        version.setSummary(AndroidUtils.getVersionName(this));

        PreferenceCategory debugCategory = (PreferenceCategory) findPreference("debug");

        // The debug category remains only in debuggable builds, where the two base URL entries are
        // wired up.
        if (!AndroidUtils.isDebuggable(this)) {
            getPreferenceScreen().removePreference(debugCategory);
        } else {
            setupBaseUrlPref(findPreference("baseUrl"), LIGHTBOX_API_REQUEST_BASE);
            setupBaseUrlPref(findPreference("feedBaseUrl"), LIGHTBOX_FEED_REQUEST_BASE);
        }
    }

    /**
     * Shows the current base URL for the key as the summary. On change it stores the override,
     * re-reads the effective URL for the summary, logs out and rebuilds the screen.
     */
    private void setupBaseUrlPref(Preference baseUrlPref, final String key) {
        String baseUrl = ApiRequests.defaultApiRequestFactory().retrieveBaseUrlForKey(key);
        baseUrlPref.setSummary(baseUrl);
        baseUrlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference baseUrlPref, Object newValue) {
                String baseUrl = (String) newValue;
                ApiRequests.defaultApiRequestFactory().overrideBaseUrlForKey(key, baseUrl);
                // The summary shows what the factory reports after the override rather than the
                // raw newValue.
                baseUrl = ApiRequests.defaultApiRequestFactory().retrieveBaseUrlForKey(key);
                baseUrlPref.setSummary(baseUrl);

                // Logging out ends the session tied to the previous server, as the toast tells the
                // user.
                CurrentUser.logout();
                setupPreferences();
                Toast.makeText(SettingsActivity.this, "Logged out due to server change!",
                        Toast.LENGTH_SHORT).show();
                // Returning true lets the preference keep the new value.
                return true;
            }
        });
    }
    
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// missed stays true for login, signup and get_camera, so false is returned and the
		// preference may still launch its attached intent, as set in setupPreferences for login
		// and signup.
		boolean missed = true;

		if (preference.getKey().equals(mLogoutPref.getKey())) {
			showDialog(LOGOUT_DIALOG_ID);
			missed = false;
		} else if (preference.getKey().equals(mLoginPref.getKey())
					|| preference.getKey().equals(mSignupPref.getKey())) {

			// Settings finishes while the login or signup intent still launches, so settings is
			// not left under it.
			finish();
		} else if (preference.getKey().equals(mClearCameraPref.getKey())) {
			CurrentUser.clearDefaultCameraApp();
			Toast.makeText(this, R.string.settings_default_camera_cleared,
					Toast.LENGTH_SHORT).show();
			missed = false;
		} else if (preference.getKey().equals(mGetCameraPref.getKey())) {
			// The stored default camera app is cleared before opening the market page too.
			CurrentUser.clearDefaultCameraApp();
			
			Intent i = IntentUtils.buildViewCameraMarketDetailsIntent(this);
			startActivity(i);
		}
		
		return !missed;
	}
}
