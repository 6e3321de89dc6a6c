/*
 * Runs the sync path from end to end: photos saved as the tag screen saves them, the menu's sync
 * item, a connectivity broadcast and the buttons of the own-photo flipper. The tests then check
 * each photo's status in the local database and what the server's API returns. Each test starts on
 * My Photos after the first sync (startOnMyPhotos), then calls waitForSync after each sync it
 * triggers, because the sync runs in the background and its results reach the screens through the
 * main looper. The failure tests check that a bad photo gets its own failed status while the other
 * photos still upload, and that changes made offline reach the server on a later sync.
 */
package com.velvevex.android.photos.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.TagPhotoActivity;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.activities.main.UserPhotosGridFragment;
import com.velvevex.android.photos.activities.photoflipper.UserPhotoFlipperActivity;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.imageprocessing.transformations.Rotate90Transformation;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SyncTest extends AppTest {

	/** Clicks the photo with this title in My Photos and opens the flipper it starts. */
	private UserPhotoFlipperActivity openInFlipper(MainActivity main, String title) {
		UserPhotosGridFragment grid = (UserPhotosGridFragment) Screens.fragment(main, TabButton.Type.MY_PHOTOS);
		GridView view = (GridView) grid.getView().findViewById(R.id.grid);
		int position = 0;
		// The grid's list is searched by title, and the first match wins; with no match, get
		// throws instead of returning.
		while (!title.equals(grid.getPhotoList().get(position).getTitle())) {
			position++;
		}
		// The click goes through the adapter's row view at that position, as a tap would, with the
		// position also used as the item id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		// The click only asks MainActivity to start the flipper; Screens.open asserts that and
		// builds it from the sent intent.
		return Screens.open(main, UserPhotoFlipperActivity.class);
	}

	@Test
	public void ownPhotoFlipperChangesPrivacyEditsDeletesAndShares() throws Exception {
		MainActivity main = startOnMyPhotos();
		// The token is kept for the direct API check at the end, which needs it to read the
		// deleted photo's status.
		String token = CurrentUser.getAccessToken();
		UserPhotoFlipperActivity flipper = openInFlipper(main, "Ferry");

		// Privacy: the public photo is made private.
		flipper.findViewById(R.id.btnPrivacy).performClick();
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		// serverPhoto asks the server again on each poll and depends on the seeded photo titled
		// Ferry; a missing title gives null here.
		assertTrue(App.waitFor(() -> serverPhoto("Ferry").getString("album").equals("private")));

		// Share offers the photo's image to other apps.
		shadowOf(flipper).clickMenuItem(R.id.share);
		// settle runs pending main-looper work before the started chooser is read.
		App.settle();
		Intent chooser = shadowOf(flipper).getNextStartedActivity();
		// The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT; its EXTRA_STREAM must
		// point to a non-empty file.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).length() > 0);

		// Edit: the tag screen changes the title.
		shadowOf(flipper).clickMenuItem(R.id.edit);
		TagPhotoActivity tag = Screens.open(flipper, TagPhotoActivity.class);
		((TextView) tag.findViewById(R.id.editTextTitle)).setText("Ferry at noon");
		tag.onClickUpload(null);
		assertTrue(App.waitFor(() -> serverPhoto("Ferry at noon") != null));

		// Delete removes it from the server.
		String id = serverPhoto("Ferry at noon").getString("id");
		shadowOf(flipper).clickMenuItem(R.id.delete);
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(App.waitFor(flipper::isFinishing));
		// For a code of 400 or more, apiGet reads the error stream, so the JSON body still carries
		// the 404 status.
		assertEquals(404, App.apiGet("/photos/" + id + "/", token).getInt("status"));
	}

	@Test
	public void menuSyncProcessesAndUploadsTaggedPhoto() throws Exception {
		MainActivity main = startOnMyPhotos();
		// A 40×30 image, turned a quarter and filtered, lets the size and tones of the uploaded
		// file be checked below.
		tagPhoto("Harbour wall", 40, 30, Color.rgb(90, 140, 200), Filter.SEPIA, new Rotate90Transformation());

		shadowOf(main).clickMenuItem(R.id.sync);
		waitForSync();

		JSONObject uploaded = serverPhoto("Harbour wall");
		String id = uploaded.getString("id");
		UserPhotosGridFragment grid = (UserPhotosGridFragment) Screens.fragment(main, TabButton.Type.MY_PHOTOS);
		// The grid is polled because its list is refreshed after the sync; the photo must match by
		// id and be UPLOADED.
		assertTrue(App.waitFor(() -> {
			for (AbstractPhoto p : grid.getPhotoList()) {
				if (p.getId().equals(id) && ((UserPhoto) p).getStatus() == UserPhoto.Status.UPLOADED) {
					return true;
				}
			}
			return false;
		}));
		// The server holds the final image: full size, turned a quarter, in sepia tones.
		InputStream in = new URL(uploaded.getString("lrg_url")).openStream();
		Bitmap image = BitmapFactory.decodeStream(in);
		in.close();
		// The quarter turn swaps the sides: 40 wide by 30 high becomes 30 by 40, so full size and
		// rotation are both checked.
		assertEquals(30, image.getWidth());
		assertEquals(40, image.getHeight());
		// (15, 20) is the middle of 30×40; the source had blue highest (90, 140, 200), so red >
		// green > blue shows the sepia filter ran.
		int p = image.getPixel(15, 20);
		assertTrue(Color.red(p) > Color.green(p) && Color.green(p) > Color.blue(p));
	}

	@Test
	public void refusedUploadIsMarkedFailedAndResyncUploadsIt() throws Exception {
		MainActivity main = startOnMyPhotos();
		UserPhoto photo = tagPhoto("Harbour wall", 40, 30, Color.rgb(200, 120, 60), Filter.NONE);
		// On mobile data with uploads on Wi-Fi only, the sync processes the photo but keeps it.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("upload_via_wifi_only", true).commit();
		shadowOf(main).clickMenuItem(R.id.sync);
		waitForSync();
		// With Wi-Fi only set and no Wi-Fi active, the sync stops at FILTERED and the server has
		// no copy.
		assertEquals(UserPhoto.Status.FILTERED, UserPhoto.findInDatabase(photo.getId()).getStatus());
		assertNull(serverPhoto("Harbour wall"));

		// Its processed file gets damaged; on Wi-Fi the connection change starts a sync, and the
		// server refuses a file that is not an image.
		File upload = new File(photo.getUploadAbsoluteFileName());
		FileUtils.writeStringToFile(upload, "not a picture");
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is made the active network before the broadcast, so the sync that the change
		// starts is allowed to upload.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForSync();
		assertEquals(UserPhoto.Status.SYNCING_FAILED, UserPhoto.findInDatabase(photo.getId()).getStatus());
		assertNull(serverPhoto("Harbour wall"));

		// The flipper shows it unsynced; without the damaged file, its Sync button makes it again
		// and uploads it.
		UserPhotoFlipperActivity flipper = openInFlipper(main, "Harbour wall");
		View unsynced = flipper.findViewById(R.id.btnUnsynced);
		assertEquals(View.VISIBLE, unsynced.getVisibility());
		// Deleting the damaged processed file leads the flipper's sync to make it again from the
		// original before uploading.
		upload.delete();
		unsynced.performClick();
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		waitForSync();
		assertNotNull(serverPhoto("Harbour wall"));
	}

	@Test
	public void changesMadeWithoutConnectionReachServerOnNextSync() throws Exception {
		MainActivity main = startOnMyPhotos();
		String token = CurrentUser.getAccessToken();
		String ferryId = serverPhoto("Ferry").getString("id");
		String notesId = serverPhoto("Notes").getString("id");
		ApiRequests.defaultApiRequestFactory().overrideBaseUrlForKey("lightbox_api_request_base", "http://127.0.0.1:1/api");

		UserPhotoFlipperActivity flipper = openInFlipper(main, "Ferry");
		flipper.findViewById(R.id.btnPrivacy).performClick();
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		// Offline, the privacy change shows only in the local database.
		assertTrue(App.waitFor(() -> UserPhoto.findInDatabase(ferryId).getAlbum().equals("private")));
		flipper = openInFlipper(main, "Notes");
		shadowOf(flipper).clickMenuItem(R.id.delete);
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(App.waitFor(flipper::isFinishing));
		// A sync now stops, telling that there is no connection.
		shadowOf(main).clickMenuItem(R.id.sync);
		waitForSync();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sync notification's text must be sync_no_connection.
		assertEquals(main.getString(R.string.sync_no_connection),
				shadowOf(shadowOf(notifications).getNotification(R.id.notificationSync)).getContentText());

		// With the server's URL back, the next sync sends the changes saved while offline.
		ApiRequests.defaultApiRequestFactory().overrideBaseUrlForKey("lightbox_api_request_base", App.serverRoot() + "/api");
		shadowOf(main).clickMenuItem(R.id.sync);
		waitForSync();
		assertEquals("private", serverPhoto("Ferry").getString("album"));
		assertEquals(404, App.apiGet("/photos/" + notesId + "/", token).getInt("status"));
	}

	@Test
	public void photosThatCannotBeProcessedOrUploadedAreMarkedFailedWithoutStoppingTheOthers() throws Exception {
		MainActivity main = startOnMyPhotos();
		UserPhoto unreadable = tagPhoto("Harbour wall", 20, 20, Color.GRAY, Filter.SEPIA);
		// The original's bytes are replaced with text, so processing cannot decode it and the
		// photo gets FILTERING_FAILED.
		FileUtils.writeStringToFile(new File(unreadable.getTempOriginalAbsoluteFileName()), "not a picture");
		UserPhoto fileLost = tagPhoto("Harbour wall", 20, 20, Color.GRAY, Filter.NONE);
		// Marking it FILTERED skips processing, and no processed file was ever written, so its
		// upload gets SYNCING_FAILED.
		fileLost.setStatus(UserPhoto.Status.FILTERED);
		Data.getDao(UserPhoto.class).update(fileLost);
		// This photo must still reach the server although the other two fail in the same sync; the
		// failed pair share a title, so they are checked by id.
		tagPhoto("Good one", 20, 20, Color.GRAY, Filter.NONE);

		shadowOf(main).clickMenuItem(R.id.sync);
		waitForSync();
		assertEquals(UserPhoto.Status.FILTERING_FAILED, UserPhoto.findInDatabase(unreadable.getId()).getStatus());
		assertEquals(UserPhoto.Status.SYNCING_FAILED, UserPhoto.findInDatabase(fileLost.getId()).getStatus());
		assertNotNull(serverPhoto("Good one"));
	}
}
