/*
 * Builds the string maps sent as request bodies for authentication calls. buildAuthBodyBase makes
 * a fresh map with the passphrase, device id and client credentials. The signup builders add user
 * fields on top of it; the four-argument one calls the three-argument one and then adds the
 * password. injectCredentials adds Facebook and Twitter tokens to whatever map it is given.
 */
package com.velvevex.android.photos.utils;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.model.credentials.TwitterCredential;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;

import java.util.HashMap;

public final class AuthenticationUtils {
	
	private static final String TAG = "AuthenticationUtils";
	
	private static String PASSPHRASE = "YOUR_PASSPHRASE";

	
	/**
	 * Each call returns a new map, so callers can add keys without affecting other requests; the
	 * device and client values are read at call time.
	 */
	public static HashMap<String, String> buildAuthBodyBase() {
		HashMap<String, String> bodyBase = new HashMap<String, String>();
		bodyBase.put("passphrase", PASSPHRASE);
		bodyBase.put("device", AndroidUtils.getAndroidId());
		bodyBase.put("client_id", CurrentUser.getClientId());
		bodyBase.put("client_secret", CurrentUser.getClientSecret());
		
		return bodyBase;
	}
	
	public static HashMap<String, String> buildSignupBody(String userName, String displayName, String email) {
		HashMap<String, String> bodyBase = buildAuthBodyBase();
		bodyBase.put("username", userName);
		bodyBase.put("referrer", "android");
		bodyBase.put("displayname", displayName);
		bodyBase.put("email", email);
		
		return bodyBase;
	}
	
	public static HashMap<String, String> buildSignupBody(
			String userName, String password, String displayName, String email) {
		HashMap<String, String> bodyBase = buildSignupBody(userName, displayName, email);
		bodyBase.put("password", password);
		
		return bodyBase;
	}
	
	/**
	 * Changes the given map in place and returns that same map; creds must not be null, since its
	 * getters run first.
	 */
	public static HashMap<String, String> injectCredentials(
			HashMap<String, String> body, CredentialsContainer creds) {
		FacebookCredential fb = creds.getFacebook();
		TwitterCredential tw = creds.getTwitter();
		if (fb != null && fb.getToken() != null) {
			body.put("facebook_token", fb.getToken());
			if (fb.hasKnownFacebookId()) {
				body.put("facebook_id", fb.getSourceId());
			}
		}
		
		// Token and secret must both be non-null, otherwise neither Twitter key is added.
		if (tw != null && tw.getToken() != null && tw.getSecret() != null) {
			body.put("twitter_token", tw.getToken());
			body.put("twitter_secret", tw.getSecret());
		}
		
		return body;
	}
}
