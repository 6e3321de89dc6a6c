/*
 * Database row recording that a user liked a photo, keyed by the two ids together.
 */
package com.velvevex.android.photos.model;

import com.j256.ormlite.field.DatabaseField;

public class Like extends AbstractUpdatable {
	private static final String TAG = Like.class.getSimpleName();

	public static final String USER_ID = "userId";
	public static final String PHOTO_ID = "photoId";

	@DatabaseField(id = true)
	private String id;

	@DatabaseField(columnName = USER_ID, index = true)
	private String userId;

	@DatabaseField(columnName = PHOTO_ID)
	private String photoId;

	@Override
	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getPhotoId() {
		return photoId;
	}

	/**
	 * userId "u1" and photoId "p7" give id "u1_p7", so setting the same pair twice yields the same
	 * key.
	 */
	public Like set(String userId, String photoId) {
		this.userId = userId;
		this.photoId = photoId;
		this.id = String.format("%s_%s", userId, photoId);
		return this;
	}

	public Like update(String userId, String photoId) {
		// Marks both fields as changed before set, so the locally updated fields column becomes
		// "photoId,userId". The id is recomputed as well, so the row's key changes along with the
		// ids.
		markAsLocallyUpdated(USER_ID);
		markAsLocallyUpdated(PHOTO_ID);
		set(userId, photoId);
		return this;
	}

	@Override
	public String toString() {
		return String.format("%s like %s", getUserId(), getPhotoId());
	}

}
