/*
 * Callbacks that report the start and the end of a sync.
 */
package com.velvevex.android.photos.sync;

public interface SyncListener {
    public void onSyncStarted();
    public void onSyncFinished();
}
