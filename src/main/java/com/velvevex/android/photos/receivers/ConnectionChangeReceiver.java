/*
 * Starts a pending full photo sync when a broadcast arrives. Another part of the app sets a static
 * flag through scheduleSyncOnConnection, and the next onReceive consumes it. onReceive first
 * caches the context and application, which onActiveNetworkChange and startSync then read, so that
 * order is required. The flag is kept only while the user is logged out, and a sync service starts
 * only when auto sync is enabled.
 */
package com.velvevex.android.photos.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.services.PhotoSync;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "ConnectionChangeReceiver";
	private static ConnectivityManager sConnectivityManager;
	private static Context sContext = null;
	/**
	 * Static, so a request made before any receiver instance exists is seen by the next broadcast.
	 */
	private static boolean sScheduleSync = false;
	private static LightboxPhotos sApplication = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		sContext = context;
		sApplication = (LightboxPhotos) sContext.getApplicationContext();
		sConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		onActiveNetworkChange();
	}

	/**
	 * Start a sync if its enabled and is scheduled
	 */
	private static void onActiveNetworkChange() {
		// When logged out the flag is left set, so the sync still runs on a later broadcast after
		// login.
		if (!sApplication.isUserLoggedIn()) {
			Log.i(TAG, "Skipping sync because user is not logged in.");
		} else if (sScheduleSync) {
			// Cleared before startSync, so the request is dropped even if auto sync turns out to
			// be disabled.
			sScheduleSync = false;
			startSync();
		}
	}

	/**
	 * Start a sync if auto sync is enabled
	 */
	private static void startSync() {
		if (sApplication.isAutoSyncEnabled()) {
			final Intent intent = new Intent(sContext, PhotoSync.class);
			// Requests the full sync mode, unlike the alarm receiver, which starts the service
			// without a mode extra.
			intent.putExtra(PhotoSync.EXTRA_MODE, PhotoSync.MODE_FULL);
			sContext.startService(intent);
		}
	}

	/**
	 * Schedule a sync
	 */
	public static void scheduleSyncOnConnection() {
		sScheduleSync = true;
	}
}
