package com.velvevex.android.photos.operations;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.responses.ApiException;
import com.velvevex.android.photos.webservices.responses.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the operations. Running operations are kept in a static registry under their id
 * until their outcome has been delivered, so that isRunning and reattachIfRunning work across
 * the re-creation of a screen.
 */
public abstract class AbstractOperation<T> implements Operation<T> {
	private static final String TAG = "AbstractOperation";

	private static final Map<String, AbstractOperation<?>> sRunningOperations = new HashMap<String, AbstractOperation<?>>();
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	protected final Class<T> mDataClass;
	private final ApiRequest mApiRequest;
	private volatile Object mContext;
	private OperationListener<T> mListener;
	private volatile boolean mCancelled;

	/**
	 * The request may be null for operations that do not talk to the app's server.
	 */
	public AbstractOperation(Class<T> dataClass, ApiRequest apiRequest) {
		mDataClass = dataClass;
		mApiRequest = apiRequest;
	}

	public static boolean isRunning(String id) {
		if (id == null) {
			return false;
		}
		synchronized (sRunningOperations) {
			return sRunningOperations.containsKey(id);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> boolean reattachIfRunning(String id, OperationListener<T> listener) {
		AbstractOperation<T> operation;
		synchronized (sRunningOperations) {
			operation = (AbstractOperation<T>) (id == null ? null : sRunningOperations.get(id));
		}
		if (operation != null) {
			operation.mListener = listener;
		}
		return operation != null;
	}

	/**
	 * Method, url and url parameters of the request, e.g. "GET" + base + "/photos/{photoId}/" +
	 * "{photoId=12}". Without a request the id is unique to this instance.
	 */
	@Override
	public String getId() {
		if (mApiRequest == null) {
			return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
		}
		StringBuilder id = new StringBuilder(mApiRequest.getMethod());
		id.append(mApiRequest.getBaseUrl()).append(mApiRequest.getPath());
		if (!mApiRequest.getUrlParameters().isEmpty()) {
			id.append(mApiRequest.getUrlParameters());
		}
		return id.toString();
	}

	@Override
	public void executeAsync(OperationListener<T> listener) {
		mListener = listener;
		final String id = getId();
		synchronized (sRunningOperations) {
			sRunningOperations.put(id, this);
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				List<T> result = null;
				Exception failure = null;
				try {
					result = executeSync();
				} catch (Exception e) {
					Log.w(TAG, e);
					failure = e;
				}
				deliver(id, result, failure);
			}
		});
	}

	private void deliver(final String id, final List<T> result, final Exception failure) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (sRunningOperations) {
					if (sRunningOperations.get(id) == AbstractOperation.this) {
						sRunningOperations.remove(id);
					}
				}
				final OperationListener<T> listener = mListener;
				if (!mCancelled && listener != null) {
					if (failure == null) {
						listener.onSuccess(AbstractOperation.this, result);
					} else {
						listener.onFailure(AbstractOperation.this, failure);
					}
				}
			}
		});
	}

	/**
	 * Local part, then server part. When the local part has a result, a failing server part is
	 * logged and the local result is returned (the server is brought up to date by a later sync).
	 */
	@Override
	public List<T> executeSync() throws Exception {
		List<T> localResult = executeLocalOperationSync();
		List<T> result;
		try {
			result = executeServerOperationSync();
		} catch (Exception e) {
			if (localResult == null) {
				throw e;
			}
			Log.w(TAG, e);
			result = localResult;
		}
		return result;
	}

	@Override
	public boolean isRunning() {
		return isRunning(getId());
	}

	@Override
	public boolean reattachIfRunning(OperationListener<T> listener) {
		return reattachIfRunning(getId(), listener);
	}

	@Override
	public void cancel() {
		mCancelled = true;
		final String id = getId();
		synchronized (sRunningOperations) {
			if (sRunningOperations.get(id) == this) {
				sRunningOperations.remove(id);
			}
		}
	}

	@Override
	public ApiRequest getApiRequest() {
		return mApiRequest;
	}

	@Override
	public Object getContext() {
		return mContext;
	}

	/**
	 * Sends the request and turns the response into the result list; an error response throws
	 * its ApiException.
	 */
	protected List<T> executeApiRequest() throws Exception {
		ApiResponse<?> response = mApiRequest.execute();
		return processResponse(response);
	}

	@SuppressWarnings("unchecked")
	protected List<T> processResponse(ApiResponse<?> response) throws ApiException {
		if (response.hasError()) {
			throw response.getException();
		}
		mContext = response.getContext();
		final Object content = response.getContent();
		List<T> result;
		if (content == null) {
			result = new ArrayList<T>();
		} else if (content instanceof List) {
			result = new ArrayList<T>((List<T>) content);
		} else {
			result = wrapInList((T) content);
		}
		return result;
	}

	protected List<T> wrapInList(T data) {
		List<T> list = new ArrayList<T>(1);
		list.add(data);
		return list;
	}
}
