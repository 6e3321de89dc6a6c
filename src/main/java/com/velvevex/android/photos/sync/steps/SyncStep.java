package com.velvevex.android.photos.sync.steps;

import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.stmt.Where;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.UserPhoto;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One step of a sync run. The work runs on a background thread, one step after the other; the
 * listener hears the outcome on the UI thread.
 */
public abstract class SyncStep {

	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SyncStepListener mListener;

	public void executeAsync(SyncStepListener listener) {
		mListener = listener;
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					executeSync();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mListener.onSuccess();
						}
					});
				} catch (final Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mListener.onFailure(e);
						}
					});
				}
			}
		});
	}

	protected abstract void executeSync() throws Exception;

	protected void publishProgress(final int current, final int total) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onProgress(current, total);
			}
		});
	}

	/**
	 * The logged-in user's photos that are not locally deleted, with the given status.
	 */
	protected static Where<UserPhoto, String> whereMyPhotos(UserPhoto.Status status) throws SQLException {
		return Data.getDao(UserPhoto.class).queryBuilder().where().eq("user_id", CurrentUser.getUserId())
				.and().eq("isLocallyDeleted", false).and().eq(UserPhoto.STATUS, status);
	}

	protected static List<UserPhoto> query(Where<UserPhoto, String> where) throws SQLException {
		return Data.getDao(UserPhoto.class).query(where.prepare());
	}
}
