/*
 * Builds a "login" request that authenticates with an access token given at construction instead
 * of a username and password.
 */
package com.velvevex.android.photos.login.strategy;

import com.velvevex.android.photos.utils.AuthenticationUtils;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.util.HashMap;

public class TokenBasedLoginStrategy implements LoginStrategy {
	private static final String TAG = "TokenAuthenticationStrategy";
	
	private String mAccessToken;

	public TokenBasedLoginStrategy(String accessToken) {
		mAccessToken = accessToken;
	}

	@Override
	public ApiRequest buildLoginApiRequest() {
		final ApiRequest apiRequest = ApiRequests
				.defaultApiRequestFactory().createApiRequest("login");
		HashMap<String, String> body = AuthenticationUtils.buildAuthBodyBase();
		// The token goes under access_token on top of the shared base; a null token is stored in
		// the HashMap as a null value.
		body.put("access_token", mAccessToken);
		apiRequest.setBody(body);
		return apiRequest;
	}
}
