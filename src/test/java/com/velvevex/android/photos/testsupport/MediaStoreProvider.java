package com.velvevex.android.photos.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Plays the device's media provider (authority "media"), which Robolectric lacks: it scans a file
 * into a content Uri (as Android does with a file Uri handed to a camera app by an app that targets
 * an SDK before 30), whose streams write and read that file for the camera or gallery app.
 */
public class MediaStoreProvider extends ContentProvider {

	private int mScanned;

	public static MediaStoreProvider install() {
		return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/**
	 * The content Uri of the file, as the media store gives it once the file is scanned; the
	 * resolver's streams for that Uri read and write the file.
	 */
	public Uri scan(final File file) {
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++mScanned);
		ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
		resolver.registerInputStreamSupplier(uri, () -> open(() -> new FileInputStream(file)));
		resolver.registerOutputStreamSupplier(uri, () -> open(() -> new FileOutputStream(file)));
		return uri;
	}

	private static <T> T open(Callable<T> stream) {
		try {
			return stream.call();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
		}
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
