package com.velvevex.android.photos.sync.steps;

/**
 * Hears how a sync step ends. Called on the UI thread.
 */
public interface SyncStepListener {

	public void onSuccess();

	/**
	 * current is zero-based; total 0 means the step has nothing to count.
	 */
	public void onProgress(int current, int total);

	public void onFailure(Exception e);
}
