/*
 * Builds a "login" request for a Facebook credential: the shared auth body base plus a fixed
 * username and the credential's token.
 */
package com.velvevex.android.photos.login.strategy;

import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.utils.AuthenticationUtils;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.util.HashMap;

public class FacebookLoginStrategy implements LoginStrategy {
	private static final String TAG = FacebookLoginStrategy.class
			.getSimpleName();;

	private FacebookCredential mFacebookCredential;

	public FacebookLoginStrategy(FacebookCredential credential) {
		mFacebookCredential = credential;
	}

	@Override
	public ApiRequest buildLoginApiRequest() {
		final ApiRequest apiRequest = ApiRequests
				.defaultApiRequestFactory().createApiRequest("login");
		HashMap<String, String> body = AuthenticationUtils.buildAuthBodyBase();
		// Facebook logins send a fixed placeholder username and the token as password
		body.put("username", "fb:");
		// getToken is called each time a request is built, so a null credential passed to the
		// constructor throws NullPointerException here rather than at construction.
		body.put("password", mFacebookCredential.getToken());
		apiRequest.setBody(body);
		return apiRequest;
	}
}
