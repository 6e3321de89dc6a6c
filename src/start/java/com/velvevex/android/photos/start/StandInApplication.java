package com.velvevex.android.photos.start;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.LightboxPhotosApplication;

import java.nio.ByteBuffer;

import stubserver.StubServer;

/**
 * The program as it runs here: LightboxPhotosApplication, whose debug server settings point at a
 * stand-in server started afresh for it, written before its onCreate reads them.
 */
public class StandInApplication extends LightboxPhotosApplication {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Robolectric's native graphics set up their JNI class references on first use, and abort
		// when two threads do that at once (the app decodes on several threads): do it here first.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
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
