/*
 * A photo record that ORMLite stores in the "userPhotos" table and Jackson turns into JSON. Edits
 * meant to be synced go through the update* methods, which call markAsLocallyUpdated with a column
 * key; toJson then passes those keys to the generator. Side data lives in a nested Meta object:
 * the file name, transformations, MD5, geotag, failure counts, device and version info. Meta is
 * persisted only as the metaJson string column, so getMeta reparses that string and every change
 * must be written back through setMeta. File paths built from the original file name are cached
 * per instance and cleared whenever that name changes.
 */
package com.velvevex.android.photos.model;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.imageprocessing.transformations.Transformation;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.webservices.processors.GenerationException;
import com.velvevex.android.photos.webservices.processors.JacksonProcessor;
import com.velvevex.android.photos.webservices.processors.ParsingException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * The Jackson filter id names the filter that serialization can apply; toJson supplies the set of
 * locally updated field names to the generator alongside this object.
 */
@DatabaseTable(tableName = "userPhotos")
@JsonFilter("propertiesFilter")
public class UserPhoto extends AbstractPhoto {

	private static final String TAG = "UserPhoto";

	/**
	 * Column name for the local id; findInDatabase queries on it when lookup by primary id finds
	 * nothing.
	 */
	public static final String LOCAL_ID = "localId";
	
	/**
	 * Album visibility values; a new instance starts as ALBUM_UNKNOWN, while createUnfiltered
	 * switches it to ALBUM_PRIVATE.
	 */
	public static final String ALBUM_PRIVATE = "private";
	public static final String ALBUM_UNLISTED = "unlisted";
	public static final String ALBUM_PUBLIC = "public";
	public static final String ALBUM_UNKNOWN = "unknown";

	// Placeholder variables for relationships with other database rows
	@DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
	private Place place;

	// Placeholder variables for true database columns
	@DatabaseField(columnName = "status", index = true, unknownEnumName = "UPLOADED")
	private Status status = Status.UPLOADED;
	
	/**
	 * unknownEnumName makes ORMLite map a stored filter name that no longer matches an enum
	 * constant to UNKNOWN instead of failing the read; the status column falls back to UPLOADED
	 * the same way.
	 */
	@DatabaseField(columnName = "filter", unknownEnumName = "UNKNOWN")
	private Filter filter;

	/**
	 * Indexed column; createUnfiltered fills it with seconds, not milliseconds.
	 */
	@DatabaseField(columnName = SOURCE_TIME, index = true)
	protected long sourceTime;

	@DatabaseField(columnName = LOCAL_ID, index = true)
	protected String localId;
	
	// non-persistent fields
	private String mAbsoluteFileNameLrg;
	/**
	 * Cached absolute paths, built lazily by getAbsoluteFileName and reset to null by
	 * setOriginalFileName so they follow a renamed file.
	 */
	private String mAbsoluteFileNameMed;
	private String mAbsoluteFileNameThm;

	// Placeholder variables for extra data
	@DatabaseField(columnName = ALBUM)
	private String album = ALBUM_UNKNOWN;

	/**
	 * Holds social network names joined by "|", for example "A|B"; getPostToSet splits it back and
	 * updatePostTo(Set) builds it.
	 */
	@DatabaseField(columnName = POST_TO)
	private String postTo = "";

	/**
	 * Persisted JSON form of Meta; it is the source of truth, because getMeta rebuilds mMeta from
	 * it whenever it is non-null.
	 */
	@DatabaseField
	protected String metaJson;

	/**
	 * Working copy of Meta; it is only authoritative while metaJson is still null, as in a freshly
	 * created photo.
	 */
	protected Meta mMeta = new Meta(); // non persistent

	public static final String POST_TO = "post_to";
	public static final String ALBUM = "album";
	public static final String FILTER = "filter";
	public static final String SOURCE_TIME = "source_time";
	public static final String META = "meta";
	public static final String PLACE = "place";
	public static final String STATUS = "status";
	/**
	 * The pipe is a regex metacharacter, so the pattern escapes it with a backslash and splits on
	 * a literal "|".
	 */
	private static final String POST_TO_SPLITTER_STR = "|";
    private static final Pattern POST_TO_SPLITTER_PATTERN = 
    	Pattern.compile("\\" + POST_TO_SPLITTER_STR);

	// media directory
	public static final String THM_DIRECTORY = ROOT_DIRECTORY + ".Thm/";
	public static final String MED_DIRECTORY = ROOT_DIRECTORY + ".Med/";
	public static final String UPLOAD_DIRECTORY = ROOT_DIRECTORY + ".Upload/";

	public static final String TEMP_ORIGINAL_DIRECTORY = ROOT_DIRECTORY
			+ ".Original/";
	public static final String ORIGINAL_DIRECTORY = ROOT_DIRECTORY
			+ "LightboxOriginal/";

	/**
	 * Prefix for generated file names; with the extension below, an id of 42 yields
	 * "Lightbox_42.jpeg".
	 */
	private static final String LIGHTBOX_SUFFIX = "Lightbox_";
	private static final String JPEG_EXT = ".jpeg";

	public enum Status {
		UNFILTERED, FILTERED, UPLOADED, FILTERING_FAILED, SYNCING_FAILED
	}

	/**
	 * Builds a photo that exists only on the device: id and local id are both localId until a
	 * server id replaces the id. The update* calls mark title, album, filter and source time as
	 * locally updated, so the first sync carries them. Filter is marked only when it is non-null,
	 * since the field starts as null. The Meta fields are set on the object returned by getMeta,
	 * which is the instance's own mMeta while metaJson is null, and setMeta then writes them all
	 * to metaJson.
	 */
	public static UserPhoto createUnfiltered(String localId, Filter filter,
			boolean isImported) {
		DebugLog.d(TAG, "createUnfiltered");
		UserPhoto photo = new UserPhoto();

		photo.setId(localId);
		photo.setLocalId(localId);
		
		// Integer division truncates, so 1999 ms becomes 1 second.
		long currentTimeSec = System.currentTimeMillis() / 1000;
		
		photo.setCreatedTime(currentTimeSec);
		photo.setStatus(Status.UNFILTERED);

		photo.updateSourceTime(currentTimeSec);
		photo.updateTitle("");
		photo.updateAlbum(ALBUM_PRIVATE);
		photo.updateFilter(filter);

		photo.setUser(CurrentUser.get());

		final Meta meta = photo.getMeta();
		meta.setDeviceInfo(AndroidUtils.getDeviceInfo());
		meta.setVersionName(AndroidUtils.getVersionName(LightboxPhotosApplication.getGlobalApplicationContext()));
		
		// The Meta values set here and below reach metaJson only through the setMeta call at the
		// end.
		photo.markAsLocallyUpdated(META);

		meta.setOriginalFileName(localId);
		meta.setIsImported(isImported);
		photo.setMeta(meta);

		return photo;
	}

	/**
	 * Looks up a photo by its id, falling back to its local id when no photo
	 * has that id.
	 */
	public static UserPhoto findInDatabase(String s) {
		UserPhoto photo = null;

		try {
			// A null key returns null without touching the database.
			if (s != null) {
				Dao<UserPhoto, String> userPhotoDao = Data
						.getDao(UserPhoto.class);
				photo = userPhotoDao.queryForId(s);

				if (photo == null) {
					// try using local id
					DebugLog.d(TAG, "Couldn't find photo with id %s, reverting back to local id", s);
					// queryForFirst returns the first row whose local id matches, or null when
					// none does.
					Where<UserPhoto, String> localIdWhere = userPhotoDao
							.queryBuilder().where().eq(LOCAL_ID, s);
					PreparedQuery<UserPhoto> localIdPreparedQuery = localIdWhere
							.prepare();
					photo = userPhotoDao.queryForFirst(localIdPreparedQuery);
				}
			}
		} catch (SQLException e) {
			// A database error is logged and the method returns whatever was found before it,
			// normally null.
			Log.w(TAG, e);
		}

		return photo;
	}
	
	public String getLocalId() {
		return localId;
	}
	
	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public String getAlbum() {
		return album;
	}

	protected void setAlbum(String album) {
		this.album = album;
	}

	@JsonIgnore
	public Status getStatus() {
		return status;
	}

	@JsonIgnore
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Precondition: filter must be non-null, because asInt is called on it directly.
	 */
	public int getFilter() {
		return filter.asInt();
	}

	public Filter getFilterEnum() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	
	@Override
	public Place getPlace() {
		return place;
	}

	@Override
	public void setPlace(Place place) {
		this.place = place;
	}
	
	public String getUserId() {
		return user_id;
	}
	
	/**
	 * Returns the signed-in user rather than anything derived from the stored user_id.
	 */
	@Override
	public User getUser() {
		return CurrentUser.get();
	}
	
	public String getPostTo() {
		return postTo;
	}

	public void setPostTo(String postTo) {
		this.postTo = postTo;
	}

	/**
	 * Parses postTo into a TreeSet, which drops duplicates and orders entries by enum order. Empty
	 * pieces such as those in "A||B" are skipped, and names are uppercased with Locale.US so that
	 * case in the stored string does not matter. SocialNetwork.valueOf throws
	 * IllegalArgumentException for a name that matches no constant.
	 */
	private Set<SocialNetwork> getPostToSet() {
		Set<SocialNetwork> networkSet = new TreeSet<SocialNetwork>();
		if (getPostTo() != null && getPostTo().length() > 0) {
			String getpostto = getPostTo();
			String[] networkStrings = POST_TO_SPLITTER_PATTERN.split(getpostto);
			for (String networkString : networkStrings) {
				if (!networkString.equals(""))
					networkSet.add(SocialNetwork.valueOf(networkString.toUpperCase(Locale.US))); 
			}
		}
		return networkSet;
	}
	
	public boolean isPostingTo(SocialNetwork network) {
		return getPostToSet().contains(network); 
	}
	
	public long getSourceTime() {
		return sourceTime;
	}

	public void setSourceTime(long sourceTime) {
		this.sourceTime = sourceTime;
	}

	public String getMetaJson() {
		return metaJson;
	}

	public void setMetaJson(String metaJson) {
		this.metaJson = metaJson;
	}

	/**
	 * Every call reparses metaJson into a new object, so edits to a returned Meta are lost unless
	 * passed to setMeta. If parsing fails, the previous mMeta is kept and returned.
	 */
	public Meta getMeta() {
		if (metaJson != null) {
			try {
				mMeta = new JacksonProcessor<Meta>().parse(Meta.class,
						IOUtils.toInputStream(metaJson), false);
			} catch (ParsingException e) {
				Log.w(TAG, e);
			}
		}

		if (mMeta == null) {
			mMeta = new Meta();
		}

		return mMeta;
	}

	/**
	 * A null meta clears mMeta but leaves metaJson alone, so the next getMeta restores the old
	 * values. If generation fails, metaJson also stays as it was and the change is discarded on
	 * the next read.
	 */
	public void setMeta(Meta meta) {
		mMeta = meta;
		if (mMeta != null) {
			try {
				metaJson = new JacksonProcessor<Meta>().generate(meta, null,
						false);
			} catch (GenerationException e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * Large images sit directly under the root directory, while medium images and thumbnails go in
	 * their own subdirectories. Each path is computed once and cached. getOriginalFileName may
	 * generate and store a name on first use.
	 */
	@Override
	public String getAbsoluteFileName(BitmapSource.Type type) {
		final String file;
		switch (type) {
		case LRG:
			if (mAbsoluteFileNameLrg == null)
				mAbsoluteFileNameLrg = Photo.ROOT_DIRECTORY + getOriginalFileName();
			file = mAbsoluteFileNameLrg;
			break;
		case MED:
			if (mAbsoluteFileNameMed == null)
				mAbsoluteFileNameMed = MED_DIRECTORY + getOriginalFileName();
			file = mAbsoluteFileNameMed;
			break;
		case THM:
			if (mAbsoluteFileNameThm == null)
				mAbsoluteFileNameThm = THM_DIRECTORY + getOriginalFileName();
			file = mAbsoluteFileNameThm;
			break;
		default:
			throw new IllegalArgumentException("Unknown BitmapSource.Type");
		}
		return file;
	}

	public void setOriginalFileName(String fileName) {
		Meta meta = getMeta();
		meta.setOriginalFileName(fileName);
		setMeta(meta);
		mAbsoluteFileNameLrg = mAbsoluteFileNameMed = mAbsoluteFileNameThm = null;
	}

	/**
	 * When meta has no name, one is derived from shortId or id and saved into meta. It is not
	 * marked as locally updated, so a later toJson does not include it for that reason alone.
	 */
	public String getOriginalFileName() {
		String name;
		Meta meta = getMeta();
		name = meta.getOriginalFileName();
		if (name == null) {
			name = createOriginalFileNameWithId();
			setOriginalFileName(name);
		}
		return name;
	}

	/**
	 * Uses the millisecond clock, so two calls within the same millisecond give the same name.
	 */
	public static String createOriginalFileNameWithTime() {
		return createOriginalFileName(System.currentTimeMillis());
	}

	/**
	 * shortId is preferred over id; for example, shortId "7" gives "Lightbox_7.jpeg".
	 */
	private String createOriginalFileNameWithId() {
		Object obj = (shortId != null) ? shortId : id;
		return createOriginalFileName(obj);
	}

	private static String createOriginalFileName(Object time) {
		return LIGHTBOX_SUFFIX + time + JPEG_EXT;
	}

	public String getTempOriginalAbsoluteFileName() {
		return TEMP_ORIGINAL_DIRECTORY + getOriginalFileName();
	}

	public String getOriginalAbsoluteFileName() {
		return ORIGINAL_DIRECTORY + getOriginalFileName();
	}

	public String getUploadAbsoluteFileName() {
		return UPLOAD_DIRECTORY + getOriginalFileName();
	}

	public void setTransformations(List<Transformation> transformations) {
		Meta meta = getMeta();
		meta.setTransformations(transformations);
		setMeta(meta);
	}

	/**
	 * Returns an empty list when meta has none; that list is not stored back, so adding to it
	 * changes nothing.
	 */
	public List<Transformation> getTransformations() {
		List<Transformation> t;
		Meta meta = getMeta();
		t = meta.getTransformations();
		if (t == null) {
			t = new ArrayList<Transformation>();
		}
		return t;
	}
	
	/**
	 * The update* variants both mark META for syncing and store the value, whereas the set*
	 * variants only change local state.
	 */
	public void updateTransformations(List<Transformation> transforms) {
		markAsLocallyUpdated(META);
		setTransformations(transforms);
		DebugLog.d(TAG, "Updating transformations");
	}

	public void setMD5(String md5) {
		Meta meta = getMeta();
		meta.setMD5(md5);
		setMeta(meta);
	}

	/**
	 * Missing hashes come back as "" rather than null.
	 */
	public String getMD5() {
		Meta meta = getMeta();
		String md5 = meta.getMD5();
		if (md5 == null)
			md5 = "";
		return md5;
	}
	
	public void updateMD5(String md5) {
		markAsLocallyUpdated(META);
		setMD5(md5);
		DebugLog.d(TAG, "Updating md5");
	}

	/**
	 * The failure counters live in Meta and are never marked as locally updated, so only local
	 * state records them.
	 */
	public void incrementProcessingFailureCount() {
		Meta meta = getMeta();
		meta.setProcessingFailureCount(meta.getProcessingFailureCount() + 1);
		setMeta(meta);
	}

	public int getProcessingFailureCount() {
		return getMeta().getProcessingFailureCount();
	}

	public void incrementSyncingFailureCount() {
		Meta meta = getMeta();
		meta.setSyncingFailureCount(meta.getSyncingFailureCount() + 1);
		setMeta(meta);
	}

	public int getSyncingFailureCount() {
		return getMeta().getSyncingFailureCount();
	}

	public void setGeoTag(double longitude, double latitude) {
		Meta meta = getMeta();
		meta.setLongitude(longitude);
		meta.setLatitude(latitude);
		setMeta(meta);
		
		markAsLocallyUpdated(META);
	}

	/**
	 * NaN in either coordinate means no geotag; (0, 0) counts as tagged.
	 */
	public boolean hasGeoTag() {
		Meta meta = getMeta();
		// not sure about what should be returned if geo tag is initialized to
		// (0, 0)
		return !Double.isNaN(meta.getLongitude())
				&& !Double.isNaN(meta.getLatitude());
	}

	/**
	 * Writes NaN to both coordinates, and setGeoTag also marks META so the removal is synced.
	 */
	public void removeGeoTag() {
		setGeoTag(Double.NaN, Double.NaN);
	}

	public double getLongitude() {
		return getMeta().getLongitude();
	}

	public double getLatitude() {
		return getMeta().getLatitude();
	}

	public void setApproxGeocodedPlace(String place) {
		Meta meta = getMeta();
		meta.setApproxReverseGeocodedPlace(place);
		setMeta(meta);
		
		markAsLocallyUpdated(META);
	}

	public String getApproxGeocodedPlace() {
		return getMeta().getApproxReverseGeocodedPlace();
	}

	/**
	 * Plain holder serialized to and from metaJson. The JSON keys come from the constants below,
	 * so renaming a constant would stop stored metaJson from mapping back onto that property.
	 * Coordinates default to NaN, meaning no geotag, and the place defaults to "".
	 */
	public static class Meta {
		private double mLongitude = Double.NaN;
		private double mLatitude = Double.NaN;
		private String mApproxReverseGeocodedPlace = "";
		private String mOriginalFileName;
		private List<Transformation> mTransformations;
		private String mMD5;
		private String mDeviceInfo;
		private String mVersionName;
		private boolean mIsImported;
		private int mProcessingFailureCount;
		private int mSyncingFailureCount;

		public static final String ORIGINAL_FILE_NAME = "OriFileName";
		public static final String TRANSFORMATIONS = "Transformations";
		public static final String MD5 = "MD5";
		public static final String LONGITUDE = "Longitude";
		public static final String LATITUDE = "Latitude";
		public static final String APPROX_REVERSE_GEOCODED_PLACE = "ApproxReverseGeocodedPlace";
		public static final String IS_IMPORTED = "ImportedPhoto";
		public static final String PROCESSING_FAILURE_COUNT = "ProcessingFailureCount";
		public static final String SYNCING_FAILURE_COUNT = "SyncingFailureCount";
		public static final String DEVICE_INFO = "DeviceInfo";
		public static final String VERSION_NAME = "VersionName";

		@JsonProperty(Meta.ORIGINAL_FILE_NAME)
		public String getOriginalFileName() {
			return mOriginalFileName;
		}

		@JsonProperty(Meta.ORIGINAL_FILE_NAME)
		public void setOriginalFileName(String fileName) {
			mOriginalFileName = fileName;
		}

		@JsonProperty(Meta.TRANSFORMATIONS)
		public List<Transformation> getTransformations() {
			return mTransformations;
		}

		@JsonProperty(Meta.TRANSFORMATIONS)
		public void setTransformations(List<Transformation> transformations) {
			mTransformations = transformations;
		}

		@JsonProperty(Meta.MD5)
		public String getMD5() {
			return mMD5;
		}

		@JsonProperty(Meta.MD5)
		public void setMD5(String md5) {
			mMD5 = md5;
		}

		@JsonProperty(Meta.DEVICE_INFO)
		public String getDeviceInfo() {
			return mDeviceInfo;
		}

		@JsonProperty(Meta.DEVICE_INFO)
		public void setDeviceInfo(String deviceInfo) {
			mDeviceInfo = deviceInfo;
		}

		@JsonProperty(Meta.VERSION_NAME)
		public String getVersionName() {
			return mVersionName;
		}

		@JsonProperty(Meta.VERSION_NAME)
		public void setVersionName(String versionName) {
			mVersionName = versionName;
		}
		
		@JsonProperty(Meta.IS_IMPORTED)
		public boolean isIsImported() {
			return mIsImported;
		}

		@JsonProperty(Meta.IS_IMPORTED)
		public void setIsImported(boolean isImported) {
			mIsImported = isImported;
		}

		@JsonProperty(Meta.PROCESSING_FAILURE_COUNT)
		public int getProcessingFailureCount() {
			return mProcessingFailureCount;
		}

		@JsonProperty(Meta.PROCESSING_FAILURE_COUNT)
		public void setProcessingFailureCount(int processingCount) {
			this.mProcessingFailureCount = processingCount;
		}

		@JsonProperty(Meta.SYNCING_FAILURE_COUNT)
		public int getSyncingFailureCount() {
			return mSyncingFailureCount;
		}

		@JsonProperty(Meta.SYNCING_FAILURE_COUNT)
		public void setSyncingFailureCount(int syncingFailureCount) {
			this.mSyncingFailureCount = syncingFailureCount;
		}

		@JsonProperty(Meta.LONGITUDE)
		public double getLongitude() {
			return mLongitude;
		}

		@JsonProperty(Meta.LONGITUDE)
		public void setLongitude(double longitude) {
			mLongitude = longitude;
		}

		@JsonProperty(Meta.LATITUDE)
		public double getLatitude() {
			return mLatitude;
		}

		@JsonProperty(Meta.LATITUDE)
		public void setLatitude(double latitude) {
			mLatitude = latitude;
		}

		@JsonProperty(Meta.APPROX_REVERSE_GEOCODED_PLACE)
		public String getApproxReverseGeocodedPlace() {
			return mApproxReverseGeocodedPlace;
		}

		@JsonProperty(Meta.APPROX_REVERSE_GEOCODED_PLACE)
		public void setApproxReverseGeocodedPlace(String place) {
			mApproxReverseGeocodedPlace = place;
		}
	}

	/**
	 * Serializes this photo for syncing, passing the generator the set from
	 * getLocallyUpdatedFields.
	 */
	public String toJson() throws GenerationException {
		String jsonUserPhoto;

		JacksonProcessor<UserPhoto> generator = new JacksonProcessor<UserPhoto>();
		
		// only the locally updated fields are serialized
		jsonUserPhoto = generator.generate(this, getLocallyUpdatedFields());

		return jsonUserPhoto;
	}

	/**
	 * Marks and sets the title only when it changes: with title "a", updateTitle("a") does
	 * nothing. A null current title is always replaced.
	 */
	public void updateTitle(String titleToSync) {
		if (getTitle() == null||!getTitle().equals(titleToSync)) {
			markAsLocallyUpdated("title");
			setTitle(titleToSync);
			DebugLog.d(TAG, "Updating title to %s", titleToSync);
		} else {
			DebugLog.d(TAG, "NOT updating title");
		}
	}
	
	public void updateAlbum(String albumToSync) {
		if (getAlbum() == null||!getAlbum().equals(albumToSync)) {
			markAsLocallyUpdated(ALBUM);
			setAlbum(albumToSync);
			DebugLog.d(TAG, "Updating album to %s", albumToSync);
		} else {
			DebugLog.d(TAG, "NOT updating album");
		}
	}

	public void updateFilter(Filter filter) {
		// Enum constants are compared by identity; passing the filter already set, including null
		// when none is set, is a no-op.
		if (getFilterEnum() != filter) {
			markAsLocallyUpdated(FILTER);
			setFilter(filter);
			DebugLog.d(TAG, "Updating filter to %s", filter);
		} else {
			DebugLog.d(TAG, "NOT updating filter used");
		}
	}

	/**
	 * Always marks the place as updated, with no comparison against the current value.
	 */
	public void updatePlace(Place placeToSync) {
		markAsLocallyUpdated(PLACE);
		setPlace(placeToSync);
		DebugLog.d(TAG, "Updating place to %s", placeToSync);
	}
	
	public void updateOriginalFileName(String originalFileName) {
		markAsLocallyUpdated(META);
		setOriginalFileName(originalFileName);
		DebugLog.d(TAG, "Updating filename to %s", originalFileName);
	}

	public void updatePostTo(String newPostToStr) {
		// No-op when both values are null or both are equal strings; any other case, including
		// going from null to "" or back, is marked and stored.
		if ((newPostToStr == null&&getPostTo()==null) || (newPostToStr!= null&&getPostTo()!=null&&getPostTo().equals(newPostToStr))) {
			DebugLog.d(TAG, "Not updating post to");
		} else {
			markAsLocallyUpdated(POST_TO);
			setPostTo(newPostToStr);
			DebugLog.d(TAG, "Updating post_to to %s", newPostToStr);
		}
	}

	/**
	 * Appends each name followed by "|", then drops the trailing separator: {A, B} becomes "A|B",
	 * and an empty set becomes "". The order follows the set's iteration order.
	 */
	public void updatePostTo(Set<SocialNetwork> newPostTo) {
		StringBuilder strBuilder = new StringBuilder();
		
		for (SocialNetwork currentNetwork : newPostTo) {
			strBuilder.append(currentNetwork.toString()).append(POST_TO_SPLITTER_STR);
		}
		
		updatePostTo((strBuilder.length() > 0) ? 
				strBuilder.substring(0, strBuilder.length() - 1) : "");
	}

	/**
	 * Marks the source time as updated only when the value actually differs.
	 */
	public void updateSourceTime(long newtime) {
		if (getSourceTime()!= newtime) {
			markAsLocallyUpdated(SOURCE_TIME);
			setSourceTime(newtime);
		} else {
			DebugLog.d(TAG, "Not updataing source time");
		}
	}
	
}
