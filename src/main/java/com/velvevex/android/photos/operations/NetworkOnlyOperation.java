package com.velvevex.android.photos.operations;

import com.velvevex.android.photos.webservices.requests.ApiRequest;

import java.util.List;

/**
 * An operation with no local part: its result comes from the server only.
 */
public abstract class NetworkOnlyOperation<T> extends AbstractOperation<T> {

	public NetworkOnlyOperation(Class<T> dataClass, ApiRequest apiRequest) {
		super(dataClass, apiRequest);
	}

	/**
	 * No local data: returns null, so a failure of the server part reaches the caller.
	 */
	@Override
	public List<T> executeLocalOperationSync() throws Exception {
		return null;
	}

	@Override
	public List<T> executeServerOperationSync() throws Exception {
		return executeApiRequest();
	}
}
