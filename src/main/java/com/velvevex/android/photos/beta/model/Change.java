/*
 * Models one user action queued for the server: who did it, an action code, a target given by
 * server id and/or local row index, a free-text parameter, JSON metadata and a creation time. The
 * static factories start from the default constructor's empty values and set only the fields their
 * action uses. toForm flattens a change into form pairs, and apiUploadChange posts them to the
 * change endpoint and reports whether the server answered 200. ChangeDBAdapter rebuilds stored
 * rows through the full constructor.
 */
package com.velvevex.android.photos.beta.model;

import android.util.Log;

import com.velvevex.android.photos.LightboxPhotos;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Change {
	/**
	 * Local database row id; 0 for a change made by the no-argument constructor, and not sent by
	 * toForm.
	 */
	public int id;
	public String username;
	public int action;
	public String targetId;
	/**
	 * Kept in the local record but, like id, left out of toForm.
	 */
	public int targetRowIndex;
	public String param;
	public JSONObject metaJson;
	/**
	 * Milliseconds since the epoch, taken from Date when the change is built.
	 */
	public long createdTime;
	
	// Available actions
	public static final int ACTION_NONE = 0;
	/**
	 * Codes are grouped by hundreds: 1xx photos, 2xx users, 3xx comments, 4xx likes, 5xx tweets,
	 * and 700 for disconnect.
	 */
	public static final int ACTION_ADD_PHOTO = 101;
	public static final int ACTION_DELETE_PHOTO = 102;
	public static final int ACTION_MODIFY_PHOTO = 103;
	public static final int ACTION_FOLLOW_USER = 201;
	public static final int ACTION_UNFOLLOW_USER = 202;
	public static final int ACTION_BLOCK_USER = 203;
	public static final int ACTION_ADD_COMMENT = 301;
	public static final int ACTION_DELETE_COMMENT = 302;
	public static final int ACTION_ADD_LIKE = 401;
	public static final int ACTION_DELETE_LIKE = 402;
	public static final int ACTION_TWEET = 501;
	public static final int ACTION_RETWEET = 502;
	public static final int ACTION_DISCONNECT = 700;
	
	/**
	 * Form field names used by toForm; they match ChangeDBAdapter's column names for the same
	 * fields.
	 */
	public static final String KEY_USERNAME = "username";
	public static final String KEY_ACTION = "action";
	public static final String KEY_TARGET_ID = "target_id";
	public static final String KEY_PARAM = "param";
	public static final String KEY_META_JSON = "meta_json";
	public static final String KEY_CREATED_TIME = "created_time";
	
	/**
	 * Defaults are empty strings, zeros and an empty JSON object, so a factory only sets what its
	 * action needs and metaJson.toString works on a fresh change.
	 */
	Change() {
		this.id = 0;
		this.username = "";
		this.action = 0;
		this.targetId = "";
		this.targetRowIndex = 0;
		this.param = "";
		this.metaJson = new JSONObject();
		Date date = new Date();
		this.createdTime = date.getTime();
	}
	
	/**
	 * Used when rebuilding a stored change; every value, including id and createdTime, is taken as
	 * given.
	 */
	Change(int id, String username, int action, String targetId, int targetRowIndex, String param, JSONObject metaJson, long createdTime) {
		this.id = id;
		this.username = username;
		this.action = action;
		this.targetId = targetId;
		this.targetRowIndex = targetRowIndex;
		this.param = param;
		this.metaJson = metaJson;
		this.createdTime = createdTime;
	}
	
	public String toString() {
		String resultString =
			"Change: " +
			"id=" + id + " " +
			"username=" + username + " " +
			"action=" + action + " " +
			"targetId=" + targetId + " " +
			"targetRowIndex=" + targetRowIndex + " " +
			"param=" + param + " " +
			"metaJson=" + metaJson + " " +
			"createdTime=" + createdTime
			;
		
		return resultString;
	}
	
	public List<NameValuePair> toForm() {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair(KEY_USERNAME, this.username));
		form.add(new BasicNameValuePair(KEY_ACTION, Integer.toString(this.action)));
		form.add(new BasicNameValuePair(KEY_TARGET_ID, this.targetId));
		form.add(new BasicNameValuePair(KEY_PARAM, this.param));
		// metaJson is sent as its JSON text, so an untouched change sends {}; created_time goes as
		// decimal milliseconds.
		form.add(new BasicNameValuePair(KEY_META_JSON, this.metaJson.toString()));
		form.add(new BasicNameValuePair(KEY_CREATED_TIME, Long.toString(this.createdTime)));
		return form;
	}
	
	/**
	 * Blocks the calling thread inside ApiRequest.execute, which also adds the access token to the
	 * form. Any non-200 status and any communication or parse error all come back as false, with
	 * no detail of which.
	 */
	public static boolean apiUploadChange(LightboxPhotos app, Change change) {
		Log.d("Change.apiUploadChange", change.toString());
		List<NameValuePair> form = change.toForm();
		ApiRequest apiRequest = new ApiRequest(app, "change", form);
		ApiResponse apiResponse = apiRequest.execute();
		return apiResponse.success();
	}
	
	/**
	 * Only the local row index identifies the photo here; targetId stays empty.
	 */
	public static Change addPhoto(String username, int photoRowIndex) {
		Change change = new Change();
		change.username = username;
		change.action = ACTION_ADD_PHOTO;
		change.targetRowIndex = photoRowIndex;
		return change;
	}
	
	public static Change deletePhoto(String username, String photoId, int photoRowIndex) {
		Change change = new Change();
		change.username = username;
		change.action = ACTION_DELETE_PHOTO;
		change.targetId = photoId;
		change.targetRowIndex = photoRowIndex;
		return change;
	}
	
	public static Change addLike(String username, String photoId, int photoRowIndex) {
		Change change = new Change();
		change.username = username;
		change.action = ACTION_ADD_LIKE;
		change.targetId = photoId;
		change.targetRowIndex = photoRowIndex;
		return change;
	}

	/**
	 * The comment text travels in param, alongside the photo's id and row index.
	 */
	public static Change addComment(String username, String photoId, int photoRowIndex, String comment) {
		Change change = new Change();
		change.username = username;
		change.action = ACTION_ADD_COMMENT;
		change.targetId = photoId;
		change.targetRowIndex = photoRowIndex;
		change.param = comment;
		return change;
	}
	
	/**
	 * No row index is set; targetId is passed through as given.
	 */
	public static Change disconnectFromSocialNetwork(String username, String targetId) {
		Change change = new Change();
		change.username = username;
		change.action = ACTION_DISCONNECT;
		change.targetId = targetId;
		return change;
	}
	
	/**
	 * Carries only its text in param, with no target id or row index.
	 */
	public static Change tweet(String username, String tweet) {
		Change change = new Change();
		change.username = username;
		change.action = ACTION_TWEET;
		change.param = tweet;
		return change;
	}

	/**
	 * targetId holds the post id, with the photo's row index alongside.
	 */
	public static Change retweet(String username, String postId, int photoRowIndex) {
		Change change = new Change();
		change.username = username;
		change.action = ACTION_RETWEET;
		change.targetId = postId;
		change.targetRowIndex = photoRowIndex;
		return change;
	}

	
}
