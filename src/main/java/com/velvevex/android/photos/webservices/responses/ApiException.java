package com.velvevex.android.photos.webservices.responses;

/**
 * An error reported by the server: its status code and its message for people.
 */
public class ApiException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mCode;

	public ApiException(int code, String message) {
		super(message);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
