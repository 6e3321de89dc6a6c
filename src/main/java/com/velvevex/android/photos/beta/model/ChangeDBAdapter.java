/*
 * Stores Change records in a local SQLite table and reads them back. A caller constructs the
 * adapter, calls open to get a writable database, runs reads and writes, then calls close; every
 * other method uses the db field and so must run after open. Rows become Change objects by reading
 * columns at fixed positions matching ALL_KEYS, and changes become ContentValues without the id,
 * which SQLite assigns. The nested helper creates the table and its index on first use and drops
 * all data when the version changes.
 */
package com.velvevex.android.photos.beta.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDBAdapter {
	// The index (key) column name for use in where clauses.
	public static final String KEY_ID = "id";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_ACTION = "action";
	public static final String KEY_TARGET_ID = "target_id";
	public static final String KEY_TARGET_ROW_INDEX = "target_row_index";
	public static final String KEY_PARAM = "param";
	public static final String KEY_META_JSON = "meta_json";
	public static final String KEY_CREATED_TIME = "created_time";


	// The indices of the columns
	public static final int COL_ID = 0;
	public static final int COL_USERNAME = 1;
	public static final int COL_ACTION = 2;
	public static final int COL_TARGET_ID = 3;
	public static final int COL_TARGET_ROW_INDEX = 4;
	public static final int COL_PARAM = 5;
	public static final int COL_META_JSON = 6;
	public static final int COL_CREATED_TIME = 7;

	/**
	 * Projection for every query; its order must stay aligned with the COL_ constants, since rows
	 * are read by position.
	 */
	private static final String[] ALL_KEYS = new String[] {KEY_ID, KEY_USERNAME, KEY_ACTION, KEY_TARGET_ID, KEY_TARGET_ROW_INDEX, KEY_PARAM, KEY_META_JSON, KEY_CREATED_TIME};

	// ///////////////////////////////////////////////////////////////////
	// Private Fields.
	// ///////////////////////////////////////////////////////////////////

	private static final String DATABASE_NAME = "change.db";
	private static final String DATABASE_TABLE = "change";
	/**
	 * Raising this makes onUpgrade drop and recreate the table, losing every stored change.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Two statements joined by semicolons, which onCreate splits apart, so no semicolon may appear
	 * inside either one. The index on (username, id) matches getUserChanges, which filters by
	 * username and orders by id.
	 */
	private static final String DATABASE_CREATE = "" +
		"create table " + DATABASE_TABLE + " (" +
		KEY_ID + " integer primary key autoincrement," +
		KEY_USERNAME + " varchar(50)," +
		KEY_ACTION + " integer," +
		KEY_TARGET_ID + " varchar(100)," +
		KEY_TARGET_ROW_INDEX + " integer," +
		KEY_PARAM + " varchar(1000)," +
		KEY_META_JSON + " text," +
		KEY_CREATED_TIME + " integer" +
		");" +
		"create index idx_" + DATABASE_TABLE + "_" + KEY_USERNAME + "_" + KEY_ID + " on " + DATABASE_TABLE +
		" (" + KEY_USERNAME + "," + KEY_ID + ");";

	private final Context context;

	private ChangeDBHelper dbHelper;
	private SQLiteDatabase db;

	// ///////////////////////////////////////////////////////////////////
	// Public methods.
	// ///////////////////////////////////////////////////////////////////

	public ChangeDBAdapter(Context context) {
		this.context = context;
		dbHelper = new ChangeDBHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The helper creates the file and schema on the first call; returning this lets construction
	 * and open be chained.
	 */
	public ChangeDBAdapter open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Marks the transaction successful before ending it, so it is committed; must pair with a
	 * beginTransaction on the same thread.
	 */
	public void commitTransaction() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Reads columns by position, so the cursor must come from a query that used the ALL_KEYS
	 * projection.
	 */
	private Change getChangeFromCursorRow(Cursor cursor) {
		int id = cursor.getInt(COL_ID);
		String username = cursor.getString(COL_USERNAME);
		int action = cursor.getInt(COL_ACTION);
		String targetId = cursor.getString(COL_TARGET_ID);
		int targetRowIndex = cursor.getInt(COL_TARGET_ROW_INDEX);
		String param = cursor.getString(COL_PARAM);
		JSONObject metaJson = null;
		String metaJsonString = cursor.getString(COL_META_JSON);
		// Empty or unparsable meta_json becomes an empty object, so a Change returned from here
		// has a non-null metaJson.
		if (metaJsonString.length() > 0) {
			try {
				metaJson = new JSONObject(metaJsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				metaJson = new JSONObject();
			}
		} else {
			metaJson = new JSONObject();
		}
		long createdTime = cursor.getLong(COL_CREATED_TIME);
		
		return new Change(
				id, username, action, targetId, targetRowIndex, param, metaJson, createdTime
		);
	}

	private ArrayList<Change> getChangeArrayListFromCursor(Cursor cursor) {
		ArrayList<Change> changeArrayList = new ArrayList<Change>();
		// moveToFirst is false for an empty result, which yields an empty list rather than null.
		if (cursor.moveToFirst()) {
			do {
				Change change = getChangeFromCursorRow(cursor);
				changeArrayList.add(change);
			} while (cursor.moveToNext());
		}
		return changeArrayList;
	}

	/**
	 * id is left out so insert lets SQLite assign the next autoincrement key and update keeps the
	 * row's existing key.
	 */
	public ContentValues getContentValuesFromChange(Change change) {
		ContentValues values = new ContentValues();
		values.put(KEY_USERNAME, change.username);
		values.put(KEY_ACTION, change.action);
		values.put(KEY_TARGET_ID, change.targetId);
		values.put(KEY_TARGET_ROW_INDEX, change.targetRowIndex);
		values.put(KEY_PARAM, change.param);
		values.put(KEY_META_JSON, change.metaJson.toString());
		values.put(KEY_CREATED_TIME, change.createdTime);
		return values;
	}
	
	/**
	 * Ordering by the autoincrement id returns changes in insertion order.
	 */
	public ArrayList<Change> getAllChanges() {
		Cursor cursor =
			db.query(DATABASE_TABLE, ALL_KEYS,
				null, null, null, null, KEY_ID);
		ArrayList<Change> changeArrayList = getChangeArrayListFromCursor(cursor);
		cursor.close();
		return changeArrayList;
	}

	/**
	 * Get all changes of a user
	 */
	public ArrayList<Change> getUserChanges(String username) {
		// String.valueOf turns a null username into the text null, which is bound as a string
		// rather than SQL NULL.
		Cursor cursor =
				db.query(DATABASE_TABLE, ALL_KEYS,
				KEY_USERNAME + " = ?", new String[] {String.valueOf(username)}, null, null, KEY_ID);
		ArrayList<Change> changeArrayList = getChangeArrayListFromCursor(cursor);
		cursor.close();
		return changeArrayList;
	}

	/**
	 * Get a specific row (by rowId)
	 */
	public Change getChange(int rowId) throws SQLException {
		// A distinct query on the primary key gives at most one row.
		Cursor cursor =
			db.query(true, DATABASE_TABLE, ALL_KEYS,
				KEY_ID + " = " + rowId, null,
				null, null, null, null);
		// A missing id is reported by throwing SQLException instead of returning null, so callers
		// must catch it.
		if ((cursor.getCount() == 0) || !cursor.moveToFirst()) {
			cursor.close();
			throw new SQLException("No change found for id: " + rowId);
		}
		Change change = getChangeFromCursorRow(cursor);
		cursor.close();
		return change;
	}

	/**
	 * Add a new set of values to the database.
	 */
	public long insertChange(Change change) {
		ContentValues newValues = getContentValuesFromChange(change);
		// Returns the new row id, or -1 if SQLite rejected the insert.
		return db.insert(DATABASE_TABLE, null, newValues);
	}

	/**
	 * Update a change.
	 */
	public boolean updateChange(int rowId, Change change) {
		ContentValues values = getContentValuesFromChange(change);
		// True only if a row had this id; every column except id is overwritten from the change.
		return db.update(DATABASE_TABLE, values, KEY_ID + " = " + rowId, null) > 0;
	}

	/**
	 * Deletes a particular change
	 */
	public boolean deleteChange(int rowId) {
		// True if a row was removed, false if no row had this id.
		return db.delete(DATABASE_TABLE, KEY_ID + " = " + rowId, null) > 0;
	}

	// ///////////////////////////////////////////////////////////////////
	// Private Helper Classes.
	// ///////////////////////////////////////////////////////////////////

	/**
	 * Private class which handles database creation and upgrading.
	 */
	private static class ChangeDBHelper extends SQLiteOpenHelper {

		public ChangeDBHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The table and its index are two statements, and execSQL runs only one.
			for (String sql : DATABASE_CREATE.split(";")) {
				// split drops the empty piece after the final semicolon, so exactly the create
				// table and create index statements run.
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("ChangeDBAdapter", "Upgrading from version " +
					oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Dropping the table also removes its index, so onCreate can recreate both without a
			// name clash.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}
}
