/*
 * Builds a flagPhoto request for a photo and hands it to the superclass, which runs it with no
 * result object (Void). The photo id goes into the URL, and type, details and the url, when there
 * is one, go into the body map.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.util.HashMap;

/**
 * Reports a photo to the service, e.g. for nudity or as a copyright infringement of the page at
 * url.
 */
public class FlagOperation extends NetworkOnlyOperation<Void> {

	private static final String TAG = "FlagOperation";

	/**
	 * The url may be null.
	 */
	public static Operation<Void> create(AbstractPhoto photo, String type, String url, String details) {
		return new FlagOperation(photo, type, url, details);
	}

	private FlagOperation(AbstractPhoto photo, String type, String url, String details) {
		super(Void.class, buildApiRequest(photo, type, url, details));
	}

	private static ApiRequest buildApiRequest(AbstractPhoto photo, String type, String url, String details) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("flagPhoto");
		request.addUrlParameter("photoId", photo.getId());
		HashMap<String, String> body = new HashMap<String, String>();
		body.put("type", type);
		body.put("details", details);
		// A null url is left out of the body entirely rather than sent as a null value. type and
		// details are always put, even when they are null.
		if (url != null) {
			body.put("url", url);
		}
		request.setBody(body);
		return request;
	}
}
