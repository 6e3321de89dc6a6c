/*
 * Runs the migration from v1 behind a non-cancelable progress dialog and closes itself when the
 * migration operation reports back. onCreate shows the dialog, then starts the operation
 * asynchronously with this activity as the listener. Either outcome removes the dialog and
 * finishes the activity, and a failure is also reported to TrackHelper.
 */
package com.velvevex.android.photos.migration;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.AbstractActivity;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.util.List;

public class MigrationActivity extends AbstractActivity implements OperationListener<Void> {
	private static final String TAG = "MigrationActivity";
	public static final int DIALOG_ID_MIGRATION = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        DebugLog.d(TAG, "Starting migration from v1");
      
        // Shown before the operation starts, so the dialog already exists when a callback removes
        // it.
        showDialog(DIALOG_ID_MIGRATION);
		Operation<Void> migrationOperation = MigrationOperation.create();
		migrationOperation.executeAsync(this);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		if(id == DIALOG_ID_MIGRATION) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.main_migration_in_progress));
			// Not cancelable, so the user cannot dismiss it while the migration runs.
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		}
		else {
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}


	@Override
	public void onSuccess(Operation<Void> operation, List<Void> results) {
		// removeDialog also discards the managed dialog instance, so it is not restored later.
		removeDialog(DIALOG_ID_MIGRATION);
		
		finish();
	}


	@Override
	public void onFailure(Operation<Void> operation, Exception e) {
		TrackHelper.trackException(TAG, e);
		
		removeDialog(DIALOG_ID_MIGRATION);
		finish();
	}

	@Override
	public String getName() {
		return TAG;
	}
	
}
