/*
 * Holds one venue and converts it between a JSON object, a URI query string and two remote
 * sources: the app's own API, fetched by numeric id, and a Foursquare venue search near a
 * coordinate. The JSON and URI forms are each read back by a matching constructor, but neither
 * round trip is complete: JSON drops distance, and the URI drops id. All fields are public and
 * mutable, and nothing here is shared between calls. Network failures are printed and turned into
 * a null place or an empty or partial list rather than thrown.
 */
package com.velvevex.android.photos.beta.model;

import android.net.Uri;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.beta.util.NetUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place {
	
	//---- Key Value Strings for JSON parsing ----
	private static final String STRING_EMPTY = "";
	/**
	 * Keys "addr", "category" and "icon_url" name this class's own JSON fields, while "address",
	 * "categories", "icon", "groups" and "items" are read only from Foursquare search responses.
	 */
	private static final String STRING_TYPE = "type";
	private static final String STRING_NAME = "name";
	private static final String STRING_RESPONSE = "response";
	private static final String STRING_GROUPS = "groups";
	private static final String STRING_NEARBY = "nearby";
	private static final String STRING_PLACE = "place";
	private static final String STRING_PLACES = "places";
	private static final String STRING_ITEMS = "items";
	private static final String STRING_ADDRESS = "address";
	private static final String STRING_LOCATION = "location";
	private static final String STRING_DISTANCE = "distance";
	private static final String STRING_CATEGORY = "category";
	private static final String STRING_CATEGORIES = "categories";
	private static final String STRING_ID = "id";
	private static final String STRING_FOURSQUARE_ID = "foursquare_id";
	private static final String STRING_LAT = "lat";
	private static final String STRING_LNG = "lng";
	private static final String STRING_ADDR = "addr";
	private static final String STRING_ICON_URL = "icon_url";
	private static final String STRING_ICON = "icon";

	//---- Model Variables ----
	public String id;
	/**
	 * foursquareId holds the Foursquare venue id; id holds the app's own place id, which search
	 * results leave empty.
	 */
	public String foursquareId;
	public String name;
	public String addr;
	public double lat;
	public double lng;
	/**
	 * Set only by the Foursquare search and the URI form; the JSON constructor always resets it to
	 * 0 and toJSONString does not write it.
	 */
	public int distance;
	public String category;
	public String iconUrl;

	//---- Foursquare API URL Strings ----
	private static final String FOURSQUARE_URL = "https://api.foursquare.com/v2/venues/search?ll=";
	private static final String CLIENT_ID = "&client_id=";
	private static final String CLIENT_SECRET = "&client_secret=";
	private static final String FOURSQUARE_CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	private static final String FOURSQUARE_CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	/**
	 * Asks Foursquare for at most 25 venues per search.
	 */
	private static final String LIMIT = "&limit=" + "25";
	private static final String QUERY = "&query=";
	
	//---- Default constructor with empty values ----
	public Place() {
		this.id = Place.STRING_EMPTY;
		this.foursquareId = Place.STRING_EMPTY;
		this.name = Place.STRING_EMPTY;
		this.addr = Place.STRING_EMPTY;
		this.lat = 0.0;
		this.lng = 0.0;
		this.distance = 0;
		this.category = Place.STRING_EMPTY;
		this.iconUrl = Place.STRING_EMPTY;
	}

	//---- Constructor for a place from the API ----
	public Place(String new_id, String new_foursquare_id, String new_name, String new_addr, double new_lat, double new_lng, int new_distance, String new_category, String new_iconUrl) { 
		this.id = new_id;
		this.foursquareId = new_foursquare_id;
		this.name = new_name;
		this.addr = new_addr;
		this.lat = new_lat;
		this.lng = new_lng;
		this.distance = new_distance;
		this.category = new_category;
		this.iconUrl = new_iconUrl;
	}
	
	//---- Constructor for a place from JSON object ----
	public Place(JSONObject json) {
		// optString without a default gives "" for an absent key, so every string field ends up
		// non-null; missing coordinates fall back to 0.
		this.id = json.optString(STRING_ID);
		this.foursquareId = json.optString(STRING_FOURSQUARE_ID);
		this.name = json.optString(STRING_NAME);
		this.addr = json.optString(STRING_ADDR, STRING_EMPTY);
		this.lat = json.optDouble(STRING_LAT, 0);
		this.lng = json.optDouble(STRING_LNG, 0);
		this.distance = 0;
		this.category = json.optString(STRING_CATEGORY, STRING_EMPTY);
		this.iconUrl = json.optString(STRING_ICON_URL, STRING_EMPTY);
	}

	//---- Constructor for a place from URI ----
	public Place(Uri uri) {
		// Absent string parameters come back null here, and an absent lat, lng or distance makes
		// the parse call throw. id is never set, so it stays null, matching toUri, which does not
		// write it.
		this.foursquareId = uri.getQueryParameter(STRING_FOURSQUARE_ID);
		this.name = uri.getQueryParameter(STRING_NAME);
		this.addr = uri.getQueryParameter(STRING_ADDR);
		this.lat = Double.parseDouble(uri.getQueryParameter(STRING_LAT));
		this.lng = Double.parseDouble(uri.getQueryParameter(STRING_LNG));
		this.distance = Integer.parseInt(uri.getQueryParameter(STRING_DISTANCE));
		this.category = uri.getQueryParameter(STRING_CATEGORY);
		// Uses the key "iconurl", not "icon_url", to match what toUri writes.
		this.iconUrl = uri.getQueryParameter("iconurl");
	}

	//---- Stringify JSON ----
	public String toJSONString() {
		JSONObject obj = new JSONObject();
		// put throws for a NaN or infinite coordinate; the fields already added stay, so a partial
		// object is returned rather than nothing.
		try {
			obj.put(STRING_ID, this.id);
			obj.put(STRING_FOURSQUARE_ID, this.foursquareId);
			obj.put(STRING_NAME, this.name);
			obj.put(STRING_ADDR, this.addr);
			obj.put(STRING_LAT, this.lat);
			obj.put(STRING_LNG, this.lng);
			obj.put(STRING_CATEGORY, this.category);
			obj.put(STRING_ICON_URL, this.iconUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	//---- Convert to URI ----
	public Uri toUri() {
		// Builds a relative URI made of only a query string. Text fields are percent-encoded,
		// while the numbers are appended as printed, e.g. lat 40.5 gives "lat=40.5".
		return Uri.parse("?"
				+ STRING_NAME + "=" + Uri.encode(this.name)
				+ "&" + STRING_ADDR + "=" + Uri.encode(this.addr)
				+ "&" + STRING_FOURSQUARE_ID + "=" + Uri.encode(this.foursquareId)
				+ "&" + STRING_LAT + "=" + this.lat
				+ "&" + STRING_LNG + "=" + this.lng
				+ "&" + STRING_CATEGORY + "=" + Uri.encode(this.category)
				+ "&iconurl=" + Uri.encode(this.iconUrl)
				+ "&" + STRING_DISTANCE + "=" + this.distance);
	}

	//---- Get a place object from the API ----
	public static Place apiPlace(LightboxPhotos app, int id) {
		Place place = null;
		try {
			// Calls the "place" endpoint with a form-style parameter string, e.g. id 42 gives
			// "id=42"; a non-success response or any parse exception yields null.
			ApiRequest req = new ApiRequest(app, STRING_PLACE, "id=" + id);
			ApiResponse resp = req.execute();
			if (resp.success()) {
				JSONObject json = resp.getBody().getJSONObject(STRING_PLACE);
				place = new Place(json);
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return place;
	}

	//---- Get nearby places from the Foursquare API ----
	public static ArrayList<Place> apiNearbyPlaces(double latitude, double longitude, String query) {
		ArrayList<Place> places = new ArrayList<Place>();
		try {
			// For latitude 40.7 and longitude -74.0 this starts
			// "...search?ll=40.7,-74.0&client_id=" and ends with "&limit=25".
			String url = FOURSQUARE_URL + latitude + "," + longitude + CLIENT_ID + FOURSQUARE_CLIENT_ID + CLIENT_SECRET + FOURSQUARE_CLIENT_SECRET + LIMIT;
			// A null query throws here, and the outer catch then returns an empty list.
			if (query.length() > 0) {
				url += QUERY + Uri.encode(query);
			}
			String response = NetUtil.getUrl(url);
			if (response != null && !response.equals(STRING_EMPTY)) {
				JSONObject jsonObject = new JSONObject(response);
				JSONObject responseObject = jsonObject.getJSONObject(STRING_RESPONSE);
				JSONArray groups = responseObject.optJSONArray(STRING_GROUPS);
				if (groups != null) {
					for (int i = 0; i < groups.length(); i++) {
						JSONObject group = groups.getJSONObject(i);
						String type = group.optString(STRING_TYPE);
						// Venues are taken only from groups typed "nearby" or "places"; other
						// group types are skipped.
						if (type.equals(STRING_NEARBY) || type.equals(STRING_PLACES)) {
							JSONArray jsonArray = group.getJSONArray(STRING_ITEMS);
							int numberOfPlaces = jsonArray.length();
							for (int j = 0; j < numberOfPlaces; j++) {
								JSONObject placeObject = jsonArray.getJSONObject(j);
								// id, name, lat, lng and distance are required. A missing one
								// throws to the outer catch, which ends all parsing but still
								// returns the places already added.
								String id = placeObject.getString(STRING_ID);
								String name = placeObject.getString(STRING_NAME);
								JSONObject locationObject = placeObject.getJSONObject(STRING_LOCATION);
								String address = locationObject.optString(STRING_ADDRESS, STRING_EMPTY);
								double lat = locationObject.getDouble(STRING_LAT);
								double lng = locationObject.getDouble(STRING_LNG);
								int distance = locationObject.getInt(STRING_DISTANCE);
								String categoryString = "";
								String categoryIcon = "";
								try {
									// With no "categories" array, the next call hits a null and
									// the inner catch keeps both strings empty, so the venue is
									// still added; only the first category is used.
									JSONArray categoryObject = placeObject.optJSONArray(STRING_CATEGORIES);
									JSONObject obj = categoryObject.optJSONObject(0);
									categoryString = obj == null ? "" : obj.optString(STRING_NAME, "");
									categoryIcon = obj == null ? "" : obj.optString(STRING_ICON, "");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The Foursquare id goes into foursquareId, and the app id is left
								// empty.
								Place place = new Place(STRING_EMPTY, id, name, address, lat, lng, distance, categoryString, categoryIcon);
								places.add(place);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return places;
	}
	
}
