/*
 * Holds a category's id, title and user list; they are filled through setters and read through the
 * getters, including those of the Explorable interface.
 */
package com.velvevex.android.photos.model;

import com.velvevex.android.photos.activities.main.ExploreFragment;

import java.util.List;

/**
 * A group of featured users shown in Explore.
 */
public class Category implements ExploreFragment.Explorable {
	private static final String TAG = "Category";

	private String id;
	private String title;
	private List<User> users;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the stored list itself, which stays null until setUsers is called.
	 */
	public List<User> getUsers() {
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}
}
