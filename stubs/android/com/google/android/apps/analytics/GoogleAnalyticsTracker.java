package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics for Android v1 tracker, with only the members the app calls.
 * It sends nothing: page views and events are kept as pending hits (logged when debug is on) until
 * dispatch() or a new session drops them.
 */
public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> mPendingHits = new ArrayList<String>();
	private final String[] mCustomVars = new String[5];
	private String mAccountId;
	private String mProductVersion;
	private boolean mDebug;
	private boolean mDryRun;

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Old form of startNewSession, without automatic dispatch.
	 */
	public void start(String accountId, Context context) {
		startNewSession(accountId, -1, context);
	}

	public synchronized void startNewSession(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
		mPendingHits.clear();
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public void setDryRun(boolean dryRun) {
		mDryRun = dryRun;
	}

	public void setProductVersion(String product, String version) {
		mProductVersion = product + "/" + version;
	}

	/**
	 * Index 1 to 5; scope 1 visitor, 2 session, 3 page.
	 */
	public synchronized boolean setCustomVar(int index, String name, String value, int scope) {
		if (index < 1 || index > mCustomVars.length) {
			return false;
		}
		mCustomVars[index - 1] = name + "=" + value + ";scope=" + scope;
		return true;
	}

	public void trackPageView(String pageUrl) {
		record("page " + pageUrl);
	}

	public void trackEvent(String category, String action, String label, int value) {
		record("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Drops the pending hits; returns whether there were any.
	 */
	public synchronized boolean dispatch() {
		boolean hadHits = !mPendingHits.isEmpty();
		if (mDebug) {
			Log.d(TAG, (mDryRun ? "dry run, " : "") + "dropping " + mPendingHits.size() + " hits of " + mAccountId);
		}
		mPendingHits.clear();
		return hadHits;
	}

	private synchronized void record(String hit) {
		String entry = hit + " [" + mProductVersion + "]";
		for (String customVar : mCustomVars) {
			if (customVar != null) {
				entry += " " + customVar;
			}
		}
		if (mDebug) {
			Log.d(TAG, entry);
		}
		mPendingHits.add(entry);
	}
}
