/*
 * Builds the request for the "login" endpoint from a username and password given at construction;
 * buildLoginApiRequest starts from the shared auth body base and adds the two credentials under
 * the keys username and password.
 */
package com.velvevex.android.photos.login.strategy;

import com.velvevex.android.photos.utils.AuthenticationUtils;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.util.HashMap;

public class EmailLoginStrategy implements LoginStrategy {
	private static final String TAG = EmailLoginStrategy.class.getSimpleName();

	private String mUsername;
	private String mPassword;

	public EmailLoginStrategy(String userName, String password) {
		mUsername = userName;
		mPassword = password;
	}

	@Override
	public ApiRequest buildLoginApiRequest() {
		final ApiRequest apiRequest = ApiRequests
				.defaultApiRequestFactory().createApiRequest("login");
		HashMap<String, String> body = AuthenticationUtils.buildAuthBodyBase();
		// These puts come after the base is built, so they replace any same-named entries the base
		// map already holds.
		body.put("username", mUsername);
		body.put("password", mPassword);
		apiRequest.setBody(body);
		return apiRequest;
	}
}
