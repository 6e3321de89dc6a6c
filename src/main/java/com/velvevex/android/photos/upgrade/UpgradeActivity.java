/*
 * Shows a progress dialog that can't be cancelled while the app upgrades its stored data from the
 * last version that ran to the current one, then closes itself. onCreate shows the dialog, reads
 * both version codes and starts an UpgradeOperation, passing this activity as its listener. The
 * operation reports back through onSuccess or onFailure. Both remove the dialog and finish, and
 * failure first sends the exception to TrackHelper.
 */
package com.velvevex.android.photos.upgrade;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.AbstractActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.util.List;

public class UpgradeActivity extends AbstractActivity implements OperationListener<Void> {
	
	private static final String TAG = "UpgradeActivity";
	
	public static final int DIALOG_ID_UPGRADE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DebugLog.d(TAG, "Starting upgrade");
		
		// The dialog is shown before the operation starts, so it is already on screen while the
		// upgrade runs.
		showDialog(DIALOG_ID_UPGRADE);
		
		int lastRunningVersion = CurrentUser.getLastRunningVersion();
		int currentVersion = AndroidUtils.getVersionCode();
		Operation<Void> upgradeOperation = UpgradeOperation.create(lastRunningVersion, currentVersion);
		// The result comes back through this activity's onSuccess or onFailure callbacks.
		upgradeOperation.executeAsync(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ID_UPGRADE:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.main_upgrade_in_progress, AndroidUtils.getVersionName(this)));
			// Not cancellable, so the back key can't dismiss it while the upgrade is still
			// running.
			pd.setCancelable(false);
			break;
			
		default:
			// Any other id falls back to the base class.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public void onSuccess(Operation<Void> operation, List<Void> result) {
		// the upgrade is done, so we can just close this dialog
		removeDialog(DIALOG_ID_UPGRADE);
		finish();
	}



	@Override
	public void onFailure(Operation<Void> operation, Exception e) {
		// even if the upgrade failed, we report it and just close this dialog
		TrackHelper.trackException(TAG, e);
		// removeDialog drops the cached dialog instead of only hiding it, so a later showDialog
		// with this id builds a new one.
		removeDialog(DIALOG_ID_UPGRADE);
		finish();
	}



	@Override
	public String getName() {
		return TAG;
	}

}
