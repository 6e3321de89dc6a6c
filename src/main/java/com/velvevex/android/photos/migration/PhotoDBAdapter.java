/*
 * Maps rows of an existing SQLite photo table to LegacyPhoto objects and back. The constructor
 * only builds the open helper. open() must run before any other method, because every query, write
 * and transaction call goes through the db field it sets, and close() releases that handle. Reads
 * pass ALL_KEYS as the projection so that getPhotoFromCursorRow can read each column by its COL_*
 * position, and writes build their values through getContentValuesFromPhoto. Each category getter
 * selects one fixed type value (1 user, 2 friend, 3 tag, 4 popular, 5 news), together with the
 * given username or, for popular and news, an empty one; it sorts newest created_time first and
 * caps the count, while a companion LastUpdated method returns max(updated_time) over a similar
 * filter, or 0.
 */
package com.velvevex.android.photos.migration;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDBAdapter {
    private static final String TAG = "PhotoDBAdapter";  
    public static final String DATABASE_NAME = "photo.db";
    /**
     * Passed to the helper. When the file on disk has a lower version, SQLiteOpenHelper calls the
     * empty onUpgrade and then stamps this number, so the existing table layout must already match
     * the COL_* positions.
     */
    private static final int DATABASE_VERSION = 43;
	/**
	 * Cap on the rows getFriendPhotos returns; the string copy exists because SQLiteDatabase.query
	 * takes its limit argument as text.
	 */
	public static final int MAX_FRIENDS_PHOTOS = 80;
    public static final String STRING_MAX_FRIENDS_PHOTOS = Integer.toString(MAX_FRIENDS_PHOTOS);
	
	/**
	 * Table and column names used in every selection, projection and ContentValues key below.
	 */
	public static final String DATABASE_TABLE = "photo";
    public static final String KEY_ROW_INDEX = "row_index";
    public static final String KEY_ID = "id";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_TYPE = "type";
    public static final String KEY_SHARE = "share";
    public static final String KEY_SOURCE_URL = "source_url";
    public static final String KEY_SOURCE_SITE = "source_site";
    public static final String KEY_SOURCE_USERNAME = "source_username";
    public static final String KEY_SOURCE_PHOTO_URL = "source_photo_url";
    public static final String KEY_SCORE = "score";
    public static final String KEY_TITLE = "title"; 
    public static final String KEY_THM_URL = "thm_url";
    public static final String KEY_LRG_URL = "lrg_url";
    public static final String KEY_ORI_PATH = "ori_path";
    public static final String KEY_POST_ID = "post_id";
    public static final String KEY_POST_TYPE = "post_type";
    public static final String KEY_POST_TEXT = "post_text";
    public static final String KEY_POST_SOURCE_SITE = "post_source_site";
    public static final String KEY_POST_SOURCE_USERNAME = "post_source_username";
    public static final String KEY_POST_SOURCE_PHOTO_URL = "post_source_photo_url";
    public static final String KEY_PLACE_ID = "place_id";
    public static final String KEY_PLACE_JSON = "place_json";
    public static final String KEY_COMMENTS_JSON = "comments_json";
    public static final String KEY_LIKES = "likes";
    public static final String KEY_META_JSON = "meta_json";
    public static final String KEY_CREATED_TIME = "created_time";
    public static final String KEY_UPDATED_TIME = "updated_time";
    public static final String KEY_STATUS = "status";
    public static final String KEY_FILTER_TYPE = "filter_type";
    public static final String KEY_POST_TO = "post_to";
    /**
     * Positions in the ALL_KEYS projection, not in the table itself; a cursor's columns follow the
     * projection order, so each value here must equal the index of its key in ALL_KEYS, or
     * getPhotoFromCursorRow reads the wrong column.
     */
    public static final int COL_ROW_INDEX = 0;
    public static final int COL_ID = 1;
    public static final int COL_USERNAME = 2;
    public static final int COL_TYPE = 3;
    public static final int COL_SHARE = 4;
    public static final int COL_SCORE = 5;
    public static final int COL_TITLE = 6;
    public static final int COL_THM_URL = 7;
    public static final int COL_LRG_URL = 8;
    public static final int COL_ORI_PATH = 9;
    public static final int COL_SOURCE_URL = 10;
    public static final int COL_SOURCE_SITE = 11;
    public static final int COL_SOURCE_USERNAME = 12;
    public static final int COL_SOURCE_PHOTO_URL = 13;
    public static final int COL_POST_ID = 14;
    public static final int COL_POST_TYPE = 15;
    public static final int COL_POST_TEXT = 16;
    public static final int COL_POST_SOURCE_SITE = 17;
    public static final int COL_POST_SOURCE_USERNAME = 18;
    public static final int COL_POST_SOURCE_PHOTO_URL = 19;
    public static final int COL_PLACE_ID = 20;
    public static final int COL_PLACE_JSON = 21;
    public static final int COL_COMMENTS_JSON = 22;
    public static final int COL_LIKES = 23;
    public static final int COL_META_JSON = 24;
    public static final int COL_CREATED_TIME = 25;
    public static final int COL_UPDATED_TIME = 26;
    public static final int COL_STATUS = 27;
    public static final int COL_FILTER_TYPE = 28;
    public static final int COL_POST_TO = 29;

    /**
     * Projection for every full-row query; for example KEY_SCORE sits at index 5, which is
     * COL_SCORE, and KEY_SOURCE_URL at index 10, which is COL_SOURCE_URL.
     */
    public static final String[] ALL_KEYS = {
        KEY_ROW_INDEX, KEY_ID, KEY_USERNAME, KEY_TYPE, KEY_SHARE, KEY_SCORE, KEY_TITLE,
        KEY_THM_URL, KEY_LRG_URL, KEY_ORI_PATH, KEY_SOURCE_URL, KEY_SOURCE_SITE, KEY_SOURCE_USERNAME,
        KEY_SOURCE_PHOTO_URL, KEY_POST_ID, KEY_POST_TYPE, KEY_POST_TEXT, KEY_POST_SOURCE_SITE, KEY_POST_SOURCE_USERNAME,
        KEY_POST_SOURCE_PHOTO_URL, KEY_PLACE_ID, KEY_PLACE_JSON, KEY_COMMENTS_JSON, 
        KEY_LIKES, KEY_META_JSON, KEY_CREATED_TIME, KEY_UPDATED_TIME, KEY_STATUS, KEY_FILTER_TYPE,
        KEY_POST_TO 
     };

    private static final String DATABASE_CREATE =
	    "create table " + DATABASE_TABLE + " (" 
    		+ KEY_ROW_INDEX + " integer primary key autoincrement,"    		
		    + KEY_ID + " varchar(50) null,"
		    + KEY_USERNAME + " varchar(50),"	
		    + KEY_TYPE + " integer,"
		    + KEY_SHARE + " integer,"
		    + KEY_SCORE + " integer,"
		    + KEY_TITLE + " varchar(1000),"
		    + KEY_THM_URL + " varchar(500),"
		    + KEY_LRG_URL + " varchar(500),"
		    + KEY_ORI_PATH + " varchar(500),"
		    + KEY_SOURCE_URL + " varchar(500),"
		    + KEY_SOURCE_SITE + " varchar(100),"
		    + KEY_SOURCE_USERNAME + " varchar(100),"
		    + KEY_SOURCE_PHOTO_URL + " varchar(500),"
		    + KEY_POST_ID + " varchar(50),"
		    + KEY_POST_TYPE + " integer,"
		    + KEY_POST_TEXT + " varchar(1000),"
		    + KEY_POST_SOURCE_SITE + " varchar(100),"
		    + KEY_POST_SOURCE_USERNAME + " varchar(100),"
		    + KEY_POST_SOURCE_PHOTO_URL + " varchar(500),"
		    + KEY_PLACE_ID + " varchar(50),"
		    + KEY_PLACE_JSON + " text,"
		    + KEY_COMMENTS_JSON + " text,"
		    + KEY_LIKES + " integer,"		    
		    + KEY_META_JSON + " text,"
		    + KEY_CREATED_TIME + " integer,"
		    + KEY_UPDATED_TIME + " integer,"
		    + KEY_STATUS + " integer,"
		    + KEY_FILTER_TYPE + " integer,"
		    + KEY_POST_TO + " varchar(1000)"
		    +");create index idx_id on " + DATABASE_TABLE + " (" + KEY_ID + ");"
		    + "create unique index idx_user_type_id on " + DATABASE_TABLE + " (" + KEY_USERNAME + "," + KEY_TYPE + "," + KEY_ID + ");"
		    + "create index idx_user_type_created on " + DATABASE_TABLE + " (" + KEY_USERNAME + "," + KEY_TYPE + "," + KEY_CREATED_TIME + ");";
		    

    /**
     * Kept only so getContext can hand it back; the helper receives it at construction.
     */
    private final Context context; 
    private myDbHelper dbHelper;
    /**
     * Null until open() runs, so calling any query, write or close() first throws a
     * NullPointerException.
     */
    private SQLiteDatabase db;

    public PhotoDBAdapter(Context _context) {
        this.context = _context;
        // Building the helper does not touch the file; the database is opened lazily by open().
        dbHelper = new myDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    public PhotoDBAdapter open() throws SQLException {
        // getReadableDatabase normally returns a writable handle and falls back to read-only only
        // when the disk cannot be written, so insert, update and delete all rely on this same
        // handle.
        db = dbHelper.getReadableDatabase();
        return this;        
    }
    
    public void close() {
        db.close();
    }
    
    /**
     * Starts a transaction on the shared handle; writes made through this adapter, or through
     * getDb(), until commitTransaction are grouped into it.
     */
    public void beginTransaction() {
		db.beginTransaction();
	}
	
	public void commitTransaction() {
		// Marking success before endTransaction is what makes endTransaction commit; without it
		// the grouped writes would be rolled back.
		db.setTransactionSuccessful();		
		db.endTransaction();
	}
    
	//---builds a photo from the current cursor row---
    private LegacyPhoto getPhotoFromCursorRow(Cursor c) {
        int row_index = c.getInt(COL_ROW_INDEX);
        String id = c.getString(COL_ID);
        String username = c.getString(COL_USERNAME);
        int type = c.getInt(COL_TYPE);
        int share = c.getInt(COL_SHARE);
        int score = c.getInt(COL_SCORE);
        String title = c.getString(COL_TITLE);
        String thm_url = c.getString(COL_THM_URL);
        String lrg_url = c.getString(COL_LRG_URL);
        String ori_path = c.getString(COL_ORI_PATH);
        String source_url = c.getString(COL_SOURCE_URL);
        String source_site = c.getString(COL_SOURCE_SITE);
        String source_username = c.getString(COL_SOURCE_USERNAME);
        String source_photo_url = c.getString(COL_SOURCE_PHOTO_URL);
        String post_id = c.getString(COL_POST_ID);
        int post_type = c.getInt(COL_POST_TYPE);
        String post_text = c.getString(COL_POST_TEXT);
        String post_source_site = c.getString(COL_POST_SOURCE_SITE);
        String post_source_username = c.getString(COL_POST_SOURCE_USERNAME);
        String post_source_photo_url = c.getString(COL_POST_SOURCE_PHOTO_URL);
        String place_id = c.getString(COL_PLACE_ID);
        // A NULL or empty stored value leaves place_json null, which undoes the empty string that
        // getContentValuesFromPhoto writes for a null placeJson. Malformed JSON is printed and
        // also left null, so one bad row does not stop the read.
        JSONObject place_json = null;
		try {
			String str = c.getString(COL_PLACE_JSON);
			if (str != null && str.length() > 0) {
				place_json = new JSONObject(str);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        // Comments and meta data stay raw strings here; only the place value is parsed.
        String comments_json = c.getString(COL_COMMENTS_JSON);
        int likes = c.getInt(COL_LIKES);        
        String meta_json = c.getString(COL_META_JSON);        
        long created_time = c.getLong(COL_CREATED_TIME);
        long updated_time = c.getLong(COL_UPDATED_TIME);
        int status = c.getInt(COL_STATUS);
        int filter_type = c.getInt(COL_FILTER_TYPE);
        String post_to = c.getString(COL_POST_TO);
        
        LegacyPhoto np = new LegacyPhoto(row_index, id, username, type, share, score, title, thm_url, lrg_url, ori_path,
                source_url, source_site, source_username, source_photo_url, 
                post_id, post_type, post_text, post_source_site, post_source_username, post_source_photo_url, 
                place_id, place_json, comments_json, likes,	meta_json, created_time, updated_time, status, 
                filter_type, post_to);            
        return np;
    }
    
    /**
     * An empty cursor gives an empty list, because moveToFirst returns false. Rows keep the
     * cursor's order, and the caller still owns and closes the cursor.
     */
    public ArrayList<LegacyPhoto> getPhotoArrayListFromCursor(Cursor c) {
        ArrayList<LegacyPhoto> photos = new ArrayList<LegacyPhoto>();
        
        if (c.moveToFirst()) {
            do {
            	LegacyPhoto np = getPhotoFromCursorRow(c);
                photos.add(np);

            } while (c.moveToNext());
        }
        return photos;
    }
	
	/**
	 * row_index is never put, so insert lets SQLite assign it and update leaves it unchanged. A
	 * null or empty id is stored as SQL NULL, for example an id of "" becomes NULL, which is what
	 * the "id IS NULL" queries and the "id is not null" filter in getUserPhotosLastUpdated rely
	 * on.
	 */
	public ContentValues getContentValuesFromPhoto(LegacyPhoto np) {
        ContentValues initialValues = new ContentValues();
        if (np.id != null && np.id.length() != 0) {
            initialValues.put(KEY_ID, np.id);                    
        } else {
            initialValues.putNull(KEY_ID);
        }
        initialValues.put(KEY_USERNAME, np.username);
        initialValues.put(KEY_TYPE, np.type);
        initialValues.put(KEY_SHARE, np.share);
        initialValues.put(KEY_SCORE, np.score);
        initialValues.put(KEY_TITLE, np.title);
        initialValues.put(KEY_THM_URL, np.thmUrl);
        initialValues.put(KEY_LRG_URL, np.getLargePhotoUrl());
        initialValues.put(KEY_ORI_PATH, np.getOriginalPhotoPath());
        initialValues.put(KEY_SOURCE_URL, np.sourceUrl);
        initialValues.put(KEY_SOURCE_SITE, np.sourceSite);
        initialValues.put(KEY_SOURCE_USERNAME, np.sourceUsername);
        initialValues.put(KEY_SOURCE_PHOTO_URL, np.sourcePhotoUrl);
        initialValues.put(KEY_POST_ID, np.postId);
        initialValues.put(KEY_POST_TYPE, np.postType);
        initialValues.put(KEY_POST_TEXT, np.postText);
        initialValues.put(KEY_POST_SOURCE_SITE, np.postSourceSite);
        initialValues.put(KEY_POST_SOURCE_USERNAME, np.postSourceUsername);
        initialValues.put(KEY_POST_SOURCE_PHOTO_URL, np.postSourcePhotoUrl);
        initialValues.put(KEY_PLACE_ID, np.placeId);
        // A null place is written as an empty string, not SQL NULL; getPhotoFromCursorRow turns it
        // back into null.
        initialValues.put(KEY_PLACE_JSON, np.placeJson == null ? "" : np.placeJson.toString());
        initialValues.put(KEY_COMMENTS_JSON, np.commentsJson);
        initialValues.put(KEY_LIKES, np.likes);        

        JSONObject metaJSON = np.getMetaJSON();
        // When the meta JSON is null the key is left out, so an insert leaves the column at its
        // default and an update keeps the old stored value instead of clearing it.
        if (metaJSON != null) {
            initialValues.put(KEY_META_JSON, metaJSON.toString());
        }

        initialValues.put(KEY_CREATED_TIME, np.createdTime);
        initialValues.put(KEY_UPDATED_TIME, np.updatedTime);
        initialValues.put(KEY_STATUS, np.status);
        initialValues.put(KEY_FILTER_TYPE, np.filterType);
        initialValues.put(KEY_POST_TO, np.postTo);
        return initialValues;
	}
	
    /**
     * Gathers the id of every row, across all users and types; rows with a NULL id add a single
     * null entry, because HashSet allows one null.
     */
    public HashSet<String> getExistingPhotoHashMap() {
    	HashSet<String> hash = new HashSet<String>();
    	
    	Cursor c = db.query(DATABASE_TABLE,
    			new String[]{KEY_ID}, null, null, null, null, null);
    	
    	if (c.moveToFirst()) {
    		do {
    			String id = c.getString(0);
    			hash.add(id);
    		} while (c.moveToNext());
    	}
    	
    	c.close();
    	
		return hash;    	
    }
	
    // ---retrieves all the photos of the user---
    public ArrayList<LegacyPhoto> getAllPhotos(String username) {
    	// All types for the user with no limit, newest created_time first. String.valueOf turns a
    	// null username into the text "null", so a null argument matches rows whose username is
    	// literally that text.
    	Cursor c = db.query(DATABASE_TABLE, ALL_KEYS, KEY_USERNAME + " = ?", new String[]{String.valueOf(username)}, null, null, KEY_CREATED_TIME + " desc");        
        ArrayList<LegacyPhoto> photos = getPhotoArrayListFromCursor(c);
        c.close();
        return photos;        
    }    
    
	//---return the last time the photos were updated---
    public int getAllPhotosLastUpdated(String username) {
    	// An aggregate without GROUP BY always returns one row, so the count check only guards;
    	// with no matching rows max() is NULL, which getInt reads as 0, so the result is 0 either
    	// way.
    	Cursor c = db.rawQuery("select max(updated_time) from " + DATABASE_TABLE + " where username = ?", new String[]{String.valueOf(username)});
    	if (c.getCount() == 0 || !c.moveToFirst()) {
    		c.close();
    		return 0;
    	} else {
    		int updated_time = c.getInt(0);
    		c.close(); 
    		return updated_time;
    	}
    }
    
    // maximum number of popular and news photos returned
	private static final String KEY_SHOWN_PHOTOS_SIZE = "48";    
    
    public ArrayList<LegacyPhoto> getPopularPhotos() {
        // Popular rows are those with an empty username and type 4; only the 48 newest by
        // created_time are returned.
        Cursor c =  db.query(DATABASE_TABLE, ALL_KEYS, KEY_USERNAME + " = '' and " + KEY_TYPE + " = 4", null, null, null, KEY_CREATED_TIME + " desc", KEY_SHOWN_PHOTOS_SIZE);
        ArrayList<LegacyPhoto> photos = getPhotoArrayListFromCursor(c);
        c.close();
        return photos;        
    }
    
    public int getPopularPhotosLastUpdated() {
    	// Same empty-username and type-4 filter as getPopularPhotos; no matching rows yields 0.
    	Cursor c = db.rawQuery("select max(updated_time) from " + DATABASE_TABLE + " where username = '' and " + KEY_TYPE + " = 4", null);
    	if (c.getCount() == 0 || !c.moveToFirst()) {
    		c.close();
    		return 0;
    	} else {
    		int updated_time = c.getInt(0);
    		c.close(); 
    		return updated_time;
    	}    	
    }

    public ArrayList<LegacyPhoto> getNewsPhotos() {
        // Same as getPopularPhotos but for type 5.
        Cursor c =  db.query(DATABASE_TABLE, ALL_KEYS, KEY_USERNAME + " = '' and " + KEY_TYPE + " = 5", null, null, null, KEY_CREATED_TIME + " desc", KEY_SHOWN_PHOTOS_SIZE);
        ArrayList<LegacyPhoto> photos = getPhotoArrayListFromCursor(c);
        c.close();
        return photos;        
    }
    
    public int getNewsPhotosLastUpdated() {
    	Cursor c = db.rawQuery("select max(updated_time) from " + DATABASE_TABLE + " where username = '' and " + KEY_TYPE + " = 5", null);
    	if (c.getCount() == 0 || !c.moveToFirst()) {
    		c.close();
    		return 0;
    	} else {
    		int updated_time = c.getInt(0);
    		c.close(); 
    		return updated_time;
    	}    	
    }    
    
    // ---retrieves the photos of the user---
    public ArrayList<LegacyPhoto> getUserPhotos(String username) {
        // Takes the 160 newest type-1 rows, then hands them to getUserPhotoArrayListFromCursor,
        // which reorders them.
        Cursor c =  db.query(DATABASE_TABLE, ALL_KEYS, KEY_USERNAME + " = ? and " + KEY_TYPE + " = 1", new String[]{String.valueOf(username)}, null, null, KEY_CREATED_TIME + " desc", "160");
        ArrayList<LegacyPhoto> photos = getUserPhotoArrayListFromCursor(c);
        c.close();
        return photos;        
    }
    
    // photos that are neither uploaded nor downloaded come first
    private ArrayList<LegacyPhoto> getUserPhotoArrayListFromCursor(Cursor c) {
        ArrayList<LegacyPhoto> photos = new ArrayList<LegacyPhoto>();
        ArrayList<LegacyPhoto> uploadedPhotos = new ArrayList<LegacyPhoto>();
        
        if (c.moveToFirst()) {
            do {
            	LegacyPhoto np = getPhotoFromCursorRow(c);
                if (np.isUploaded() || np.isDownloaded()) {
                	uploadedPhotos.add(np);
                } else {
                	photos.add(np);
                }
            } while (c.moveToNext());
        }
        photos.addAll(uploadedPhotos);
        return photos;
    }
    
    public LegacyPhoto getUserLastPhotos(String username) {
        // Orders by row_index, so this is the most recently inserted type-1 row, not the one with
        // the latest created_time; it returns null when the user has none.
        Cursor c =  db.query(DATABASE_TABLE, ALL_KEYS, KEY_USERNAME + " = ? and " + KEY_TYPE + " = 1", new String[]{String.valueOf(username)}, null, null, KEY_ROW_INDEX + " desc", "1");
        LegacyPhoto result = null;
        if (c.moveToFirst()) {
        	result = getPhotoFromCursorRow(c);
        }
        c.close();
        return result;
    }
    
	//---return the last time the photos were updated---
    public int getUserPhotosLastUpdated(String username) {
    	// Only rows with a non-null id count, so local rows that were never given an id do not
    	// move this timestamp.
    	Cursor c = db.rawQuery("select max(updated_time) from " + DATABASE_TABLE + " where username = ? and " + KEY_TYPE + " = 1" + " and " + KEY_ID + " is not null", new String[]{String.valueOf(username)});
    	if (c.getCount() == 0 || !c.moveToFirst()) {
    		c.close();
    		return 0;
    	} else {
    		int updated_time = c.getInt(0);
    		c.close(); 
    		return updated_time;
    	}
    }
    
    public ArrayList<LegacyPhoto> getFriendPhotos(String username) {
        // Type-2 rows for the user, newest first, capped at MAX_FRIENDS_PHOTOS.
        Cursor c =  db.query(DATABASE_TABLE, ALL_KEYS, KEY_USERNAME + " = ? and " + KEY_TYPE + " = 2", new String[]{String.valueOf(username)}, null, null, KEY_CREATED_TIME + " desc", STRING_MAX_FRIENDS_PHOTOS);
        ArrayList<LegacyPhoto> photos = getPhotoArrayListFromCursor(c);
        c.close();
        return photos;        
    }	

	//---return the last time the friend photos were updated---
    public int getFriendPhotosLastUpdated(String username) {
    	Cursor c = db.rawQuery("select max(updated_time) from " + DATABASE_TABLE + " where username = ? and " + KEY_TYPE + " = 2", new String[]{String.valueOf(username)});
    	if (c.getCount() == 0 || !c.moveToFirst()) {
    		c.close();
    		return 0;
    	} else {
    		int updated_time = c.getInt(0);
    		c.close(); 
    		return updated_time;
    	}
    }
    
    public ArrayList<LegacyPhoto> getTagPhotos(String username) {
        // Type-3 rows for the user, newest first, capped at 80 by a literal limit.
        Cursor c =  db.query(DATABASE_TABLE, ALL_KEYS, KEY_USERNAME + " = ? and " + KEY_TYPE + " = 3", new String[]{String.valueOf(username)}, null, null, KEY_CREATED_TIME + " desc", "80");
        ArrayList<LegacyPhoto> photos = getPhotoArrayListFromCursor(c);
        c.close();
        return photos;        
    }
    
	//---return the last time the tag photos were updated---
    public int getTagPhotosLastUpdated(String username) {
    	Cursor c = db.rawQuery("select max(updated_time) from " + DATABASE_TABLE + " where username = ? and " + KEY_TYPE + " = 3", new String[]{String.valueOf(username)});
    	if (c.getCount() == 0 || !c.moveToFirst()) {
    		c.close();
    		return 0;
    	} else {
    		int updated_time = c.getInt(0);
    		c.close(); 
    		return updated_time;
    	}
    }
    
    public ArrayList<LegacyPhoto> getUnUploadedPhotos(String username) {
    	// Any type for the user, but only rows whose id is NULL; of those it keeps the ones whose
    	// isFiltered() returns true. The row order is whatever SQLite returns, since no orderBy is
    	// given.
    	Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, KEY_USERNAME + " = ? and " + KEY_ID + " IS NULL", new String[]{String.valueOf(username)}, null, null, null, null);
        ArrayList<LegacyPhoto> photos = getPhotoArrayListFromCursor(c);
        c.close(); 

        ArrayList<LegacyPhoto> filteredPhotos = new ArrayList<LegacyPhoto>();
    	
        for (LegacyPhoto np : photos) {
        	if (np.isFiltered()) filteredPhotos.add(np);
        }
        return filteredPhotos;
    }
    
    public LinkedList<LegacyPhoto> getUnFilteredPhotos(String username) {
    	// Same query as getUnUploadedPhotos; the two differ only in keeping rows for which
    	// isUnFiltered() returns true, and in returning a LinkedList.
    	Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, KEY_USERNAME + " = ? and " + KEY_ID + " IS NULL", new String[]{String.valueOf(username)}, null, null, null, null);
        ArrayList<LegacyPhoto> photos = getPhotoArrayListFromCursor(c);
        c.close(); 
        LinkedList<LegacyPhoto> unfilteredPhotos = new LinkedList<LegacyPhoto>();        
        for (LegacyPhoto np : photos) {
        	if (np.isUnFiltered()) unfilteredPhotos.add(np);
        }
        return unfilteredPhotos;
    }
    
    //---retrieves a particular photo---
    public LegacyPhoto getPhoto(long row_index) throws SQLException {
        // row_index is a long, so concatenating it gives a plain number literal. A missing row
        // throws SQLException, unlike getUserLastPhotos, which returns null.
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, KEY_ROW_INDEX + " = " + row_index, null, null, null, null, null);
        if ((c.getCount() == 0 || !c.moveToFirst())) {
            c.close();
            throw new SQLException("No photo found for row: "+row_index);
        } else {
        	LegacyPhoto np = getPhotoFromCursorRow(c);
        	c.close();        	
        	return np;            
        }        
    }
    
    public LegacyPhoto getPhotoById(String id) throws SQLException {
        // If several rows share the id, only the first one the cursor yields is returned, and with
        // no orderBy that choice is not fixed. A null id becomes the text "null".
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, KEY_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null, null);
        if ((c.getCount() == 0 || !c.moveToFirst())) {
            c.close();
            throw new SQLException("No photo found for id: "+id);
        } else {
        	LegacyPhoto np = getPhotoFromCursorRow(c);
        	c.close();        	
        	return np;            
        }        
    }	
    
    //---inserts a photo---
    public long insertPhoto(LegacyPhoto photo) {
        ContentValues initialValues = getContentValuesFromPhoto(photo);
        // Returns the new row_index that SQLite assigns, or -1 when the insert fails, as
        // SQLiteDatabase.insert does.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }
    
    
    //---updates a photo---
    public boolean updatePhoto(long row_index, LegacyPhoto np) {
        ContentValues args = getContentValuesFromPhoto(np);
        // Overwrites every mapped column of the row except meta_json when the photo's meta is
        // null; true when at least one row changed.
        return db.update(DATABASE_TABLE, args, KEY_ROW_INDEX + " = " + row_index, null) > 0;
    }        
    
    //---updates a photo---
    public boolean updatePhotoById(String id, LegacyPhoto np) {
        ContentValues args = getContentValuesFromPhoto(np);
        // Every row with this id is overwritten with the same values, so when an id appears under
        // several usernames or types they all receive this photo's username and type.
        return db.update(DATABASE_TABLE, args, KEY_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }        
    
    //---deletes a particular photo---
    public boolean deletePhoto(long row_index) {
		// True when a row was removed; false for an unknown row_index.
		return db.delete(DATABASE_TABLE, KEY_ROW_INDEX + "=" + row_index, null) > 0;
    }

    //---deletes a particular photo---
    public boolean deletePhotoById(String id) {
		return db.delete(DATABASE_TABLE, KEY_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }
    
    public int deleteFriendsPhotosOlderThan(String username, int timestamp) {
    	// Removes only type-2 rows of the user that are strictly older than the timestamp, so a
    	// row created exactly at the timestamp is kept; returns how many rows were deleted.
    	return db.delete(DATABASE_TABLE, KEY_USERNAME + " = ? and " + KEY_TYPE + " = 2" + " AND " + KEY_CREATED_TIME + " < '" + timestamp + "'", new String[]{String.valueOf(username)});
    }
    
    public int deletePopularPhotosOlderThan(int timestamp) {
    	// No username filter: type-4 rows of every username older than the timestamp are removed.
    	return db.delete(DATABASE_TABLE, KEY_TYPE + " = 4" + " AND " + KEY_CREATED_TIME + " < '" + timestamp + "'", null);
    }    
    
    public int deleteNewsPhotosOlderThan(int timestamp) {
    	// Same as deletePopularPhotosOlderThan but for type 5.
    	return db.delete(DATABASE_TABLE, KEY_TYPE + " = 5" + " AND " + KEY_CREATED_TIME + " < '" + timestamp + "'", null);
    }
    
    /**
     * Returns the shared handle, which is null before open(); statements run on it take part in
     * any transaction begun through beginTransaction.
     */
    public SQLiteDatabase getDb() {
		return db;
	}
    
	public Context getContext() {
		return context;
	}
    
    // opens the existing legacy database; schema creation and upgrades are not handled here
    private static class myDbHelper extends SQLiteOpenHelper {
        public myDbHelper(Context context, String name, 
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * With no file on disk, SQLiteOpenHelper creates an empty database and this hook adds
         * nothing to it, so later queries on the photo table fail with an SQLite error.
         */
        @Override
        public void onCreate(SQLiteDatabase _db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
        }
        
    }
}
