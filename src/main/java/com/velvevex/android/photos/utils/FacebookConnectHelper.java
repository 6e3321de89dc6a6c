/*
 * Holds static Facebook settings: the app id returned by getFacebookAppId, and the permission name
 * lists that go with each feature.
 */
package com.velvevex.android.photos.utils;

public class FacebookConnectHelper {
	
	private static final String TAG = "FacebookConnectHelper";
	
	private static final String FACEBOOK_APP_ID_RELEASE = "YOUR_FACEBOOK_APP_ID";
	
	public static String getFacebookAppId() {
		return FACEBOOK_APP_ID_RELEASE;
	}
	
	
	public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;
	
	/**
	 * Empty, so this feature names no permissions.
	 */
	public static final String[] FB_PERMISSIONS_FIND_FRIENDS = new String[] {};
	public static final String[] FB_PERMISSIONS_FEED = new String[] {
		"read_stream", "friends_photos", "user_photos", "offline_access"};
	public static final String[] FB_PERMISSIONS_SHARE = new String[] {
		"user_photos", "publish_stream", "offline_access"};
	/**
	 * Covers every permission in the feed and share lists, plus publish_actions.
	 */
	public static final String[] FB_PERMISSIONS_ALL = new String[] {
		"read_stream", "publish_stream", "user_photos", 
		"friends_photos", "offline_access", "publish_actions"};

}
