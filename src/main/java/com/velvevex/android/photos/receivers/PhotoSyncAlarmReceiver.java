/*
 * Starts the PhotoSync service, with no extras, for each received broadcast, but only when the
 * application reports auto sync as enabled.
 */
package com.velvevex.android.photos.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.services.PhotoSync;

public class PhotoSyncAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "PhotoSyncAlarmReceiver";

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		LightboxPhotos application = (LightboxPhotos) context
				.getApplicationContext();

		// start the service to process the intent
		if (application.isAutoSyncEnabled()) {
			final Intent serviceIntent = new Intent(context, PhotoSync.class);
			context.startService(serviceIntent);
		}

	}
}
