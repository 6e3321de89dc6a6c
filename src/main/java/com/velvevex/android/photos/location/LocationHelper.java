package com.velvevex.android.photos.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velvevex.android.photos.utils.debug.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * Finds the current location once, from the GPS and network providers, whichever answers first,
 * and turns locations into readable places with the Geocoder. Results reach the
 * {@link LocationListener} on the UI thread.
 */
public class LocationHelper {

	private static final String TAG = "LocationHelper";

	/**
	 * Without a fix within this time, the listener is told that no location was found.
	 */
	private static final long TIMEOUT = 20 * 1000;

	private final LocationManager mLocationManager;
	private final LocationListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRetrieving = false;

	private final android.location.LocationListener mProviderListener = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (mRetrieving) {
				stopRetrievingLocation();
				mListener.onFoundLocation(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private final Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (mRetrieving) {
				stopRetrievingLocation();
				mListener.onUnableToFindLocation(new TimeoutException("No location found within " + TIMEOUT + " ms"));
			}
		}
	};

	public LocationHelper(Context context, LocationListener listener) {
		mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		mListener = listener;
	}

	/**
	 * Asks the enabled providers for a fix. The first one found goes to onFoundLocation, and the
	 * helper then stops listening.
	 */
	public void startRetrievingLocation() {
		stopRetrievingLocation();
		List<String> providers = getEnabledProviders();
		if (providers.isEmpty()) {
			mListener.onUnableToFindLocation(new IllegalStateException("No location provider enabled"));
			return;
		}
		mRetrieving = true;
		try {
			for (String provider : providers) {
				mLocationManager.requestLocationUpdates(provider, 0, 0, mProviderListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			stopRetrievingLocation();
			mListener.onUnableToFindLocation(e);
			return;
		}
		mHandler.postDelayed(mTimeoutRunnable, TIMEOUT);
	}

	public void stopRetrievingLocation() {
		mRetrieving = false;
		mHandler.removeCallbacks(mTimeoutRunnable);
		mLocationManager.removeUpdates(mProviderListener);
	}

	/**
	 * The newer of the last GPS and network locations, or null when neither is known.
	 */
	public Location getLastKnownLocation() {
		Location best = null;
		for (String provider : getEnabledProviders()) {
			Location location;
			try {
				location = mLocationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				location = null;
			}
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	private List<String> getEnabledProviders() {
		List<String> providers = new ArrayList<String>();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.isProviderEnabled(provider)) {
				providers.add(provider);
			}
		}
		return providers;
	}

	/**
	 * The town or region and the country of the location, such as "Lyon, France"; null when the
	 * location is null or nothing is known about it. Blocks on the Geocoder.
	 */
	public static String getReverseGeocodedApproxArea(Context context, Location location) {
		return location == null ? null
				: getReverseGeocodedApproxArea(context, location.getLongitude(), location.getLatitude());
	}

	/**
	 * As {@link #getReverseGeocodedApproxArea(Context, Location)}; longitude comes first.
	 */
	public static String getReverseGeocodedApproxArea(Context context, double longitude, double latitude) {
		Address address = getAddress(context, longitude, latitude);
		if (address == null) {
			return null;
		}
		String area = address.getLocality();
		if (area == null) {
			area = address.getSubAdminArea();
		}
		if (area == null) {
			area = address.getAdminArea();
		}
		String country = address.getCountryName();
		if (area == null) {
			return country;
		}
		return country == null ? area : area + ", " + country;
	}

	/**
	 * The address lines of the location joined by commas, or null when none is known. Blocks on
	 * the Geocoder.
	 */
	public static String getReverseGeocodedAddress(Context context, Location location) {
		Address address = location == null ? null
				: getAddress(context, location.getLongitude(), location.getLatitude());
		if (address == null || address.getMaxAddressLineIndex() < 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(address.getAddressLine(i));
		}
		return sb.toString();
	}

	private static Address getAddress(Context context, double longitude, double latitude) {
		try {
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
		} catch (IOException e) {
			DebugLog.d(TAG, "Reverse geocoding failed: %s", e);
			return null;
		}
	}
}
