/*
 * Base for activities with the main options menu: sync, photo import, settings and, in debuggable
 * builds only, copying the database to external storage. Import launches a picker under a request
 * code, copies the picked content into the temporary originals directory under a time-based file
 * name, and then opens EditPhotoActivity with that name. Failures are tracked and shown as a toast
 * matched to the exception type. The SyncListener callbacks do nothing here.
 */
package com.velvevex.android.photos.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.sync.SyncListener;
import com.velvevex.android.photos.sync.SyncManager;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.TrackHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class AbstractMainMenuActivity extends AbstractActivity
		implements SyncListener {

	private static final String TAG = "AbstractMainMenuActivity";

	protected static final int REQUEST_CODE_IMPORT_PHOTO = 1;

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		// The database copy item is kept only in debuggable builds.
		if (!AndroidUtils.isDebuggable(this)) {
			menu.removeItem(R.id.copyDB);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Re-evaluated each time the menu is shown: sync is enabled only when no sync is running
		// and a user is logged in.
		menu.findItem(R.id.sync).setEnabled(
				!SyncManager.getInstance().isSyncing()
						&& CurrentUser.isLoggedIn());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.sync:
			SyncManager.getInstance().startManualSync(this);
			break;
		case R.id.import_photo:
			startActivityForResult(IntentUtils.buildPickPhotoIntent(),
					REQUEST_CODE_IMPORT_PHOTO);
			break;
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.copyDB:
			copyDBToSD();
			break;
		default:
			// Unhandled ids return false, so the selection is reported as not consumed.
			returnVal = false;
		}
		return returnVal;
	}

	/**
	 * Copies the database to the SD card.
	 */
	private void copyDBToSD() {
		try {
			FileUtils.copyFileToDirectory(
					getDatabasePath("lightbox.db"),
					Environment.getExternalStorageDirectory());
			Toast.makeText(
					this,
					String.format("DB copied to SD: %s",
							"lightbox.db"), Toast.LENGTH_SHORT)
					.show();
		} catch (IOException e) {
			Toast.makeText(this, "Failed to copy DB", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onSyncFinished() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for the import request is handled; its data then carries the
		// picked photo's Uri.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_IMPORT_PHOTO) {
				importPhoto(data.getData());
			}
		}
	}

	protected void importPhoto(Uri photoUri) {
		// Any exception from opening, creating or copying lands in the catch below, so a failed
		// import never leaves this screen.
		try {
			String originalFileName = UserPhoto
					.createOriginalFileNameWithTime();
			//save the original photo from the given uri
			InputStream source = getContentResolver().openInputStream(photoUri);
			File destination = new File(UserPhoto.TEMP_ORIGINAL_DIRECTORY
					+ originalFileName);
			// Creates the temporary originals directory if it is absent; otherwise opening the
			// output stream would fail.
			destination.getParentFile().mkdirs();
			IOUtils.copy(source, new FileOutputStream(destination));
			//launch the edit screen to edit the photo / choose a place
			Intent intent = new Intent(this, EditPhotoActivity.class);
			// The edit screen receives only the file name under the temporary directory, plus a
			// flag marking the photo as imported.
			intent.putExtra("com.velvevex.android.photos.activities.EditPhotoActivity.originalFileName",
					originalFileName);
			intent.putExtra("com.velvevex.android.photos.activities.EditPhotoActivity.isImported", true);
			startActivity(intent);
		} catch (Exception e) {
			HashMap<String, String> details = new HashMap<String, String>();
			details.put("URI", photoUri.toString());
			TrackHelper.trackException(TAG, e, details);
			// Starts from the generic message and narrows by exception type. For example, an
			// IOException whose message is exactly "No space left on device" selects the no-space
			// string, while any other IOException keeps the generic one.
			int imageResourceId = R.string.photo_loading_failed;
			if (e instanceof FileNotFoundException) {
				imageResourceId = R.string.photo_loading_failed_notfound;
			} else if (e instanceof SecurityException) {
				imageResourceId = R.string.photo_loading_failed_permission;
			} else if (e instanceof IOException
					&& "No space left on device".equals(e.getMessage())) {
				imageResourceId = R.string.photo_loading_failed_nospace;
			}
			Toast.makeText(AbstractMainMenuActivity.this, imageResourceId,
					Toast.LENGTH_LONG).show();
		}
	}

}
