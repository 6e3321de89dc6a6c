/*
 * Models a user of the service that ORMLite stores and that also travels through a Parcel. It also
 * serves as a BitmapSource for the profile picture: getUri gives the same address for every
 * requested type, and getAbsoluteFileName gives one cache file per user id and type under
 * AbstractPhoto's cache directory. accessToken has no DatabaseField and is not written to the
 * Parcel, so a stored or parcelled user comes back without it.
 */
package com.velvevex.android.photos.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.velvevex.android.photos.bitmap.BitmapSource;

import java.net.URI;

/**
 * A user of the photo service. Its image is the profile picture, cached under a file name made
 * from the user id, so a picture written there shows at once.
 */
public class User extends AbstractRetrievable implements BitmapSource, Parcelable {
	private static final String TAG = "User";

	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String username;

	@DatabaseField
	private String displayname;

	@DatabaseField
	private String description;

	@DatabaseField
	private String photoUrl;

	@DatabaseField
	private boolean following;

	@DatabaseField
	private int publicPhotosCount;

	@DatabaseField
	private int followersCount;

	@DatabaseField
	private int followingCount;

	/**
	 * Sent by the server with a login or signup only; not stored.
	 */
	private String accessToken;

	/**
	 * ORMLite builds rows through a no-argument constructor, and the other constructors chain to
	 * this one.
	 */
	public User() {
		super();
	}

	/**
	 * A user built from an id alone has null strings, zero counts and following false until its
	 * setters run.
	 */
	public User(String id) {
		this();
		this.id = id;
	}

	public User(String id, String username) {
		this(id);
		this.username = username;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public boolean getFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public int getPublicPhotosCount() {
		return publicPhotosCount;
	}

	public void setPublicPhotosCount(int publicPhotosCount) {
		this.publicPhotosCount = publicPhotosCount;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public void setFollowersCount(int followersCount) {
		this.followersCount = followersCount;
	}

	public int getFollowingCount() {
		return followingCount;
	}

	public void setFollowingCount(int followingCount) {
		this.followingCount = followingCount;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * The profile picture serves every size.
	 */
	@Override
	public URI getUri(Type type) {
		// A null or empty photoUrl gives null instead of a URI. URI.create throws
		// IllegalArgumentException for a malformed address, for example one containing a space.
		return (photoUrl != null && photoUrl.length() > 0) ? URI.create(photoUrl) : null;
	}

	@Override
	public String getAbsoluteFileName(Type type) {
		// The name is the cache directory plus "user_", the id, "_" and the type's string form. A
		// null id is formatted as "null", so all users without an id share the same file per type.
		return AbstractPhoto.CACHE_DIRECTORY + String.format("user_%s_%s", id, type);
	}

	@Override
	public String getTitle() {
		return displayname;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(username);
		dest.writeString(displayname);
		dest.writeString(description);
		dest.writeString(photoUrl);
		// The boolean travels as an int, 1 for true and 0 for false. createFromParcel treats any
		// non-zero value as true.
		dest.writeInt(following ? 1 : 0);
		dest.writeInt(publicPhotosCount);
		dest.writeInt(followersCount);
		dest.writeInt(followingCount);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			// The id is read first, through the User(String) constructor, to match the write
			// order. accessToken is not in the Parcel and stays null.
			User user = new User(source.readString());
			user.username = source.readString();
			user.displayname = source.readString();
			user.description = source.readString();
			user.photoUrl = source.readString();
			user.following = source.readInt() != 0;
			user.publicPhotosCount = source.readInt();
			user.followersCount = source.readInt();
			user.followingCount = source.readInt();
			return user;
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
