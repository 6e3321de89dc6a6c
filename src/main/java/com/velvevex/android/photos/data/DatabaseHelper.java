/*
 * Opens the app's SQLite database through ORMLite, using the name, version and raw table
 * configuration passed by the constructor. When the file is first created, onCreate makes one
 * table for each class in DATA_CLASSES, in array order.
 */
package com.velvevex.android.photos.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.model.CategoryToUser;
import com.velvevex.android.photos.model.Comment;
import com.velvevex.android.photos.model.Following;
import com.velvevex.android.photos.model.Like;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.UserPhoto;

import java.sql.SQLException;

/**
 * ORMLite helper of the app's database. The table configuration is read from
 * res/raw/ormlite_config.txt, which DatabaseConfigUtil writes from DATA_CLASSES.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	public static final String DATABASE_NAME = "lightbox.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * The array is public and not final. A class added here gets its table only when the database
	 * file is created, because onUpgrade has an empty body.
	 */
	public static Class<?>[] DATA_CLASSES = {
		UserPhoto.class, Place.class, User.class, Comment.class, Following.class, Like.class, CategoryToUser.class
	};

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> dataClass : DATA_CLASSES) {
				TableUtils.createTable(connectionSource, dataClass);
			}
		} catch (SQLException e) {
			// onCreate cannot throw checked exceptions, so the SQLException is wrapped; a failure
			// on one class stops the tables for the classes after it from being created.
			throw new RuntimeException(e);
		}
	}

	/**
	 * There is only one version of the database so far.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}
}
