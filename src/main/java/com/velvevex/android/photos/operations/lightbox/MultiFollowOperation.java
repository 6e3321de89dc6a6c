/*
 * Builds a multiFollow request and hands it to the superclass, which parses the reply as Users.
 * The follower's id goes into the URL as userId, and the ids to follow go as one JSON string under
 * "users" in the body.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.ModificationNetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.util.HashMap;

/**
 * A user follows several users at once; the result is the followed users.
 */
public class MultiFollowOperation extends ModificationNetworkOnlyOperation<User> {

	private static final String TAG = "MultiFollowOperation";

	/**
	 * usersJsonArray is a JSON array of user ids, e.g. ["12","15"].
	 */
	public static Operation<User> create(User follower, String usersJsonArray) {
		return new MultiFollowOperation(follower, usersJsonArray);
	}

	private MultiFollowOperation(User follower, String usersJsonArray) {
		super(User.class, buildApiRequest(follower, usersJsonArray));
	}

	/**
	 * usersJsonArray goes into the body as it is, without parsing. The follower is the given user
	 * rather than CurrentUser, unlike in FollowOperation.
	 */
	private static ApiRequest buildApiRequest(User follower, String usersJsonArray) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("multiFollow");
		request.addUrlParameter("userId", follower.getId());
		HashMap<String, String> body = new HashMap<String, String>();
		body.put("users", usersJsonArray);
		request.setBody(body);
		return request;
	}
}
