package com.velvevex.android.photos.sync;

import android.content.Intent;
import android.graphics.Bitmap;

import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.bitmap.BitmapUtils;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.imageprocessing.transformations.Transformation;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.lightbox.SaveUserPhotoOperation;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the sync and startup tests share: screens closed after each test, and waiting for a sync
 * run to end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	/**
	 * The sync manager outlives the test (a device would start the next run in a new process): a
	 * sync left running, or screens left open listening to it, would reach into the next test.
	 */
	@After
	public void closeActivities() {
		App.waitFor(() -> !SyncManager.getInstance().isSyncing());
		Screens.close();
	}

	/** MainActivity on My Photos, logged in as ann, once the sync it starts has finished. */
	protected MainActivity startOnMyPhotos() throws Exception {
		App.start();
		App.login("ann");
		return showMyPhotos();
	}

	protected MainActivity showMyPhotos() {
		MainActivity main = Screens.open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.START_WITH_TAB, TabButton.Type.MY_PHOTOS.ordinal()));
		waitForSync();
		return main;
	}

	protected static void waitForSync() {
		App.waitFor(() -> !SyncManager.getInstance().isSyncing());
		App.settle();
	}

	/** A photo as TagPhotoActivity first saves it: its temp original, filter and transformations. */
	protected static UserPhoto tagPhoto(String title, int width, int height, int colour, Filter filter, Transformation... transformations)
			throws Exception {
		String name = UserPhoto.createOriginalFileNameWithTime();
		// The name is the time in milliseconds: the next photo gets another one.
		for (long now = System.currentTimeMillis(); now == System.currentTimeMillis();) {
		}
		Bitmap original = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		original.eraseColor(colour);
		BitmapUtils.writeBitmapInFile(new File(UserPhoto.TEMP_ORIGINAL_DIRECTORY + name), original);
		UserPhoto photo = UserPhoto.createUnfiltered(name, filter, false);
		photo.updateTransformations(Arrays.asList(transformations));
		photo.updateTitle(title);
		SaveUserPhotoOperation.create(photo).executeSync();
		return photo;
	}

	protected static JSONObject serverPhoto(String title) throws Exception {
		JSONArray photos = App.apiGet("/users/" + CurrentUser.getUserId() + "/photos/", CurrentUser.getAccessToken())
				.getJSONObject("body").getJSONArray("photos");
		for (int i = 0; i < photos.length(); i++) {
			if (photos.getJSONObject(i).optString("title").equals(title)) {
				return photos.getJSONObject(i);
			}
		}
		return null;
	}
}
