package com.velvevex.android.photos.operations;

import com.velvevex.android.photos.webservices.requests.ApiRequest;

import java.util.List;

/**
 * A unit of work on local data and on the server whose result is a list of T. Operations are
 * identified by getId(), so a screen that is recreated can find a running one again.
 */
public interface Operation<T> {

	/**
	 * Sort order of a list request; sent to the server as its name.
	 */
	public enum Order {
		ASC, DESC;

		/**
		 * True for ascending, as ORMLite's orderBy expects.
		 */
		public boolean asBool() {
			return this == ASC;
		}
	}

	public String getId();

	/**
	 * Runs executeSync() in the background and reports to the listener (may be null) on the UI
	 * thread.
	 */
	public void executeAsync(OperationListener<T> listener);

	public List<T> executeSync() throws Exception;

	public List<T> executeLocalOperationSync() throws Exception;

	public List<T> executeServerOperationSync() throws Exception;

	public boolean isRunning();

	/**
	 * Hands the outcome of the running operation with this operation's id to the listener.
	 * Returns false if no such operation runs.
	 */
	public boolean reattachIfRunning(OperationListener<T> listener);

	/**
	 * The listener is not called once the operation is cancelled.
	 */
	public void cancel();

	public ApiRequest getApiRequest();

	/**
	 * The context object of the last server response (for example the owner of a wall), or null.
	 */
	public Object getContext();
}
