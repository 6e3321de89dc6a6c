package com.velvevex.android.photos.operations;

/**
 * An entity with an id that records when it was last retrieved.
 */
public interface Retrievable {
	public String getId();

	public long getRetrievedTime();

	public void setRetrievedTime(long retrievedTime);
}
