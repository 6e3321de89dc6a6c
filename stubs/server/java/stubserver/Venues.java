/*
 * Searches the store's places around the ll point, keeping those within radius metres whose name
 * or category contains the query, sorted by rounded great-circle distance and cut to limit; an
 * unusable ll gives a 400.
 */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the photo service's server: a Foursquare-shaped venue search
 * (/v2/venues/search?ll=lat,lng[&query][&limit][&radius]) over the places file
 * (stubs/server/data/stubserver/places.json): places within radius metres (default 100 km) whose
 * name or category holds the query, nearest first.
 */
final class Venues {
	private static final double EARTH_RADIUS_M = 6371000;

	private Venues() {
	}

	static void handle(Request r, Store s) throws IOException {
		double lat, lng;
		try {
			String[] ll = r.param("ll").split(",");
			lat = Double.parseDouble(ll[0]);
			lng = Double.parseDouble(ll[1]);
		} catch (RuntimeException e) {
			r.sendJson(400, Json.obj("meta", Json.obj("code", 400, "errorType", "param_error", "errorDetail", "Must provide a valid parameter ll")));
			return;
		}
		String query = r.param("query") == null ? "" : r.param("query").trim().toLowerCase();
		// Foursquare returns at most 50 venues, while this stub accepts any limit.
		int limit = r.param("limit") == null ? 25 : Integer.parseInt(r.param("limit"));
		double radius = r.param("radius") == null ? 100000 : Double.parseDouble(r.param("radius"));
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> place : s.places) {
			double placeLat = ((Number) place.get("lat")).doubleValue(), placeLng = ((Number) place.get("lng")).doubleValue();
			long distance = Math.round(distance(lat, lng, placeLat, placeLng));
			String name = (String) place.get("name"), category = (String) place.get("category");
			if (distance <= radius && (name.toLowerCase().contains(query) || category.toLowerCase().contains(query))) {
				items.add(Json.obj("id", place.get("id"), "name", name, "location",
						Json.obj("address", place.get("address"), "lat", placeLat, "lng", placeLng, "distance", distance),
						"categories", Arrays.asList(Json.obj("name", category))));
			}
		}
		Collections.sort(items, (a, b) -> Long.compare(distanceOf(a), distanceOf(b)));
		List<Map<String, Object>> page = items.subList(0, Math.min(limit, items.size()));
		r.sendJson(200, Json.obj("meta", Json.obj("code", 200), "response",
				Json.obj("groups", Arrays.asList(Json.obj("type", "nearby", "name", "Nearby", "items", page)))));
	}

	@SuppressWarnings("unchecked")
	private static long distanceOf(Map<String, Object> item) {
		return (Long) ((Map<String, Object>) item.get("location")).get("distance");
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
	}
}
