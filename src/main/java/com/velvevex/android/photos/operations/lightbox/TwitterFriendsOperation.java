/*
 * Fetches suggested users for the signed-in user from the Twitter network through the
 * "getSuggestedUsers" call, with results handled by CachedOperation as User objects. The request
 * is built once, in the constructor, so the user id is read from CurrentUser when the operation is
 * created, not when it runs.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

public class TwitterFriendsOperation extends CachedOperation<User> {

	private static final String TAG = "TwitterFriendsOperation";

	public static Operation<User> create() {
		return new TwitterFriendsOperation();
	}

	private TwitterFriendsOperation() {
		super(User.class, buildApiRequest());
	}

	private static ApiRequest buildApiRequest() {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getSuggestedUsers");
		request.addUrlParameter("userId", CurrentUser.getUserId());
		request.addUrlParameter("siteName", SocialNetwork.TWITTER.toString());
		return request;
	}

}
