/*
 * Makes the signed-in user stop following another user through the "unfollowUser" call, typed to
 * return User objects. Both ids go in the URL: the signed-in user's id, read from CurrentUser when
 * the operation is created, and followId, which names the user to unfollow.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.ModificationNetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

public class UnfollowOperation extends ModificationNetworkOnlyOperation<User> {

	@SuppressWarnings("unused")
	private static final String TAG = "UnfollowOperation";

	public static Operation<User> create(User userToUnfollow) {
		return new UnfollowOperation(userToUnfollow);
	}

	private UnfollowOperation(User userToUnfollow) {
		super(User.class, buildApiRequest(userToUnfollow));
	}

	private static ApiRequest buildApiRequest(User userToUnfollow) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("unfollowUser");
		request.addUrlParameter("userId", CurrentUser.getUserId());
		request.addUrlParameter("followId", userToUnfollow.getId());
		return request;
	}

}
