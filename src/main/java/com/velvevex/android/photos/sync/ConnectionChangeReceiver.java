/*
 * Reacts to connectivity broadcasts. When the intent does not report a loss of connectivity, it
 * starts a connection-triggered sync through the SyncManager singleton and, if NotificationHelper
 * allows it, also starts NotificationService. getName supplies the tracking name that TrackHelper
 * uses.
 */
package com.velvevex.android.photos.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.velvevex.android.photos.notifications.NotificationHelper;
import com.velvevex.android.photos.notifications.NotificationService;
import com.velvevex.android.photos.utils.TrackHelper;

public class ConnectionChangeReceiver extends BroadcastReceiver implements
        TrackHelper.Trackable {

    private final static String TAG = "ConnectionChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without this extra falls back to false, so it is treated as connected and
        // starts a sync.
        boolean hasNoConnectivity = intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (!hasNoConnectivity) {
            SyncManager.getInstance().startConnectionChangedSync(context);
            // show notif
            if (NotificationHelper.shouldCheckForNotification()) {
                context.startService(new Intent(context,
                        NotificationService.class));
            }
        }
    }

    @Override
    public String getName() {
        return TAG;
    }
}
