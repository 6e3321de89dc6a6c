package com.velvevex.android.photos.operations;

import com.velvevex.android.photos.cache.ApiCache;
import com.velvevex.android.photos.webservices.requests.ApiRequest;

import java.util.List;

/**
 * A server-only operation that changes data on the server. Cached responses may then be out of
 * date, so the ApiCache is cleared once the change succeeded.
 */
public abstract class ModificationNetworkOnlyOperation<T> extends NetworkOnlyOperation<T> {

	public ModificationNetworkOnlyOperation(Class<T> dataClass, ApiRequest apiRequest) {
		super(dataClass, apiRequest);
	}

	@Override
	public List<T> executeServerOperationSync() throws Exception {
		List<T> result = super.executeServerOperationSync();
		ApiCache.getInstance().clear();
		return result;
	}
}
