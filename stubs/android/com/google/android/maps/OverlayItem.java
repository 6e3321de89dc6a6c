/*
 * Stand-in for Google Maps v1 (com.google.android.maps.OverlayItem), which no repository serves;
 * only what the app calls. A marked point with a title and a snippet.
 */
package com.google.android.maps;

public class OverlayItem {

	final GeoPoint point;
	final String title;
	final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}
}
