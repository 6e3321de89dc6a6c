/*
 * Lets a scroll listener hand the list's scroll state to an adapter and read it back.
 */
package com.velvevex.android.photos.adapters;

public interface ScrollAwareAdapter {
	public void setScrollState(int state);
	public int getScrollState();
}
