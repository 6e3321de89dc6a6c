package com.velvevex.android.photos.start;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.LightboxPhotosApplication;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * The program as it runs here: LightboxPhotosApplication, whose debug server settings point at a
 * stand-in server started afresh for it, written before its onCreate reads them.
 */
public class StandInApplication extends LightboxPhotosApplication {

	/**
	 * Robolectric gives each run of the app a new external storage, but the app keeps the paths
	 * below it in constants made once: like a device, the stand-in keeps one for the whole session.
	 */
	private static Path sExternalStorage;

	@Override
	protected void attachBaseContext(Context base) {
		try {
			if (sExternalStorage == null) {
				sExternalStorage = Files.createTempDirectory("photos-storage");
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("No external storage", e);
		}
		ShadowEnvironment.setExternalStorageDirectory(sExternalStorage);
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
