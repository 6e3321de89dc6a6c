package com.velvevex.android.photos.sync.processing;

/**
 * Hears the processing of the tagged photos into their final images.
 */
public interface ProcessingListener {

	public void onProcessingStarted();

	public void onProcessingProgress(int progress, int total);

	public void onProcessingFinished();
}
