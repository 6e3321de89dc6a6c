package com.velvevex.android.photos.operations;

import com.velvevex.android.photos.testsupport.App;

import java.util.List;

/**
 * What an operation reported to its listener, as a screen would receive it: executeAsync, then
 * the main looper runs until the listener has been called.
 */
final class Outcome<T> implements OperationListener<T> {
	List<T> result;
	Exception failure;
	boolean done;

	static <T> Outcome<T> of(Operation<T> operation) {
		final Outcome<T> outcome = new Outcome<T>();
		operation.executeAsync(outcome);
		if (!App.waitFor(() -> outcome.done)) {
			throw new AssertionError("no answer from " + operation.getId());
		}
		return outcome;
	}

	/** The result list; fails with the reported exception if the operation failed. */
	static <T> List<T> success(Operation<T> operation) {
		Outcome<T> outcome = of(operation);
		if (outcome.failure != null) {
			throw new AssertionError(outcome.failure);
		}
		return outcome.result;
	}

	@Override
	public void onSuccess(Operation<T> operation, List<T> result) {
		this.result = result;
		done = true;
	}

	@Override
	public void onFailure(Operation<T> operation, Exception e) {
		failure = e;
		done = true;
	}
}
