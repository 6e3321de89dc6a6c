/*
 * Contract for objects that produce the ApiRequest used to create an account.
 */
package com.velvevex.android.photos.login.strategy;

import com.velvevex.android.photos.webservices.requests.ApiRequest;

public interface SignupStrategy {
	public ApiRequest buildSignupApiRequest();
}
