/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MapActivity), which no repository serves;
 * only what the app calls. A plain Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * Whether the map shows route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
