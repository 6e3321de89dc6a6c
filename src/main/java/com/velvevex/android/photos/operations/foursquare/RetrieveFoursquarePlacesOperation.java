/*
 * Builds a Foursquare venue search as a server-only operation whose results are Place objects.
 * Each request named searchVenues carries the client id, the client secret and a limit of 25,
 * while ll and query are added only when given. Because the operation id includes the url
 * parameters, searches with a different location or query run as separate operations.
 */
package com.velvevex.android.photos.operations.foursquare;

import android.location.Location;

import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * Searches Foursquare for venues near a location, optionally matching a query.
 */
public class RetrieveFoursquarePlacesOperation extends NetworkOnlyOperation<Place> {

	private static final String TAG = "RetrieveFoursquarePlacesOperation";

	private static final String FOURSQUARE_CLIENT_ID = "YOUR_FOURSQUARE_CLIENT_ID";
	private static final String FOURSQUARE_CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
	/**
	 * This is a long, so the limit is passed to addUrlParameter as a long value.
	 */
	private static final long LIMIT = 25;

	/**
	 * Without a location no "ll" is sent; an empty query is left out.
	 */
	public static Operation<Place> create(Location location, String query) {
		return new RetrieveFoursquarePlacesOperation(location, query);
	}

	/**
	 * The constructor is private, so instances are made only through create.
	 */
	private RetrieveFoursquarePlacesOperation(Location location, String query) {
		super(Place.class, buildApiRequest(location, query));
	}

	/**
	 * The method is static because the request must exist before the superclass constructor runs,
	 * so it cannot use instance state.
	 */
	private static ApiRequest buildApiRequest(Location location, String query) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("searchVenues");
		if (location != null) {
			// The value is formatted as "latitude,longitude" using Java's double formatting, for
			// example 48.85 and 2.35 give "48.85,2.35".
			request.addUrlParameter("ll", location.getLatitude() + "," + location.getLongitude());
		}
		request.addUrlParameter("client_id", FOURSQUARE_CLIENT_ID);
		request.addUrlParameter("client_secret", FOURSQUARE_CLIENT_SECRET);
		request.addUrlParameter("limit", LIMIT);
		if (query != null && query.length() > 0) {
			request.addUrlParameter("query", query);
		}
		return request;
	}
}
