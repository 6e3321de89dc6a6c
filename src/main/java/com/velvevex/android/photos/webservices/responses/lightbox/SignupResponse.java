/*
 * Signup result whose setBody stores the returned LightboxCredentials as content, exactly as
 * LoginResponse does.
 */
package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.LightboxCredentials;

public class SignupResponse extends LightboxApiResponse<LightboxCredentials> {
	private static final String TAG = "SignupResponse";
	
	public void setBody(LightboxCredentials body) {
		setContent(body);
	}
}
