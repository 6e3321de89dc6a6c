/*
 * Receives a location lookup's outcome: the found Location, or the failure's exception.
 */
package com.velvevex.android.photos.location;

import android.location.Location;

public interface LocationListener {
	public void onFoundLocation(Location location);
	public void onUnableToFindLocation(Exception e);
}
