/*
 * Builds a "signup" request for an account created through Facebook, from a username, display
 * name, email and a CredentialsContainer. Unlike the email variant, it keeps no password.
 */
package com.velvevex.android.photos.login.strategy;

import com.velvevex.android.photos.utils.AuthenticationUtils;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;

import java.util.HashMap;

public class FacebookSignupStrategy implements SignupStrategy {
	private static final String TAG = FacebookSignupStrategy.class
			.getSimpleName();

	private String mUsername;
	private String mDisplayName;
	private String mEmail;
	private CredentialsContainer mCredentials;

	public FacebookSignupStrategy(String userName, String name, String email,
			CredentialsContainer credentials) {
		mUsername = userName;
		mDisplayName = name;
		mEmail = email;
		mCredentials = credentials;
	}

	@Override
	public ApiRequest buildSignupApiRequest() {
		final ApiRequest apiRequest = ApiRequests
				.defaultApiRequestFactory().createApiRequest("signup");
		// Uses the three-argument buildSignupBody, so this class adds no password key. The
		// credentials are merged in on the next line, and the returned map is the one attached.
		HashMap<String, String> body = AuthenticationUtils.buildSignupBody(
				mUsername, mDisplayName, mEmail);
		body = AuthenticationUtils.injectCredentials(body, mCredentials);
		apiRequest.setBody(body);
		return apiRequest;
	}
}
