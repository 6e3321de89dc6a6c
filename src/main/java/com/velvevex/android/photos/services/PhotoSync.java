/*
 * Runs photo synchronization as a background Android service. A single low-priority worker thread
 * takes one job at a time until no work is left or a stop or logout clears the syncing flag:
 * upload a queued change, filter and upload a new photo, download a thumbnail or full photo, or
 * refresh the photo list from the server. The queues, counters, mode bits and thread reference are
 * static, so a start request that arrives mid-sync merges into the running thread instead of
 * starting another. Progress goes to notifications and, through a Messenger, to every registered
 * client. When a sync ends, an alarm schedules the next automatic one.
 */
package com.velvevex.android.photos.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.velvevex.android.lib.imageprocessing.PhotoFiltersForService;
import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.Main;
import com.velvevex.android.photos.activities.Settings;
import com.velvevex.android.photos.activities.SyncControl;
import com.velvevex.android.photos.beta.model.Change;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.migration.FileUtil;
import com.velvevex.android.photos.beta.util.NetUtil;
import com.velvevex.android.photos.receivers.ConnectionChangeReceiver;
import com.velvevex.android.photos.receivers.PhotoSyncAlarmReceiver;
import com.velvevex.android.photos.utils.CameraUtils;
import com.velvevex.android.photos.utils.Maths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The service is both the Android component and the Runnable for its worker thread, so the thread
 * body calls the same instance methods that the main thread uses for notifications and messaging.
 */
public class PhotoSync extends Service implements Runnable {

	private static final String TAG = "PhotoSync";
	public static final String PREFS_NAME = "PhotoSyncPrefsFile";
	public static final String PREFS_PENDING_PROFILE_PHOTO = "pendingProfilePhoto";
	public static final String PREFS_NEXT_SYNC_TIME = "nextSyncTime";
	public static final String PREFS_SYNC_DELAY = "syncDelay";
	private static final String PREFS_LIST_SYNC_TIME = "PrefsListSyncTime";
	private static final String THREAD_NAME = "PhotoSync";
	private static final String HTTP = "http://";
	public static final int MODE_UPLOAD = 1;
	public static final int MODE_DOWNLOAD = 2;
	public static final int MODE_FULL = 3;
	public static final int MODE_FIRST_SYNC = 4;
	public static final int MODE_UPLOAD_CHANGE = 8;
	/**
	 * Bit flags. MODE_FULL is MODE_UPLOAD | MODE_DOWNLOAD (1 | 2 = 3), so the upload and download
	 * tests both pass for it. It is volatile because onStartCommand can widen it while the worker
	 * thread is reading it.
	 */
	private static volatile int mMode = MODE_FULL;
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_IS_MANUAL = "isManual";
	public static final String ACTION_STOP = "com.velvevex.android.photos.services.STOP";
	/**
	 * Set from each start intent and read at the end of the sync. It decides whether a list sync
	 * resets the alarm or records the sync time, and which pending notification is shown.
	 */
	private static boolean mIsManual = false;
	
	/**
	 * These four queues are filled by the build methods and drained one item per doNextJob call on
	 * the worker thread. Each job removes its item before working on it, so a failed item is not
	 * retried until the queues are rebuilt.
	 */
	private static final LinkedList<Change> sChangesToUpload = new LinkedList<Change>();
	private static final LinkedList<Photo> sPhotosToUpload = new LinkedList<Photo>();
	private static final LinkedList<Photo> sThumbsToDownload = new LinkedList<Photo>();
	private static final LinkedList<Photo> sPhotosToDownload = new LinkedList<Photo>();
	/**
	 * Kept static so a later service instance can check whether the previous worker thread is
	 * still alive before starting another.
	 */
	private static Thread sThread = null;
	private static LightboxPhotos mApplication;
	private static boolean sIsPhotoListSynced = false;
	/**
	 * onStartCommand raises this flag on every start. The worker thread lowers it after rebuilding
	 * the upload queues, so a new start request makes a running sync pick up newly added changes
	 * and photos.
	 */
	private static boolean sRebuildUploadQueues = false;
	/**
	 * Clearing this flag from another thread (stop action or logout) ends the run loop after the
	 * current job finishes. It does not interrupt the job.
	 */
	private static volatile boolean sIsSyncing = false;
	/**
	 * A 16 KB direct buffer is allocated once in onCreate and passed to every download. It is
	 * reused across downloads and only the worker thread performs them.
	 */
	private static ByteBuffer sByteBuffer;

	/**
	 * Replies are sent to these registered client Messengers. A client that throws RemoteException
	 * during a broadcast is dropped from the list.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	private int mValue = 0; /** Holds last value set by a client. */
	/**
	 * The handler is created when the service object is constructed, so messages sent by the
	 * worker thread through mMessenger are handled on that thread's looper, not on the worker.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/*** Notification **************/
	private PendingIntent mContentIntent;
	private static NotificationManager mNotificationManager;
	private static final String NOTIFICATION_TITLE = "Lightbox";
	// default values, set in onCreate()
	private int mNotificationIconResId;
	private static final String NOTIFICATION_TICKERTEXT = "Syncing Lightbox";
	/**
	 * The pending counts start at the queue sizes and go down as items are attempted. Whatever
	 * remains when the sync ends drives the pending-uploads notification.
	 */
	private static int sNumPendingUploads;
	private static int sNumPendingDownloads;
	private static int sNumPhotosToUpload;
	private static int sNumPhotosToDownload;
	private static int sNumThumbsToDownload;
	private String mDownloadPhotoPlural;
	private String mDownloadThumbPhotoPlural;
	private String mUploadPhotoPlural;
	/**
	 * Progress and failure notifications share id 1, so each call replaces the previous one. The
	 * pending-items summary uses id 2 so it can sit alongside them.
	 */
	private static final int NOTIFICATION_REF = 1;
	private static final int NOTIFICATION_PENDING_UPLOADS_REF = 2;

	// MSG -- messages
	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SET_VALUE = 3;
	public static final int MSG_LIST_SYNC_DONE = 4;
	public static final int MSG_SYNC_DONE = 5;
	public static final int MSG_IS_SYNCING = 6;
	public static final int MSG_LIST_SYNC_TIME = 7;
	public static final int MSG_LOGOUT = 8;
	public static final int MSG_RESET_SYNC_ALARM = 9;
	private MediaScannerConnection mMediaScanner = null;
	
	// number of photos skipped for lack of memory during this sync
	private int mNumLowMemUploadFails = 0;
	
	/**
	 * Handler of incoming messages from clients.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Message newMsg;
			long time;
			
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					mClients.add(msg.replyTo);
					// Registering a client also pulls a far-off automatic sync forward to the
					// shortest configured frequency (see resetNextSyncAlarm).
					resetNextSyncAlarm();
					break;
				case MSG_UNREGISTER_CLIENT:
					mClients.remove(msg.replyTo);
					break;
				case MSG_SET_VALUE:
					mValue = msg.arg1;
					// Iterating from the end means removing a dead client at index i does not
					// shift the clients that are still to be visited.
					for (int i=mClients.size()-1; i>=0; i--) {
						try {
							mClients.get(i).send(Message.obtain(null, MSG_SET_VALUE, mValue, 0));
						} catch (RemoteException e) {
							// The client is dead. Remove it from the list;
							mClients.remove(i);
						}
					}
					break;
				case MSG_IS_SYNCING:
					Messenger client = msg.replyTo;
					try { 
						if (isSyncing()) {
							// The reply's arg1 is 1 while the worker loop is running and 0
							// otherwise.
							client.send(Message.obtain(null, MSG_IS_SYNCING, 1, 0));
						} else {
							client.send(Message.obtain(null, MSG_IS_SYNCING, 0, 0));
						}
					} catch (RemoteException e) { }
					break;
				case MSG_LIST_SYNC_TIME:
					// send reply with lastTime as message data
					try {
						newMsg = Message.obtain(null, MSG_LIST_SYNC_TIME, 0, 0);
						time = getLastSyncTime();
						// A Message carries only int arguments, so the 64-bit last-sync time is
						// split across arg1 and arg2 for the client to reassemble.
						newMsg.arg1 = Maths.leftHalfOfLong(time);
						newMsg.arg2 = Maths.rightHalfOfLong(time);
						msg.replyTo.send(newMsg);
					} catch(RemoteException e) { }
					break;
				case MSG_LOGOUT:					
					// Clearing sIsSyncing makes a running worker thread exit after its current
					// job. That thread's own endSync then runs as well.
					mApplication.clearUser();
					stopSelf();
					sIsSyncing = false;
					mNotificationManager.cancel(NOTIFICATION_REF);
					break;
				case MSG_RESET_SYNC_ALARM:
					resetNextSyncAlarm();
					break;
				default:
					super.handleMessage(msg);	
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();	
		
		// Stored statically so the static queues and the worker thread can reach the application's
		// databases and preferences.
		mApplication =  (LightboxPhotos) getApplication();
		sByteBuffer = ByteBuffer.allocateDirect(16384); // allocating 16K for the buffer;
		
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);
		mNotificationIconResId = R.drawable.notification_icon;
	}
	
	@Override
	public void onDestroy() {	
		if (mMediaScanner != null) {
			mMediaScanner.disconnect();
			mMediaScanner = null;
		}
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted sticky service can receive a null intent. That case skips the stop check and
		// the mode update below, so the previous static mode is kept.
		final String action = (intent != null) ? intent.getAction() : null;
		
		// A stop request only clears the flag and shows "stopping". The worker thread finishes its
		// current job, then endSync cancels the notification and stops the service. When nothing
		// is syncing, a stop intent falls through and is handled like a start request.
		if (intent != null && action != null && action.equals(ACTION_STOP) && isSyncing()) {
			sIsSyncing = false;
			showNotification(getString(R.string.txt_sync_stopping));
			return START_NOT_STICKY;
		}

		if (!mApplication.isUserLoggedIn()) {
			Log.i(TAG, "Skipping sync because user is not logged in.");
			onSyncFinished();
			stopSelf();
			return START_NOT_STICKY;
		}
		
		// Without a connection the sync is abandoned, but a sync is scheduled for when
		// connectivity returns and a failure notification that opens Settings is shown.
		if (!hasNetwork()) {
			Log.i(TAG, "Skipping sync because no network available.");
			onSyncFinished();
			stopSelf();
			ConnectionChangeReceiver.scheduleSyncOnConnection();
			showFailedNotification(getString(R.string.txt_cant_sync_no_connection));
			return START_NOT_STICKY;
		}
		
		if (intent != null) {
			if (isSyncing()) {
				// During a sync, the new mode is OR-ed in so the running thread gains work and
				// never loses it. For example, a running upload-only sync (1) that receives a
				// download request (2) becomes 3.
				mMode |= intent.getIntExtra(EXTRA_MODE, MODE_FULL);
			} else {
				mMode = intent.getIntExtra(EXTRA_MODE, MODE_FULL);
			}
			mIsManual = intent.getBooleanExtra(EXTRA_IS_MANUAL, false);
		}
		
		// Both flags are reset on every start, so even a running thread rebuilds its upload queues
		// and fetches the photo list again.
		sRebuildUploadQueues = true;
		sIsPhotoListSynced = false;
		mNotificationManager.cancel(NOTIFICATION_PENDING_UPLOADS_REF);
		
		// if sync thread is inactive, start a new one
		if (sThread == null || !sThread.isAlive()) {
			// This runs only when no worker thread is alive, so concurrent start requests share
			// one thread. endSync sets the temp-files flag back to true once the sync completes.
			mApplication.setRemoveTempFilesOnNextStartupPrefFlag(false);
			createPendingIntent();
			// update / create the notification
			showNotification(getString(R.string.notification_txt_syncing_list));
			// instantiate new sync thread
			sThread = new Thread(this, THREAD_NAME);
			sThread.setPriority(Thread.MIN_PRIORITY);
			sThread.start();
		}
		
		// START_STICKY asks the system to recreate the service if it is killed mid-sync. That is
		// why onStartCommand has to handle a null intent.
		return START_STICKY;
	}
	
	private void createPendingIntent() {
		Intent notificationIntent = new Intent(this, SyncControl.class);	
		// Tapping the ongoing sync notification opens the SyncControl screen.
		mContentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	}
	
	private void showNotification(String status) {
		Notification notification = new Notification(mNotificationIconResId, NOTIFICATION_TICKERTEXT, System.currentTimeMillis());
		// The notification cannot be swiped away and counts as ongoing. It stays until endSync or
		// a logout cancels it, or until a failure notification replaces it under the same id.
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(this, NOTIFICATION_TITLE, status, mContentIntent);
		mNotificationManager.notify(NOTIFICATION_REF, notification);
	}
	
	private void showFailedNotification(String status) {
		int icon = R.drawable.notification_icon_fail;
		CharSequence tickerText = status;
		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		
		// Unlike the progress notification, this one is removed as soon as it is tapped, and the
		// tap opens Settings.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(this, Settings.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		notification.setLatestEventInfo(context, NOTIFICATION_TITLE, status, contentIntent);
		mNotificationManager.notify(NOTIFICATION_REF, notification);
	}
	
	private void showLowMemFailedNotification(String status) {
		int icon = R.drawable.notification_icon_fail;
		CharSequence tickerText = status;
		Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Context context = getApplicationContext();
		// A low-memory upload failure opens the Main activity, not Settings.
		Intent notificationIntent = new Intent(this, Main.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		notification.setLatestEventInfo(context, NOTIFICATION_TITLE, status, contentIntent);
		mNotificationManager.notify(NOTIFICATION_REF, notification);
	}
	
	/**
	 * Only one message is shown. When both flags are true the upload branch wins, so downloads are
	 * reported only when no uploads are pending.
	 */
	private void showUploadsPendingNotification(boolean pendingUploads, boolean pendingDownloads) {
		if (sNumPendingUploads > 0 || sNumPendingDownloads > 0) {
			int icon = mNotificationIconResId;
			CharSequence tickerText = NOTIFICATION_TICKERTEXT;
			Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());		
			notification.flags |= Notification.FLAG_AUTO_CANCEL;		
			Intent notificationIntent = new Intent(this, Settings.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);		
			Resources res = getResources();
			
			if (pendingUploads && sNumPendingUploads > 0) {
				// The plural form is chosen from the count, and the count and form fill the format
				// string, for example 3 with the "photos were" form.
				String photoPlural = res.getQuantityString(R.plurals.plural_photo_was, sNumPendingUploads);
				String status = String.format(res.getString(R.string.notification_txt_pending_upload_count), sNumPendingUploads, photoPlural);
				notification.setLatestEventInfo(this, NOTIFICATION_TITLE, status, contentIntent);
				mNotificationManager.notify(NOTIFICATION_PENDING_UPLOADS_REF, notification);
			} else if (pendingDownloads && sNumPhotosToDownload > 0) {
				String photoPlural = res.getQuantityString(R.plurals.plural_photo_was, sNumPendingDownloads);
				String status = String.format(res.getString(R.string.notification_txt_pending_download_count), sNumPendingDownloads, photoPlural);
				notification.setLatestEventInfo(this, NOTIFICATION_TITLE, status, contentIntent);
				mNotificationManager.notify(NOTIFICATION_PENDING_UPLOADS_REF, notification);
			}
		}
	}

	/**
	 * Called only by the worker thread when upload mode is on and a rebuild has been requested.
	 */
	private void buildUploadQueues() {
		buildChangesToUploadQueue();
		buildPhotosToUploadQueue();
	}
	
	private void buildChangesToUploadQueue() {
		// clear current upload change queue
		sChangesToUpload.clear();
		// build list of user changes to upload
		ArrayList<Change> changes = mApplication.changeDB.getUserChanges(mApplication.getUsername());
		// Changes are queued in the order returned by the change database and uploaded before any
		// photo (see doNextJob).
		sChangesToUpload.addAll(changes);
	}

	private void buildPhotosToUploadQueue() {
		// clear current photo upload queue
		sPhotosToUpload.clear();
		// build list of new photos to upload
		ArrayList<Photo> photos = mApplication.photoDB.getUnUploadedPhotos(mApplication.getUsername());
		// The total is kept apart from the queue so progress text can be computed as total minus
		// remaining.
		sNumPhotosToUpload = photos.size();
		sNumPendingUploads = sNumPhotosToUpload;
		sPhotosToUpload.addAll(photos);
		// The leading space lets the plural word be appended directly after the count in the
		// progress text.
		mUploadPhotoPlural = " " + getResources().getQuantityString(R.plurals.plural_photo, sNumPendingUploads);
	}

	/**
	 * Popular and news photos are added after the friends' and the user's own photos, so they are
	 * downloaded last.
	 */
	private void buildDownloadQueue() {
		// clear current photo download queue
		sThumbsToDownload.clear();
		sPhotosToDownload.clear();
		String username = mApplication.getUsername();
		ArrayList<Photo> newPhotosToDownload = new ArrayList<Photo>();
		newPhotosToDownload.addAll(mApplication.photoDB.getFriendPhotos(username));
		newPhotosToDownload.addAll(mApplication.photoDB.getUserPhotos(username));
		
		// only concern ourselves with downloading popular/news photos if this isn't a first sync
		if (!isFirstSyncFlagSet()) {
			newPhotosToDownload.addAll(mApplication.photoDB.getPopularPhotos());
			newPhotosToDownload.addAll(mApplication.photoDB.getNewsPhotos());
		}
		
		for (int i = 0; i < newPhotosToDownload.size(); i++) {
			Photo photo = newPhotosToDownload.get(i);
			// check if photo's thumbnail needs to be downloaded
			if (!FileUtil.fileExists(FileUtil.generateFileName(photo.thmUrl))) {
				// A thumbnail is queued whenever its local file is missing, whatever the photo's
				// download or upload state.
				sThumbsToDownload.add(photo);
			}
			// if photo hasn't been downloaded or uploaded, try to locate/mark it
			if (!photo.isDownloaded() && !photo.isUploaded()) {
				// if the filename exists in the photo directory, mark it as downloaded
				if (FileUtil.fileExists(FileUtil.generateFileName(photo.lrgUrl))) {
					// A full image that is already on disk is recorded in the database instead of
					// being downloaded again. This lets state recover after the database is
					// rebuilt.
					photo.markAsDownloaded();
					mApplication.photoDB.updatePhoto(photo.rowIndex, photo);
				// if the filename exists in our originating file directory, mark it as uploaded
				} else if (FileUtil.fileExists(FileUtil.generateDeviceOriginatingFileName(photo.lrgUrl))) {
					// A file in the device-originating directory means the photo was taken on this
					// device, so it is marked uploaded and not downloaded.
					photo.markAsUploaded();
					mApplication.photoDB.updatePhoto(photo.rowIndex, photo);
				} else {
					// photo has yet to be downloaded/uploaded. Queue for download
					sPhotosToDownload.add(photo);
				}
			}
		}
		
		// Totals for the progress counters. Thumbnails have no separate pending count; only full
		// photos feed sNumPendingDownloads.
		sNumThumbsToDownload = sThumbsToDownload.size();
		sNumPhotosToDownload = sPhotosToDownload.size();
		sNumPendingDownloads = sNumPhotosToDownload;
		mDownloadThumbPhotoPlural = " thumbnail " + getResources().getQuantityString(R.plurals.plural_photo, sNumThumbsToDownload);
		mDownloadPhotoPlural = " " + getResources().getQuantityString(R.plurals.plural_photo, sNumPhotosToDownload);
	}

	private void syncPhotoList() {
		// refresh the user from the API
		User user = User.apiUser(mApplication);
		// If the user refresh fails, the previously stored user is kept.
		if (user != null) {
			mApplication.setUser(user);
		}
		
		// get new / updated photos
		String username = mApplication.getUsername();
		// These "last updated" values are passed to the API so that only photos changed since then
		// are requested. On a first sync the popular and trending values stay 0.
		int lastUpdated = mApplication.photoDB.getUserPhotosLastUpdated(username);
		int friendsLastUpdated = mApplication.photoDB.getFriendPhotosLastUpdated(username);
		int lastUpdatedPopular = 0;
		int lastUpdatedTrending = 0;
			
		if (!isFirstSyncFlagSet()) {
			lastUpdatedPopular = mApplication.photoDB.getPopularPhotosLastUpdated();
		}
		
		if (!isFirstSyncFlagSet()) {
			lastUpdatedTrending = mApplication.photoDB.getNewsPhotosLastUpdated();
		}
		
		ArrayList<Photo> newPhotos = Photo.apiPhotos(mApplication, username, lastUpdated, friendsLastUpdated);
		newPhotos.addAll(Photo.apiPopularPhotos(mApplication, lastUpdatedPopular, lastUpdatedTrending));
		int numPhotos = newPhotos.size();
		
		if (numPhotos > 0) {
			// build hash map of existing photos for fast lookup
			HashMap<String,Boolean> photoHash = mApplication.photoDB.getExistingPhotoHashMap();
			Photo photo, origPhoto;
			final int PHOTOS_PER_TRANSACTION = 10;
			mApplication.photoDB.beginTransaction();
			for (int i = 0; i < numPhotos; i++) {
				photo = newPhotos.get(i);
				// if photo already exists
				if (photoHash.containsKey(photo.id)) {
					// get the original photo
					try {
						// The server copy replaces the stored row but keeps the local row index.
						// If the lookup throws SQLException, the photo is inserted as a new row.
						origPhoto = mApplication.photoDB.getPhotoById(photo.id);
						// update its values with photo from the server
						photo.rowIndex = origPhoto.rowIndex;
						mApplication.photoDB.updatePhoto(photo.rowIndex, photo);
					} catch (SQLException e) {
						mApplication.photoDB.insertPhoto(photo);
					}
				} else {
					mApplication.photoDB.insertPhoto(photo);
				}
				// commit every PHOTOS_PER_TRANSACTION photos
				if ((i % PHOTOS_PER_TRANSACTION) == 0) {
					// Commits happen at indices 0, 10, 20 and so on. With 25 photos the batches
					// are {0}, {1–10}, {11–20}, and the final commit after the loop covers 21–24.
					mApplication.photoDB.commitTransaction();
					mApplication.photoDB.beginTransaction();
				}
			}	
			mApplication.photoDB.commitTransaction();
		}
		
		// Runs even when the server returned no photos, so clients still get the list-done event
		// and the alarm or last-sync time is updated.
		onSyncPhotoListFinished();
	}

	private boolean isUploadFlagSet() {
		// The mode is read fresh on each call, so bits added by onStartCommand during a sync take
		// effect on the next job.
		return (mMode & MODE_UPLOAD) > 0;
	}
	
	private boolean isDownloadFlagSet() {
		return (mMode & MODE_DOWNLOAD) > 0;
	}
	
	private boolean isFirstSyncFlagSet() {
		return (mMode & MODE_FIRST_SYNC) > 0;
	}
	
	private boolean hasNetwork() {
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
	
	private boolean isOnWifi() {
		ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		// Only the network type is checked here. hasNetwork is what checks for a live connection.
		return (info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
	}
	
	private boolean hasPendingProfilePhoto() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Written by other code when a new profile photo awaits upload. doNextJob clears it after
		// a successful upload.
		return prefs.getBoolean(PREFS_PENDING_PROFILE_PHOTO, false);
	}
	
	/**
	 * Performs at most one unit of work per call, in a fixed priority. The order is: queued
	 * changes, then photo uploads, then thumbnails, then full photos, then a photo-list refresh. A
	 * refresh refills the download queues, so a download sync runs list, thumbnails, photos, then
	 * reaches the final branch and returns false.
	 */
	private boolean doNextJob() {
		boolean isMoreWorkToDo = false;
		
		// The rebuild happens inside the worker thread so database reads for the queues stay off
		// the main thread.
		if (isUploadFlagSet() && sRebuildUploadQueues) {
			buildUploadQueues();
			sRebuildUploadQueues = false;
		}
		
		if (isUploadFlagSet() && !sChangesToUpload.isEmpty()) {
			// upload change
			isMoreWorkToDo = true;
			Change change = sChangesToUpload.removeFirst();
			// The change is deleted locally only when the upload succeeds. A failed change leaves
			// the queue now and comes back the next time the queues are rebuilt from the database.
			if (Change.apiUploadChange(mApplication, change)) {
				mApplication.changeDB.deleteChange(change.id);
			}
		} else if (isUploadFlagSet() && !sPhotosToUpload.isEmpty()) {
			// upload photo
			isMoreWorkToDo = true;
			Photo photo = sPhotosToUpload.removeFirst();
			uploadPhoto(photo);
		} else if (isDownloadFlagSet() && !sThumbsToDownload.isEmpty()) {
			// download thumb
			isMoreWorkToDo = true;
			Photo photo = sThumbsToDownload.removeFirst();
			// Only remote URLs are fetched. An entry without the prefix is removed from the queue
			// without any download.
			if (photo.thmUrl.startsWith(HTTP)) {
				String filename = FileUtil.generateFileName(photo.thmUrl);
				// Passing true selects the thumbnail progress counter in downloadFile.
				boolean success = downloadFile(photo.thmUrl, filename, true);
				if (success) {
					mApplication.photoDB.updatePhoto(photo.rowIndex, photo);
				}
			}
		} else if (isDownloadFlagSet() && !sPhotosToDownload.isEmpty()) {
			// download photo
			isMoreWorkToDo = true;
			Photo photo = sPhotosToDownload.removeFirst();
			if (photo.lrgUrl.startsWith(HTTP)) {
				String filename = FileUtil.generatePhotoFilenameFromUrl(photo.lrgUrl);
				boolean success = downloadFile(photo.lrgUrl, filename, false);
				if (success) {
					// A downloaded full image counts as both downloaded and uploaded, since it
					// already exists on the server.
					photo.markAsDownloaded();
					photo.markAsUploaded();
					mApplication.photoDB.updatePhoto(photo.rowIndex, photo);
				}
			}		
		} else if (isDownloadFlagSet() && !sIsPhotoListSynced) {
			// download new photo list
			isMoreWorkToDo = true;
			// The list is synced and the download queue built in one job. Setting the flag
			// afterwards sends later calls to the download branches until those queues empty.
			syncPhotoList();
			buildDownloadQueue();
			sIsPhotoListSynced = true;
		} else {
			// The profile photo upload is attempted once per sync, after all queues are empty and
			// just before the loop ends.
			if (hasPendingProfilePhoto()) {
				// update the profile photo
				boolean success = User.apiProfilePhoto(mApplication);
				if (success) {
					SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(PREFS_PENDING_PROFILE_PHOTO, false);
					editor.commit();
				}
			}
			isMoreWorkToDo = false;
			// Reset so the next sync in this process fetches the list again.
			sIsPhotoListSynced = false;
		}
		
		return isMoreWorkToDo;
	}
	
	private void mediaScan(final String filename) {
		// The first call opens the connection and scans the file from the connected callback.
		// Later calls reuse the connection and scan directly. onDestroy disconnects it.
		if (mMediaScanner == null) {
			mMediaScanner = new MediaScannerConnection(getApplicationContext(), 
					new MediaScannerConnection.MediaScannerConnectionClient() {
				
				public void onMediaScannerConnected() {
					mMediaScanner.scanFile(filename, "image/jpeg");
				}
				public void onScanCompleted(String path, Uri uri) {
				}
			});   			    		
			mMediaScanner.connect();
		} else {
			mMediaScanner.scanFile(filename, "image/jpeg");
		}
	}
	
	private boolean downloadFile(String url, String filename, boolean isThumb) {
		boolean success = false;
		
		// With the wifi-only setting on and no wifi, nothing is fetched. The item has already left
		// its queue and the pending count is not reduced, so it still counts as pending at the
		// end.
		if (!mApplication.isDownloadWifiOnly() || isOnWifi()) {
			if (isThumb) {
				// The item was already removed, so the first download of 5 shows "1 of 5" (5 − 4).
				showNotification("Downloading: " + (sNumThumbsToDownload - sThumbsToDownload.size()) + " of " + sNumThumbsToDownload + mDownloadThumbPhotoPlural);
			} else {
				showNotification("Downloading: " + (sNumPhotosToDownload - sPhotosToDownload.size()) + " of " 
					+ sNumPhotosToDownload + mDownloadPhotoPlural);
			}
			success = NetUtil.downloadFile(url, filename, sByteBuffer);
			// The pending count drops on every attempt, successful or not.
			sNumPendingDownloads--;
		}
		
		return success;
	}
	
	/**
	 * The photo goes through a fixed pipeline: decode at reduced size, copy into native memory,
	 * filter into a new bitmap, rotate by EXIF orientation, write a JPEG to the path in lrgUrl,
	 * then upload. Each step that allocates memory is retried on OutOfMemoryError.
	 */
	private void uploadPhoto(Photo photo) {
		
		// if wifi only and not wifi connection
		if (mApplication.isUploadWifiOnly() && !isOnWifi()) {
			return;
		}
		
		boolean isRetry;
		int numOOMRetries;
		final int MAX_UPLOAD_RETRIES = 5;
		
		// A photo whose status is anything other than 8 is counted as handled and skipped.
		if (photo.status != 8) {
			sNumPendingUploads--;
			return;
		}
		// The photo was already removed from the queue, so the count shows the photo being worked
		// on, for example "1 of 3".
		showNotification("Uploading: " + (sNumPhotosToUpload - sPhotosToUpload.size()) + " of " 
				+ sNumPhotosToUpload + mUploadPhotoPlural);
		
		int mFilterType = photo.filterType;
		Bitmap source = null;
		Bitmap result = null;
		
		// Each retry loop allows 5 retries after the first failure (6 attempts), with a one-second
		// pause between them. After that the photo is counted as a low-memory failure and skipped,
		// and it still counts as pending.
		numOOMRetries = MAX_UPLOAD_RETRIES;
		isRetry = false;
		
		do {			
			try {
				source = decodeApproxResizedFile(photo.oriPath, 720, 720);	
			    isRetry = false;
			} catch (OutOfMemoryError e) {
				if (numOOMRetries <= 0) {
					mNumLowMemUploadFails++;
					return; // don't upload the photo
				}
				numOOMRetries--;				
				isRetry = true;
				// pause before trying again
				try { Thread.sleep(1000); } catch (InterruptedException ex2) { /* ok to ignore */ }
			}
		} while (isRetry);
		
		// A null bitmap means decoding failed. The database row is deleted only when the original
		// file is missing; an unreadable file that exists is left in place.
		if (source == null) {
			// if the file does not exist
			if (!FileUtil.fileExists(photo.oriPath)) {
				// Delete the photo, problem downloading / storing photo on device
				mApplication.photoDB.deletePhoto(photo.rowIndex);
			}
			return;
		}
				
		// The pixels must be in native memory before the source is recycled, because the filter
		// reads from there, not from the bitmap.
		setOriginalPixelsIntoNative(source);
	    int mImageWidth = source.getWidth();
	    int mImageHeight = source.getHeight();
		source.recycle(); // Recycle the "source" Bitmap object, we don't need it anymore.
		
		numOOMRetries = MAX_UPLOAD_RETRIES;
		isRetry = false;
		
		do {
			try {
				// The result bitmap has the decoded size and ARGB_8888 format, matching the native
				// original image row for row.
				result = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888); // ARGB_8888
				isRetry = false;
			} catch (OutOfMemoryError ex1) {	
				if (numOOMRetries <= 0) {
					mNumLowMemUploadFails++;
					return; // don't upload the photo
				}
				numOOMRetries--;
				isRetry = true;
				try { Thread.sleep(1000); } catch (InterruptedException ex2) { /* ok to ignore */ }
			}
		} while (isRetry);

	    applyFilter(mFilterType, result);
		
		// apply rotate
		int degreesRotated = CameraUtils.getExifOrientation(photo.oriPath);
		// rotateBitmap recycles the bitmap it receives and returns a new one whenever the angle is
		// not 0, so only the returned reference may be used afterwards.
		result = rotateBitmap(result, degreesRotated);
				
		// Free up memory used by C++
		PhotoFiltersForService.nativeInitMemory(0, 0);
		// Passing zero dimensions frees the native image buffers that setOriginalPixelsIntoNative
		// and rotateBitmap allocated.
		FileOutputStream fileOut = null;
		
		try {
			// The filtered JPEG overwrites the file at the photo's lrgUrl path, which apiUpload
			// later uses as its source.
			fileOut = new FileOutputStream(photo.lrgUrl);
			// write the file
			result.compress(Bitmap.CompressFormat.JPEG, 80, fileOut);
			// free the bitmap
			result.recycle();
			result = null; // already recycled, skip it below
			// Upload filtered large photo
			apiUpload(photo);
		} catch (FileNotFoundException e) {
			// If the output file cannot be opened, nothing is uploaded, yet the pending count
			// below is still reduced.
			e.printStackTrace();
		} finally {
			// Close the stream
			if (fileOut != null) {
				try {
					fileOut.flush();
		            fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (result != null) {
				result.recycle();
			}
		}
		
		sNumPendingUploads--;
	}
	
	/*
	 * Memory optimization -- loads a resized version of the photo immediately
	 * using the inSampleSize option of the BitmapFactory.Options object
	 */
	public Bitmap decodeApproxResizedFile(String file, int dstWidth, int dstHeight) {
		// The image bounds are read first without decoding pixels. The whole image is then decoded
		// once with a sample size that keeps the longer side close to the target.
		Bitmap bitmap = null;
		
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; // reads just raw data
			BitmapFactory.decodeFile(file, options);
			int approxWidth = options.outWidth; 
			int approxHeight = options.outHeight;
			int scale = 1;
			
			// Only the longer side decides the scale. For a 3000×2000 photo and a target of 720,
			// scale grows until 3000/5 = 600 ≤ 720, then steps back to 4, which gives about
			// 750×500.
			if (approxWidth > approxHeight) {
				while ((approxWidth / scale) > dstWidth) {
					scale++;
				}
			} else {
				while ((approxHeight / scale) > dstHeight) {
					scale++;
				}
			}
			
			// step back one so the decoded image stays at least the requested size
			if (scale > 1) {
				scale -= 1;
			}
			
			// The value must be set, and inJustDecodeBounds turned off, before the second decode
			// returns real pixels.
			options.inSampleSize = scale;
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(file, options);
		} catch (OutOfMemoryError e) {
			throw e;
		}
		
		return bitmap;
	}
	
	/**
	 * The photo is posted, and on success the local files are renamed to match the server. The
	 * thumbnail is copied, the large image is copied into the photo directory, and the original is
	 * moved into the originals directory, all under the name from the server's large-image URL.
	 */
	private void apiUpload(Photo photo) {
		File srcFile, dstFile;
		String filename;
		Photo updatedPhoto;
		
		// post photo to API
		updatedPhoto = Photo.apiUploadPhoto(mApplication, photo);
		
		// A failed post or a reply without an id leaves the files and the database row untouched.
		if (updatedPhoto != null && updatedPhoto.id != null) {					
			updatedPhoto.rowIndex = photo.rowIndex;
			updatedPhoto.username = photo.username;
			
			// copy thumbnail with server's filename
			srcFile = new File(photo.thmUrl);
			// The thumbnail's new name comes from the server's thumbnail URL, unlike the other two
			// files, which share the large image's name.
			filename = FileUtil.generateFileName(updatedPhoto.thmUrl);
			dstFile = new File(filename);
			FileUtil.copyfile(srcFile, dstFile);
			
			// copy large image to the photo directory with server's filename
			srcFile = new File(photo.lrgUrl);
			filename = FileUtil.generateFileName(updatedPhoto.lrgUrl);
			dstFile = new File(filename);
			String returnedFileName = dstFile.getName();
			
			FileUtil.copyfile(srcFile, new File(FileUtil.PHOTO_DIRECTORY, returnedFileName));
			photo.lrgUrl = updatedPhoto.lrgUrl;
			
			// move original image to the originals directory with server's filename
			srcFile = new File(photo.oriPath);
			dstFile = new File(FileUtil.PHOTO_ORIGINALS_DIRECTORY, returnedFileName);
			// The original is moved, not copied. Its new path is recorded in both the returned
			// photo and the local one.
			srcFile.renameTo(dstFile);
			updatedPhoto.oriPath = FileUtil.PHOTO_ORIGINALS_DIRECTORY + returnedFileName;
			photo.oriPath = updatedPhoto.oriPath;
			
			// update the record in db
			updatedPhoto.markAsUploaded();
			// The stored row takes the server's fields but keeps this device's row index and
			// username.
			mApplication.photoDB.updatePhoto(updatedPhoto.rowIndex, updatedPhoto);
			
			// scan the new file
			mediaScan(FileUtil.PHOTO_DIRECTORY + returnedFileName);
		}
	}
	
	/**
	 * The bitmap is sent into native memory one row at a time. This needs only a width-sized int
	 * array, never a whole-image array. Rows go from top to bottom and the call carries no row
	 * index.
	 */
	private synchronized void setOriginalPixelsIntoNative(Bitmap original) {		
		int w = original.getWidth();
		int h = original.getHeight();
		
		// Init the memory for the new image (ARGB and Width and Height)
		PhotoFiltersForService.nativeInitMemory(w, h);
		int[] pixelsBuffer = new int[original.getWidth()];
		
		for (int y = 0; y < h; y++ ) {
			// read the bitmap's pixels row into a pixel buffer
			original.getPixels(pixelsBuffer, 0, w, 0, y, w, 1);
			// set the row of pixels into the original image
			PhotoFiltersForService.nativeSetOriginalRow(pixelsBuffer);		
		}
	}
	
	/**
	 * Type 0 copies the native original back unchanged. Types 1 to 10 run a native effect and copy
	 * the processed image back. Any other value leaves the result bitmap as created.
	 */
	private synchronized void applyFilter(int filterType, Bitmap result) {
		switch (filterType) {
			// Normal
			case 0: {
				// Set up for processing Original back to Result
				int width = result.getWidth();
				int height = result.getHeight();
				int[] pixels = new int[width];
				
				// read pixels into result row by row from original
				for (int y = 0; y < height; y++) {
					// This case reads the original rows by index, since no processed image exists
					// for it.
					PhotoFiltersForService.nativeGetOriginalRow(y, pixels);
					result.setPixels(pixels, 0, width, 0, y, width, 1);
				}
				
				break;
			}
				
			// Instafix
			case 1: {
				PhotoFiltersForService.nativeCreateInstafix();
				setProcessedBitmapPixelsFromNative(result);
				break;
			}
				
			// B&W
			case 2: {
				PhotoFiltersForService.nativeCreateBlackAndWhite();
				setProcessedBitmapPixelsFromNative(result);
				break;
			}
				
			// Sepia
			case 3: {
				PhotoFiltersForService.nativeCreateSepia();
				setProcessedBitmapPixelsFromNative(result);
				break;
			}
				
			// Cyano
			case 4: {
				PhotoFiltersForService.nativeCreateCyano();
				setProcessedBitmapPixelsFromNative(result);
				break;
			}
				
			// Retro
			case 5: {
				PhotoFiltersForService.nativeCreateRetro();
				setProcessedBitmapPixelsFromNative(result);
				break;
			}
				
			// Lomo
			case 6:
				PhotoFiltersForService.nativeCreateLomo(0.75f, 0.75f, 0.75f);
				setProcessedBitmapPixelsFromNative(result);
				break;
			
			// Lomo, warm tint
			case 7: {
				PhotoFiltersForService.nativeCreateLomo(1.0f, 0.7f, 0.45f);
				setProcessedBitmapPixelsFromNative(result);
				break;
			}
				
			// Lomo, green tint
			case 8: {
				PhotoFiltersForService.nativeCreateLomo(0.9f, 1.0f, 0.85f);
				setProcessedBitmapPixelsFromNative(result);
				break;
			}
				
			// Fisheye
			case 9: {
				PhotoFiltersForService.nativeCreateFisheye();
				setProcessedBitmapPixelsFromNative(result);
				break;
			}
				
			// Vintage
			case 10: {
				PhotoFiltersForService.nativeCreateVintage();
				setProcessedBitmapPixelsFromNative(result);
				break;
			}
		}
	}
	
	/**
	 * The result bitmap must have the same dimensions as the native processed image. For 90° and
	 * 270° rotations the caller swaps width and height beforehand.
	 */
	private synchronized void setProcessedBitmapPixelsFromNative(Bitmap result) {
		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width];
		
		for (int y = 0; y < height; y++) {
			PhotoFiltersForService.nativeGetProcessedRow(y, pixels);
			result.setPixels(pixels, 0, width, 0, y, width, 1);
		}
	}
	
	private Bitmap rotateBitmap(Bitmap result, int degreesRotated) {
		Bitmap resultRotated = result;		
		 		
		// No rotation returns the same bitmap without touching native memory.
		if (degreesRotated == 0) {
			return result;			
		}
		// The filtered bitmap becomes the native original, so the rotate calls work on the
		// filtered pixels rather than the decoded source.
		setOriginalPixelsIntoNative(result);
		
		int width = result.getWidth();
		int height = result.getHeight();
		Bitmap.Config config = result.getConfig();				
		// the pixels are held natively now, so the source bitmap can be freed
		result.recycle();
		resultRotated = null;
		
		// Quarter turns swap the dimensions, so a 750×500 image becomes 500×750.
		if (degreesRotated == 90) {
			PhotoFiltersForService.nativeRotate90();					
			resultRotated = Bitmap.createBitmap(height, width, config);
		} else if (degreesRotated == 180) {
			PhotoFiltersForService.nativeRotate180();				
			resultRotated = Bitmap.createBitmap(width, height, config);
		} else if (degreesRotated == 270) {
			PhotoFiltersForService.nativeRotate270();			
			resultRotated = Bitmap.createBitmap(height, width, config);
		}		
		setProcessedBitmapPixelsFromNative(resultRotated);
		
		return resultRotated;
	}
	
	/**
	 * Runs once at the end of each worker thread, whether the loop ran out of work or was stopped.
	 * Clearing sIsSyncing here lets a later start request create a new thread.
	 */
	private synchronized void endSync() {
		// stop service
		stopSelf();
		// remove notification
		mNotificationManager.cancel(NOTIFICATION_REF);
		// notify listeners
		onSyncFinished();
		
		// The flag is set back to true only once a sync completes; onStartCommand clears it when a
		// worker thread starts.
		mApplication.setRemoveTempFilesOnNextStartupPrefFlag(true);
		sIsSyncing = false;
		
		// After a first sync (which skips popular and news photos), a download-only sync is
		// started at once. Its intent has no manual extra, so it counts as automatic.
		if (isFirstSyncFlagSet()) {
			Intent syncIntent = new Intent(this, PhotoSync.class);
			syncIntent.putExtra(PhotoSync.EXTRA_MODE, PhotoSync.MODE_DOWNLOAD);
			this.startService(syncIntent);
		}
		
		// low mem notification
		if (mNumLowMemUploadFails > 0) {
			// Low-memory failures take priority over the pending summary, because both use
			// notifications and the failure is more important to report.
			Resources res = getResources();
			String photoPlural = res.getQuantityString(R.plurals.plural_photo_was, mNumLowMemUploadFails);
			String status = String.format(res.getString(R.string.notification_txt_failed_uploads_low_mem), mNumLowMemUploadFails, photoPlural);
			showLowMemFailedNotification(status);
		} else if (mIsManual) {
			// After a manual sync any leftover work is reported. After an automatic one, only
			// pending uploads are reported.
			if (sNumPendingDownloads > 0 && sNumPendingUploads > 0) {
				showUploadsPendingNotification(true, true);
			} else if (sNumPendingDownloads > 0) {
				showUploadsPendingNotification(false, true);
			} else if (sNumPendingUploads > 0) {
				showUploadsPendingNotification(true, false);
			} // else do nothing
		} else if (sNumPendingUploads > 0) {
			showUploadsPendingNotification(true, false);
		}
	}
	
	/**
	 * Called at the end of a sync and also when a start is refused. The done event reaches clients
	 * through the service's own handler.
	 */
	private void onSyncFinished() {
		Message msg = Message.obtain(null, MSG_SET_VALUE, MSG_SYNC_DONE, 0);
		// An automatic sync is scheduled only when auto-sync is enabled. Each call lengthens the
		// stored delay (see setNextSyncAlarm).
		if (mApplication.isAutoSyncEnabled()) {
			setNextSyncAlarm();
		}
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) { 
			e.printStackTrace();
		}
	}
	
	private void onSyncPhotoListFinished() {
		Message msg = Message.obtain(null, MSG_SET_VALUE, MSG_LIST_SYNC_DONE, 0);
		try {
			mMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		// a manual sync resets the sync alarm
		if (mIsManual) {
			// A manual sync pulls the alarm back to the shortest frequency. Only automatic list
			// syncs record the last sync time that MSG_LIST_SYNC_TIME reports.
			resetNextSyncAlarm();
		} else { // not manual
			setLastSyncTime();
		}
	}
	
	private void setLastSyncTime() {		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(PREFS_LIST_SYNC_TIME, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Returns 0 if no automatic list sync has ever completed.
	 */
	private long getLastSyncTime() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(PREFS_LIST_SYNC_TIME, 0);
	}

	public void run() {
		// mark as syncing
		sIsSyncing = true;
		// The count is cleared at the start of each sync, so the low-memory notification in
		// endSync reports only this sync's failures.
		mNumLowMemUploadFails = 0; // reset it
		boolean isMoreJobsToDo; 	
		
		do {		
			// do the next job, true if there is more work to do
			isMoreJobsToDo = doNextJob();
		} while (isMoreJobsToDo && sIsSyncing);

		// endSync runs on the worker thread after the loop ends for either reason.
		endSync();
	}
	
	public static boolean isSyncing() {
		return sIsSyncing;
	}
	
	/**
	 * The stored delay is reset to the shortest configured frequency. The alarm moves only when
	 * the next sync is at least that far away. With a one-hour frequency, a sync due in 30 minutes
	 * is kept, while one due in 3 hours is moved to one hour from now.
	 */
	public void resetNextSyncAlarm() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long nextSyncTime = prefs.getLong(PREFS_NEXT_SYNC_TIME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		long highestSyncFreq = mApplication.getHighestSyncFrequencyInMilliseconds();
		
		editor.putLong(PREFS_SYNC_DELAY, highestSyncFreq);
		
		// if the distance in time from here to the next save time is less than the freq
		if (nextSyncTime - System.currentTimeMillis() < highestSyncFreq) {
			// The reset delay is saved even when the alarm is kept, so the next setNextSyncAlarm
			// grows from the shortest frequency again.
			editor.commit();
			return; // don't reset the sync alarm
		}
		nextSyncTime = System.currentTimeMillis() + highestSyncFreq;
		editor.putLong(PREFS_NEXT_SYNC_TIME, nextSyncTime);
		editor.commit();
		setSyncAlarm(nextSyncTime);
	}
	
	/**
	 * Sets the sync alarm to the next time to sync
	 */
	public void setNextSyncAlarm() {
		// The delay grows geometrically between resets. Starting from one hour (3,600,000 ms),
		// successive automatic syncs wait 4,500,000 ms, then 5,625,000 ms, and so on. Compound
		// assignment truncates the product back to a long.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		long syncDelay = prefs.getLong(PREFS_SYNC_DELAY, mApplication.getHighestSyncFrequencyInMilliseconds());
		// extend the delay time by 25%
		syncDelay *= 1.25;
		SharedPreferences.Editor editor = prefs.edit();
		// The grown delay is saved so the next automatic sync builds on it.
		editor.putLong(PREFS_SYNC_DELAY, syncDelay);
		// set the alarm to go off after the next save time
		long nextSyncTime = System.currentTimeMillis() + syncDelay;
		editor.putLong(PREFS_NEXT_SYNC_TIME, nextSyncTime);
		editor.commit();
		setSyncAlarm(nextSyncTime);
	}
	
	private void setSyncAlarm(long nextSyncTime) {
		Context context = getBaseContext();
		AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getPhotoSyncAlarmIntent(context);
        // The PendingIntent matches the one set before, so cancelling first keeps at most one
        // alarm for this receiver. RTC alarms do not wake a sleeping device.
        manager.cancel(alarmIntent);
        manager.set(AlarmManager.RTC, nextSyncTime, alarmIntent);
	}
	
	private PendingIntent getPhotoSyncAlarmIntent(Context context) {
		Intent intent = new Intent(context, PhotoSyncAlarmReceiver.class);
        // Using the same request code and intent each time makes every call refer to the same
        // PendingIntent, which is what lets cancel remove the previous alarm.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
