package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.User;

import java.util.List;

/**
 * The {@link LightboxApiResponse} of a list of {@link Photo}s, with the context of the list.
 */
public class PhotoListResponse extends LightboxApiResponse<List<Photo>> {
	private static final String TAG = "PhotoListResponse";

	public void setBody(PhotoListBody body) {
		setContent(body.getPhotos());
		setContext(body.getContext());
	}

	public static class PhotoListBody {
		private List<Photo> mPhotos;
		private PhotoContext mContext;

		public List<Photo> getPhotos() {
			return mPhotos;
		}

		public void setPhotos(List<Photo> photos) {
			mPhotos = photos;
		}

		public PhotoContext getContext() {
			return mContext;
		}

		public void setContext(PhotoContext context) {
			mContext = context;
		}
	}

	/**
	 * The users a list is about, e.g. the owner of a wall.
	 */
	public static class PhotoContext {
		private List<User> mUsers;

		public List<User> getUsers() {
			return mUsers;
		}

		public void setUsers(List<User> users) {
			mUsers = users;
		}

		/**
		 * The first user, or null for a list about nobody (e.g. popular photos).
		 */
		public User getContextUser() {
			return (mUsers == null || mUsers.isEmpty()) ? null : mUsers.get(0);
		}
	}
}
