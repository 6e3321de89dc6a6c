/*
 * Persistent photo model shared by the concrete photo types. ORMLite columns hold the id, texts,
 * per-size image URLs and dimensions, timestamps, social counters and the owner's user id. As a
 * BitmapSource it turns the LRG, MED and THM URLs into URI objects and cache file names on demand,
 * keeping each result in a per-object field so later calls reuse it. Cache paths combine
 * CACHE_DIRECTORY with the photo id and the size type, so the id must be set before any file name
 * is requested. Subclasses supply the place.
 */
package com.velvevex.android.photos.model;

import android.os.Environment;

import com.j256.ormlite.field.DatabaseField;
import com.velvevex.android.photos.bitmap.BitmapSource;

import java.net.URI;

public abstract class AbstractPhoto extends AbstractUpdatable implements BitmapSource {
	private static final String TAG = AbstractPhoto.class.getSimpleName();

	/**
	 * Public so code outside the class can name the same columns the annotations below use.
	 */
	public static final String CREATED_TIME = "createdTime";
	public static final String USER_ID = "user_id";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String UPDATED_TIME = "updatedTime";
	public static final String ID = "id";

	public static final String JPEG_MIME_TYPE = "image/jpeg";

	/**
	 * Evaluated once when the class loads, so every path built from it is fixed for the life of
	 * the process.
	 */
	protected static final String EXTERNAL_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().toString();
	public static final String ROOT_DIRECTORY = EXTERNAL_STORAGE_DIRECTORY + "/Lightbox/";
	public static final String CACHE_DIRECTORY = ROOT_DIRECTORY + ".Cache/";

	// The photo id
	@DatabaseField(id = true, columnName = ID)
	protected String id;

	@DatabaseField(columnName = TITLE)
	protected String title;

	@DatabaseField(columnName = DESCRIPTION)
	protected String description;

	@DatabaseField
	protected String sourceUrl;

	@DatabaseField
	protected String lrgUrl;

	/**
	 * The annotation covers both declarators, so width and height are each their own column; the
	 * xlg and med pairs work the same way.
	 */
	@DatabaseField
	protected int lrgWidth, lrgHeight;

	@DatabaseField
	protected String xlgUrl;

	@DatabaseField
	protected int xlgWidth, xlgHeight;

	@DatabaseField(columnName = CREATED_TIME, index = true)
	protected long createdTime;

	@DatabaseField(columnName = UPDATED_TIME)
	protected long updatedTime;

	@DatabaseField
	protected String medUrl;

	@DatabaseField
	protected int medWidth, medHeight;

	@DatabaseField
	protected String thmUrl;

	@DatabaseField
	protected String shortId;

	/**
	 * The photo id from which this photo was reposted
	 */
	@DatabaseField
	protected String repostedFromId;

	@DatabaseField
	protected int repostCount;

	@DatabaseField
	protected int likeCount;

	@DatabaseField
	protected int viewCount;

	@DatabaseField
	protected int commentCount;

	@DatabaseField
	protected boolean like;

	/**
	 * Not annotated, so it is not persisted; only user_id below is stored, and nothing in this
	 * class fills user from it.
	 */
	protected User user;

	@DatabaseField(columnName = USER_ID, index = true)
	protected String user_id;

	/**
	 * Per-object caches of the file names, filled by getFileName on first request.
	 */
	private String mFileNameLrg, mFileNameMed, mFileNameThm;

	public AbstractPhoto() {
		super();
	}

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

	protected void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	public boolean getLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getLrgUrl() {
		return lrgUrl;
	}

	public void setLrgUrl(String lrgUrl) {
		this.lrgUrl = lrgUrl;
	}

	public String getThmUrl() {
		return thmUrl;
	}

	public void setThmUrl(String thmUrl) {
		this.thmUrl = thmUrl;
	}

	public String getMedUrl() {
		return medUrl;
	}

	public void setMedUrl(String medUrl) {
		this.medUrl = medUrl;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	public User getUser() {
		return user;
	}

	public String getUserId() {
		return user_id;
	}

	/**
	 * Keeps user_id in step with user. A null user throws NullPointerException, and the id is read
	 * only at this moment.
	 */
	public void setUser(User user) {
		this.user = user;
		this.user_id = user.getId();
	}

	public int getLrgWidth() {
		return lrgWidth;
	}

	public void setLrgWidth(int lrgWidth) {
		this.lrgWidth = lrgWidth;
	}

	public int getLrgHeight() {
		return lrgHeight;
	}

	public void setLrgHeight(int lrgHeight) {
		this.lrgHeight = lrgHeight;
	}

	public int getMedWidth() {
		return medWidth;
	}

	public void setMedWidth(int medWidth) {
		this.medWidth = medWidth;
	}

	public int getMedHeight() {
		return medHeight;
	}

	public void setMedHeight(int medHeight) {
		this.medHeight = medHeight;
	}

	public abstract Place getPlace();

	public abstract void setPlace(Place place);

	public String getShortId() {
		return shortId;
	}

	public void setShortId(String shortId) {
		this.shortId = shortId;
	}

	public String getRepostedFromId() {
		return repostedFromId;
	}

	public void setRepostedFromId(String repostedFromId) {
		this.repostedFromId = repostedFromId;
	}

	public int getRepostCount() {
		return repostCount;
	}

	public void setRepostCount(int repostCount) {
		this.repostCount = repostCount;
	}

	public String getXlgUrl() {
		return xlgUrl;
	}

	public void setXlgUrl(String xlgUrl) {
		this.xlgUrl = xlgUrl;
	}

	public int getXlgHeight() {
		return xlgHeight;
	}

	public void setXlgHeight(int xlgHeight) {
		this.xlgHeight = xlgHeight;
	}

	public int getXlgWidth() {
		return xlgWidth;
	}

	public void setXlgWidth(int xlgWidth) {
		this.xlgWidth = xlgWidth;
	}

	// Computed lazily, once per object
	private URI mLrgUri;
	protected URI mMedUri;
	protected URI mThmUri;

	@Override
	public URI getUri(Type imageSource) {
		URI uri;
		switch(imageSource) {
		case LRG:
			if (mLrgUri == null && lrgUrl != null) {
				mLrgUri = URI.create(lrgUrl);
			}
			uri = mLrgUri;
			break;
		case MED:
			if (mMedUri == null && medUrl != null) {
				mMedUri = URI.create(medUrl);
			}
			uri = mMedUri;
			break;
		case THM:
			if (mThmUri == null && thmUrl != null) {
				mThmUri = URI.create(thmUrl);
			}
			uri = mThmUri;
			break;
		// Any size without a case above has no URI field and throws.
		default:
			throw new IllegalArgumentException("Unknown ImageSource.Type");
		}

		return uri;
	}

	@Override
	public String getAbsoluteFileName(Type imageSource) {
		return CACHE_DIRECTORY + getFileName(imageSource);
	}

	/**
	 * Same lazy pattern as getUri, but the name is never null, since computeFileName either
	 * returns a string or throws; once stored it is not recomputed if the id later changes.
	 */
	protected String getFileName(Type imageSource) {
		String fileName;
		switch(imageSource) {
		case LRG:
			if (mFileNameLrg == null) {
				mFileNameLrg = computeFileName(imageSource);
			}
			fileName = mFileNameLrg;
			break;
		case MED:
			if (mFileNameMed == null) {
				mFileNameMed = computeFileName(imageSource);
			}
			fileName = mFileNameMed;
			break;
		case THM:
			if (mFileNameThm == null) {
				mFileNameThm = computeFileName(imageSource);
			}
			fileName = mFileNameThm;
			break;
		default:
			throw new IllegalArgumentException("Unknown ImageSource.Type");
		}

		return fileName;
	}

	private String computeFileName(Type imageSource) {
		// Without this check, String.format would write a null id as the text null, giving every
		// id-less photo the same file name.
		if (getId() == null) {
			throw new IllegalStateException("Photo id cannot be null!");
		}
		return String.format("%s_%s", getId(), imageSource);
	}

	/**
	 * Only null and the empty string count as invalid, so a title of spaces passes; the two checks
	 * below use the same rule.
	 */
	public boolean hasValidTitle() {
		String title = getTitle();
		return title != null && title.length() > 0;
	}

	public boolean hasValidSource() {
		String source = getSourceUrl();
		return source != null && source.length() > 0;
	}

	public boolean hasValidDescription() {
		String description = getDescription();
		return description != null && description.length() > 0;
	}

	@Override
	public String toString() {
		return getTitle();
	}

}
