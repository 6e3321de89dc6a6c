/*
 * Database row linking a category id to a user id, keyed by an id built from both.
 */
package com.velvevex.android.photos.model;

import com.j256.ormlite.field.DatabaseField;

public class CategoryToUser extends AbstractRetrievable {
	private static final String TAG = CategoryToUser.class.getSimpleName();
	
	public static final String CATEGORY_ID = "categoryId";
	public static final String USER_ID = "userId";
	
	@DatabaseField(id = true)
	private String id;

	@DatabaseField(columnName = CATEGORY_ID, index = true)
	private String categoryId;

	@DatabaseField(columnName = USER_ID)
	private String userId;

	@Override
	public String getId() {
		return id;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Sets both ids, derives the key and returns this for chaining. For example, categoryId "c1"
	 * and userId "u9" give id "c1_u9"; a null part is written as the text null.
	 */
	public CategoryToUser setRelation(String categoryId, String userId) {
		this.categoryId = categoryId;
		this.userId = userId;
		this.id = String.format("%s_%s", categoryId, userId);
		return this;
	}

	@Override
	public String toString() {
		return String.format("%s -> %s", getCategoryId(), getUserId());
	}

}
