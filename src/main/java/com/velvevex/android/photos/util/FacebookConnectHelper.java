/*
 * Holds the fixed Facebook settings: an activity request code, permission-name sets for the feed,
 * share, find-friends and combined cases, and the app id that getFacebookAppId returns.
 */
package com.velvevex.android.photos.util;

public class FacebookConnectHelper {
	
	private static final String TAG = "FacebookConnectHelper";
	
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	
	public static final String[] FB_PERMISSIONS_FEED = new String[] {
		"read_stream",
		"friends_photos",
		"user_photos",
		"offline_access"
	};
	
	public static final String[] FB_PERMISSIONS_SHARE = new String[] {
		"user_photos",
		"publish_stream",
		"offline_access"
	};

	public static final String[] FB_PERMISSIONS_FIND_FRIENDS = new String[] {
	};
	
	/**
	 * Holds exactly the names in FB_PERMISSIONS_FEED and FB_PERMISSIONS_SHARE together, each
	 * listed once.
	 */
	public static final String[] FB_PERMISSIONS_ALL = new String[] {
		"read_stream",
		"publish_stream",
		"user_photos",	
		"friends_photos",	
		"offline_access"
	};
		
	private static final String FACEBOOK_APP_ID_RELEASE = "YOUR_FACEBOOK_APP_ID";
	
	public static String getFacebookAppId() {
		return FACEBOOK_APP_ID_RELEASE;
	}
	
}
