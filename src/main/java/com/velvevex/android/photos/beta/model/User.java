/*
 * Keeps the signed-in account's profile and access token. It copies them to and from
 * SharedPreferences under keys formed by "user_" plus the JSON key, and builds them from API JSON.
 * Static helpers call the endpoints "user", "login", "check_invite" and "signup", and upload a
 * profile photo. Login and signup send the app's current client id and secret, and on success
 * store the pair the server returns through app.setClient. Login, signup and invite checks throw
 * ApiException on a non-success response, while body parse failures come back as null or false.
 */
package com.velvevex.android.photos.beta.model;

import android.content.SharedPreferences;
import android.net.Uri;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.migration.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

	//---- Constants ----
	public static final String KEY_USERNAME = "username";
	/**
	 * Each key is both a JSON field name and, with the "user_" prefix, a preference key, e.g.
	 * "user_photo_url".
	 */
	public static final String KEY_PHOTO_URL = "photo_url"; 
	public static final String KEY_FACEBOOK_ID = "facebook_id"; 
	public static final String KEY_FOURSQUARE_ID = "foursquare_id"; 
	public static final String KEY_TWITTER_ID = "twitter_id"; 
	public static final String KEY_TWITTER_USERNAME = "twitter_username"; 
	public static final String KEY_TUMBLR_ID = "tumblr_id"; 
	public static final String KEY_ACCESS_TOKEN = "access_token";

	//---- API Passphrase ----
	private static String PASSPHRASE = "YOUR_API_PASSPHRASE";

	//---- Preferences Key Prefix ----
	private static final String PREF_PREFIX = "user_";

	//---- Model Variables ----
	public String username = "";
	/**
	 * Fields start as "", so when JSON parsing stops early, the fields not yet read keep ""
	 * instead of null.
	 */
	public String photoUrl = "";
	public String facebookId = ""; 
	public String foursquareId = ""; 
	public String twitterId = ""; 
	public String twitterUsername = ""; 
	public String tumblrId = ""; 
	public String accessToken = "";

	
	//---- User object constructor from preferences ----
	public User(SharedPreferences prefs) {
		// A key that was never saved reads as "", so empty preferences produce a user whose fields
		// are all empty strings.
		this.username = prefs.getString(PREF_PREFIX + KEY_USERNAME, "");
		this.photoUrl = prefs.getString(PREF_PREFIX + KEY_PHOTO_URL, "");
		this.facebookId = prefs.getString(PREF_PREFIX + KEY_FACEBOOK_ID, "");
		this.foursquareId = prefs.getString(PREF_PREFIX + KEY_FOURSQUARE_ID, "");
		this.twitterId = prefs.getString(PREF_PREFIX + KEY_TWITTER_ID, "");
		this.twitterUsername = prefs.getString(PREF_PREFIX + KEY_TWITTER_USERNAME, "");
		this.tumblrId = prefs.getString(PREF_PREFIX + KEY_TUMBLR_ID, "");
		this.accessToken = prefs.getString(PREF_PREFIX + KEY_ACCESS_TOKEN, "");
	}

	//---- User object constructor from JSON object ----
	public User(JSONObject json) {
		// Keys are read in order, and the first missing required key stops parsing. Absent social
		// ids and twitter_username are read as "".
		try {
			this.username = json.getString(KEY_USERNAME);
			this.photoUrl = json.getString(KEY_PHOTO_URL);
			this.facebookId = json.optString(KEY_FACEBOOK_ID, "");
			this.foursquareId = json.optString(KEY_FOURSQUARE_ID, "");
			this.twitterId = json.optString(KEY_TWITTER_ID, "");
			this.twitterUsername = json.optString(KEY_TWITTER_USERNAME, "");
			this.tumblrId = json.optString(KEY_TUMBLR_ID, "");
			this.accessToken = json.getString(KEY_ACCESS_TOKEN);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//---- Save user to preferences ----
	public void savePreferences(SharedPreferences.Editor editor) {
		editor.putString(PREF_PREFIX + KEY_USERNAME, this.username);
		editor.putString(PREF_PREFIX + KEY_PHOTO_URL, this.photoUrl);
		editor.putString(PREF_PREFIX + KEY_FACEBOOK_ID, this.facebookId);
		editor.putString(PREF_PREFIX + KEY_FOURSQUARE_ID, this.foursquareId);
		editor.putString(PREF_PREFIX + KEY_TWITTER_ID, this.twitterId);
		editor.putString(PREF_PREFIX + KEY_TWITTER_USERNAME, this.twitterUsername);
		editor.putString(PREF_PREFIX + KEY_TUMBLR_ID, this.tumblrId);
		editor.putString(PREF_PREFIX + KEY_ACCESS_TOKEN, this.accessToken);
		// commit writes all eight values in one synchronous batch, so the caller does not need to
		// commit the editor again.
		editor.commit();
	}

	//---- Remove user from preferences ----
	public static void clearPreferences(SharedPreferences.Editor editor) {
		// Removes exactly the eight keys savePreferences writes; a later User(prefs) then reads
		// all of them as "".
		editor.remove(PREF_PREFIX + KEY_USERNAME);
		editor.remove(PREF_PREFIX + KEY_PHOTO_URL);
		editor.remove(PREF_PREFIX + KEY_FACEBOOK_ID);
		editor.remove(PREF_PREFIX + KEY_FOURSQUARE_ID);
		editor.remove(PREF_PREFIX + KEY_TWITTER_ID);
		editor.remove(PREF_PREFIX + KEY_TWITTER_USERNAME);
		editor.remove(PREF_PREFIX + KEY_TUMBLR_ID);
		editor.remove(PREF_PREFIX + KEY_ACCESS_TOKEN);
		editor.commit();
	}

	//---- Get User object from the API ----
	public static User apiUser(LightboxPhotos app) { 
		// The "user" endpoint is called with no parameters. The User constructor swallows its own
		// JSONException, so a "user" object missing keys still gives a non-null, partly filled
		// User. A missing or non-object "user" goes to the catch and yields null.
		ApiRequest req = new ApiRequest(app, "user", "");
		ApiResponse resp = req.execute();
		if (resp.success()) {
			try {	
				JSONObject body = resp.getBody();
				User user = new User((JSONObject) body.get("user"));
				return user;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	//---- Log in through the API ----
	public static User apiLogin(LightboxPhotos app, String device, String username, String password) throws ApiException {
		// Parameters are sent as name/value pairs, with the app's current client credentials added
		// last.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("passphrase", PASSPHRASE));
		list.add(new BasicNameValuePair("device", device));
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("password", password));
		list.add(new BasicNameValuePair("client_id", app.getClientId()));
		list.add(new BasicNameValuePair("client_secret", app.getClientSecret()));
		ApiRequest req = new ApiRequest(app, "login", list);
		ApiResponse resp = req.execute();
		// A non-success response throws with its status and message, so callers can tell a
		// rejected login (exception) from an unreadable body (null).
		if (!resp.success()) {
			int status = resp.getStatus();
			String message = resp.getMessage();
			throw new ApiException(status, message);
		}
		User user = null;
		try {	
			JSONObject body = resp.getBody();
			user = new User(body.getJSONObject("user"));
			// If client_id or client_secret is missing or not a string, the catch discards the
			// already-built user and setClient is not called.
			String client_id = (String) body.get("client_id");
			String client_secret = (String) body.get("client_secret");
			app.setClient(client_id, client_secret);
		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}

	//---- Check an invite code with the API ----
	public static boolean apiCheckInvite(LightboxPhotos app, String invite_code) throws ApiException {
		// Both values are URI-encoded so that characters such as "&" or "=" in the code cannot
		// split or add parameters.
		ApiRequest req = new ApiRequest(app, "check_invite", "passphrase=" + Uri.encode(PASSPHRASE) + "&invite_code=" + Uri.encode(invite_code));
		ApiResponse resp = req.execute();
		if (!resp.success()) {
			int status = resp.getStatus();
			String message = resp.getMessage();
			throw new ApiException(status, message);
		}
		boolean valid = false;
		try {	
			// A missing "valid" key or a non-boolean value is caught and reported as false.
			valid = (Boolean) resp.getBody().get("valid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}

	//---- Sign up through the API ----
	public static User apiSignup(LightboxPhotos app, String device, String username, String password, String name, String email) throws ApiException {
		// Sends the same fields as apiLogin plus name and email, and handles the response the same
		// way: an exception on non-success, null on a parse failure, and the returned client pair
		// stored on the app.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("passphrase", PASSPHRASE));
		list.add(new BasicNameValuePair("device", device));
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("password", password));
		list.add(new BasicNameValuePair("name", name));
		list.add(new BasicNameValuePair("email", email));
		list.add(new BasicNameValuePair("client_id", app.getClientId()));
		list.add(new BasicNameValuePair("client_secret", app.getClientSecret()));
		ApiRequest req = new ApiRequest(app, "signup", list);
		ApiResponse resp = req.execute();
		if (!resp.success()) {
			int status = resp.getStatus();
			String message = resp.getMessage();
			throw new ApiException(status, message);
		}
		User user = null;
		try {	
			JSONObject body = resp.getBody();
			user = new User((JSONObject) body.get("user"));
			String client_id = (String) body.get("client_id");
			String client_secret = (String) body.get("client_secret");
			app.setClient(client_id, client_secret);
		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}

	//---- Upload the user's profile photo ----
	public static boolean apiProfilePhoto(LightboxPhotos app) {
		// Returns false without making a request when no user is logged in.
		if (!app.isUserLoggedIn()) { return false; }
		MultipartEntity mpEntity = new MultipartEntity();
		User user = app.getLoggedInUser();
		// The local file path comes from the stored photoUrl through FileUtil.generateFileName and
		// is uploaded as multipart part "photo" with type image/jpeg.
		File file = new File(FileUtil.generateFileName(user.photoUrl));
		mpEntity.addPart("photo", new FileBody(file, "image/jpeg"));
		ApiRequest req = new ApiRequest(app, "user", mpEntity);
		ApiResponse resp = req.execute();
		// Reports only whether the upload request succeeded; the response body is not read.
		return resp.success();
	}

}
