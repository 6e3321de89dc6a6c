/*
 * Routes the app's analytics and crash reporting through two process-wide singletons: the Google
 * Analytics tracker for page views, events and visitor variables, and the ACRA error reporter for
 * exceptions that are reported without crashing the app. init must run with a Context before
 * tracking, so the tracker has its product version, custom variables and a session that dispatches
 * every 60 seconds. setLoggedInState can be called again after the user's login state changes.
 */
package com.velvevex.android.photos.utils;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.velvevex.android.photos.login.CurrentUser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.acra.ErrorReporter;

public final class TrackHelper {

    public static final String CATEGORY_CONVERSION = "Conversion";

    private static final String TAG = "GAHelper";

    private static final String GOOGLE_ANALYTICS_KEY = "UA-XXXXXXXX-X";
    private static final String GOOGLE_ANALYTICS_PRODUCT_NAME = "Lightbox";

    private TrackHelper() {
        throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
    }
    
    public static void init(Context context) {
        GoogleAnalyticsTracker.getInstance().setDebug(AndroidUtils.isDebuggable(context));
        GoogleAnalyticsTracker.getInstance().setProductVersion(
                GOOGLE_ANALYTICS_PRODUCT_NAME,
                AndroidUtils.getVersionName(context));
        // Login state goes into custom variable slot 1 and the numeric version code into slot 2,
        // both set before the session is started.
        setLoggedInState();
        GoogleAnalyticsTracker.getInstance().setCustomVar(2, "VersionCode",
                Integer.toString(AndroidUtils.getVersionCode()),
                1);
        GoogleAnalyticsTracker.getInstance().startNewSession(GOOGLE_ANALYTICS_KEY,
                60 /* Dispatch period in seconds */,
                context);
    }

    public static void setLoggedInState() {
        // Reads the current user at call time, so the tracked value is only as fresh as the last
        // call to this method.
        String loggedInState = CurrentUser.isLoggedIn() ? "Member" : "Visitor";
        GoogleAnalyticsTracker.getInstance()
                .setCustomVar(1, "LoggedIn", loggedInState,
                        2);
    }

    /**
     * Page paths are the name with a leading slash, e.g. a Trackable named "Gallery" is recorded
     * as "/Gallery".
     */
    public static void trackPage(Trackable trackable) {
        GoogleAnalyticsTracker.getInstance().trackPageView("/" + trackable.getName());
    }

    public static void trackPage(String pageName) {
        GoogleAnalyticsTracker.getInstance().trackPageView("/" + pageName);
    }

    public static void trackEvent(final String category, final String action, final String label) {
        // Every event is sent with a fixed value of 0.
        GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, 0);
    }

    public static void trackException(final String tag, final Exception e) {
        ErrorReporter.getInstance().handleSilentException(e);
    }

    /**
     * The extra entries are attached only to this one report.
     */
    public static void trackException(final String tag, final Exception e,
            HashMap<String, String> extraData) {
        if (extraData != null) {
            ErrorReporter er = ErrorReporter.getInstance();
            for (final Map.Entry<String, String> extraEntry : extraData.entrySet()) {
                er.putCustomData(extraEntry.getKey(), extraEntry.getValue());
            }
            er.handleSilentException(e);
            // The reporter is shared, so the keys are removed after sending to keep them out of
            // later reports.
            for (final String keyName : extraData.keySet()) {
                er.removeCustomData(keyName);
            }
        } else {
            ErrorReporter.getInstance().handleSilentException(e);
        }
    }

    /**
     * Returns the trace that printStackTrace writes, including any causes, as one string.
     */
    public static String getStackTrace(Throwable throwable) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }

    public interface Trackable {
        public abstract String getName();
    }

}
