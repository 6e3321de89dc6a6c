/*
 * Holds one photo record for migration, filled either from a server JSON object or from stored
 * column values, and turns it back into upload JSON. A bit-flag status word tracks upload,
 * download and filter state. A metadata JSON object carries extra keys, among them the original
 * file name. File paths for the user's own photos are built from that stored name, which is
 * derived from the large URL and saved on first need, so a path lookup can change metaJSON.
 * Large-photo lookups prefer a processed local file, then a temp file, then a name generated from
 * the large URL.
 */
package com.velvevex.android.photos.migration;

import android.graphics.Bitmap;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacyPhoto implements PhotoSource, GLPhoto {
	private static final String TAG = "Photo";

	public static final String STRING_EMPTY = "";
	/**
	 * getLargePhotoUrl requires this prefix; any other scheme, including https, yields the empty
	 * string there.
	 */
	private static final String STRING_HTTP = "http://";

	public static final String STRING_ID = "id";
	public static final String STRING_USERNAME = "username";
	public static final String STRING_TITLE = "title";
	public static final String STRING_THU_URL = "thm_url";
	public static final String STRING_LRG_URL = "lrg_url";
	public static final String STRING_URL = "url";
	public static final String STRING_SITE = "site";
	public static final String STRING_TEXT = "text";
	public static final String STRING_PHOTO_URL = "photo_url";
	public static final String STRING_PLACE = "place";
	public static final String STRING_LIKES = "likes";
	public static final String STRING_CREATED_TIME = "created_time";
	public static final String STRING_UPDATED_TIME = "updated_time";
	public static final String STRING_SCORE = "score";
	public static final String STRING_POST = "post";
	public static final String STRING_SOURCE = "source";
	public static final String STRING_COMMENTS = "comments";

	public static final String STRING_META = "meta";
	public static final String STRING_SHARE = "share";

	public static final String STRING_API_UPLOAD = "upload";

	public static final String JSON_PHOTO = "photo";

	/**
	 * Keys written by toUploadJSON; they differ from the parse keys, e.g. share is read from
	 * "share" but written as "privacy".
	 */
	public static final String PHOTO_JSON_PRIVACY = "privacy";
	public static final String PHOTO_JSON_TITLE = "title";
	public static final String PHOTO_JSON_CREATED_TIME = "createdTime";
	public static final String PHOTO_JSON_FOURSQUARE = "foursquare";
	public static final String PHOTO_JSON_META = "meta";
	public static final String PHOTO_JSON_FILTER = "filter";
	public static final String PHOTO_JSON_POST_TO = "postTo";

	public static final String STRING_PHOTO_JSON = "photoJSON";
	public static final String STRING_PHOTO_FILE = "photoFile";
	public static final String STRING_PHOTO_FILE_MIME = "image/jpeg";

	/**
	 * Passed as both the width and the height bound when processPhoto builds the thumbnail.
	 */
	public static final int MAX_THM_SIZE = 128;
	public static final int MAX_LRG_SIZE = 720;
	public static final int JPEG_HIGH_QUALITY = 90;
	public static final int JPEG_PERFECT_QUALITY = 100;

	// Status Flags
	public static final int STATUS_ACTIVE = 1;
	/**
	 * Each status value is a distinct bit, so several can be set in status at once; e.g.
	 * ACTIVE|UPLOADED is 3.
	 */
	public static final int STATUS_UPLOADED = 2;
	public static final int STATUS_DOWNLOADED = 4;
	public static final int STATUS_UNSYNCED = 8;
	public static final int STATUS_FILTERED = 16;

	// Share attribute
	public static final int SHARE_UNLISTED = 0;
	public static final int SHARE_PUBLIC = 1;

	// Photo types
	public static final int TYPE_PLACE = 6;
	public static final int TYPE_NEWS = 5;
	public static final int TYPE_POPULAR = 4;
	public static final int TYPE_TAG = 3;
	public static final int TYPE_FRIENDS = 2;
	public static final int TYPE_MINE = 1;

	public static final int POST_TWEET = 1;

	public static final int CROP = 4;
	public static final int FILTER_ANSEL = 13;
	public static final int FILTER_BOXY = 12;
	public static final int FILTER_BW = 2;
	public static final int FILTER_COLOUR_BALANCE = 1;
	public static final int FILTER_GEORGIA = 18;
	public static final int FILTER_CYANO = 4;
	public static final int FILTER_DOTTY = 11;
	public static final int FILTER_FISHEYE = 9;
	public static final int FILTER_HDR = 16;
	public static final int FILTER_TESTINO = 14;
	public static final int FILTER_VINTAGE = 10;
	public static final int FILTER_WARHOL = 15;
	public static final int FILTER_NONE = 0;
	public static final int FILTER_LOMO_XPRO_GREENSCALE = 8;
	public static final int FILTER_LOMO_REDSCALE = 7;
	public static final int FILTER_LOMO = 6;
	public static final int FILTER_SEPIA = 3;
	public static final int FILTER_RETRO = 5;
	public static final int FILTER_POSTERISE = 17;
	public static final int FILTER_SAHARA = 19;

	public static final int TRANSFORM_FLIP = 0;
	public static final int TRANSFORM_ROTATE_90 = 1;
	public static final int TRANSFORM_ROTATE_180 = 2;
	public static final int TRANSFORM_ROTATE_270 = 3;

	public static final String META_JSON_TRANSFORMS = "Transforms";
	public static final String META_JSON_CROP = "CropRect";
	public static final String META_JSON_TOP = "top";
	public static final String META_JSON_BOTTOM = "bottom";
	public static final String META_JSON_LEFT = "left";
	public static final String META_JSON_RIGHT = "right";
	public static final String META_JSON_CAMERA_TYPE = "CameraType";
	public static final String META_JSON_CAMERA_TYPE_FRONT = "Front";
	public static final String META_JSON_CAMERA_TYPE_REAR = "Rear";
	public static final String META_JSON_CAMERA_TYPE_UNKNOWN = "Unknown";
	public static final String META_JSON_DEVICE_INFO = "DeviceInfo";
	public static final String META_JSON_VERSION_NAME = "VersionName";
	public static final String META_JSON_IMPORTED_PHOTO = "ImportedPhoto";
	public static final String META_JSON_CORRUPT_CHECK = "CorruptCheck";
	public static final String META_JSON_LATITUDE = "Latitude";
	public static final String META_JSON_LONGITUDE = "Longitude";
	public static final String META_JSON_ORIGINAL_FILE_NAME = "OriFileName";

	public int rowIndex = 0;
	public String id = STRING_EMPTY;
	public String username = STRING_EMPTY;
	public int type = 0;
	public int share = SHARE_UNLISTED;
	public int score = 0;
	public String title = STRING_EMPTY;
	public String thmUrl = STRING_EMPTY;
	/**
	 * For records built by processPhoto this holds a local file path rather than a URL.
	 */
	private String lrgUrl = STRING_EMPTY;
	@Deprecated
	public String oriPath = STRING_EMPTY;

	// Source
	public String sourceUrl = STRING_EMPTY;
	public String sourceSite = STRING_EMPTY;
	public String sourceUsername = STRING_EMPTY;
	public String sourcePhotoUrl = STRING_EMPTY;

	// Post
	public String postId = STRING_EMPTY;
	public int postType = 0;
	public String postText = STRING_EMPTY;
	public String postSourceSite = STRING_EMPTY;
	public String postSourceUsername = STRING_EMPTY;
	public String postSourcePhotoUrl = STRING_EMPTY;

	// Place
	public String placeId = STRING_EMPTY;
	/**
	 * May be null; getPlace and toUploadJSON treat null as no place.
	 */
	public JSONObject placeJson;

	public String commentsJson = STRING_EMPTY;

	public int likes = 0;
	/**
	 * Stays null unless non-empty metadata is supplied or setOriginalFileName creates it.
	 */
	private JSONObject metaJSON = null;

	public long createdTime = 0;
	public long updatedTime = 0;

	/**
	 * Starts with only the ACTIVE bit set.
	 */
	public int status = STATUS_ACTIVE;
	public int filterType = FILTER_NONE;
	public String postTo = STRING_EMPTY;

	/**
	 * Timestamps are whole seconds since the epoch, and a new photo starts with updatedTime equal
	 * to createdTime.
	 */
	public LegacyPhoto() {
		createdTime = System.currentTimeMillis() / 1000;
		updatedTime = createdTime;
	}

	/**
	 * Rebuilds a record from stored values; the metadata arrives as text and is parsed here.
	 */
	LegacyPhoto(int _rowIndex, String _id, String _username, int _type, int _share, int _score, String _title,
		String _wthUrl, String _lrgUrl, String _oriPath, String _sourceUrl, String _sourceSite,
		String _sourceUsername, String _sourcePhotoUrl, String _postId, int _postType, String _postText,
		String _postSourceSite, String _postSourceUsername, String _postSourcePhotoUrl, String _placeId,
		JSONObject _placeJson, String _commentsJson, int _likes, String _metaJson, long _createdTime,
		long _updatedTime, int _status, int filterType, String _postTo) {
		rowIndex = _rowIndex;
		id = _id;
		username = _username;
		type = _type;
		share = _share;
		score = _score;
		title = _title;
		thmUrl = _wthUrl;
		lrgUrl = _lrgUrl;
		sourceUrl = _sourceUrl;
		sourceSite = _sourceSite;
		sourceUsername = _sourceUsername;
		sourcePhotoUrl = _sourcePhotoUrl;
		postId = _postId;
		postType = _postType;
		postText = _postText;
		postSourceSite = _postSourceSite;
		postSourceUsername = _postSourceUsername;
		postSourcePhotoUrl = _postSourcePhotoUrl;
		placeId = _placeId;
		placeJson = _placeJson;
		commentsJson = _commentsJson;
		likes = _likes;

		// Null or empty text leaves metaJSON null; malformed text is logged and also leaves it
		// null, so the record is still built.
		if (_metaJson != null && _metaJson.length() > 0) {
			try {
				metaJSON = new JSONObject(_metaJson);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		createdTime = _createdTime;
		updatedTime = _updatedTime;

		status = _status;
		postTo = _postTo;
		this.filterType = filterType;
	}

	/**
	 * The caller supplies type rather than it being read from the JSON. Unlike the no-arg
	 * constructor, missing times default to 0 rather than the current time.
	 */
	public LegacyPhoto(JSONObject json, int type) {
		try {
			this.type = type;

			// optString returns an empty string for a missing key, so id and title are never null
			// after parsing.
			id = json.optString(STRING_ID);
			share = json.optInt(STRING_SHARE, 0);
			score = json.optInt(STRING_SCORE, 0);
			title = json.optString(STRING_TITLE);
			// getString throws when thm_url or lrg_url is missing, and the catch below then ends
			// parsing. Every later field keeps its default, while type, id, share, score and title
			// are already set.
			thmUrl = json.getString(STRING_THU_URL);
			lrgUrl = json.getString(STRING_LRG_URL);

			// Source
			JSONObject source = json.optJSONObject(STRING_SOURCE);
			if (source != null) {
				sourceUrl = source.optString(STRING_URL);
				sourceSite = source.optString(STRING_SITE);
				
				// Facebook image URLs are switched from https to http
				if(sourceSite.contains("Facebook")) {
					// This runs after both URLs are read, so both get rewritten; the http form is
					// the one getLargePhotoUrl accepts.
					lrgUrl = lrgUrl.replace("https://", "http://");
					thmUrl = thmUrl.replace("https://", "http://");
				}
				
				sourceUsername = source.optString(STRING_USERNAME);
				sourcePhotoUrl = source.optString(STRING_PHOTO_URL);
			}

			// Process Post
			JSONObject post = json.optJSONObject(STRING_POST);
			if (post != null) {
				postId = post.optString(STRING_ID);
				// Any post object marks the record as POST_TWEET, whatever its content.
				postType = POST_TWEET;
				postText = post.optString(STRING_TEXT);

				JSONObject postSource = post.optJSONObject(STRING_SOURCE);
				if (postSource != null) {
					postSourceSite = postSource.optString(STRING_SITE);
					postSourceUsername = postSource.optString(STRING_USERNAME);
					postSourcePhotoUrl = postSource.optString(STRING_PHOTO_URL);
				}
			}

			// Process Place
			JSONObject place = json.optJSONObject(STRING_PLACE);
			if (place != null) {
				placeJson = place;
				placeId = place.optString(STRING_ID);
			}

			// Comments and likes
			JSONArray comments = json.optJSONArray(STRING_COMMENTS);
			// Comments are kept as serialized text; absent or non-array comments give an empty
			// string.
			commentsJson = (comments == null) ? STRING_EMPTY : comments.toString();

			// Meta
			JSONObject meta = json.optJSONObject(STRING_META);
			// An empty meta object is ignored, so metaJSON stays null, matching the stored-values
			// constructor.
			if (meta != null && meta.length() > 0) {
				metaJSON = meta;
			}

			likes = json.optInt(STRING_LIKES);
			createdTime = json.optLong(STRING_CREATED_TIME, 0);
			updatedTime = json.optLong(STRING_UPDATED_TIME, 0);

		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isUploaded() {
		// Tests a single bit; e.g. status 3 gives 3 & 2 = 2, so the result is true.
		return (status & STATUS_UPLOADED) > 0;
	}

	public void markAsUploaded() {
		// OR sets the bit without touching the others and can be repeated safely.
		status |= STATUS_UPLOADED;
	}

	public boolean isDownloaded() {
		return (status & STATUS_DOWNLOADED) > 0;
	}

	public void markAsDownloaded() {
		status |= STATUS_DOWNLOADED;
	}

	public boolean isUnFiltered() {
		return (status & STATUS_FILTERED) == 0;
	}

	public boolean isFiltered() {
		return (status & STATUS_FILTERED) > 0;
	}

	public void markAsFiltered() {
		status |= STATUS_FILTERED;
	}

	public void markAsUnFiltered() {
		if (isFiltered()) {
			// XOR toggles the bit, so it runs only when the bit is set; e.g. 17 ^ 16 = 1, whereas
			// XOR on an unset bit would turn it on.
			status ^= STATUS_FILTERED;
		}
	}

	public LegacyPlace getPlace() {
		// Returns null for a missing or empty place object; otherwise each call builds a new
		// LegacyPlace from the same JSON.
		return (placeJson == null || placeJson.length() == 0) ? null : new LegacyPlace(placeJson);
	}

	public void clearPlace() {
		// Clearing both fields makes toUploadJSON omit the place key.
		placeId = STRING_EMPTY;
		placeJson = null;
	}

	public JSONObject toUploadJSON() throws JSONException {
		JSONObject photoJSON = new JSONObject();
		photoJSON.put(PHOTO_JSON_PRIVACY, share);
		photoJSON.put(PHOTO_JSON_TITLE, title);
		photoJSON.put(PHOTO_JSON_CREATED_TIME, createdTime);
		// putOpt skips a null value, so the key is absent when there is no place.
		photoJSON.putOpt(PHOTO_JSON_FOURSQUARE, placeJson);
		photoJSON.put(PHOTO_JSON_POST_TO, postTo);
		photoJSON.put(PHOTO_JSON_FILTER, filterType);
		if (metaJSON != null) {
			photoJSON.putOpt(PHOTO_JSON_META, metaJSON);
		}

		return photoJSON;
	}

	/**
	 * Only TYPE_MINE photos get a path; every other type returns null. When no name is stored, the
	 * first call takes the last segment of FileUtil.generateFileName(lrgUrl) and saves it into
	 * metaJSON, so later calls and uploads reuse it.
	 */
	public String getOriginalPhotoPath() {
		String filePath = null;
		switch (type) {
			case TYPE_MINE:
				String originalFileName = getOriginalFileName();
				if (originalFileName != null) {
					filePath = FileUtil.PHOTO_ORIGINALS_DIRECTORY + originalFileName;
				}
				else {
					// Derive the file name from the large photo URL and remember it
					originalFileName = new File(FileUtil.generateFileName(lrgUrl)).getName();
					setOriginalFileName(originalFileName);
					filePath = FileUtil.PHOTO_ORIGINALS_DIRECTORY + originalFileName;
				}
				break;
		}

		return filePath;
	}

	/**
	 * Same lookup as getOriginalPhotoPath but under PHOTO_DIRECTORY; the three path methods share
	 * one stored name and differ only in directory.
	 */
	private String getProcessedPhotoPath() {
		String filePath = null;
		switch (type) {
			case TYPE_MINE:
				String originalFileName = getOriginalFileName();
				if (originalFileName != null) {
					filePath = FileUtil.PHOTO_DIRECTORY + originalFileName;
				}
				else {
					// Derive the file name from the large photo URL and remember it
					originalFileName = new File(FileUtil.generateFileName(lrgUrl)).getName();
					setOriginalFileName(originalFileName);
					filePath = FileUtil.PHOTO_DIRECTORY + originalFileName;
				}
				break;
		}

		return filePath;
	}

	public String getTempProcessedPhotoPath() {
		String filePath = null;
		switch (type) {
			case TYPE_MINE:
				String originalFileName = getOriginalFileName();
				if (originalFileName != null) {
					filePath = FileUtil.PHOTO_TEMP_DIRECTORY + originalFileName;
				}
				else {
					// Derive the file name from the large photo URL and remember it
					originalFileName = new File(FileUtil.generateFileName(lrgUrl)).getName();
					setOriginalFileName(originalFileName);
					filePath = FileUtil.PHOTO_TEMP_DIRECTORY + originalFileName;
				}
				break;
		}

		return filePath;
	}

	/**
	 * For the user's own photos, the processed file is tried first and then the temp file, each
	 * used only if it exists on disk. Otherwise, and for every other type, the result is a name
	 * generated from lrgUrl, or null when lrgUrl is empty.
	 */
	public String getLargePhotoPath() {
		String filepath = null;
		if (type == TYPE_MINE) {
			// Never null here, since the helper's switch covers TYPE_MINE.
			filepath = getProcessedPhotoPath();
			File file = new File(filepath);
			if (file.exists()) {
				return filepath;
			}

			filepath = getTempProcessedPhotoPath();
			File file2 = new File(filepath);
			if (file2.exists()) {
				return filepath;
			}
		}

		if (lrgUrl.length() > 0) {
			filepath = FileUtil.generateFileName(lrgUrl);
		}
		else {
			filepath = null;
		}
		return filepath;
	}

	public String getThumbPhotoPath() {
		String filepath = null;
		// Null when there is no thumbnail URL.
		if (thmUrl.length() > 0) {
			filepath = FileUtil.generateFileName(thmUrl);
		}
		return filepath;
	}

	public String getLargePhotoUrl() {
		return (lrgUrl.length() > 0) && (lrgUrl.startsWith(STRING_HTTP)) ? lrgUrl : STRING_EMPTY;
	}

	public void setLargePhotoUrl(String url) {
		lrgUrl = url;
	}

	@Override
	public File getPhotoFile() {
		String filepath = this.getLargePhotoPath();
		return (filepath == null) ? null : new File(filepath);
	}

	@Override
	public String getPhotoUrl() {
		// Null when lrgUrl is empty, unlike getUrl, which returns the empty string in that case.
		return (lrgUrl.length() > 0) ? lrgUrl : null;
	}

	@Override
	public File getThumbFile() {
		String filepath = this.getThumbPhotoPath();
		return (filepath == null) ? null : new File(filepath);
	}

	@Override
	public String getThumbUrl() {
		return (thmUrl.length() > 0) ? thmUrl : null;
	}

	@Override
	public String getPhotoFilePath() {
		return getLargePhotoPath();
	}

	@Override
	public String getThumbFilePath() {
		return getThumbPhotoPath();
	}

	@Override
	public File getFile() {
		String filepath = this.getLargePhotoPath();
		return (filepath == null) ? null : new File(filepath);
	}

	@Override
	public String getFilePath() {
		return getLargePhotoPath();
	}

	@Override
	public String getUrl() {
		return (lrgUrl.length() > 0) ? lrgUrl : STRING_EMPTY;
	}

	/**
	 * Creates a record whose large "URL" is the local filtered file and whose original file name
	 * is the last segment of originalPhotoPath. The filtered file is decoded within MAX_THM_SIZE
	 * on each side and saved to a new cache file named in thmUrl. The bitmap is then recycled and
	 * must not be used after that. The type stays 0, so path lookups skip the TYPE_MINE branch.
	 */
	public static LegacyPhoto processPhoto(String originalPhotoPath, String filteredPhotoPath) {
		LegacyPhoto photo = new LegacyPhoto();

		photo.lrgUrl = filteredPhotoPath;

		String filename = new File(originalPhotoPath).getName();
		photo.setOriginalFileName(filename);

		Bitmap bitmap = FileUtil.loadResizedBitmap(photo.lrgUrl, MAX_THM_SIZE, MAX_THM_SIZE);
		photo.thmUrl = FileUtil.generateUniqueCacheFilename();
		FileUtil.saveBitmap(photo.thmUrl, bitmap);
		bitmap.recycle();

		return photo;
	}

	public JSONObject getMetaJSON() {
		return metaJSON;
	}

	public void setMetaJSON(JSONObject metaJSON) {
		// An empty object is ignored and leaves the current metadata in place.
		if (metaJSON.length() > 0) {
			this.metaJSON = metaJSON;
		}
	}

	public String getOriginalFileName() {
		// Null when there is no metadata or no stored name; the null fallback keeps a missing key
		// null rather than an empty string.
		return metaJSON != null ? metaJSON.optString(META_JSON_ORIGINAL_FILE_NAME, null) : null;
	}

	public void setOriginalFileName(String originalFileName) {
		// Metadata is created on demand, so a record without any gains an object holding only this
		// key.
		if (metaJSON == null) {
			metaJSON = new JSONObject();
		}

		try {
			metaJSON.put(META_JSON_ORIGINAL_FILE_NAME, originalFileName);
		}
		catch (JSONException e) {
			e.printStackTrace();
			// On failure the whole metadata object is dropped, not only this key.
			metaJSON = null;
		}
	}
}
