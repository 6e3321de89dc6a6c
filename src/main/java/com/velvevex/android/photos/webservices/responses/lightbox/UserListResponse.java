package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.User;

import java.util.List;

/**
 * The {@link LightboxApiResponse} of a list of {@link User}s, with the context of the list.
 */
public class UserListResponse extends LightboxApiResponse<List<User>> {
	private static final String TAG = "UserListResponse";

	public void setBody(UserListBody body) {
		setContent(body.getUsers());
		setContext(body.getContext());
	}

	public static class UserListBody {
		private List<User> mUsers;
		private UserContext mContext;

		public List<User> getUsers() {
			return mUsers;
		}

		public void setUsers(List<User> users) {
			mUsers = users;
		}

		public UserContext getContext() {
			return mContext;
		}

		public void setContext(UserContext context) {
			mContext = context;
		}
	}

	/**
	 * The user a list is about, e.g. whose followers it holds.
	 */
	public static class UserContext extends PhotoListResponse.PhotoContext {
	}
}
