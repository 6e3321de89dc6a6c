/*
 * Login result whose setBody stores the returned LightboxCredentials directly as the response
 * content.
 */
package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.LightboxCredentials;

public class LoginResponse extends LightboxApiResponse<LightboxCredentials> {
	private static final String TAG = "LoginResponse";
	
	public void setBody(LightboxCredentials body) {
		setContent(body);
	}
}
