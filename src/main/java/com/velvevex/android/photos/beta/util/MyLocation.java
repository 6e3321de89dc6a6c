/*
 * Finds the device location from the GPS and network providers, whose enabled state is read once
 * at construction. getLastKnownLocation returns the newer of the two cached fixes.
 * requestCurrentLocation registers a listener on each enabled provider plus a 20-second timer. The
 * first of these to fire claims the single result through claimResult, cancels the timer, removes
 * both listeners and passes a location to the LocationResult. If the timer wins, it hands over the
 * last known location instead, which may be null.
 */
package com.velvevex.android.photos.beta.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocation {
    
    private static final int TIMEOUT = 20 * 1000;
    
    private Timer timer1;
    private LocationManager lm;
    private LocationResult locationResult;
    private boolean gpsEnabled=false;
    private boolean networkEnabled=false;
    private boolean resultDelivered=false;

    /**
     * Provider states are read once; later changes are not seen by this instance.
     */
    public MyLocation(Context context){
        
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        
        //exceptions will be thrown if provider is not permitted.
        try{gpsEnabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){ex.printStackTrace();}
        try{networkEnabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){ex.printStackTrace();}
    }
    
    public Location getLastKnownLocation() {
        Location lastKnownGpsLocation = null;
        if(gpsEnabled) {
            lastKnownGpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        Location lastKnownNetworkLocation = null;
        if(networkEnabled) {
            lastKnownNetworkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if ((lastKnownGpsLocation != null) && (lastKnownNetworkLocation != null)) {
            // The newer timestamp wins; on equal times the network fix is returned.
            if (lastKnownGpsLocation.getTime() > lastKnownNetworkLocation.getTime()) {
                return lastKnownGpsLocation;
            } else {
                return lastKnownNetworkLocation;
            }
        } else if (lastKnownGpsLocation != null) {
            return lastKnownGpsLocation;
        } else if (lastKnownNetworkLocation != null) {
            return lastKnownNetworkLocation;
        } else {
            return null;
        }
    }

    /**
     * Returns false without registering anything or calling back when neither provider is enabled;
     * otherwise the result arrives later through gotLocation.
     */
    public boolean requestCurrentLocation(LocationResult result) {

        locationResult=result;
        // Reset under the same lock as claimResult so a new request can be delivered again.
        synchronized (this) { resultDelivered=false; }

        //don't start listeners if no provider is enabled
        if(!gpsEnabled && !networkEnabled) {
            return false;
        }
        
        // Zero minimum time and distance ask for every update; the first one ends the request.
        if(gpsEnabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if(networkEnabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        timer1=new Timer();
        // Fallback after TIMEOUT (20000 ms) if no listener has reported.
        timer1.schedule(new GetLastLocation(), TIMEOUT);
        return true;
    }
    
    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Only the first of the two listeners and the timer gets past this; later calls return
            // without delivering.
            if (!claimResult()) return;
            timer1.cancel();
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
            locationResult.gotLocation(location);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (!claimResult()) return;
            timer1.cancel();
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
            locationResult.gotLocation(location);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    
    /**
     * Runs on the Timer's own thread, so its gotLocation call can arrive on a different thread
     * than the listener callbacks.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            if (!claimResult()) return;
            timer1.cancel();
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
            Location loc = getLastKnownLocation();
            // Null when neither provider has a cached fix.
            locationResult.gotLocation(loc);
        }
    }

    /**
     * Atomic test-and-set of the delivered flag, shared by both listeners and the timer.
     */
    private synchronized boolean claimResult() {
        if (resultDelivered) return false;
        resultDelivered = true;
        return true;
    }

    /**
     * Callers subclass this to receive the one location per request.
     */
    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }
}
