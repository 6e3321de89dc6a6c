/*
 * Database row saying one user follows another, keyed by both user ids. Through
 * foreignAutoRefresh, both users are loaded in full when the row is read.
 */
package com.velvevex.android.photos.model;

import com.j256.ormlite.field.DatabaseField;

public class Following extends AbstractUpdatable {
	private static final String TAG = Following.class.getSimpleName();
	public static final String USER = "user_id";
	public static final String USER_FOLLOWED = "userFollowed_id";

	@DatabaseField(id = true)
	private String id;

	@DatabaseField(columnName = USER, foreign = true, foreignAutoRefresh = true, index = true)
	private User user;

	@DatabaseField(columnName = USER_FOLLOWED, foreign = true, foreignAutoRefresh = true, index = true)
	private User userFollowed;

	public Following set(User user, User userFollowed) {
		this.user = user;
		this.userFollowed = userFollowed;
		// Order matters: user "u1" following "u2" gives "u1_u2", a different row from the reverse.
		// Either user being null throws NullPointerException.
		this.id = String.format("%s_%s", user.getId(), userFollowed.getId());
		return this;
	}

	@Override
	public String getId() {
		return id;
	}

	public User getUser() {
		return user;
	}

	public User getUserFollowed() {
		return userFollowed;
	}

	@Override
	public String toString() {
		return String.format("%s follows %s", getUser().getId(), getUserFollowed().getId());

	}

}
