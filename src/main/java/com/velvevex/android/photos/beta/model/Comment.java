/*
 * Holds one photo comment together with the commenting user's name, photo URL and link, and
 * converts it to and from the server's JSON shape, where those three sit in a nested source
 * object. Parsing and serializing catch JSONException and only log it, so a malformed object gives
 * a Comment holding whatever fields were read before the failure.
 */
package com.velvevex.android.photos.beta.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
	public String id = "";
	public String comment = "";
	
	public String sourceUserName = "";
	public String sourcePhotoUrl = "";
	public String sourceUrl = "";
	public long createdTime = 0;

	public Comment(String id, String comment, String sourceUserName, String sourcePhotoUrl, String sourceUrl) {
		this.id = id;
		this.comment = comment;
		this.sourceUserName = sourceUserName;
		this.sourcePhotoUrl = sourcePhotoUrl;
		this.sourceUrl = sourceUrl;
		// A comment built locally has no server timestamp, so createdTime stays 0.
		this.createdTime = 0;
	}

	/**
	 * Read order matters on failure: a missing source key leaves createdTime and all source fields
	 * at their defaults, while id and comment may already be set.
	 */
	public Comment(JSONObject c) {
		try {
			this.id = c.getString("id");
			this.comment = c.getString("comment");
			JSONObject source = c.getJSONObject("source");
			this.createdTime = c.getLong("created_time");
			this.sourceUserName = (String)source.get("username");
			this.sourcePhotoUrl = (String)source.get("photo_url");
			this.sourceUrl = (String)source.get("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public JSONObject toJSONObject() {
		JSONObject c = new JSONObject();
		JSONObject source = new JSONObject();
		
		try {
			source.put("username", sourceUserName);
			source.put("photo_url", sourcePhotoUrl);
			source.put("url", sourceUrl);

			c.put("id", id);
			c.put("comment", comment);
			c.put("source", source);
			c.put("created_time", createdTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return c;
	}
}
