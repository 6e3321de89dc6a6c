package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the legacy Facebook Android SDK's Util: parses a Graph answer of the stand-in
 * server. Only the member the app calls.
 */
public final class Util {

	private Util() {
	}

	/**
	 * Parses a Graph answer; an answer carrying an "error" object becomes a FacebookError with its
	 * message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message", "Facebook error"));
		}
		return json;
	}
}
