package com.facebook.android;

/**
 * Stand-in for the legacy Facebook Android SDK's FacebookError: an error reported by the Graph
 * stand-in of the stand-in server (see Facebook.java). Only the members the app calls.
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
