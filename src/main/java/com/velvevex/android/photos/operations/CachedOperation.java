package com.velvevex.android.photos.operations;

import com.velvevex.android.photos.cache.ApiCache;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.responses.ApiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * A server operation whose responses are kept in the ApiCache under the operation's id. A cached
 * response answers later runs with the same id until the cache is cleared.
 */
public abstract class CachedOperation<T> extends AbstractOperation<T> {

	private final boolean mRetrieveFromLocalDataOnly;

	public CachedOperation(Class<T> dataClass, ApiRequest apiRequest) {
		this(dataClass, apiRequest, false);
	}

	/**
	 * With retrieveFromLocalDataOnly the server is never asked: a missing cache entry gives an
	 * empty list.
	 */
	public CachedOperation(Class<T> dataClass, ApiRequest apiRequest, boolean retrieveFromLocalDataOnly) {
		super(dataClass, apiRequest);
		mRetrieveFromLocalDataOnly = retrieveFromLocalDataOnly;
	}

	@Override
	public List<T> executeSync() throws Exception {
		List<T> result = executeLocalOperationSync();
		if (result == null) {
			result = executeServerOperationSync();
		}
		return result;
	}

	/**
	 * The cached result, or null when nothing is cached (an empty list when only local data may
	 * be used).
	 */
	@Override
	public List<T> executeLocalOperationSync() throws Exception {
		final ApiResponse<?> cached = (ApiResponse<?>) ApiCache.getInstance().get(getId());
		List<T> result;
		if (cached != null) {
			result = processResponse(cached);
		} else {
			result = mRetrieveFromLocalDataOnly ? new ArrayList<T>() : null;
		}
		return result;
	}

	@Override
	public List<T> executeServerOperationSync() throws Exception {
		final ApiResponse<?> response = getApiRequest().execute();
		final List<T> result = processResponse(response);
		ApiCache.getInstance().put(getId(), response);
		return result;
	}
}
