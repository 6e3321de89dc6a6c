package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.services.PhotoSync;

/**
 * Offers settings or stopping the sync. It binds PhotoSync while resumed and closes on leaving, on
 * either button, or when the service reports status 5.
 */
public class SyncControl extends Activity implements View.OnClickListener {
	private Button mSettingsButton;
	private Button mStopSyncButton;
	
	/** Messenger for communicating with the service. */
	private Messenger mService = null;
	
	/** Flag indicating whether we have called bind on the service. */
	private boolean mIsBound;
	
	/**
	 * Handler of incoming messages from service.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message what 3 carries a status in arg1. Only status 5 acts, by closing the
			// activity; other statuses are ignored.
			case PhotoSync.MSG_SET_VALUE:
				int status = msg.arg1;
				switch (status) {
				case PhotoSync.MSG_SYNC_DONE:
						SyncControl.this.finish();
					break;
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
	    
	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We are communicating with the service using a Messenger, so here
			// we get a client-side representation of that from the raw IBinder object.
			mService = new Messenger(service);
	            
			// Register with the service for status messages.
			try {
				// Message what 1 registers mMessenger for status messages. Unregistering (what 2)
				// sends the same messenger.
				Message msg = Message.obtain(null, PhotoSync.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// Nothing to do if the service is already gone.
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_control_layout);

		mSettingsButton = (Button)findViewById(R.id.btn_settings);
		mSettingsButton.setOnClickListener(this);
		
		mStopSyncButton = (Button)findViewById(R.id.btn_stop_sync);
		mStopSyncButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		doUnbindSyncService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving the screen always closes it, and onDestroy then unbinds.
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Prevents a double bind. If bindService returned false, mIsBound stays false and the next
		// resume tries again.
		if (!mIsBound) doBindSyncService();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == mSettingsButton.getId()) {
			startSettings();
		} else if (id == mStopSyncButton.getId()) {
			stopSync();
		}
	}
	
	private void stopSync() {
		Intent intent = new Intent(this, PhotoSync.class);
		// Stopping is requested through startService with the STOP action, not over the bound
		// messenger.
		intent.setAction("com.velvevex.android.photos.services.STOP");
		startService(intent);
		
		finish();
	}
	
	private void startSettings() {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	
		finish();
	}
	    
	private void doBindSyncService() {
		// Establish a connection with the service.
		Intent syncIntent = new Intent(getApplicationContext(), PhotoSync.class);

		mIsBound = bindService(syncIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindSyncService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, PhotoSync.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
				}
		    }
		    
			// Detach our existing connection.
			unbindService(mServiceConnection);

			// Cleared so a later resume can bind again and a repeated call does not unbind twice.
			mIsBound = false;
		}
	}
}
