/*
 * A single Robolectric test opens Settings from MainActivity's menu as ann and checks its entries
 * one after another. It covers the version and wall link, the Wi-Fi-only upload switch inside the
 * syncing sub-screen, clearing the remembered camera app, and the debug server list. Later steps
 * rely on the state the earlier ones leave. The last step changes the server, which logs the user
 * out.
 */
package com.velvevex.android.photos.accounts;

import static com.velvevex.android.photos.testsupport.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.SettingsActivity;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Job 16: Settings, from the menu of MainActivity, shows the version and the user's wall link
	 * (which opens in the browser), changes a sync preference, clears the remembered camera app,
	 * and its debug server setting sends the next request to the chosen server (logging out).
	 */
	@Test
	public void settingsFromTheMenu() throws Exception {
		Application app = App.start();
		// Gives the device a camera, and a camera app is remembered below, so clear_default_camera
		// has something to clear.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		App.login("ann");
		CurrentUser.setDefaultCameraApp("com.example.camera", "com.example.camera.Capture");
		MainActivity main = Screens.main();
		shadowOf(main).clickMenuItem(R.id.settings);
		SettingsActivity settings = open(main, SettingsActivity.class);

		assertEquals("1.0", settings.findPreference("version").getSummary());
		assertEquals("ann.photowall.example", settings.findPreference("public_photos_url").getSummary());
		Screens.clickPreference(settings, "public_photos_url");
		// getNextStartedActivity removes the intent from the queue, so it can be read only once.
		Intent browser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://ann.photowall.example", browser.getDataString());

		// Starts out false, so the click below is what must turn it on.
		assertFalse(CurrentUser.shouldUploadOnWifiOnly());
		Screens.clickPreference(settings, "syncing");
		PreferenceScreen syncing = (PreferenceScreen) settings.findPreference("syncing");
		ListView syncList = (ListView) syncing.getDialog().findViewById(android.R.id.list);
		CheckBoxPreference wifiOnly = (CheckBoxPreference) settings.findPreference("upload_via_wifi_only");
		int row = 0;
		// The syncing sub-screen lists other rows too; the loop walks the adapter to the row whose
		// item is the Wi-Fi-only preference.
		while (syncList.getAdapter().getItem(row) != wifiOnly) {
			row++;
		}
		// Clicking the row as the list would toggles the checkbox through the preference itself.
		syncList.performItemClick(syncList.getAdapter().getView(row, null, syncList), row, row);
		assertTrue(CurrentUser.shouldUploadOnWifiOnly());
		// Dismissing the sub-screen's dialog returns the clicks that follow to the main Settings
		// screen.
		syncing.getDialog().dismiss();

		Screens.clickPreference(settings, "clear_default_camera");
		// Clearing leaves an empty package name as the remembered camera app.
		assertEquals("", CurrentUser.getDefaultCameraAppPackageName());
		assertEquals(settings.getString(R.string.settings_default_camera_cleared), ShadowToast.getTextOfLatestToast());

		Screens.clickPreference(settings, "baseUrl");
		ListView servers = Screens.dialog().getListView();
		// Chooses row 1 of the server list; the value it stands for is entry 1 of
		// DebugServerEntryValues, read below.
		servers.performItemClick(servers.getChildAt(1), 1, 1);
		App.settle();
		String staging = settings.getResources().getStringArray(R.array.DebugServerEntryValues)[1];
		assertEquals(staging, PreferenceManager.getDefaultSharedPreferences(app).getString("baseUrl", null));
		// A request built afterwards by the default factory already uses the new server as its
		// base.
		assertTrue(ApiRequests.defaultApiRequestFactory().createApiRequest("getMotd").getUrl().startsWith(staging + "/motd"));
		assertFalse(CurrentUser.isLoggedIn());
		// Changing the server logs the user out, so Settings shows the login entry again.
		assertTrue(Screens.shows(settings, "login"));
	}
}
