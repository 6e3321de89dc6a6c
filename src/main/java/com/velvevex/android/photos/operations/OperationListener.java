/*
 * Callback that receives an operation's result list on success, or the exception it failed with.
 */
package com.velvevex.android.photos.operations;

import java.util.List;

public interface OperationListener<T> {
	public void onSuccess(Operation<T> operation, List<T> data);
	public void onFailure(Operation<T> operation, Exception exception);
}
