package com.velvevex.android.photos.login.strategy;

import com.velvevex.android.photos.webservices.requests.ApiRequest;

/**
 * A LoginStrategy instance is responsible for instantiating an {@link ApiRequest}
 * for login.
 */
public interface LoginStrategy {
	/**
	 * Implementations create a "login" request and set its body.
	 */
	public ApiRequest buildLoginApiRequest();
}
