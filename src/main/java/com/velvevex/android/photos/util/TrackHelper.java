/*
 * Wraps the Google Analytics tracker singleton and ACRA's ErrorReporter behind static methods.
 * init sets the debug flag, the product version and two custom variables, then starts a session
 * that sends queued data every 60 seconds. The page and event methods post to that tracker. The
 * exception methods send silent ACRA reports, which can carry custom data that is attached for
 * that one report only. getStackTrace turns a throwable's trace into a string.
 */
package com.velvevex.android.photos.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.utils.AndroidUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.acra.ErrorReporter;

/**
 * Tracking helper class. Hides the Google Analytics and ACRA specific code
 */
public final class TrackHelper {

	/**
	 * trackPage puts a "/" before getName() to build the page path, so the name "Gallery" is
	 * tracked as "/Gallery".
	 */
	public interface Trackable {
		String getName();
	}
	
	private static final String TAG = "GAHelper";
	
	private final static String GOOGLE_ANALYTICS_PRODUCT_NAME = "Lightbox";

	/**
	 * Throws so that no instance is made, even through reflection. Every member is static.
	 */
	private TrackHelper() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}
	
	private static final String GOOGLE_ANALYTICS_KEY = "UA-XXXXXXXX-X";
	
	public static final String CATEGORY_CONVERSION = "Conversion";

	/**
	 * The custom variables are set before startNewSession, so the session starts with them in
	 * place.
	 */
	public static void init(Context context) {
		GoogleAnalyticsTracker.getInstance().setDebug(AndroidUtils.isDebuggable(context));
		GoogleAnalyticsTracker.getInstance().setProductVersion(GOOGLE_ANALYTICS_PRODUCT_NAME, AndroidUtils.getVersionName(context));
	
		// Set the logged in status
		setLoggedInState();
		// Set the version code (visitor scope)
		GoogleAnalyticsTracker.getInstance().setCustomVar(2, "VersionCode", Integer.toString(AndroidUtils.getVersionCode()), 1);
		
		// Start a session for tracking
		// check every 60 seconds for new tracking data to send
	    GoogleAnalyticsTracker.getInstance().startNewSession(GOOGLE_ANALYTICS_KEY, 60, context);        
	}

	public static void setLoggedInState() {
		// Uses slot 1 with scope 2 (session), apart from the slot 2, scope 1 version variable in
		// init. Calling it again re-reads CurrentUser's login state.
		String loggedInState = CurrentUser.isLoggedIn() ? "Member" : "Visitor";
		// session scope
		GoogleAnalyticsTracker.getInstance().setCustomVar(1, "LoggedIn", loggedInState, 2);
	}
	
	public static void trackPage(Trackable trackable) {
        GoogleAnalyticsTracker.getInstance().trackPageView("/"+trackable.getName());
	}
	
	public static void trackPage(String pageName) {
        GoogleAnalyticsTracker.getInstance().trackPageView("/"+pageName);
	}
	
	public static void trackEvent(String category, String action, String label) {
		// Sends 0 as the event value, so events are only counted.
		GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, 0);
	}
	
	public static void trackException(String tag, Exception e) {
		ErrorReporter.getInstance().handleSilentException(e);
	}
	
	public static void trackException(String tag, Exception e, HashMap<String,String> customData) {
		// When customData is null, a plain silent report is sent instead.
		if (customData != null) {
			ErrorReporter errorReporter = ErrorReporter.getInstance();
			for (Map.Entry<String,String> customDatum : customData.entrySet()) {
				errorReporter.putCustomData(customDatum.getKey(), customDatum.getValue());
			}
			// The custom data is added before the report so that it goes with it, then removed
			// afterwards by key so later reports don't carry it. Any older value stored under the
			// same key is lost too.
			errorReporter.handleSilentException(e);
			for (String key : customData.keySet()) {
				errorReporter.removeCustomData(key);
			}
		} else {
			ErrorReporter.getInstance().handleSilentException(e);
		}
	}

	public static String getStackTrace(Throwable throwable)
	{
	    Writer writer = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(writer);
	    throwable.printStackTrace(printWriter);
	    return writer.toString();
	}
}
