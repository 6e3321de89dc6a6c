/*
 * Holds one photo's local and server data and builds it from a server JSON object, from database
 * columns, or from a freshly taken picture via processPhoto. The static api* methods send
 * ApiRequest calls, turn each element of the response's photos array into a Photo, and tag it with
 * a type constant. apiUploadPhoto sends a local photo as multipart form data and builds a new
 * Photo from the server's reply. Place and comments are kept as raw JSON strings and parsed again
 * on every getPlace, numComments or getComments call. The PhotoSource and GLPhoto getters map
 * lrgUrl, thmUrl and oriPath to files or paths, returning null when the field is empty.
 */
package com.velvevex.android.photos.beta.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.velvevex.android.photos.migration.PhotoSource;
import com.velvevex.android.photos.migration.GLPhoto;
import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.migration.FileUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements PhotoSource, GLPhoto{
	
	/**
	 * Used as both the width and height bound when processPhoto makes the thumbnail, so neither
	 * edge of the saved thumbnail exceeds 128.
	 */
	public static final int MAX_THM_SIZE = 128;
	public static final int MAX_LRG_SIZE = 720;
	public static final int COMPRESS_QUALITY = 100;
	/**
	 * Filter codes that can be stored in filterType; FILTER_NONE is the default for every new
	 * Photo.
	 */
	public static final int FILTER_NONE 				= 0;
	public static final int FILTER_COLOUR_BALANCE 		= 1;
	public static final int FILTER_BW					= 2;
	public static final int FILTER_SEPIA 				= 3;
	public static final int FILTER_CYANO 				= 4;
	public static final int FILTER_RETRO 				= 5;
	public static final int FILTER_LOMO 				= 6;
	public static final int FILTER_LOMO_REDSCALE 		= 7;
	public static final int FILTER_LOMO_XPRO_GREENSCALE = 8;
	public static final int FILTER_FISHEYE 				= 9;
	public static final int FILTER_VINTAGE 				= 10;
	
	/**
	 * Set only by the package-private column constructor; both public constructors leave it at 0.
	 */
	public int rowIndex = 0;
	public String id = "";								// photo ID on the server
	public String username = "";
	public int type = 0;								// photo type
	public int share = 0;
	public int score = 0;
	public String title = "";
	public String thmUrl = ""; 						// URL of the photo thumbnail;
	public String lrgUrl = ""; 						// URL of the photo;
	public String oriPath = "";							// path of the original photo
	public String sourceUrl = "";
	public String sourceSite = "";
	public String sourceUsername = "";
	public String sourcePhotoUrl = "";
	public String postId = "";
	public int postType = 0;
	public String postText = "";
	public String postSourceSite = "";
	public String postSourceUsername = "";
	public String postSourcePhotoUrl = "";
	public String placeId = "";
	public String placeJson = "";
	public String commentsJson = "";
	public int likes = 0;
	public String metaJson = "";
	public long createdTime = 0;
	public long updatedTime = 0;
	/**
	 * Bit set of the STATUS_* flags rather than a single value; markAsUploaded and
	 * markAsDownloaded add bits on top of STATUS_ACTIVE.
	 */
	public int status = STATUS_ACTIVE;
	public int filterType = FILTER_NONE;
	
	public String postTo = "";

	/**
	 * Stamps created and updated time with the same millisecond, so a new local photo starts with
	 * no gap between the two.
	 */
	public Photo() {
		Date now = new Date();
		createdTime = now.getTime();
		updatedTime = createdTime;
	}

	/**
	 * Creates a local photo from a new original and its large copy. lrgUrl holds the large file's
	 * path, not a URL, and a thumbnail of at most MAX_THM_SIZE is written to a new cache file. The
	 * id stays empty until the photo is uploaded.
	 */
	public static Photo processPhoto(String originalPhotoPath, String largePhotoPath) {
		Photo photo = new Photo();
		photo.oriPath = originalPhotoPath;
		photo.lrgUrl = largePhotoPath;

		// Reads the large copy, not the original, and bounds the thumbnail to MAX_THM_SIZE on each
		// edge.
		Bitmap bitmap = FileUtil.loadResizedBitmap(photo.lrgUrl, MAX_THM_SIZE, MAX_THM_SIZE);
		photo.thmUrl = FileUtil.generateUniqueCacheFilename();
		FileUtil.saveBitmap(photo.thmUrl, bitmap);
		// Frees the bitmap's pixel memory once it is saved; the Bitmap must not be drawn after
		// this.
		bitmap.recycle();

		return photo;
	}
	
	/**
	 * Copies every stored column as given, with no defaults or checks; the _wthUrl argument is the
	 * thumbnail and goes into thmUrl.
	 */
	Photo(int _rowIndex, String _id, String _username, int _type, int _share, int _score, 
			String _title, String _wthUrl, String _lrgUrl, String _oriPath,					// photo data
			String _sourceUrl, String _sourceSite, 
			String _sourceUsername, String _sourcePhotoUrl, 								// source photo info
			String _postId, int _postType, String _postText, // post info (type: 1 -> Tweet, Facebook update
			String _postSourceSite, String _postSourceUsername, String _postSourcePhotoUrl, // source photo info of the Tweet/Facebook update
			String _placeId, String _placeJson, 
			String _commentsJson, int _likes, String _metaJson, long _createdTime, long _updatedTime, int _status, int filterType, 
			String _postTo) {
		rowIndex = _rowIndex;
		id = _id;
		username = _username;
		type = _type;
		share = _share;
		score = _score;
		title = _title;
		thmUrl = _wthUrl;
		lrgUrl = _lrgUrl;
		oriPath = _oriPath;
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
		metaJson = _metaJson;

		createdTime = _createdTime;
		updatedTime = _updatedTime;
		status = _status;
		postTo = _postTo;
		// The parameter has the same name as the field, so this. is needed; without it the value
		// would be assigned to itself and filterType would stay FILTER_NONE.
		this.filterType = filterType;
		
	}

	/**
	 * This constructor does not call the default one, so createdTime and updatedTime start at 0,
	 * not the current time, and status stays STATUS_ACTIVE.
	 */
	public Photo(JSONObject json, int _type) {
		try {
			type = _type;
			id = json.optString("id");
			// share, thm_url and lrg_url are read with get*, which throws when a key is missing;
			// the catch below then leaves every later field at its default, while type and id are
			// already set.
			share = json.getInt("share");
			score = json.optInt("score", 0);
			title = json.optString("title");
			thmUrl = json.getString("thm_url");
			lrgUrl = json.getString("lrg_url");			

			JSONObject source = json.optJSONObject(STRING_SOURCE);
			if (source != null) {
				sourceUrl = source.optString("url");
				sourceSite = source.optString("site");
				// Facebook thm_url/lrg_url are switched from https:// to http://
				if (sourceSite.contains("Facebook")) {
					lrgUrl = lrgUrl.replace("https://", "http://");
					thmUrl = thmUrl.replace("https://", "http://");
				}
				sourceUsername = source.optString("username");
				sourcePhotoUrl = source.optString("photo_url");
			}
			
			JSONObject post = json.optJSONObject(STRING_POST);
			if (post != null) {
				postId = post.optString("id");
				// Any post object marks the photo as POST_TWEET; nothing in the JSON is read to
				// choose another post type.
				postType = Photo.POST_TWEET;
				postText = post.optString(STRING_TEXT);
				JSONObject postSource = post.optJSONObject(STRING_SOURCE);
				if (postSource != null) {
					postSourceSite = postSource.optString(STRING_SITE);
					postSourceUsername = postSource.optString(STRING_USERNAME);
					postSourcePhotoUrl = postSource.optString(STRING_PHOTO_URL);
				}
			}
			
			JSONObject place = json.optJSONObject(STRING_PLACE);
			if (place != null) {
				// The whole place object is kept as text so getPlace can rebuild a Place later;
				// placeId is also copied out for direct use.
				placeJson = place.toString();
				placeId = place.optString("id");
			}
			
			JSONArray comments = json.optJSONArray(STRING_COMMENTS);
			// A missing comments array is stored as "", which numComments and getComments treat as
			// zero comments.
			commentsJson = (comments == null) ?  "" : comments.toString();
			
			JSONObject meta = json.optJSONObject(STRING_META);
			metaJson = (meta == null) ? "" : meta.toString();
			
			// A missing likes key gives 0, and missing timestamps give 0.
			likes = json.optInt("likes");
			createdTime = json.optLong(STRING_CREATED_TIME, 0);
			updatedTime = json.optLong(STRING_UPDATED_TIME, 0);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tests one bit. For example, status 0x03 gives 0x03 & 0x02 = 2, so the result is true, while
	 * status 0x01 gives 0, so it is false.
	 */
	public boolean isUploaded() {
		return ((status & STATUS_UPLOADED) > 0);
	}
	
	public void markAsUploaded() {
		// OR keeps the other flags and can be repeated without changing the result.
		status |= STATUS_UPLOADED;
	}
	
	public boolean isDownloaded() {
		return ((status & STATUS_DOWNLOADED) > 0);
	}
	
	public void markAsDownloaded() {
		status |= STATUS_DOWNLOADED;
	}

	public Place getPlace() {
		Place place = null;
		
		// An empty string and an empty object both mean no place; a placeJson that fails to parse
		// also ends with null, through the catch.
		if (placeJson.length() == 0 || placeJson.equals("{}")) 
			return null;
		try {
			JSONObject placeJsonObject = new JSONObject(placeJson);
			place = new Place(placeJsonObject);		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return place;
	}
	
	public int numComments() {
		int numComments = 0;
		
		// Parses the full string on every call; malformed JSON is caught and counts as 0.
		if (commentsJson.length() == 0) 
			return 0;
		try {
			JSONArray commentsJsonArray = new JSONArray(commentsJson);		
			if (commentsJsonArray != null)
				numComments = commentsJsonArray.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return numComments;
	}
	
	/**
	 * Returns an empty list, never null, when there are no comments or the JSON is malformed.
	 */
	public ArrayList<Comment> getComments() {
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		if (commentsJson.length() > 0 ) {
			try {
				JSONArray commentsJsonArray = new JSONArray(commentsJson);
				int numComments = commentsJsonArray.length();
				for (int i = 0; i < numComments; i++) {
					// Each element has its own try, so an element that is not an object or fails
					// Comment parsing is skipped while the rest are kept.
					try {
						JSONObject commentJsonObj = (JSONObject) commentsJsonArray.get(i);
						Comment comment = new Comment(commentJsonObj);
						comments.add(comment);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return comments;
	}
	
	/**
	 * Rebuilds the array from getComments and appends, so elements getComments skipped are not
	 * written back into commentsJson.
	 */
	public void addComment(Comment comment) {
		JSONArray commentsJsonArray = new JSONArray();
		ArrayList<Comment> comments = getComments(); 
		if (comments != null) {
			for (int i=0; i<comments.size(); i++) {
				commentsJsonArray.put(comments.get(i).toJSONObject());
			}
		}
		commentsJsonArray.put(comment.toJSONObject());
		commentsJson = commentsJsonArray.toString();
	}


	/**
	 * Powers of two, so they can be combined in status and tested one at a time with a bit mask.
	 */
	public static final int STATUS_ACTIVE 				= 0x01;
	public static final int STATUS_UPLOADED 			= 0x02;
	public static final int STATUS_DOWNLOADED 			= 0x04;
	public static final int STATUS_UNPROCESSED			= 0x08;
	public static final int SHARE_UNLISTED = 0;
	public static final int SHARE_PUBLIC = 1;
	public static final int TYPE_MINE = 1;
	public static final int TYPE_FRIENDS = 2;
	public static final int TYPE_TAG = 3;
	public static final int TYPE_POPULAR = 4;
	public static final int TYPE_NEWS = 5;
	public static final int TYPE_PLACE = 6;
	public static final int POST_TWEET = 1;
	private static final String STRING_USERNAME = "username";
	private static final String STRING_EMPTY = "";
	private static final String STRING_TEXT = "text";
	private static final String STRING_SOURCE = "source";
	private static final String STRING_SITE = "site";
	private static final String STRING_PHOTO_URL = "photo_url";
	private static final String STRING_SCORE = "score";
	private static final String STRING_LRG_URL = "lrg_url";
	private static final String STRING_THU_URL = "thm_url";
	private static final String STRING_ID = "id";
	private static final String STRING_PHOTOS = "photos";
	private static final String STRING_LIKES = "likes";
	private static final String STRING_SINCE = "since=";
	private static final String STRING_POST = "post";
	private static final String STRING_PLACE = "place";
	private static final String STRING_UPDATED_TIME = "updated_time";
	private static final String STRING_CREATED_TIME = "created_time";
	private static final String STRING_COMMENTS = "comments";
	private static final String STRING_META = "meta";
	private static final String STRING_TITLE = "title";
	private static final String STRING_URL = "url";
	private static final String STRING_POPULARPHOTOS = "popularphotos";
	private static final String STRING_TRENDPHOTOS = "trendphotos";
	private static final String STRING_TRENDS = "trends";

	private static final String TAG = "Photo";
	
	/**
	 * Makes two requests in order, feedphotos then userphotos, each with a query such as
	 * "since=42". type[j] pairs them with TYPE_FRIENDS and TYPE_MINE.
	 */
	public static ArrayList<Photo> apiPhotos (LightboxPhotos app, String username, int userPhotosSince, int friendPhotosSince) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		String[][] urls = {{"feedphotos", STRING_SINCE + friendPhotosSince}, 
						   {"userphotos", STRING_SINCE + userPhotosSince}};
		int[] type = {Photo.TYPE_FRIENDS, Photo.TYPE_MINE, Photo.TYPE_TAG};
		
		for (int j=0; j<urls.length; j++) {
			ApiRequest request = new ApiRequest(app, urls[j][0], urls[j][1]);
			ApiResponse response = request.execute();
			// A failed request adds nothing; photos from the other request are still returned.
			if (response.success()) {
				try {
					// get throws if photos is missing; the catch keeps the photos already added,
					// including those parsed earlier from the same array.
					JSONArray apiPhotos = (JSONArray) response.getBody().get(STRING_PHOTOS);
					if (apiPhotos != null) {
						int numPhotos = apiPhotos.length();
						if (numPhotos > 0) {
							for (int i = 0; i < numPhotos; i++) {
								JSONObject json = (JSONObject) apiPhotos.get(i);
								Photo photo = new Photo(json, type[j]);
								// Every photo from both feeds is stamped with the caller's
								// username, whoever posted it.
								photo.username = username;
								photos.add(photo);
							}
						}
					}			
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
		return photos;
	}
	
	/**
	 * Like apiPhotos, but for popularphotos (TYPE_POPULAR) and trendphotos (TYPE_NEWS), with
	 * username cleared on every photo.
	 */
	public static ArrayList<Photo> apiPopularPhotos (LightboxPhotos app, int popularPhotosSince, int trendPhotosSince) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		String[][] urls = {{STRING_POPULARPHOTOS, STRING_SINCE + popularPhotosSince}, 
						   {STRING_TRENDPHOTOS, STRING_SINCE + trendPhotosSince}};
		int[] type = {Photo.TYPE_POPULAR, Photo.TYPE_NEWS};
		
		for (int j=0; j<urls.length; j++) {
			ApiRequest request = new ApiRequest(app, urls[j][0], urls[j][1]);
			ApiResponse response = request.execute();
			if (response.success()) {
				try {
					JSONArray apiPhotos;
					JSONObject body = response.getBody();
					// optJSONArray gives null instead of throwing, so a body with no photos array
					// still reaches the trends step.
					apiPhotos = body.optJSONArray(STRING_PHOTOS);
					if (apiPhotos != null) {
						int numPhotos = apiPhotos.length();
						if (numPhotos > 0) {
							for (int i = 0; i < numPhotos; i++) {
								JSONObject json = (JSONObject) apiPhotos.get(i);
								Photo photo = new Photo(json, type[j]);
								photo.username = STRING_EMPTY;
								photos.add(photo);
							}
						}
					}			
					
					// Trends come only with the trendphotos response. They are stored even when
					// that response has no photos, and a missing key stores "".
					if (urls[j][0].equals(STRING_TRENDPHOTOS)) {
						String trends = body.optString(STRING_TRENDS, STRING_EMPTY);
						app.setTrends(trends);
					}
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
		return photos;
	}
	
	public static ArrayList<Photo> apiPlacePhotos (LightboxPhotos app, String foursquareId) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		// The foursquare id is URL-encoded because it goes straight into the query string.
		ApiRequest request = new ApiRequest(app, "placephotos", "foursquare_id=" + Uri.encode(foursquareId));
		ApiResponse response = request.execute();
		if (response.success()) {
			try {
				JSONArray apiPhotos = (JSONArray) response.getBody().get(STRING_PHOTOS);
				if (apiPhotos != null) {
					int numPhotos = apiPhotos.length();
					if (numPhotos > 0) {
						for (int i = 0; i < numPhotos; i++) {
							JSONObject json = (JSONObject) apiPhotos.get(i);
							photos.add(new Photo(json, Photo.TYPE_PLACE));
						}
					}
				}			
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return photos;
	}

	public static ArrayList<Photo> apiPlacePhotos (LightboxPhotos app, Place place) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		// Name and category are encoded, but lat and lng are appended as Java's number text.
		ApiRequest request = new ApiRequest(app, "placephotos", 
				"foursquare_id=" + Uri.encode(place.foursquareId) +
				"&name=" + Uri.encode(place.name) +
				"&lat=" + place.lat +
				"&lng=" + place.lng +
				"&category=" + Uri.encode(place.category)
				);
		ApiResponse response = request.execute();
		if (response.success()) {
			try {
				JSONArray apiPhotos = (JSONArray) response.getBody().get(STRING_PHOTOS);
				if (apiPhotos != null) {
					int numPhotos = apiPhotos.length();
					if (numPhotos > 0) {
						for (int i = 0; i < numPhotos; i++) {
							JSONObject json = (JSONObject) apiPhotos.get(i);
							Photo photo = new Photo(json, Photo.TYPE_PLACE);
							// In case the lrg photo is missing, use thm version
							if (photo.lrgUrl.length() == 0 && photo.thmUrl.length() != 0) {
								photo.lrgUrl = photo.thmUrl;
							}
							photos.add(photo);
						}
					}
				}			
			}  catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return photos;
	}
	
	/**
	 * Returns a new Photo built from the server's photo object, typed TYPE_MINE, or null if the
	 * request fails or anything throws; the Photo passed in is not changed.
	 */
	public static Photo apiUploadPhoto (LightboxPhotos app, Photo photo) {
		JSONObject photoObj = null;
		Photo newPhoto = null;
		
		try {
			Place place = photo.getPlace();
			
			Log.d("Photo.apiUploadPhoto", " share=" + photo.share + " title=" + photo.title + " post_to=" + photo.postTo);
			MultipartEntity mpEntity = new MultipartEntity();
			mpEntity.addPart("share", new StringBody(Integer.toString(photo.share)));
			// Title and the free-text place fields are sent as UTF-8; the numeric and id parts use
			// StringBody's default charset.
			mpEntity.addPart("title", new StringBody(photo.title, Charset.forName("UTF-8")));
			mpEntity.addPart(STRING_CREATED_TIME, new StringBody(Long.toString(photo.createdTime)));
			if (place != null) {
				mpEntity.addPart("foursquare_id", new StringBody(place.foursquareId));
				mpEntity.addPart("foursquare_name", new StringBody(place.name, Charset.forName("UTF-8")));
				mpEntity.addPart("foursquare_addr", new StringBody(place.addr, Charset.forName("UTF-8")));
				mpEntity.addPart("foursquare_lat", new StringBody(Double.toString(place.lat)));
				mpEntity.addPart("foursquare_lng", new StringBody(Double.toString(place.lng)));
				mpEntity.addPart("foursquare_category", new StringBody(place.category, Charset.forName("UTF-8")));
			}
			mpEntity.addPart("post_to", new StringBody(photo.postTo));
			
			// The uploaded file is the one FileUtil.generateFileName resolves from lrgUrl, the
			// same mapping getPhotoFile uses; for a photo from processPhoto, lrgUrl holds that
			// local path.
			File file = new File(FileUtil.generateFileName(photo.lrgUrl));
			mpEntity.addPart("photo", new FileBody(file, "image/jpeg"));

			ApiRequest request = new ApiRequest(app, "upload", mpEntity);
			ApiResponse response = request.execute();

			if (response.success()) {
				photoObj = (JSONObject) response.getBody().get("photo");
				newPhoto = new Photo(photoObj, Photo.TYPE_MINE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return newPhoto;
	}
	
	@Override
	public File getPhotoFile() {
		// Each getter below turns an empty field into null, so callers test for null and not for
		// "".
		return (lrgUrl.length() > 0) ? new File(FileUtil.generateFileName(lrgUrl)) : null;
	}

	@Override
	public String getPhotoUrl() {
		return (lrgUrl.length() > 0) ? lrgUrl : null;
	}

	@Override
	public File getThumbFile() {
		return (thmUrl.length() > 0) ? new File(FileUtil.generateFileName(thmUrl)) : null;
	}

	@Override
	public String getThumbUrl() {
		return (thmUrl.length() > 0) ? thmUrl : null;
	}

	@Override
	public String getPhotoFilePath() {
		return (lrgUrl.length() > 0) ? FileUtil.generateFileName(lrgUrl) : null;
	}

	@Override
	public String getThumbFilePath() {
		return (thmUrl.length() > 0) ? FileUtil.generateFileName(thmUrl) : null;
	}
	
	/**
	 * Checks in order: a file in PHOTO_DIRECTORY named like oriPath, then one named like the file
	 * from lrgUrl. If neither exists it falls back to the generated lrgUrl path, which may not
	 * exist. For example, oriPath "/sdcard/DCIM/a.jpg" is looked for as PHOTO_DIRECTORY + "a.jpg".
	 */
	@Override
	public File getFile() {
		File file = null;
		File cacheFile;
		if (oriPath.length() > 0) {
			cacheFile = new File(oriPath);
			file = new File(FileUtil.PHOTO_DIRECTORY + cacheFile.getName());
			if (file.exists())
				return file;
		} 
		if (lrgUrl.length() > 0) {
			cacheFile = new File(FileUtil.generateFileName(lrgUrl));
			file = new File(FileUtil.PHOTO_DIRECTORY + cacheFile.getName());
			if (file.exists())
				return file;
			file = new File(FileUtil.generateFileName(lrgUrl));
		} else {
			file = null;
		}
		return file;
	}
	
	
	@Override
	public String getFilePath() {
		String filePath = null;
		File cacheFile;
		if (oriPath.length() > 0) {
			cacheFile = new File(oriPath);
			File file = new File(FileUtil.PHOTO_DIRECTORY + cacheFile.getName());
			if (file.exists()) {
				filePath = file.getAbsolutePath();
				return filePath;
			}
		}
		if (lrgUrl.length() > 0) {
			cacheFile = new File(FileUtil.generateFileName(lrgUrl));
			File file = new File(FileUtil.PHOTO_DIRECTORY + cacheFile.getName());
			if (file.exists()) {
				filePath = file.getAbsolutePath();
			} else {
				filePath = FileUtil.generateFileName(lrgUrl);
			}
		} 
		return filePath;
	}

	@Override
	public String getUrl() {
		// Same rule as getPhotoUrl: the large URL, or null when it is empty.
		return (lrgUrl.length() > 0) ? lrgUrl : null;
	}

}
