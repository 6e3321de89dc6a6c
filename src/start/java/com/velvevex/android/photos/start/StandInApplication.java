package com.velvevex.android.photos.start;

import android.content.Context;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.LightboxPhotosApplication;

import stubserver.StubServer;

/**
 * The program as it runs here: LightboxPhotosApplication, whose debug server settings point at a
 * stand-in server started afresh for it, written before its onCreate reads them.
 */
public class StandInApplication extends LightboxPhotosApplication {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		String root;
		try {
			root = StubServer.start(0);
		} catch (java.io.IOException e) {
			throw new IllegalStateException("The stand-in server did not start", e);
		}
		PreferenceManager.getDefaultSharedPreferences(base).edit()
				.putString("baseUrl", root + "/api")
				.putString("feedBaseUrl", root + "/api")
				.putString("foursquareBaseUrl", root + "/v2")
				.commit();
	}
}
