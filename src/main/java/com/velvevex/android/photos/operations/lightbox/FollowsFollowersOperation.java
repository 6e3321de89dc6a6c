/*
 * One class serves both lists of a user. The followers flag picks the request name, the user's id
 * is added as userId, and CachedOperation runs the request and yields Users.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * The followers of a user, or the users the user follows; the context (UserListResponse.UserContext)
 * holds that user.
 */
public class FollowsFollowersOperation extends CachedOperation<User> {

	private static final String TAG = "FollowsFollowersOperation";

	public static FollowsFollowersOperation create(User user, boolean followers) {
		return new FollowsFollowersOperation(user, followers);
	}

	private FollowsFollowersOperation(User user, boolean followers) {
		super(User.class, buildApiRequest(user, followers));
	}

	private static ApiRequest buildApiRequest(User user, boolean followers) {
		// Example: create(user, true) asks for getFollowers and create(user, false) asks for
		// getFollowing. The same userId parameter is added in both cases.
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest(followers ? "getFollowers" : "getFollowing");
		request.addUrlParameter("userId", user.getId());
		return request;
	}
}
