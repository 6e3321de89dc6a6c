package com.velvevex.android.photos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;

/**
 * The older version's settings: automatic sync and its frequency, Wi-Fi only transfers, photo
 * import and log out, and (in debuggable builds) the API server. LightboxPhotos reads the values
 * from the default preferences.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Results for Main, which starts this screen with request code 6.
	 */
	public static final int RESULT_LOG_OUT = 5;
	public static final int RESULT_PHOTOS_IMPORTED = 6;

	private static final int REQUEST_IMPORT_PHOTOS = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.old_settings);

		findPreference("import_photos").setOnPreferenceClickListener(this);
		findPreference("logout").setOnPreferenceClickListener(this);
		if (!LightboxPhotos.ENABLE_DEV_FEATURES) {
			getPreferenceScreen().removePreference(findPreference("debug"));
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if ("logout".equals(preference.getKey())) {
			setResult(RESULT_LOG_OUT);
			finish();
		} else {
			startActivityForResult(new Intent(this, ImportPhotos.class), REQUEST_IMPORT_PHOTOS);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_IMPORT_PHOTOS && resultCode == RESULT_OK) {
			setResult(RESULT_PHOTOS_IMPORTED);
		}
	}
}
