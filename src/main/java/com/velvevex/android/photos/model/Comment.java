/*
 * Database row for a comment on a photo, stored in the comments table with its author and photo as
 * foreign references and with change tracking inherited from AbstractUpdatable.
 */
package com.velvevex.android.photos.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "comments")
public class Comment extends AbstractUpdatable {
	private static final String TAG = "Comments";

	/**
	 * These match the column names ORMLite gives the foreign fields photo and user by default: the
	 * field name followed by _id.
	 */
	public static String PHOTO = "photo_id";//$NON-NLS-1$
	public static String AUTHOR = "user_id";//$NON-NLS-1$

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private long createdTime;

	@DatabaseField(foreign = true)
	private AbstractPhoto photo;

	@DatabaseField
	private String text;

	@DatabaseField(foreign = true)
	private User user;

	@Override
	public String toString() {
		// Reads the author's username, so a comment without a user throws NullPointerException
		// here.
		return String.format("id: %s text: %s author:%s", getId(), getText(), getUser().getUsername());
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * The long field is boxed into a Long, so the result is never null.
	 */
	public Long getCreatedTime() {
		return createdTime;
	}

	public String getText() {
		return text;
	}

	public User getUser() {
		return user;
	}

	public AbstractPhoto getPhoto() {
		return photo;
	}

	/**
	 * When loading, ORMLite fills a foreign object with at least its id, so this works without
	 * refreshing the photo; it throws if no photo is set.
	 */
	public String getPhotoId() {
		return getPhoto().getId();
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setPhoto(AbstractPhoto photo) {
		this.photo = photo;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

}
