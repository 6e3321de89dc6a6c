/*
 * Initializes process-wide services in onCreate and exposes the application context through a
 * static weak reference. Crash reporting and debug logging start first, then the context is
 * stored, then data, tracking and notification helpers initialize, and the start counter is
 * incremented. In debuggable builds, API base URLs may then be replaced from default shared
 * preferences. Low memory clears the in-memory bitmap cache.
 */
package com.velvevex.android.photos;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.cache.BitmapCache;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.notifications.NotificationHelper;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.lang.ref.WeakReference;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formKey = "",
		formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY")
public class LightboxPhotosApplication extends Application {

	private static final String TAG = "LightboxPhotosApplication";

	/**
	 * Weak, so the static holder does not itself keep the context alive; it stays null until
	 * onCreate calls setApplicationContext.
	 */
	private static WeakReference<Context> sWeakApplicationContext = null;

	@Override
	public final void onCreate() {
		super.onCreate();
		ACRA.init(this);
		DebugLog.init(this);

		// Stored before Data.init and the other helpers run, so getGlobalApplicationContext is
		// already non-null while they initialize.
		setApplicationContext(this);
		//Activate/Initialize the data
		Data.init(this);
		TrackHelper.init(this);
		NotificationHelper.init(this);
		CurrentUser.incrementNumAppStarts();
		overrideUrlsIfNeededDebugOnly();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// clear the bitmap cache when the application is low on memory
		BitmapCache.getInstance().clearMemory();
	}

	/**
	 * Runs only in debuggable builds. It reads three optional base URLs from default shared
	 * preferences and passes each to the request factory under its key; a value is null when its
	 * preference is unset.
	 */
	private void overrideUrlsIfNeededDebugOnly() {
		if (AndroidUtils.isDebuggable(LightboxPhotosApplication.this)) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(LightboxPhotosApplication.this);
			String url = settings.getString("baseUrl", null);
			ApiRequests.defaultApiRequestFactory().overrideBaseUrlForKey(
					"lightbox_api_request_base", url);
			url = settings.getString("feedBaseUrl", null);
			ApiRequests.defaultApiRequestFactory().overrideBaseUrlForKey(
					"lightbox_feed_request_base", url);
			ApiRequests.defaultApiRequestFactory().overrideBaseUrlForKey(
					"foursquare_api_request_base", settings.getString("foursquareBaseUrl", null));
		}
	}

	private static void setApplicationContext(Context applicationContext) {
		// Keeps the argument's getApplicationContext() rather than the argument itself.
		sWeakApplicationContext = new WeakReference<Context>(applicationContext
				.getApplicationContext());
	}

	/**
	 * Returns null if called before onCreate, or after the weak referent has been collected.
	 */
	public static Context getGlobalApplicationContext() {
		Context result = null;
		if (sWeakApplicationContext != null) {
			result = sWeakApplicationContext.get();
		}
		return result;
	}

}
