/*
 * Models a photo taken from a social network feed: the Place it is tagged with, the Source it was
 * found at and the Post that carries it. Unlike Place and User, its fields carry no ORMLite
 * annotations and it does not implement Parcelable. Every part is a plain field that stays null
 * until its setter runs.
 */
package com.velvevex.android.photos.model;

/**
 * A photo from a social network feed: where it comes from (source) and the post that carries it.
 */
public class SocialPhoto extends AbstractPhoto {
	private static final String TAG = "SocialPhoto";

	private Place place;
	private Source source;
	private Post post;

	/**
	 * Plain holder of four strings describing where the photo was found. Nothing gives them
	 * defaults, so any of them may be null.
	 */
	public static class Source {
		private String url;
		private String site;
		private String username;
		private String photoUrl;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getSite() {
			return site;
		}

		public void setSite(String site) {
			this.site = site;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}

		public String getPhotoUrl() {
			return photoUrl;
		}

		public void setPhotoUrl(String photoUrl) {
			this.photoUrl = photoUrl;
		}
	}

	/**
	 * Id and text of the post that carries the photo; both are null until set.
	 */
	public static class Post {
		private String id;
		private String text;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	@Override
	public Place getPlace() {
		return place;
	}

	@Override
	public void setPlace(Place place) {
		this.place = place;
	}

	public Source getSource() {
		return source;
	}

	public void setSource(Source source) {
		this.source = source;
	}

	public Post getPost() {
		return post;
	}

	public void setPost(Post post) {
		this.post = post;
	}
}
