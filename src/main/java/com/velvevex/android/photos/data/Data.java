package com.velvevex.android.photos.data;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Entry point to the local database: init once at application start, then get the DAOs.
 */
public final class Data {

	private static DatabaseHelper sHelper;

	private Data() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	public static synchronized void init(Context context) {
		sHelper = new DatabaseHelper(context.getApplicationContext());
	}

	/**
	 * Every entity has a String id.
	 */
	public static <T> Dao<T, String> getDao(Class<T> dataClass) throws SQLException {
		return sHelper.<Dao<T, String>, T> getDao(dataClass);
	}
}
