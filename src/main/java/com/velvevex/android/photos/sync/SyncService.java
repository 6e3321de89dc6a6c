/*
 * Runs the network part of a sync as a bound, sticky Android service. startSync builds a queue of
 * steps and runs them one at a time, and each step reports back through SyncStepListener. Success
 * moves on to the next step until the queue is empty, and failure clears the queue. Both endings
 * report to a weakly held SyncListener, normally the SyncManager, and stop the service. Progress
 * and failures appear as a single status-bar notification that opens MainActivity.
 */
package com.velvevex.android.photos.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.network.NetworkUtils;
import com.velvevex.android.photos.sync.steps.SyncStep;
import com.velvevex.android.photos.sync.steps.SyncStepListener;
import com.velvevex.android.photos.sync.steps.lightbox.CheckForMoreStep;
import com.velvevex.android.photos.sync.steps.lightbox.DeletePhotosStep;
import com.velvevex.android.photos.sync.steps.lightbox.RetrievePhotosStep;
import com.velvevex.android.photos.sync.steps.lightbox.SaveUserPhotosStep;
import com.velvevex.android.photos.sync.steps.lightbox.UploadUserPhotosStep;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

public class SyncService extends Service implements SyncStepListener {

    private static final String TAG = "SyncService";

    private NotificationManager mNotificationManager;

    /**
     * Null before the first startSync. Steps are polled as they start, so the queue is already
     * empty while the last step runs.
     */
    private Queue<SyncStep> mSteps;

    private IBinder mBinder;
    /**
     * Held weakly so the service does not keep its listener alive; callbacks are skipped when it
     * is unset or has been collected.
     */
    private WeakReference<SyncListener> mWeakListener;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // SERVICE LIFE CYCLE
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        // The binder holds this service weakly, and bound clients reach it through getService.
        mBinder = new LocalServiceBinderWeak<SyncService>(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service if it is killed; no work starts
        // here, only through startSync.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mBinder = null;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // PUBLIC METHODS
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start sync
     */
    public void startSync() {
        // The guard looks only at steps still queued. A call while later steps wait is ignored,
        // but once the last step has been polled a call builds a new queue.
        if (mSteps == null || mSteps.isEmpty()) {
            DebugLog.d(TAG, "startSync");
            // The listener hears the start before the steps are built; SyncManager ignores it when
            // its run is already marked.
            callOnSyncStarted();
            initSteps();
            executeNextStep();
        }
    }

    /**
     * Set sync listener
     * 
     * Listener is a weak-reference
     * 
     * @param syncListener
     */
    public void setListener(SyncListener syncListener) {
        mWeakListener = new WeakReference<SyncListener>(syncListener);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE "CALLBACKS"
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void callOnSyncStarted() {
        if (mWeakListener != null) {
            SyncListener syncListener = mWeakListener.get();
            if (syncListener != null) {
                syncListener.onSyncStarted();
            }
        }
    }

    private void callOnSyncFinished() {
        if (mWeakListener != null) {
            SyncListener syncListener = mWeakListener.get();
            if (syncListener != null) {
                syncListener.onSyncFinished();
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // SYNC STEPS
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // list of steps
    private void initSteps() {
        // Steps run in the order offered. Four are always queued, and RetrievePhotosStep goes in
        // before CheckForMoreStep unless the sync came from a connectivity change, so a normal run
        // has five steps.
        mSteps = new LinkedList<SyncStep>();

        // delete photos
        mSteps.offer(new DeletePhotosStep());
        // upload new photos
        mSteps.offer(new UploadUserPhotosStep());
        // retrieve photos updated
        mSteps.offer(new SaveUserPhotosStep());

        // retrieve photos on timeline (for network changes, do not retrieve additional timeline photos!)
        if (!SyncManager.getInstance().connectionChanged()) {
            mSteps.offer(new RetrievePhotosStep());
        }
        
        // need to check for more timeline?
        mSteps.offer(new CheckForMoreStep());
    }

    // execute step
    private void executeNextStep() {
        // poll returns null on an empty queue, which is how the end of the chain is detected.
        SyncStep nextStep = mSteps.poll();
        if (nextStep == null) {
            // no more steps
            endSyncNormally();
        } else {
            // execute the step aynchronously
            nextStep.executeAsync(this);
        }
    }

    // notify end of sync
    private void endSyncNormally() {
        // isManual must be read before callOnSyncFinished, because SyncManager clears the flag
        // inside its onSyncFinished.
        if(SyncManager.getInstance().isManual()) {
            // show notif (cancelled right below)
            showNotification(R.string.sync_ongoing, R.drawable.stat_notify_sync,
                    true);
        }
        
        // remove notification
        hideNotification();

        // notify listeners
        callOnSyncFinished();
        
        // stop the service
        stopSelf();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CALLBACK FROM SYNC STEP
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // step is success
    @Override
    public void onSuccess() {
        // Chains to the next step. A failure stops the chain and drops the remaining steps.
        executeNextStep();
    }

    // step progress
    @Override
    public void onProgress(int current, int total) {
        // With current 0 and total 3, the plural form is chosen by 3 and the string receives 1 and
        // 3, so the position shown starts at one. With no total, the generic message appears only
        // for manual syncs.
        if (total > 0) {
            Resources res = getResources();
            String text = res.getQuantityString(R.plurals.plural_sync_uploading, total, current+1, total);
            showNotification(text, R.drawable.stat_notify_lightboxupload, true);
        } else {
            // show notification only if sync is manual
            if(SyncManager.getInstance().isManual()) {
                showNotification(R.string.sync_ongoing, R.drawable.stat_notify_sync, true);
            }
        }
    }

    // step failure
    @Override
    public void onFailure(Exception e) {
        // drop remaining steps so a later startSync can run again
        mSteps.clear();

        // notify listeners
        callOnSyncFinished();
        
        // stop self
        stopSelf();
        
        // notify user
        if (NetworkUtils.isNetworkException(e)) {
            // Failure notifications carry no ongoing flag and use the same id, so they replace any
            // progress notification and can be dismissed by the user.
            showNotification(R.string.sync_no_connection,
                    R.drawable.notification_icon_fail, false);
        } else {
            DebugLog.d(TAG, "SYNC FAILURE");
            showNotification(R.string.sync_failed,
                    R.drawable.notification_icon_fail, false);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // NOTIFICATION
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void showNotification(int resIdText, int resIdIcon,
            boolean keepOnGoing) {
        // Resolves the string resource and delegates to the text overload.
        showNotification(getString(resIdText), resIdIcon, keepOnGoing);
    }

    private void showNotification(String text, int resIdIcon,
            boolean keepOnGoing) {

        // The timestamp is the moment of posting; tapping opens MainActivity through a
        // PendingIntent with request code 0 and no flags.
        Notification notification = new Notification(resIdIcon, text,
                System.currentTimeMillis());

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        notification.setLatestEventInfo(this, getString(R.string.app_name),
                text, contentIntent);
        if (keepOnGoing) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        // Every notification here shares R.id.notificationSync, so each call replaces the previous
        // one.
        mNotificationManager.notify(R.id.notificationSync, notification);
    }

    private void hideNotification() {
        // Cancels by the shared id, so it removes whichever sync notification is showing, progress
        // included.
        mNotificationManager.cancel(R.id.notificationSync);
    }

}
