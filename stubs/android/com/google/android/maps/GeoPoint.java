/*
 * Stand-in for Google Maps v1 (com.google.android.maps.GeoPoint), which no repository serves;
 * only what the app calls. A position in microdegrees.
 */
package com.google.android.maps;

public class GeoPoint {

	final int latitudeE6;
	final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
