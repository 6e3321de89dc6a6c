/*
 * Builds a followUser request that names the current user as userId and the user to follow as
 * followId. The superclass runs it and parses the reply as the followed User.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.ModificationNetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * The current user follows a user; the result is the followed user as the server now sees it.
 * Mirror of UnfollowOperation.
 */
public class FollowOperation extends ModificationNetworkOnlyOperation<User> {

	private static final String TAG = "FollowOperation";

	public static Operation<User> create(User userToFollow) {
		return new FollowOperation(userToFollow);
	}

	private FollowOperation(User userToFollow) {
		super(User.class, buildApiRequest(userToFollow));
	}

	/**
	 * CurrentUser.getUserId() is read here, during construction, so the follower is whoever is
	 * logged in when the operation is created. Only the id of userToFollow is read.
	 */
	private static ApiRequest buildApiRequest(User userToFollow) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("followUser");
		request.addUrlParameter("userId", CurrentUser.getUserId());
		request.addUrlParameter("followId", userToFollow.getId());
		return request;
	}
}
