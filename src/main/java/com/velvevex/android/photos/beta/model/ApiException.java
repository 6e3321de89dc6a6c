/*
 * Checked exception that pairs an error message with an integer status code, read through
 * getStatus.
 */
package com.velvevex.android.photos.beta.model;

public class ApiException extends Exception {
	private int status = 0;
	
	public ApiException(int status, String message) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
	
}
