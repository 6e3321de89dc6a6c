/*
 * Plain holder for a notification's id, text, target and wait value, with no database mapping; the
 * TARGET constants name three target values.
 */
package com.velvevex.android.photos.model;

public final class LightboxNotification {
	public final static String TARGET_CONNECT = "connect";
	public final static String TARGET_FEED = "feed";
	public final static String TARGET_EXPLORE = "explore";

	private String mText;
	private String mId;
	private String mTarget;
	/**
	 * Starts at 60 * 60 * 24 = 86400 unless setWait replaces it.
	 */
	private long mWait = 60 * 60 * 24;

	public LightboxNotification() {
		super();
	}

	/**
	 * Returns the text as is, so it is null until setText is called.
	 */
	@Override
	public String toString() {
		return mText;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public long getWait() {
		return mWait;
	}

	public void setWait(long wait) {
		this.mWait = wait;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public String getTarget() {
		return mTarget;
	}

	public void setTarget(String target) {
		this.mTarget = target;
	}
}
