/*
 * Runs a one-shot location lookup as a started service. Each start command launches one
 * low-priority background thread unless an earlier one is still alive. That thread asks MyLocation
 * for the current location and waits in a looper. When the result arrives, it is passed to the
 * application, places are refreshed, the service stops itself and the looper quits, which ends the
 * thread.
 */
package com.velvevex.android.photos.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.beta.util.MyLocation;

public class Location extends Service implements Runnable {
    
    private static final String TAG = "Location";

    
    /**
     * Static, so a repeated start, even on a new service instance, sees a lookup still running and
     * does not launch another.
     */
    private static Thread sThread = null;
    
    private LightboxPhotos mApplication;
    private MyLocation mMyLocation;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if (sThread == null || !sThread.isAlive()) {
            mApplication = (LightboxPhotos) getApplication();
            mMyLocation = new MyLocation(this);
            sThread = new Thread(this);
            sThread.setPriority(Thread.MIN_PRIORITY);
            sThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void run() {
        // The thread needs its own looper so that it can block in Looper.loop and be released by
        // looper.quit from the result callback.
        Looper.prepare();
        final Looper looper = Looper.myLooper();
        
        boolean requested = mMyLocation.requestCurrentLocation(new MyLocation.LocationResult() {
            @Override
            public void gotLocation(android.location.Location location) {
                mApplication.updateWithNewLocation(location);
                mApplication.updatePlaces(true);
                
                // for now we are done -- good-bye!
                stopSelf();
                looper.quit();
            }
        });
        // With both providers off nothing is requested and no result will come to end the loop.
        if (requested)
            Looper.loop();
    }
    
}
