/*
 * Schedules the repeating alarm that starts NotificationService, and keeps its state in default
 * shared preferences: the polling interval, the last notification id and the last call time. init
 * schedules the alarm only when the interval has passed since the last call. setLastNotification
 * saves a server-supplied wait as the new interval, reschedules, and then stamps the id and time.
 * shouldCheckForNotification is the gate used both here and by the service.
 */
package com.velvevex.android.photos.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.model.LightboxNotification;

public final class NotificationHelper {

    private static final String TAG = "NotificationHelper";
    
    private static final String PREFS_NOTIFICATIONS_INTERVAL = "PrefsNotificationsInterval";
    private static final String PREFS_NOTIFICATIONS_LAST_ID = "PrefsNotificationsLastId";
    private static final String PREFS_NOTIFICATIONS_LAST_CALL_TIME = "PrefsNotificationsLastCallTime";

    private NotificationHelper() {
        throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!"); //$NON-NLS-1$
    }

    public static void init(Context context) {
        // On first run the last call time reads as 0, so the elapsed time exceeds any interval and
        // the alarm gets scheduled.
        if (shouldCheckForNotification()) {
            Intent intent = new Intent(context, NotificationService.class);
            // The same context, request code and intent are built on every call, so the cancel
            // below matches the earlier PendingIntent and the schedule is replaced, not
            // duplicated.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            long interval = getInterval();
            // RTC does not wake the device. The first trigger is now, and inexact repeats follow
            // at the stored interval.
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, pendingIntent);
            
            // Seeds the last call time only when none has been recorded, so the next
            // shouldCheckForNotification measures from this scheduling.
            if (getLastCallTime() == 0) {
                setlastCallTime(System.currentTimeMillis());
            }
        }
    }
    
    public static void setLastNotification(Context context, LightboxNotification notification) {
        // wait is treated as seconds, for example 7200 becomes 7,200,000 ms, two hours, before
        // clamping.
        setInterval(notification.getWait() * 1000L);
        // Must run before the last call time is stamped. Otherwise the elapsed time would be zero,
        // below the one-hour minimum interval, and init would skip rescheduling with the new
        // interval.
        init(context);
        setLastId(notification.getId());
        setlastCallTime(System.currentTimeMillis());
    }

    private static void setInterval(long interval) {
        // Clamp between one hour and one week
        interval = Math.min(interval, 604800000L);
        // For example, a 60 s wait (60,000 ms) is raised to 3,600,000, and a wait over 604,800 s
        // is capped at 604,800,000.
        interval = Math.max(interval, 3600000L);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
        SharedPreferences.Editor prefsEditor = sp.edit();
        prefsEditor.putLong(PREFS_NOTIFICATIONS_INTERVAL, interval);
        prefsEditor.commit();
    }

    private static long getInterval() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
        // Defaults to one day, 86,400,000 ms, until a notification stores an interval. The int
        // product fits without overflow.
        long interval = sp.getLong(PREFS_NOTIFICATIONS_INTERVAL, 24 * 60 * 60 * 1000);
        return interval;
    }

    private static void setLastId(String id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
        SharedPreferences.Editor prefsEditor = sp.edit();
        prefsEditor.putString(PREFS_NOTIFICATIONS_LAST_ID, id);
        prefsEditor.commit();
    }

    public static String getLastId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
        // Null until the first notification has been recorded.
        return sp.getString(PREFS_NOTIFICATIONS_LAST_ID, null);
    }

    private static void setlastCallTime(long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
        SharedPreferences.Editor prefsEditor = sp.edit();
        prefsEditor.putLong(PREFS_NOTIFICATIONS_LAST_CALL_TIME, time);
        prefsEditor.commit();
    }

    private static long getLastCallTime() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
        // 0 means no call has been recorded yet.
        return sp.getLong(PREFS_NOTIFICATIONS_LAST_CALL_TIME, 0);
    }

    public static boolean shouldCheckForNotification() {
        long interval = getInterval();
        long lastCallTime = getLastCallTime();
        long now = System.currentTimeMillis();

        // For example, with the one-day default and a last call 23 hours ago, the difference is
        // below the interval and the result is false.
        if (now - lastCallTime >= interval) {
            return true;
        } else {
            return false;
        }
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id that NotificationService posts with, so this removes that notification.
        notificationManager.cancel(R.id.notificationNotification);
    }
}
