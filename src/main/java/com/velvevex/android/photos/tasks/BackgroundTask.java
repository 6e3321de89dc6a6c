package com.velvevex.android.photos.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work done on an executor whose outcome is reported on the UI thread. A task given an id is
 * registered while it runs, so a re-created screen can find it with getRunningTask.
 *
 * @param <TResult> object type that will be returned by this task
 */
public abstract class BackgroundTask<TResult> {

	private static final String TAG = "BackgroundTask";

	private static final Map<String, BackgroundTask<?>> sRunningTasks = new HashMap<String, BackgroundTask<?>>();
	private static final ExecutorService sDefaultExecutor = Executors.newCachedThreadPool();

	private final ExecutorService mExecutorService;
	private String mId;
	private volatile boolean mRunning;
	private volatile boolean mCancelled;

	/**
	 * A null executor means the shared default one.
	 */
	public BackgroundTask(ExecutorService executorService) {
		mExecutorService = (executorService != null) ? executorService : sDefaultExecutor;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public static boolean isRunning(String id) {
		return getRunningTask(id) != null;
	}

	public static BackgroundTask<?> getRunningTask(String id) {
		synchronized (sRunningTasks) {
			return (id == null) ? null : sRunningTasks.get(id);
		}
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void execute() {
		mRunning = true;
		if (mId != null) {
			synchronized (sRunningTasks) {
				sRunningTasks.put(mId, this);
			}
		}
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				TResult result = null;
				Exception failure = null;
				try {
					result = doWorkInBackground();
				} catch (Exception e) {
					failure = e;
				}
				deliver(result, failure);
			}
		});
	}

	/**
	 * Neither onCompleted nor onFailed is called after this.
	 */
	public void cancel() {
		mCancelled = true;
		finish();
	}

	private void deliver(final TResult result, final Exception failure) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!mCancelled) {
					finish();
					if (failure == null) {
						onCompleted(result);
					} else {
						onFailed(failure);
					}
				}
			}
		});
	}

	private void finish() {
		mRunning = false;
		if (mId != null) {
			synchronized (sRunningTasks) {
				if (sRunningTasks.get(mId) == this) {
					sRunningTasks.remove(mId);
				}
			}
		}
	}

	protected abstract TResult doWorkInBackground() throws Exception;

	/**
	 * Called on the UI thread with the result of doWorkInBackground.
	 */
	protected void onCompleted(TResult result) {
	}

	/**
	 * Called on the UI thread with the exception thrown by doWorkInBackground.
	 */
	protected void onFailed(Exception e) {
	}
}
