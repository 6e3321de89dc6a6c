/*
 * Read-only result of an API call holding the status code, message and optional JSON body, with
 * named constants for the codes callers compare against; success is true only for status 200.
 */
package com.velvevex.android.photos.beta.model;

import org.json.JSONObject;

public class ApiResponse {
	public static final int STATUS_OK = 200;
	public static final int STATUS_INVALID_INPUT = 400;
	public static final int STATUS_NOTAUTH = 401;
	public static final int STATUS_SERVER_ERROR = 500;
	
	private int status = 0;
	private String message = "";
	private JSONObject body = null;

	public ApiResponse(int status, String message, JSONObject body) {
		this.status = status;
		this.message = message;
		this.body = body;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getMessage() {
		return message;
	}

	public JSONObject getBody() {
		return body;
	}

	/**
	 * Compares with the literal 200, the same value as STATUS_OK.
	 */
	public boolean success() {
		if (status == 200)
			return true;
		return false;
	}
	
}
