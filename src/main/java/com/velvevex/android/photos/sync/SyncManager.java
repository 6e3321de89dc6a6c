/*
 * Runs a two-stage sync as a process-wide singleton. startSync records the time, binds
 * ProcessingService and sends it a start message over a Messenger, and the service's replies
 * arrive in IncomingHandler. When processing finishes, the manager unbinds it and, if a user is
 * logged in, binds SyncService through a LocalServiceBinderWeak and registers itself as that
 * service's listener. SyncService's finish callback notifies the weakly held listeners, resets the
 * manual and connection flags, unbinds and, if askForRestart was called, starts again. The
 * mIsSyncing flag keeps runs from overlapping and keeps listeners from hearing a start twice.
 */
package com.velvevex.android.photos.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.cache.BitmapCache;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.sync.processing.ProcessingListener;
import com.velvevex.android.photos.sync.processing.ProcessingService;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * SyncManager is responsible for handling and managing the synchronization
 * process.
 * 
 */
public class SyncManager implements SyncListener, ProcessingListener {

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CONSTANTS
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "SyncManager";

    /**
     * Preference key under which saveSyncTime stores the wall-clock start time of the last sync;
     * getLastSyncTime reads it back with 0 as the default.
     */
    private static String PREF_SYNC_TIME_KEY = "SyncManager.lastSyncTime";
    
    /**
     * 30 × 60 × 1000 = 1,800,000 ms; startSyncAndCleanupIfNeeded acts only when more time than
     * this has passed since the last recorded start.
     */
    private static long AUTO_RESTART_SYNC_DURATION = 30 * 60 * 1000; // 1/2 hour

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // MEMBERS
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // connection for sync service
    private SyncServiceConnection mSyncServiceConnection = new SyncServiceConnection();

    // connection for processing service
    private ProcessingServiceConnection mProcessingServiceConnection = new ProcessingServiceConnection();

    // incoming messenger
    private Messenger mIncomingMessenger;

    // is sync currently started
    private volatile boolean mIsSyncing;

    // is it a manual sync
    private volatile boolean mIsManual = false;

    // is it a connection triggered sync
    private volatile boolean mConnectionChanged = false;
    
    /**
     * Set by askForRestart and consumed in internalStopSync, which clears it and calls startSync
     * once, so several requests during one run produce a single restart.
     */
    private volatile boolean mShouldRestart = false;

    // list of sync listener
    private CopyOnWriteArraySet<WeakReference<SyncListener>> mSyncListeners = new CopyOnWriteArraySet<WeakReference<SyncListener>>();

    /**
     * Wall-clock time taken when onSyncStarted first marks the run; onSyncFinished subtracts it to
     * log the duration in seconds.
     */
    private long mSyncStartedTime;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private SyncManager() {
        // The holder creates the instance on the first getInstance call, so this Handler binds to
        // that thread's Looper and ProcessingService replies are handled there. That thread must
        // have a Looper, or the Handler constructor throws.
        mIncomingMessenger = new Messenger(new IncomingHandler());
    }

    /**
     * The nested holder class is initialized only when getInstance first reads INSTANCE, and class
     * initialization runs once even when several threads race on that first call.
     */
    private static class SyncManagerHolder {
        private static final SyncManager INSTANCE = new SyncManager();
    }

    public static SyncManager getInstance() {
        return SyncManagerHolder.INSTANCE;
    }

    /**
     * Refusing to clone keeps the singleton the only instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // PUBLIC METHODS
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Start manual synchronization
     * 
     * @param context
     */
    public void startManualSync(Context context) {
        // The flag is set before startSync checks for a running sync. If one is already running,
        // the flag stays set and that run is reported as manual until onSyncFinished clears it.
        mIsManual = true;
        startSync(context);
    }

    /**
     * Start automatic synchronization
     * 
     * @param context
     */
    public void startConnectionChangedSync(Context context) {
        // Like the manual flag, this is set even when a sync is already running. SyncService reads
        // it in initSteps to leave out the timeline retrieval step.
        mConnectionChanged = true;
        startSync(context);
    }

    /**
     * Start synchronization process
     * 
     * @param context
     */
    public void startSync(Context context) {
        // mIsSyncing is set by onSyncStarted and cleared by onSyncFinished, so a call between
        // those two returns without saving a time or contacting any service.
        if (isSyncing()) {
            DebugLog.d(TAG, "Already syncing: do not start sync again");
            return;
        }

        // The start time is saved before any service runs, so getLastSyncTime reports when the
        // last sync began, whether or not it completed.
        DebugLog.d(TAG, "SyncManager.startSync");

        // record sync time
        saveSyncTime(context);

        // reset so that onSyncStarted below notifies the listeners
        mIsSyncing = false;

        // start processing (first step)
        internalStartProcessing(context.getApplicationContext());

        // notify
        onSyncStarted();
    }

    /**
     * Add a sync listener
     * 
     * Listener is maintained as a weak reference
     * 
     * @param syncListener
     */
    public void addSyncListener(SyncListener syncListener) {
        // Each call wraps the listener in a new WeakReference, which compares by identity. Adding
        // the same listener twice therefore gives two entries and two notifications per event.
        mSyncListeners.add(new WeakReference<SyncListener>(syncListener));
    }

    /**
     * Remove a sync listener
     * 
     * @param syncListener
     */
    public void removeSyncListener(SyncListener syncListener) {
        // CopyOnWriteArraySet iterates over a snapshot, so removing inside the loop is allowed.
        // The loop stops after the first matching entry, and entries whose listener has been
        // collected stay in the set and are skipped when notifying.
        for (WeakReference<SyncListener> syncListenerWeak : mSyncListeners) {
            SyncListener s = syncListenerWeak.get();
            // The match is by reference identity, not equals.
            if (s != null && s == syncListener) {
                mSyncListeners.remove(syncListenerWeak);
                break;
            }
        }
    }

    /**
     * Return true if currently syncing
     * 
     * @return true if currently syncing
     */
    public boolean isSyncing() {
        return mIsSyncing;
    }

    /**
     * Return true if the sync is manual
     * 
     * @return true if manual sync
     */
    public boolean isManual() {
        return mIsManual;
    }

    /**
     * True from a connectivity-triggered start until onSyncFinished resets it.
     */
    public boolean connectionChanged() {
        return mConnectionChanged;
    }
    
    /**
     * Takes effect only when internalStopSync next runs, which happens at the end of the current
     * sync.
     */
    public void askForRestart() {
        mShouldRestart = true;
    }
    
    public void startSyncAndCleanupIfNeeded(Context context) {
        // With no saved time the default of 0 makes the difference the whole epoch time, so the
        // branch is taken. With a start saved 40 minutes ago, 2,400,000 > 1,800,000 and the branch
        // is taken; at 20 minutes it is not.
        if (System.currentTimeMillis() - getLastSyncTime(context) > AUTO_RESTART_SYNC_DURATION) {
            // delete cache if it has too much data
            BitmapCache.getInstance().startDiskCleanup();
            
            // synchronize if the user is logged-in
            if (CurrentUser.isLoggedIn()) {
                // The cache cleanup above runs whenever the interval has passed; only the sync
                // itself needs a logged-in user.
                DebugLog.d(TAG, "Sync not started since more than %dms. Restarting it automatically.", AUTO_RESTART_SYNC_DURATION);
                startSync(context);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // PRIVATE HELPER METHODS
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private void saveSyncTime(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREF_SYNC_TIME_KEY, System.currentTimeMillis());
        // commit writes the value synchronously on the calling thread before returning.
        editor.commit();
    }
    
    private long getLastSyncTime(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getLong(PREF_SYNC_TIME_KEY, 0);
    }

    // processing service
    private void internalStartProcessing(Context context) {
        // Without a Messenger, the service is started and bound, and the start message goes out
        // from onServiceConnected once the binder arrives. When the service is already bound, the
        // message is sent at once.
        if (!mProcessingServiceConnection.isConnected()) {
            Intent processingServiceIntent = new Intent(context,
                    ProcessingService.class);
            // Starting as well as binding means unbindService in internalStopProcessing does not
            // by itself destroy the service.
            context.startService(processingServiceIntent);
            context.bindService(processingServiceIntent,
                    mProcessingServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            mProcessingServiceConnection.sendStartProcessing();
        }
    }

    // sync service
    private void internalStartSync(Context context) {
        // The connection's service reference serves as the bound marker: it is set in
        // onServiceConnected and cleared by clearService or on disconnect.
        if (mSyncServiceConnection.getService() == null) {
            Intent syncServiceIntent = new Intent(context, SyncService.class);
            context.startService(syncServiceIntent);
            context.bindService(syncServiceIntent, mSyncServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            // An already bound SyncService ignores this while steps are still queued.
            mSyncServiceConnection.getService().startSync();
        }
    }

    // unbind from processing
    private Context internalStopProcessing() {
        // Stays null when processing was not bound, and onProcessingFinished treats a null result
        // as a failed run.
        Context context = null;

        // unbind from processing
        if (mProcessingServiceConnection.isConnected()) {
            context = LightboxPhotosApplication.getGlobalApplicationContext();
            context.unbindService(mProcessingServiceConnection);
            // Clearing the Messenger makes the next startSync bind again instead of sending over
            // the old connection.
            mProcessingServiceConnection.clear();
        }

        return context;
    }

    // unbind from sync
    private Context internalStopSync() {
        Context context;

        // unbind
        if (mSyncServiceConnection.getService() != null) {
            context = mSyncServiceConnection.getService()
                    .getApplicationContext();
            context.unbindService(mSyncServiceConnection);
            mSyncServiceConnection.clearService();
        } else {
            context = LightboxPhotosApplication.getGlobalApplicationContext();
        }
        
        // check if we need a restart
        if (mShouldRestart) {
            mShouldRestart = false;
            startSync(context);
        }

        return context;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // EXTERNAL CALLBACKS
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // from processing listener
    @Override
    public void onProcessingStarted() {
        DebugLog.d(TAG, "onProcessingStarted");
        // When startSync has already marked the run, this returns without notifying again.
        onSyncStarted();
    }

    // from processing listener
    @Override
    public void onProcessingProgress(int progress, int total) {
        // nothing
    }

    // from processing listener
    @Override
    public void onProcessingFinished() {
        DebugLog.d(TAG, "onProcessingFinished");

        Context context = internalStopProcessing();

        // A null context means processing was no longer bound, for example after
        // onServiceDisconnected cleared the Messenger. The run then ends instead of moving on to
        // SyncService.
        if (context != null) {
            if (!CurrentUser.isLoggedIn()) {
                // skip sync if user is not logged-in
                DebugLog.d(TAG, "Unable to start sync: user not logged-in");
                // Ending here still goes through internalStopSync, so a pending restart request is
                // honoured even without a logged-in user.
                onSyncFinished();
            } else {
                internalStartSync(context);
            }
        } else {
            // something wrong happened or force-closed
            Log.w(TAG, "Unable to start sync!");
            onSyncFinished();
        }
    }

    // from outside
    @Override
    public void onSyncStarted() {
        // startSync, onProcessingStarted and SyncService's own start callback all call this; the
        // guard gives listeners a single start per run.
        if (mIsSyncing) {
            // if already syncing, skip it
            return;
        }

        DebugLog.d(TAG, "onSyncStarted");
        mIsSyncing = true;

        mSyncStartedTime = System.currentTimeMillis();

        // notify listener
        for (WeakReference<SyncListener> weakSyncListener : mSyncListeners) {
            SyncListener s = weakSyncListener.get();
            if (s != null) {
                s.onSyncStarted();
            }
        }
    }

    // from sync service
    @Override
    public void onSyncFinished() {
        // Reached from SyncService, from both disconnect handlers and from failed processing. Only
        // the first call per run notifies and resets the flags, but internalStopSync runs every
        // time.
        if (mIsSyncing) {
            DebugLog.d(TAG, "onSyncFinished");
            long elapsedMilli = System.currentTimeMillis() - mSyncStartedTime;
            DebugLog.d(TAG, "Sync performed in %f sec", elapsedMilli / 1000.0f);

            mIsSyncing = false;

            // notify listeners
            for (WeakReference<SyncListener> weakSyncListener : mSyncListeners) {
                SyncListener s = weakSyncListener.get();
                if (s != null) {
                    s.onSyncFinished();
                }
            }

            // reset flags
            mIsManual = false;
            mConnectionChanged = false;
        }

        internalStopSync();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CONNECTION TO PROCESSING SERVICE
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // process msg with sync manager (2: processing started, 3: processing finished)
    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The handler is static and reaches the manager through getInstance rather than
            // holding a reference to it.
            switch (msg.what) {
            case 2:
                SyncManager.getInstance().onProcessingStarted();
                break;
            case 3:
                SyncManager.getInstance().onProcessingFinished();
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }

    // binder to processing service
    private static class ProcessingServiceConnection implements
            ServiceConnection {
        /**
         * Non-null exactly while bound. isConnected reads it, while clear, a failed send and
         * disconnection set it back to null.
         */
        private Messenger mOutgoingMessenger;

        public boolean isConnected() {
            return mOutgoingMessenger != null;
        }

        public void sendStartProcessing() {
            try {
                // 1: start processing
                Message msg = Message
                        .obtain(null, 1);
                // replyTo is the channel through which the processing service answers with the
                // codes IncomingHandler handles.
                msg.replyTo = SyncManager.getInstance().mIncomingMessenger;
                mOutgoingMessenger.send(msg);
            } catch (RemoteException e) {
                // A failed send marks the connection as gone, so the next internalStartProcessing
                // goes down the bind path.
                clear();
                Log.w(TAG, e);
            }
        }

        public void clear() {
            mOutgoingMessenger = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DebugLog.d(TAG, "onServiceConnected %s", name);
            // The raw binder is wrapped in a Messenger, and the start message is sent as soon as
            // the connection exists.
            mOutgoingMessenger = new Messenger(binder);
            sendStartProcessing();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.d(TAG, "onServiceDisconnected %s", name);
            mOutgoingMessenger = null;
            // Losing the processing service ends the whole run.
            SyncManager.getInstance().onSyncFinished();
        }

    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // CONNECTION TO SYNC SERVICE
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // binder to sync service
    private static class SyncServiceConnection implements ServiceConnection {
        /**
         * Strong reference taken from the weak binder; it stays null until connected and after
         * clearService or disconnection.
         */
        private SyncService mService;

        public SyncService getService() {
            return mService;
        }

        public void clearService() {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DebugLog.d(TAG, "onServiceConnected %s", name);
            DebugLog.d(TAG, "onServiceConnected binder %s", binder.getClass()
                    .getName());
            // Only a LocalServiceBinderWeak, which means a service in this process, gives direct
            // access to SyncService; any other binder ends the run.
            if (binder instanceof LocalServiceBinderWeak<?>) {
                @SuppressWarnings("unchecked")
                LocalServiceBinderWeak<SyncService> localBinder = (LocalServiceBinderWeak<SyncService>) binder;
                mService = localBinder.getService();
                // The listener is set before startSync so that the service's start and finish
                // callbacks reach the manager.
                mService.setListener(SyncManager.getInstance());
                mService.startSync();
            } else {
                Log.w(TAG, "Wrong binder! Skipping the sync. - binder: "
                        + binder.getClass().getName());
                SyncManager.getInstance().onSyncFinished();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugLog.d(TAG, "onServiceDisconnected %s", name);
            // The following onSyncFinished also calls internalStopSync, which finds no service and
            // falls back to the global application context.
            mService = null;
            SyncManager.getInstance().onSyncFinished();
        }

    }

}
