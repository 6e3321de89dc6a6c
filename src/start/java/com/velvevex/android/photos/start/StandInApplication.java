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
		// Robolectric's native runtime sets up its JNI class table on first use without guarding the
		// JNIEnv it keeps for that: two threads using it for the first time at once (image loads,
		// sync) abort the process with "Class not found: java/nio/...". One use here, before any
		// background work, sets it up on this thread.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}
}
