/*
 * Stores Photo objects in one SQLite table and reads them back, either as lists or as single rows.
 * A caller builds the adapter, calls open() to get the writable database held in db, uses the
 * query, insert, update and delete methods, and then calls close(). Rows are grouped by username
 * and a numeric type: the queries here use types 1 to 5, with an empty username for types 4 and 5.
 * Each typed list query has a LastUpdated method that returns the largest updated_time for the
 * same group. A Photo becomes a row through getContentValuesFromPhoto, and a row becomes a Photo
 * through getPhotoFromCursorRow, which depends on the column order of ALL_KEYS.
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
import java.util.HashMap;

public class PhotoDBAdapter {

	/**
	 * Each KEY_ value is a column name, and each COL_ value is that column's position in ALL_KEYS.
	 * getPhotoFromCursorRow reads columns by position, so each pair must stay in step. For
	 * example, COL_TITLE is 6 because title is the seventh entry of ALL_KEYS.
	 */
	public static final String KEY_ROW_INDEX = "row_index";
	public static final int COL_ROW_INDEX = 0;
	public static final String KEY_ID = "id";
	public static final int COL_ID = 1;
	public static final String KEY_USERNAME = "username";
	public static final int COL_USERNAME = 2;
	public static final String KEY_TYPE = "type";
	public static final int COL_TYPE = 3;	
	public static final String KEY_SHARE = "share";
	public static final int COL_SHARE = 4;	
	public static final String KEY_SCORE = "score";
	public static final int COL_SCORE = 5;		
	public static final String KEY_TITLE = "title";
	public static final int COL_TITLE = 6;	
	public static final String KEY_THM_URL = "thm_url";
	public static final int COL_THM_URL = 7;
	public static final String KEY_LRG_URL = "lrg_url";
	public static final int COL_LRG_URL = 8;	
	public static final String KEY_ORI_PATH = "ori_path";
	public static final int COL_ORI_PATH = 9;	
	public static final String KEY_SOURCE_URL = "source_url";
	public static final int COL_SOURCE_URL = 10;	
	public static final String KEY_SOURCE_SITE = "source_site";
	public static final int COL_SOURCE_SITE = 11;		
	public static final String KEY_SOURCE_USERNAME = "source_username";
	public static final int COL_SOURCE_USERNAME = 12;
	public static final String KEY_SOURCE_PHOTO_URL = "source_photo_url";
	public static final int COL_SOURCE_PHOTO_URL = 13;
	public static final String KEY_POST_ID = "post_id";
	public static final int COL_POST_ID = 14;
	public static final String KEY_POST_TYPE = "post_type";
	public static final int COL_POST_TYPE = 15;
	public static final String KEY_POST_TEXT = "post_text";
	public static final int COL_POST_TEXT = 16;
	public static final String KEY_POST_SOURCE_SITE = "post_source_site";
	public static final int COL_POST_SOURCE_SITE = 17;
	public static final String KEY_POST_SOURCE_USERNAME = "post_source_username";
	public static final int COL_POST_SOURCE_USERNAME = 18;
	public static final String KEY_POST_SOURCE_PHOTO_URL = "post_source_photo_url";
	public static final int COL_POST_SOURCE_PHOTO_URL = 19;	
	public static final String KEY_PLACE_ID = "place_id";
	public static final int COL_PLACE_ID = 20;
	public static final String KEY_PLACE_JSON = "place_json";
	public static final int COL_PLACE_JSON = 21;
	public static final String KEY_COMMENTS_JSON = "comments_json";
	public static final int COL_COMMENTS_JSON = 22;
	public static final String KEY_LIKES = "likes";
	public static final int COL_LIKES = 23;
	public static final String KEY_META_JSON = "meta_json";
	public static final int COL_META_JSON = 24;
	public static final String KEY_CREATED_TIME = "created_time";
	public static final int COL_CREATED_TIME = 25;
	public static final String KEY_UPDATED_TIME = "updated_time";
	public static final int COL_UPDATED_TIME = 26;
	public static final String KEY_STATUS = "status";
	public static final int COL_STATUS = 27;
	public static final String KEY_FILTER_TYPE = "filter_type";
	public static final int COL_FILTER_TYPE = 28;	
	public static final String KEY_POST_TO = "post_to";
	public static final int COL_POST_TO = 29;
	
	/**
	 * Every full-row query uses this projection, and its order defines the COL_ indexes. A new
	 * column has to be appended here, given a COL_ constant with the next number, added to
	 * DATABASE_CREATE, and read in getPhotoFromCursorRow.
	 */
	private static final String[] ALL_KEYS = new String[] {
		KEY_ROW_INDEX, KEY_ID, KEY_USERNAME, KEY_TYPE, KEY_SHARE, KEY_SCORE, KEY_TITLE,
		KEY_THM_URL, KEY_LRG_URL, KEY_ORI_PATH, KEY_SOURCE_URL, KEY_SOURCE_SITE,
		KEY_SOURCE_USERNAME, KEY_SOURCE_PHOTO_URL, KEY_POST_ID, KEY_POST_TYPE, KEY_POST_TEXT,
		KEY_POST_SOURCE_SITE, KEY_POST_SOURCE_USERNAME, KEY_POST_SOURCE_PHOTO_URL, 
		KEY_PLACE_ID, KEY_PLACE_JSON, KEY_COMMENTS_JSON, KEY_LIKES, KEY_META_JSON,
		KEY_CREATED_TIME, KEY_UPDATED_TIME, KEY_STATUS, KEY_FILTER_TYPE, KEY_POST_TO
	};
	
	private static final String DATABASE_NAME = "photo.db";
	private static final String DATABASE_TABLE = "photo";
	/**
	 * Any change to this number makes SQLiteOpenHelper call onUpgrade on the next open. onUpgrade
	 * drops and recreates the photo table, so every stored row is lost.
	 */
	private static final int DATABASE_VERSION = 43;
	/**
	 * Several statements are joined by semicolons here because execSQL runs one statement per
	 * call. onCreate splits this text on ';', so no single statement may contain a semicolon
	 * itself. The unique index on (username,type,id) lets the same id exist under different users
	 * or types. SQLite treats NULLs as distinct in unique indexes, so any number of rows with a
	 * NULL id can coexist for one user and type.
	 */
	private static final String DATABASE_CREATE =
	     "create table photo (row_index integer primary key autoincrement,"
	   		+ "id varchar(50) null,"
	    	+ "username varchar(50),"
			+ "type integer,"
			+ "share integer,"
			+ "score integer,"
			+ "title varchar(1000),"
			+ "thm_url varchar(500),"
	    	+ "lrg_url varchar(500),"
			+ "ori_path varchar(500),"
			+ "source_url varchar(500),"
			+ "source_site varchar(100),"
			+ "source_username varchar(100),"
			+ "source_photo_url varchar(500),"
			+ "post_id varchar(50),"
			+ "post_type integer,"
			+ "post_text varchar(1000),"
			+ "post_source_site varchar(100),"
			+ "post_source_username varchar(100),"
			+ "post_source_photo_url varchar(500),"
			+ "place_id varchar(50),"
			+ "place_json text,"
	 		+ "comments_json text,"		
			+ "likes integer,"
			+ "meta_json text,"
	 		+ "created_time integer,"
			+ "updated_time integer,"	    	
	    	+ "status integer,"
			+ "filter_type integer,"			
			+ "post_to varchar(1000)"
	    	+ ");"
	    	+ "create index idx_id on photo (id);"
	    	+ "create unique index idx_user_type_id on photo (username,type,id);"
	    	+ "create index idx_user_type_created on photo (username,type,created_time);";	    
	
	/**
	 * The context is used only to build dbHelper in the constructor.
	 */
	private final Context context; 
	
	/**
	 * The database file is not opened here; that waits until open() calls getWritableDatabase,
	 * which runs onCreate or onUpgrade when needed.
	 */
	private myDbHelper dbHelper;
		
	public PhotoDBAdapter(Context ctx) 
	{
	    this.context = ctx;
	    dbHelper = new myDbHelper(context, DATABASE_NAME, 
	                                    null, DATABASE_VERSION);
	}
		
	/**
	 * This must run before any method that uses db, because db stays null until this line sets it.
	 * It returns this so construction and opening can be chained.
	 */
	public PhotoDBAdapter open() throws SQLException 
	{
	    db = dbHelper.getWritableDatabase();
	    return this;
	}
		
	public void close() 
	{
	    // This closes the handle obtained in open(); calling it before open() fails because db is
	    // still null.
	    db.close();
	}
	
	/**
	 * Each beginTransaction must be followed by commitTransaction on the same thread, because this
	 * class has no rollback method.
	 */
	public void beginTransaction()
	{
		db.beginTransaction();
	} 
	
	
	public void commitTransaction()
	{
		// Writes made inside the transaction are kept only because success is marked before
		// endTransaction; endTransaction alone would roll them back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}	

	private static class myDbHelper extends SQLiteOpenHelper
	{
	   public myDbHelper(Context context, String name,
	                          SQLiteDatabase.CursorFactory factory, int version) 
	   {
	       // The null CursorFactory means queries return SQLite's default cursors.
	       super(context, name, factory, version);
	   }
		
		// Called when no database exists in disk and the helper class needs
		// to create a new one. 
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
	       // Each statement in DATABASE_CREATE is passed in its own execSQL call.
	       for (String sql : DATABASE_CREATE.split(";"))
	       {
	           // The split leaves an empty or whitespace-only piece after the final ';', and this
	           // check skips it instead of executing it.
	           if (sql.trim().length() != 0)
	               db.execSQL(sql);
	       }
		}	        
		    
		// Called when there is a database version mismatch meaning that
		// the version of the database on disk needs to be upgraded to 
		// the current version.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, 
		                          int newVersion) 
		{
			// Log the version upgrade.
			Log.w("PhotoDBAdapter", "Upgrading from version " + 
			                               oldVersion + " to " +
			                               newVersion + ", which will destroy all old data");

			// Destroy old database:
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
					
			// Recreate new database:
			onCreate(db);
		}
	}

	/**
	 * Every query and write shares this handle; open() sets it, and it is used until close().
	 */
	private SQLiteDatabase db;
	
	// Return a Photo from a row in the database as a Cursor.
	private Photo getPhotoFromCursorRow(Cursor c)
	{
		// extract properties
		int rowIndex = c.getInt(COL_ROW_INDEX);
		// Every column is read by fixed index, so the cursor must come from a query that projected
		// ALL_KEYS. A narrower or reordered projection would shift the values into the wrong
		// fields or run past the last column.
		String id = c.getString(COL_ID);
		String username = c.getString(COL_USERNAME);
		int type = c.getInt(COL_TYPE);
		int share = c.getInt(COL_SHARE);
		int score = c.getInt(COL_SCORE);
		String title = c.getString(COL_TITLE);
		String thmUrl = c.getString(COL_THM_URL);
		String lrgUrl = c.getString(COL_LRG_URL);
		String oriPath = c.getString(COL_ORI_PATH);
		String sourceUrl = c.getString(COL_SOURCE_URL);
		String sourceSite = c.getString(COL_SOURCE_SITE);
		String sourceUsername = c.getString(COL_SOURCE_USERNAME);
		String sourcePhotoUrl = c.getString(COL_SOURCE_PHOTO_URL);
		String postId = c.getString(COL_POST_ID);
		int postType = c.getInt(COL_POST_TYPE);
		String postText = c.getString(COL_POST_TEXT);
		String postSourceSite = c.getString(COL_POST_SOURCE_SITE);
		String postSourceUsername = c.getString(COL_POST_SOURCE_USERNAME);
		String postSourcePhotoUrl = c.getString(COL_POST_SOURCE_PHOTO_URL);
		String placeId = c.getString(COL_PLACE_ID);
		String placeJson = c.getString(COL_PLACE_JSON);
		String commentsJson = c.getString(COL_COMMENTS_JSON);
		int likes = c.getInt(COL_LIKES);
		String metaJson = c.getString(COL_META_JSON);
		// The times are read as long, as they are written: a photo made here has millisecond times.
		long createdTime = c.getLong(COL_CREATED_TIME);
		long updatedTime = c.getLong(COL_UPDATED_TIME);
		int status = c.getInt(COL_STATUS);
		int filterType = c.getInt(COL_FILTER_TYPE);
		String postTo = c.getString(COL_POST_TO);
		
		// Return a Photo object with this data.
		return new Photo(rowIndex, id, username, type, share, score, title, 
				thmUrl, lrgUrl, oriPath, sourceUrl, sourceSite, sourceUsername, 
				sourcePhotoUrl, postId, postType, postText, postSourceSite, 
				postSourceUsername, postSourcePhotoUrl, placeId, placeJson, 
				commentsJson, likes, metaJson, createdTime, updatedTime, status, 
				filterType, postTo);
	}
	
	// Return a Photo array list from a cursor
	private ArrayList<Photo> getPhotoArrayListFromCursor(Cursor c)
	{
		// The cursor is not closed here; each caller closes it after the list is built. An empty
		// cursor gives an empty list, because moveToFirst returns false.
		ArrayList<Photo> photos = new ArrayList<Photo>();
		
		// based on curser
		if (c.moveToFirst())
		{
			// A do-while is used because moveToFirst has already placed the cursor on the first
			// row, and that row must be read before the first moveToNext.
			do 
			{  
				Photo photo = getPhotoFromCursorRow(c);
				photos.add(photo);
			}
			while (c.moveToNext());
		}
		
		// return photos
		return photos;		
	}
	
	//-----------------------------------------------------------------------------
	// Helper
	//-----------------------------------------------------------------------------
	public ContentValues getContentValuesFromPhoto(Photo p)
	{
		ContentValues values = new ContentValues();

		// An empty id is stored as NULL, the same as a null id. Both then count as not yet
		// uploaded in getUnUploadedPhotos, and neither can clash in the unique (username,type,id)
		// index.
		if (p.id != null && p.id.length() != 0)
			values.put(KEY_ID, p.id);
		else
			values.putNull(KEY_ID);		
		
		// row_index is never put, so SQLite assigns it on insert and leaves it unchanged on
		// update. Every other column is written, so an update replaces the whole row with the
		// values from p.
		values.put(KEY_USERNAME, p.username);
		values.put(KEY_TYPE, p.type);
		values.put(KEY_SHARE, p.share);
		values.put(KEY_SCORE, p.score);
		values.put(KEY_TITLE, p.title);
		values.put(KEY_THM_URL, p.thmUrl);
		values.put(KEY_LRG_URL, p.lrgUrl);
		values.put(KEY_ORI_PATH, p.oriPath);
		values.put(KEY_SOURCE_URL, p.sourceUrl);
		values.put(KEY_SOURCE_SITE, p.sourceSite);
		values.put(KEY_SOURCE_USERNAME, p.sourceUsername);
		values.put(KEY_SOURCE_PHOTO_URL, p.sourcePhotoUrl);
		values.put(KEY_POST_ID, p.postId);
		values.put(KEY_POST_TYPE, p.postType);
		values.put(KEY_POST_TEXT, p.postText);
		values.put(KEY_POST_SOURCE_SITE, p.postSourceSite);
		values.put(KEY_POST_SOURCE_USERNAME, p.postSourceUsername);
		values.put(KEY_POST_SOURCE_PHOTO_URL, p.postSourcePhotoUrl);
		values.put(KEY_PLACE_ID, p.placeId);
		values.put(KEY_PLACE_JSON, p.placeJson);
		values.put(KEY_COMMENTS_JSON, p.commentsJson);
		values.put(KEY_LIKES, p.likes);
		values.put(KEY_META_JSON, p.metaJson);
		
		values.put(KEY_CREATED_TIME, p.createdTime);
		values.put(KEY_UPDATED_TIME, p.updatedTime);
		
		values.put(KEY_STATUS, p.status);
		values.put(KEY_FILTER_TYPE, p.filterType);
		values.put(KEY_POST_TO, p.postTo);
		
		return values;		
	}	
	
	public HashMap<String, Boolean> getExistingPhotoHashMap()
	{
		// The map works as a set: each value is true and only the keys matter. It covers every
		// row, whatever the username or type. An id stored under several users or types gives one
		// key, and all rows with a NULL id together give one null key.
		HashMap<String, Boolean> hash = new HashMap<String, Boolean>();
		
		Cursor c;

		String[] QUERY_KEYS = new String[] {
				KEY_ID };			
		
		// get cursor
		c = db.query(DATABASE_TABLE, QUERY_KEYS,
				null,
				null, null, null, null);
		
		// based on curser
		if (c.moveToFirst())
		{
			do 
			{ 
				// extract properties
				String id = c.getString(0);
				hash.put(id, true);
			}
			while (c.moveToNext());
		}
		
		// close
		c.close();		
		
		// return
		return hash;
	}
	
	//-----------------------------------------------------------------------------
	// Get XXX Photos
	//-----------------------------------------------------------------------------
	public ArrayList<Photo> getAllPhotos(String username)
	{
		// get cursor
		Cursor c = db.query(DATABASE_TABLE, ALL_KEYS,
				KEY_USERNAME + " = ?",
				new String[] { String.valueOf(username) }, null, null, KEY_CREATED_TIME + " desc");
		
		// get photos
		ArrayList<Photo> photos = getPhotoArrayListFromCursor(c);
		
		// close
		c.close();
		
		// return
		return photos;
	}	
	
	/**
	 * max() with no grouping returns one row even when nothing matches, and that row then holds
	 * NULL. Unlike the typed variants below, this covers every type for the user. A null username
	 * becomes the text "null" through String.valueOf, so it matches only rows whose username is
	 * that text.
	 */
	public int getAllPhotosLastUpdated(String username)
	{
		// query
		Cursor c = db.rawQuery("select max(" + KEY_UPDATED_TIME + 
				") from " + DATABASE_TABLE + 
				" where " + KEY_USERNAME + " = ?", new String[] { String.valueOf(username) });		
		
		// get result
		if (c.getCount() == 0 || !c.moveToFirst())
		{
			// close
			c.close();
			
			// there was no updated time
			return 0;
		}
		
		// close, return
		int lastUpdated = c.getInt(0);
		c.close();
		return lastUpdated;	
	}
	
	/**
	 * Popular photos are stored under the empty username with type 4. The 48 rows with the newest
	 * created_time are returned, newest first.
	 */
	public ArrayList<Photo> getPopularPhotos()
	{
		// get cursor
		Cursor c = db.query(DATABASE_TABLE, ALL_KEYS,
				KEY_USERNAME + " = '' and " + KEY_TYPE + " = 4",
				null, null, null, KEY_CREATED_TIME + " desc",
				"48"); // limit 48
		
		// get photos
		ArrayList<Photo> photos = getPhotoArrayListFromCursor(c);
		
		// close
		c.close();
		
		// return
		return photos;
	}
	
	
	/**
	 * This uses the same filter as getPopularPhotos but has no 48-row limit. The maximum can
	 * therefore come from a row that the list does not include.
	 */
	public int getPopularPhotosLastUpdated()
	{
		// query
		Cursor c = db.rawQuery("select max(" + KEY_UPDATED_TIME + 
				") from " + DATABASE_TABLE + 
				" where " + KEY_USERNAME + " = '' and " + KEY_TYPE + " = 4", null);		
		
		// get result
		if (c.getCount() == 0 || !c.moveToFirst())
		{
			// close
			c.close();
			
			// there was no updated time
			return 0;
		}
		
		// close, return
		int lastUpdated = c.getInt(0);
		c.close();
		return lastUpdated;
	}	
	
	/**
	 * News photos are stored the same way as popular ones, under the empty username, but with type
	 * 5; at most the 48 newest are returned.
	 */
	public ArrayList<Photo> getNewsPhotos()
	{
		// get cursor
		Cursor c = db.query(DATABASE_TABLE, ALL_KEYS,
				KEY_USERNAME + " = '' and " + KEY_TYPE + " = 5",
				null, null, null, KEY_CREATED_TIME + " desc",
				"48"); // limit 48

		
		// get photos
		ArrayList<Photo> photos = getPhotoArrayListFromCursor(c);
		
		// close
		c.close();
		
		// return
		return photos;
	}	
	
	/**
	 * This matches the getNewsPhotos filter with no row limit, so rows past the newest 48 still
	 * count toward the maximum.
	 */
	public int getNewsPhotosLastUpdated()
	{
		// query
		Cursor c = db.rawQuery("select max(" + KEY_UPDATED_TIME + 
				") from " + DATABASE_TABLE + 
				" where " + KEY_USERNAME + " = '' and " + KEY_TYPE + " = 5", null);		
		
		// get result
		if (c.getCount() == 0 || !c.moveToFirst())
		{
			// close
			c.close();
			
			// there was no updated time
			return 0;
		}
		
		// close, return
		int lastUpdated = c.getInt(0);
		c.close();
		return lastUpdated;
	}		
	
	/**
	 * Returns at most the 160 newest type 1 rows for the user. Rows with a NULL id are included
	 * here, unlike in getUserPhotosLastUpdated, so local photos without an id still appear in the
	 * list.
	 */
	public ArrayList<Photo> getUserPhotos(String username)
	{
		// get cursor
		Cursor c = db.query(DATABASE_TABLE, ALL_KEYS,
				KEY_USERNAME + " = ? and " + KEY_TYPE + " = 1",
				new String[] { String.valueOf(username) }, null, null, KEY_CREATED_TIME + " desc",
				"160");
		
		// get photos
		ArrayList<Photo> photos = getPhotoArrayListFromCursor(c);
		
		// close
		c.close();
		
		// return
		return photos;
	}
	
	/**
	 * The extra "id is not null" condition keeps rows without an id from setting the maximum. The
	 * value therefore reflects only rows that carry an id.
	 */
	public int getUserPhotosLastUpdated(String username)
	{
		// query
		Cursor c = db.rawQuery("select max(" + KEY_UPDATED_TIME + 
				") from " + DATABASE_TABLE + 
				" where " + KEY_USERNAME + " = ? and " + 
				KEY_TYPE + " = 1 and " + KEY_ID + " is not null", new String[] { String.valueOf(username) });		
		
		// get result
		if (c.getCount() == 0 || !c.moveToFirst())
		{
			// close
			c.close();
			
			// there was no updated time
			return 0;
		}
		
		// close, return
		int lastUpdated = c.getInt(0);
		c.close();
		return lastUpdated;
	}	
	
	/**
	 * Returns at most the 80 newest type 2 rows for the user, newest first by created_time.
	 */
	public ArrayList<Photo> getFriendPhotos(String username)
	{
		// get cursor
		Cursor c = db.query(DATABASE_TABLE, ALL_KEYS,
				KEY_USERNAME + " = ? and " + KEY_TYPE + " = 2",
				new String[] { String.valueOf(username) }, null, null, KEY_CREATED_TIME + " desc",
				"80");
		
		// get photos
		ArrayList<Photo> photos = getPhotoArrayListFromCursor(c);
		
		// close
		c.close();
		
		// return
		return photos;
	}
	
	/**
	 * This uses the same username and type 2 filter as getFriendPhotos, but it does not exclude
	 * NULL ids the way the type 1 variant does.
	 */
	public int getFriendPhotosLastUpdated(String username)
	{
		// query
		Cursor c = db.rawQuery("select max(" + KEY_UPDATED_TIME + 
				") from " + DATABASE_TABLE + 
				" where " + KEY_USERNAME + " = ? and " + 
				KEY_TYPE + " = 2", new String[] { String.valueOf(username) });		
		
		// get result
		if (c.getCount() == 0 || !c.moveToFirst())
		{
			// close
			c.close();
			
			// there was no updated time
			return 0;
		}
		
		// close, return
		int lastUpdated = c.getInt(0);
		c.close();
		return lastUpdated;
	}	
	
	/**
	 * Returns at most the 80 newest type 3 rows for the user, newest first by created_time.
	 */
	public ArrayList<Photo> getTagPhotos(String username)
	{
		// get cursor
		Cursor c = db.query(DATABASE_TABLE, ALL_KEYS,
				KEY_USERNAME + " = ? and " + KEY_TYPE + " = 3",
				new String[] { String.valueOf(username) }, null, null, KEY_CREATED_TIME + " desc",
				"80");
		
		// get photos
		ArrayList<Photo> photos = getPhotoArrayListFromCursor(c);
		
		// close
		c.close();
		
		// return
		return photos;
	}
	
	/**
	 * This uses the same username and type 3 filter as getTagPhotos, with no row limit.
	 */
	public int getTagPhotosLastUpdated(String username)
	{
		// query
		Cursor c = db.rawQuery("select max(" + KEY_UPDATED_TIME + 
				") from " + DATABASE_TABLE + 
				" where " + KEY_USERNAME + " = ? and " + 
				KEY_TYPE + " = 3", new String[] { String.valueOf(username) });		
		
		// get result
		if (c.getCount() == 0 || !c.moveToFirst())
		{
			// close
			c.close();
			
			// there was no updated time
			return 0;
		}
		
		// close, return
		int lastUpdated = c.getInt(0);
		c.close();
		return lastUpdated;
	}		

	/**
	 * distinct is true, but the projection includes the unique row_index, so no rows are merged.
	 * With no ORDER BY, rows come back in whatever order SQLite yields them. Every type for the
	 * user is included.
	 */
	public ArrayList<Photo> getUnUploadedPhotos(String username)
	{
		// get cursor
		Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS,
				KEY_USERNAME + " = ? and " + KEY_ID + " IS NULL",
				new String[] { String.valueOf(username) }, null, null, null, null);
		
		// get photos
		ArrayList<Photo> photos = getPhotoArrayListFromCursor(c);
		
		// close
		c.close();
		
		// return
		return photos;
	}	

	//-----------------------------------------------------------------------------
	// Get single Photo
	//-----------------------------------------------------------------------------
	// Return a Photo from a row in the database.
	public Photo getPhoto(long rowIndex) throws SQLException 
	{	
		// rowIndex is a long, so putting it directly into the selection text only ever inserts
		// digits. android.database.SQLException is unchecked, so callers are not forced to handle
		// the not-found case.
		Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS,
				KEY_ROW_INDEX + " = " + rowIndex,
				null, null, null, null, null);
			
		// If it successfully read a Photo from a row in the database:
		if((c.getCount() != 0) && c.moveToFirst())
		{
			// Return a Photo object with this data.
			Photo photo = getPhotoFromCursorRow(c);
			c.close();
			return photo;
		}
		
		// close cursor and throw an exception.
		c.close();
		throw new SQLException("No photo found for row: " + rowIndex);
	}
	
	// Return a Photo from a row in the database.
	public Photo getPhotoById(String id) throws SQLException 
	{	
		// id is indexed but not unique on its own. When the same id exists under several usernames
		// or types, this returns the first row SQLite yields, and nothing orders them. A null id
		// becomes the text "null", and "= ?" never matches a NULL column, so rows without an id
		// cannot be found here.
		Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS,
				KEY_ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null, null);
			
		// If it successfully read a Photo from a row in the database:
		if((c.getCount() != 0) && c.moveToFirst())
		{
			// Return a Photo object with this data.
			Photo photo = getPhotoFromCursorRow(c);
			c.close();
			return photo;
		}
		
		// close cursor and throw an exception.
		c.close();
		throw new SQLException("No photo found for id: " + id);
	}	
	
	//-----------------------------------------------------------------------------
	// Insert single Photo
	//-----------------------------------------------------------------------------
	public long insertPhoto(Photo p)
	{
		// get contentvalues
		ContentValues values = getContentValuesFromPhoto(p);
		// Returns the new row_index, or -1 if the insert fails. It fails, for example, when a
		// non-NULL id already exists for the same username and type, which the unique index
		// rejects.
		return db.insert(DATABASE_TABLE, null, values);
	}
	
	//-----------------------------------------------------------------------------
	// Update single Photo
	//-----------------------------------------------------------------------------
	
	public boolean updatePhoto(long rowIndex, Photo p)
	{
		// get contentvalues
		ContentValues values = getContentValuesFromPhoto(p);
		// Returns true if at least one row changed; row_index is unique, so at most one row
		// matches. The id from p is written too, so giving p a non-empty id takes the row out of
		// getUnUploadedPhotos.
		return db.update(DATABASE_TABLE, values,
				KEY_ROW_INDEX + " = " + rowIndex, null) > 0;
	}
	
	public boolean updatePhotoById(String id, Photo p)
	{
		// get contentvalues
		ContentValues values = getContentValuesFromPhoto(p);
		// Every row with this id, across all usernames and types, is overwritten with the full
		// values of p, including username and type. If that would leave two rows sharing one
		// (username,type,id), the unique index makes the update fail.
		return db.update(DATABASE_TABLE, values,
				KEY_ID + " = ?", new String[] { String.valueOf(id) }) > 0;
	}	
	
	//-----------------------------------------------------------------------------
	// Delete single Photo
	//-----------------------------------------------------------------------------	
	
	public boolean deletePhoto(long rowIndex) 
	{
	    // rowIndex is a long, so it can be placed directly into the where text. Returns true only
	    // when a row was actually removed.
	    return db.delete(DATABASE_TABLE, KEY_ROW_INDEX + "=" + rowIndex, null) > 0;
	}	
	
	public boolean deletePhotoById(String id) 
	{
	    // Removes every row with this id across all usernames and types, and returns true if any
	    // row was removed. A null id becomes the text "null", so it never matches the NULL ids of
	    // rows that have no id.
	    return db.delete(DATABASE_TABLE, KEY_ID + " = ?", new String[] { String.valueOf(id) }) > 0;
	}	
}
