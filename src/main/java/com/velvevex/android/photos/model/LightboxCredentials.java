package com.velvevex.android.photos.model;

import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;

/**
 * What a login or signup returns: the user with its access token, the client id and secret of
 * this installation and the user's social network credentials.
 */
public class LightboxCredentials {
	private static final String TAG = "LightboxCredentials";

	private User user;
	private String clientId;
	private String clientSecret;
	private CredentialsContainer credentials;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public CredentialsContainer getCredentials() {
		return credentials;
	}

	public void setCredentials(CredentialsContainer credentials) {
		this.credentials = credentials;
	}
}
