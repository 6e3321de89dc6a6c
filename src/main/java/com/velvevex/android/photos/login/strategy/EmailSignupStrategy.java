/*
 * Builds the request for the "signup" endpoint from the username, password, display name and email
 * captured at construction, plus a CredentialsContainer. AuthenticationUtils.buildSignupBody makes
 * the body, which then passes through injectCredentials before it is attached to the request.
 */
package com.velvevex.android.photos.login.strategy;

import com.velvevex.android.photos.utils.AuthenticationUtils;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;

import java.util.HashMap;

public class EmailSignupStrategy implements SignupStrategy {
	private static final String TAG = EmailSignupStrategy.class.getSimpleName();

	private String mUsername;
	private String mPassword;
	private String mDisplayName;
	private String mEmail;
	private CredentialsContainer mCredentials;

	public EmailSignupStrategy(String userName, String password,
			String displayName, String email, CredentialsContainer credentials) {
		mUsername = userName;
		mPassword = password;
		mDisplayName = displayName;
		mEmail = email;
		mCredentials = credentials;
	}

	@Override
	public ApiRequest buildSignupApiRequest() {
		final ApiRequest apiRequest = ApiRequests
				.defaultApiRequestFactory().createApiRequest("signup");
		HashMap<String, String> body = AuthenticationUtils.buildSignupBody(
				mUsername, mPassword, mDisplayName, mEmail);
		// The returned map replaces body, so the request carries whatever injectCredentials hands
		// back, not necessarily the map built above.
		body = AuthenticationUtils.injectCredentials(body, mCredentials);
		apiRequest.setBody(body);
		return apiRequest;
	}
}
