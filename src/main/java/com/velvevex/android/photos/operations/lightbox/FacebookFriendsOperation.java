/*
 * Builds a getFacebookFriends request with the given token as the fb_token URL parameter, and the
 * CachedOperation superclass runs it and yields User results.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * The users who are Facebook friends of the owner of the token; like TwitterFriendsOperation.
 */
public class FacebookFriendsOperation extends CachedOperation<User> {

	private static final String TAG = "FacebookFriendsOperation";

	public static FacebookFriendsOperation create(String facebookToken) {
		return new FacebookFriendsOperation(facebookToken);
	}

	private FacebookFriendsOperation(String facebookToken) {
		super(User.class, buildApiRequest(facebookToken));
	}

	/**
	 * The token is the only input and is added as it is given, so two operations built with the
	 * same token carry the same parameters.
	 */
	private static ApiRequest buildApiRequest(String facebookToken) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getFacebookFriends");
		request.addUrlParameter("fb_token", facebookToken);
		return request;
	}
}
