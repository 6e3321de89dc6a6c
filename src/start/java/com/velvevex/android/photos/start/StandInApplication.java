package com.velvevex.android.photos.start;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.LightboxPhotosApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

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
		} catch (IOException e) {
			throw new IllegalStateException("The stand-in server did not start", e);
		}
		PreferenceManager.getDefaultSharedPreferences(base).edit()
				.putString("baseUrl", root + "/api")
				.putString("feedBaseUrl", root + "/api")
				.putString("foursquareBaseUrl", root + "/v2")
				.commit();
		warmUpNativeGraphics(base);
	}

	/**
	 * Robolectric's native graphics runtime looks up its Java classes on first use, and a first use
	 * on a background thread (the app decodes bitmaps on its loader threads) can abort the JVM
	 * ("Class not found: java/nio/FloatBuffer"). Decoding once here, on the main thread, makes the
	 * first use a safe one.
	 */
	private static void warmUpNativeGraphics(Context base) {
		try {
			File empty = File.createTempFile("warmup", null, base.getCacheDir());
			FileInputStream in = new FileInputStream(empty);
			BitmapFactory.decodeFileDescriptor(in.getFD());
			in.close();
			empty.delete();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
