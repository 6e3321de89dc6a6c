/*
 * Jackson fills this response through setMeta and setResponse, which read the raw JSON trees. The
 * meta code decides hasError and getException, and the venues of groups of type nearby or places
 * become the content list, in the order they arrive.
 */
package com.velvevex.android.photos.webservices.responses.foursquare;

import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.webservices.responses.ApiException;
import com.velvevex.android.photos.webservices.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * Response of the Foursquare venue search: {"meta": {"code": 200}, "response": {"groups": [...]}}.
 * The venues of the groups of type "nearby" or "places" become places.
 */
public class FoursquareVenuesResponse implements ApiResponse<List<Place>> {
	private static final String TAG = "FoursquareVenuesResponse";

	private int mCode;
	private String mErrorDetail;
	private final List<Place> mPlaces = new ArrayList<Place>();

	public void setMeta(JsonNode meta) {
		// A missing code reads as 0 from the missing node, so the response then counts as an
		// error.
		mCode = meta.path("code").getIntValue();
		mErrorDetail = meta.path("errorDetail").getTextValue();
	}

	public void setResponse(JsonNode response) {
		// A missing "groups" gives a missing node with no elements, leaving the place list empty.
		for (JsonNode group : response.path("groups")) {
			final String type = group.path("type").getTextValue();
			if ("nearby".equals(type) || "places".equals(type)) {
				for (JsonNode venue : group.path("items")) {
					mPlaces.add(toPlace(venue));
				}
			}
		}
	}

	/**
	 * The venue id is both the place's id and its Foursquare id.
	 */
	private static Place toPlace(JsonNode venue) {
		final JsonNode location = venue.path("location");
		final JsonNode category = venue.path("categories").path(0);
		Place place = new Place();
		place.setId(venue.path("id").getTextValue());
		place.setFoursquareId(venue.path("id").getTextValue());
		place.setName(venue.path("name").getTextValue());
		// asText gives an empty string for a missing address or category, where getTextValue would
		// give null.
		place.setAddr(location.path("address").asText());
		place.setLat(location.path("lat").getDoubleValue());
		place.setLng(location.path("lng").getDoubleValue());
		place.setDistance(location.path("distance").getIntValue());
		place.setCategory(category.path("name").asText());
		return place;
	}

	@Override
	public List<Place> getContent() {
		return mPlaces;
	}

	@Override
	public boolean hasError() {
		// Only exactly 200 counts as success, unlike the 2xx range the app's own server envelope
		// accepts.
		return mCode != 200;
	}

	@Override
	public ApiException getException() {
		return hasError() ? new ApiException(mCode, mErrorDetail) : null;
	}

	@Override
	public Object getContext() {
		return null;
	}
}
