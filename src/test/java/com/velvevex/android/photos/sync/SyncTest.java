package com.velvevex.android.photos.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.activities.main.UserPhotosGridFragment;
import com.velvevex.android.photos.bitmap.BitmapUtils;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.imageprocessing.transformations.Rotate90Transformation;
import com.velvevex.android.photos.imageprocessing.transformations.Transformation;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.lightbox.SaveUserPhotoOperation;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.views.TabButton;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {

	/** MainActivity on My Photos, logged in as ann, once the sync it starts has finished. */
	private static MainActivity startOnMyPhotos() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		App.start();
		App.login("ann");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(MainActivity.START_WITH_TAB, TabButton.Type.MY_PHOTOS.ordinal())).setup().get();
		waitForSync();
		return main;
	}

	private static void waitForSync() {
		App.waitFor(() -> !SyncManager.getInstance().isSyncing());
		App.settle();
	}

	/** A photo as TagPhotoActivity first saves it: its temp original, filter and transformations. */
	private static UserPhoto tagPhoto(int width, int height, int colour, Filter filter, Transformation... transformations)
			throws Exception {
		String name = UserPhoto.createOriginalFileNameWithTime();
		Bitmap original = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		original.eraseColor(colour);
		BitmapUtils.writeBitmapInFile(new File(UserPhoto.TEMP_ORIGINAL_DIRECTORY + name), original);
		UserPhoto photo = UserPhoto.createUnfiltered(name, filter, false);
		photo.updateTransformations(Arrays.asList(transformations));
		photo.updateTitle("Harbour wall");
		SaveUserPhotoOperation.create(photo).executeSync();
		return photo;
	}

	private static JSONObject serverPhoto(String title) throws Exception {
		JSONArray photos = App.apiGet("/users/" + CurrentUser.getUserId() + "/photos/", CurrentUser.getAccessToken())
				.getJSONObject("body").getJSONArray("photos");
		for (int i = 0; i < photos.length(); i++) {
			if (photos.getJSONObject(i).optString("title").equals(title)) {
				return photos.getJSONObject(i);
			}
		}
		return null;
	}

	private static UserPhotosGridFragment myPhotos(MainActivity main) {
		// FragmentPagerAdapter's tag for the My Photos page (the second tab).
		return (UserPhotosGridFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
	}

	@Test
	public void menuSyncProcessesAndUploadsTaggedPhoto() throws Exception {
		MainActivity main = startOnMyPhotos();
		tagPhoto(40, 30, Color.rgb(90, 140, 200), Filter.SEPIA, new Rotate90Transformation());

		shadowOf(main).clickMenuItem(R.id.sync);
		waitForSync();

		JSONObject uploaded = serverPhoto("Harbour wall");
		String id = uploaded.getString("id");
		boolean shown = false;
		for (AbstractPhoto p : myPhotos(main).getPhotoList()) {
			shown |= p.getId().equals(id) && ((UserPhoto) p).getStatus() == UserPhoto.Status.UPLOADED;
		}
		assertTrue(shown);
		// The server holds the final image: full size, turned a quarter, in sepia tones.
		InputStream in = new URL(uploaded.getString("lrg_url")).openStream();
		Bitmap image = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(30, image.getWidth());
		assertEquals(40, image.getHeight());
		int p = image.getPixel(15, 20);
		assertTrue(Color.red(p) > Color.green(p) && Color.green(p) > Color.blue(p));
	}
}
