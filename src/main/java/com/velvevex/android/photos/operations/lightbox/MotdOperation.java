/*
 * Builds a getMotd request with no parameters and no body, and the NetworkOnlyOperation superclass
 * runs it and parses the reply as Motd.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.Motd;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * Fetches the message of the day.
 */
public class MotdOperation extends NetworkOnlyOperation<Motd> {

	private static final String TAG = "MotdOperation";

	public static Operation<Motd> create() {
		return new MotdOperation();
	}

	private MotdOperation() {
		super(Motd.class, buildApiRequest());
	}

	/**
	 * No user or argument is read, so every call builds a request with the same name and no
	 * parameters.
	 */
	private static ApiRequest buildApiRequest() {
		return ApiRequests.defaultApiRequestFactory().createApiRequest("getMotd");
	}
}
