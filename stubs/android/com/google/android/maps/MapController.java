/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MapController), which no repository
 * serves; only what the app calls. Keeps the map's zoom level and centre.
 */
package com.google.android.maps;

public class MapController {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	int zoom = MIN_ZOOM;
	GeoPoint center = new GeoPoint(0, 0);

	MapController() {
	}

	/**
	 * Levels outside 1 to 21 are clamped; returns the level set.
	 */
	public int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		return zoom;
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}
}
