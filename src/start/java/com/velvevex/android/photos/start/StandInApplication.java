package com.velvevex.android.photos.start;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.LightboxPhotosApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
		} catch (IOException e) {
			throw new IllegalStateException("No external storage", e);
		}
		ShadowEnvironment.setExternalStorageDirectory(sExternalStorage);
		super.attachBaseContext(base);
		initNativeRuntime(base);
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
	}

	/**
	 * Robolectric's native runtime sets up its JNI constants on first use with the JNIEnv of the
	 * calling thread stored outside its once-guard, so two threads decoding their first bitmaps at
	 * once can abort the JVM ("Class not found: java/nio/FloatBuffer"); the main thread decodes
	 * and copies one first.
	 */
	private static void initNativeRuntime(Context base) {
		File file = new File(base.getCacheDir(), "native-runtime.png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		BitmapFactory.decodeFile(file.getPath());
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
	}
}
