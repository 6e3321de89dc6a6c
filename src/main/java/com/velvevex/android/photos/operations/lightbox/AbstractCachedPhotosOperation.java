package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * Cached pages of photos: 50 per page, newest first, each page starting after the given photo.
 */
public abstract class AbstractCachedPhotosOperation<T extends AbstractPhoto> extends CachedOperation<T> {

	public static final Operation.Order DEFAULT_ORDER = Operation.Order.DESC;

	public AbstractCachedPhotosOperation(Class<T> dataClass, ApiRequest apiRequest, boolean retrieveFromLocalDataOnly) {
		super(dataClass, apiRequest, retrieveFromLocalDataOnly);
	}

	/**
	 * The start photo's "id" is added only when a start photo is given, i.e. for the pages after
	 * the first.
	 */
	protected static ApiRequest buildBaseApiRequest(String name, AbstractPhoto startPhoto) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest(name);
		request.addUrlParameter("limit", 50L);
		request.addUrlParameter("order", DEFAULT_ORDER.toString());
		if (startPhoto != null) {
			request.addUrlParameter("id", startPhoto.getId());
		}
		return request;
	}
}
