package com.facebook.android;

/**
 * Stand-in for the legacy Facebook Android SDK's DialogError: the sign-in of the stand-in
 * (Facebook.authorize) could not reach the stand-in server. Only the members the app calls.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
