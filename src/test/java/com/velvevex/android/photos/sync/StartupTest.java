/*
 * Checks what the app does when it starts or when the host wakes it: the notification service
 * started from the alarm set at start, the start-up toast, the upgrade screen after a version
 * change, and the import of an older version's photo table and files. Each test begins with
 * App.start and usually a login, drives screens through Screens, and then checks the notification
 * manager, the preferences, the local database or the server's API. AppTest waits for any running
 * sync and closes the screens after each test. Because login switches the current user, the order
 * of logins in a test decides whose operation runs and whose notifications are checked.
 */
package com.velvevex.android.photos.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.ExploreFragment;
import com.velvevex.android.photos.activities.main.FeedFragment;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.bitmap.BitmapUtils;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.migration.FileUtil;
import com.velvevex.android.photos.migration.MigrationActivity;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.notifications.NotificationService;
import com.velvevex.android.photos.operations.lightbox.FollowOperation;
import com.velvevex.android.photos.operations.lightbox.LikeOperation;
import com.velvevex.android.photos.operations.lightbox.WallPhotosOperation;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.upgrade.UpgradeActivity;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.views.TabButton;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class StartupTest extends AppTest {

	@Test
	public void serverNotificationIsShownAndOpensItsTab() throws Exception {
		Application app = App.start();
		App.login("ann");
		// The first user's id is read now, because the next login makes the second user current.
		String annId = CurrentUser.getUserId();
		App.login("fay");
		// This runs as the second user, the last one logged in, so the first user gains a follower
		// to be told about.
		FollowOperation.create(new User(annId)).executeSync();
		App.login("ann");

		// A day after the last check, the alarm that the app set at its start fires and the host
		// starts the service it names.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("PrefsNotificationsLastCallTime", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY).commit();
		// The test relies on the next scheduled alarm carrying the intent that starts
		// NotificationService, since that saved intent is what builds the service below.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		Intent started = shadowOf(alarm.operation).getSavedIntent();
		// The same intent is used again later with start id 2 on a newly built service.
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service works in the background, so waitFor runs the main looper until the
		// notification is posted, for at most 10 s; on a timeout it returns false and the
		// assertion fails.
		assertTrue(App.waitFor(() -> shadowOf(manager).getNotification(R.id.notificationNotification) != null));
		Notification notification = shadowOf(manager).getNotification(R.id.notificationNotification);
		assertTrue(shadowOf(notification).getContentText().toString().contains("started following you"));

		// Opening it shows the tab it points to: a new follower is found under Explore. As on a
		// device, the activity gets a copy of the intent, so the PendingIntent keeps its extras.
		MainActivity main = Screens.open(MainActivity.class, new Intent(shadowOf(notification.contentIntent).getSavedIntent()));
		// Screens.page finds the fragment tagged with the pager's current item, so this checks
		// which tab the intent's extras chose.
		assertTrue(Screens.page(main) instanceof ExploreFragment);

		// A later notification that points to another tab opens that tab, not the first one.
		App.login("fay");
		// As the second user, this likes the first photo on the first user's wall; get(0) throws
		// if that wall is empty.
		LikeOperation.create(WallPhotosOperation.create(new User(annId), null).executeSync().get(0)).executeSync();
		App.login("ann");
		// The last check is set back a day again, so the second start sees the same gap as the
		// first.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("PrefsNotificationsLastCallTime", System.currentTimeMillis() - AlarmManager.INTERVAL_DAY).commit();
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 2);
		// The wait checks the text, not just that a notification exists, because the first one is
		// still posted under the same id and would pass a null check at once.
		assertTrue(App.waitFor(() -> shadowOf(shadowOf(manager).getNotification(R.id.notificationNotification))
				.getContentText().toString().contains("likes your photo")));
		notification = shadowOf(manager).getNotification(R.id.notificationNotification);
		main = Screens.open(MainActivity.class, new Intent(shadowOf(notification.contentIntent).getSavedIntent()));
		// FeedFragment here, after ExploreFragment above, shows that each notification's intent
		// keeps its own tab.
		assertTrue(Screens.page(main) instanceof FeedFragment);
	}

	@Test
	public void messageOfTheDayShowsAtStart() throws Exception {
		App.start();
		Screens.main();
		// ShadowToast keeps only the latest toast's text, so the message is polled until it
		// matches.
		assertTrue(App.waitFor(() -> "Welcome to Photos.".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void versionChangeRunsUpgrade() throws Exception {
		Application app = App.start();
		App.login("ann");
		// A photo whose upload failed and whose upload file is gone, as an older version left it.
		UserPhoto photo = tagPhoto("Harbour wall", 20, 20, Color.GRAY, Filter.NONE);
		// The DAO update writes the forced status to the database, so findInDatabase reads it
		// after the upgrade.
		photo.setStatus(UserPhoto.Status.SYNCING_FAILED);
		Data.getDao(UserPhoto.class).update(photo);
		// The stored version now differs from the one App.start recorded, so MainActivity starts
		// UpgradeActivity.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LastRunningVersion", 0).commit();

		MainActivity main = Screens.main();
		// Screens.open asserts that the last activity MainActivity started is UpgradeActivity and
		// builds it from that intent.
		UpgradeActivity screen = Screens.open(main, UpgradeActivity.class);
		assertTrue(App.waitFor(screen::isFinishing));
		assertEquals(AndroidUtils.getVersionCode(), CurrentUser.getLastRunningVersion());
		assertEquals(UserPhoto.Status.UNFILTERED, UserPhoto.findInDatabase(photo.getId()).getStatus());
	}

	@Test
	public void olderVersionPhotosAreMigratedAtStartAndUploaded() throws Exception {
		Application app = App.start();
		// The older version was signed in as ann (same preference keys), connected to Twitter, and
		// left two photos that were never uploaded: one processed, one waiting for its filter.
		App.login("ann");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_twitter_id", "20001").commit();
		// The older version's database is created by hand under the app's database path with the
		// old photo schema, so the import finds it in the place the older version used.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("photo.db"), null);
		db.execSQL("create table photo (row_index integer primary key autoincrement, id varchar(50) null,"
				+ " username varchar(50), type integer, share integer, score integer, title varchar(1000),"
				+ " thm_url varchar(500), lrg_url varchar(500), ori_path varchar(500), source_url varchar(500),"
				+ " source_site varchar(100), source_username varchar(100), source_photo_url varchar(500),"
				+ " post_id varchar(50), post_type integer, post_text varchar(1000), post_source_site varchar(100),"
				+ " post_source_username varchar(100), post_source_photo_url varchar(500), place_id varchar(50),"
				+ " place_json text, comments_json text, likes integer, meta_json text, created_time integer,"
				+ " updated_time integer, status integer, filter_type integer, post_to varchar(1000))");
		// The status here is 1 | 16 = 17; since bit 16 is set, olderPhoto writes no extra copy
		// into PHOTO_DIRECTORY for this row.
		db.insert("photo", null, olderPhoto("Old pier", "Lightbox_1300000000001.jpg", 1 | 16, FileUtil.PHOTO_TEMP_DIRECTORY));
		// With status 1, bit 16 is clear, so this row also gets a copy of its picture in
		// PHOTO_DIRECTORY.
		db.insert("photo", null, olderPhoto("Old boats", "Lightbox_1300000000002.jpg", 1, FileUtil.PHOTO_ORIGINALS_DIRECTORY));
		// The database is closed before the app opens the same file.
		db.close();

		// showMyPhotos waits for the sync MainActivity starts; the screen it started next must be
		// MigrationActivity.
		MainActivity main = showMyPhotos();
		MigrationActivity screen = Screens.open(main, MigrationActivity.class);
		assertTrue(App.waitFor(screen::isFinishing));
		assertTrue(CurrentUser.isMigrationFromV1Performed());
		assertTrue(CurrentUser.hasTab(TabButton.Type.TWITTER));

		// The sync after the import uploads both rows, which are then looked up on the server by
		// title.
		shadowOf(main).clickMenuItem(R.id.sync);
		waitForSync();
		assertNotNull(serverPhoto("Old pier"));
		assertNotNull(serverPhoto("Old boats"));
	}

	/**
	 * A row of the older version's photo table for one of the user's photos (type 1) with its
	 * files: the picture in the given folder (the processed one in its temp folder, or the
	 * original) and a thumbnail in its cache.
	 */
	private static ContentValues olderPhoto(String title, String fileName, int status, String pictureFolder)
			throws Exception {
		Bitmap picture = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(60, 90, 120));
		BitmapUtils.writeBitmapInFile(new File(pictureFolder + fileName), picture);
		File thumbnail = new File(FileUtil.PHOTO_CACHE_DIRECTORY + "thm_" + fileName);
		BitmapUtils.writeBitmapInFile(thumbnail, picture);
		// For status 1 this is 1 & 16 = 0, so the copy is written; for 17 it is 16, so it is
		// skipped.
		if ((status & 16) == 0) {
			BitmapUtils.writeBitmapInFile(new File(FileUtil.PHOTO_DIRECTORY + fileName), picture);
		}
		ContentValues row = new ContentValues();
		row.put("username", "ann");
		row.put("type", 1);
		row.put("share", 1);
		row.put("title", title);
		// thm_url holds the local path of the thumbnail just written into the cache folder, named
		// "thm_" plus the file name.
		row.put("thm_url", thumbnail.getPath());
		// The file name is also stored in meta_json under OriFileName, built by joining strings.
		row.put("meta_json", "{\"OriFileName\":\"" + fileName + "\"}");
		row.put("created_time", 1300000000L);
		row.put("status", status);
		row.put("filter_type", 3);
		return row;
	}
}
