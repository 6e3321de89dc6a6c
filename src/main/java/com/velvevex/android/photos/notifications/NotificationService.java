/*
 * Background service started by the alarm. When notifications are enabled and the interval has
 * passed, it fetches a notification asynchronously and gets the result through the
 * OperationListener callbacks. The first result updates the schedule through NotificationHelper.
 * If that result has text, it is posted as a status-bar notification that opens the main activity
 * on a tab chosen from its target. Every path, including failure, ends in stopSelf.
 */
package com.velvevex.android.photos.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.LightboxNotification;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.RetrieveNotificationOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.TabButton;

import java.util.List;

public class NotificationService extends Service implements OperationListener<LightboxNotification> {

    private static final String TAG = "NotificationService";
    private static final String TARGET_EXPLORE = "explore";
    private static final String TARGET_FEED = "feed";
    private static final String TARGET_CONNECT = "connect";
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The gate is checked again here, so a start that comes before the stored interval has
        // passed only stops the service.
        if (CurrentUser.areNotificationsEnabled() && NotificationHelper.shouldCheckForNotification()) {
            RetrieveNotificationOperation.create().executeAsync(this);
        }
        else {
            stopSelf();
        }
        // The system does not recreate the service if it is killed. The repeating alarm starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, only started commands.
        return null;
    }

    @Override
    public void onSuccess(Operation<LightboxNotification> operation, List<LightboxNotification> result) {
        // Only the first notification is used. An empty list just stops the service without
        // touching the schedule.
        if (result.size() > 0) {
            LightboxNotification notificationResult = result.get(0);
            // The schedule is updated even when the text is empty, so a silent response still
            // changes the interval and the last id.
            NotificationHelper.setLastNotification(this, notificationResult);
            if (notificationResult.getText() != null && notificationResult.getText().length() > 0) {
                showNotification(notificationResult.getText(), notificationResult.getTarget());
            }
        }
        stopSelf();
    }

    @Override
    public void onFailure(Operation<LightboxNotification> operation, Exception exception) {
        DebugLog.d(TAG, exception.getMessage());
        stopSelf();
    }

    private void showNotification(String text, String target) {
        Notification notification = new Notification(R.drawable.notification_icon, text, System.currentTimeMillis());
        
        Intent intent = IntentUtils.buildMainActivityIntent(NotificationService.this, getTabTypeFromTarget(target));

        intent.putExtra("com.velvevex.android.photos.activities.main.MainActivity.comeFromNotification", true);
        if (TARGET_CONNECT.equals(target)) {
            intent.putExtra("com.velvevex.android.photos.activities.main.MainActivity.LAUNCH_CONNECT_SCREEN", true);
        }

        // FLAG_UPDATE_CURRENT makes the extras of the newest notification replace those of a
        // pending intent created earlier with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(this, getString(R.string.app_name), text, contentIntent);
        // The notification is removed when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // A fixed id means a newer notification replaces the one shown.
        // NotificationHelper.cancelNotification uses the same id.
        mNotificationManager.notify(R.id.notificationNotification, notification);

        // Reports the id that setLastNotification stored just before this in onSuccess.
        TrackHelper.trackEvent("Conversion", "Notification View", NotificationHelper.getLastId());
    }

    /**
     * "feed" opens the LIGHTBOX tab. "connect", null and unknown targets all give null, and
     * "connect" is instead marked by its own extra in showNotification.
     */
    private TabButton.Type getTabTypeFromTarget(String target) {
        TabButton.Type type = null;

        if (target != null) {
            if (target.equals(TARGET_EXPLORE)) {
                type = TabButton.Type.EXPLORE;
            }
            else if (target.equals(TARGET_FEED)) {
                type = TabButton.Type.LIGHTBOX;
            }
        }

        return type;
    }
}
