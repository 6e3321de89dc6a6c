/*
 * Holds one venue, read from a JSON object, from a Uri query string or from explicit values, and
 * written back to both forms. The two forms use different key sets. JSON uses icon_url and carries
 * id but not distance, while the Uri uses iconurl and carries distance but not id. A round trip
 * through toUri and the Uri constructor therefore leaves id unset, and one through JSON resets
 * distance to 0.
 */
package com.velvevex.android.photos.migration;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyPlace {
	public static final String STRING_ID = "id";
	public static final String STRING_NAME = "name";
	private static final String STRING_FOURSQUARE_ID = "foursquare_id";
	private static final String STRING_ADDR = "addr";
	private static final String STRING_LAT = "lat";
	private static final String STRING_LNG = "lng";
	private static final String STRING_DISTANCE = "distance";
	private static final String STRING_CATEGORY = "category";
	private static final String STRING_ICON_URL = "icon_url";

	private static final String STRING_EMPTY = "";

	public String id;
	public String foursquareId;
	public String name;
	public String addr;

	public double lat;
	public double lng;

	public int distance;

	public String category;
	public String iconUrl;

	/**
	 * Every string starts empty and every number at zero, so no field is null.
	 */
	public LegacyPlace() {
		id = STRING_EMPTY;
		foursquareId = STRING_EMPTY;
		name = STRING_EMPTY;
		addr = STRING_EMPTY;
		lat = 0.0;
		lng = 0.0;
		distance = 0;
		category = STRING_EMPTY;
		iconUrl = STRING_EMPTY;
	}

	public LegacyPlace(String new_id, String new_foursquare_id, String new_name, String new_addr, double new_lat, double new_lng,
		int new_distance, String new_category, String new_iconUrl) {
		id = new_id;
		foursquareId = new_foursquare_id;
		name = new_name;
		addr = new_addr;
		lat = new_lat;
		lng = new_lng;
		distance = new_distance;
		category = new_category;
		iconUrl = new_iconUrl;
	}

	/**
	 * Missing keys become empty strings or 0.0; distance is not read from JSON and is always 0
	 * here.
	 */
	public LegacyPlace(JSONObject json) {
		id = json.optString(STRING_ID);
		foursquareId = json.optString(STRING_FOURSQUARE_ID);
		name = json.optString(STRING_NAME);
		addr = json.optString(STRING_ADDR, STRING_EMPTY);
		lat = json.optDouble(STRING_LAT, 0.0);
		lng = json.optDouble(STRING_LNG, 0.0);
		distance = 0;
		category = json.optString(STRING_CATEGORY, STRING_EMPTY);
		iconUrl = json.optString(STRING_ICON_URL, STRING_EMPTY);
	}

	/**
	 * Reads the keys written by toUri; lat, lng and distance are parsed as numbers, and id is not
	 * read.
	 */
	public LegacyPlace(Uri uri) {
		foursquareId = uri.getQueryParameter(STRING_FOURSQUARE_ID);
		name = uri.getQueryParameter(STRING_NAME);
		addr = uri.getQueryParameter(STRING_ADDR);
		lat = Double.parseDouble(uri.getQueryParameter(STRING_LAT));
		lng = Double.parseDouble(uri.getQueryParameter(STRING_LNG));
		distance = Integer.parseInt(uri.getQueryParameter(STRING_DISTANCE));
		category = uri.getQueryParameter(STRING_CATEGORY);
		iconUrl = uri.getQueryParameter("iconurl");
	}

	/**
	 * Builds the same object as toJSON, returned as text; a failed put is logged and the partly
	 * filled object is still serialized.
	 */
	public String toJSONString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(STRING_ID, id);
			obj.put(STRING_FOURSQUARE_ID, foursquareId);
			obj.put(STRING_NAME, name);
			obj.put(STRING_ADDR, addr);
			obj.put(STRING_LAT, lat);
			obj.put(STRING_LNG, lng);
			obj.put(STRING_CATEGORY, category);
			obj.put(STRING_ICON_URL, iconUrl);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return obj.toString();
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(STRING_ID, id);
			obj.put(STRING_FOURSQUARE_ID, foursquareId);
			obj.put(STRING_NAME, name);
			obj.put(STRING_ADDR, addr);
			obj.put(STRING_LAT, lat);
			obj.put(STRING_LNG, lng);
			obj.put(STRING_CATEGORY, category);
			obj.put(STRING_ICON_URL, iconUrl);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Builds a relative Uri holding only a query string; text values are percent-encoded with
	 * Uri.encode, while the numbers are appended as Java prints them.
	 */
	public Uri toUri() {
		return Uri.parse("?name=" + Uri.encode(name) + "&addr=" + Uri.encode(addr) + "&foursquare_id=" + Uri.encode(foursquareId) + "&lat="
			+ lat + "&lng=" + lng + "&category=" + Uri.encode(category) + "&iconurl=" + Uri.encode(iconUrl) + "&distance=" + distance);
	}

}
