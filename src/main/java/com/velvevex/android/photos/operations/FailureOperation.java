package com.velvevex.android.photos.operations;

import java.util.List;

/**
 * Stands for an operation that could not be built: running it reports the exception.
 */
public class FailureOperation<T> extends AbstractOperation<T> {

	private final Exception mException;

	public FailureOperation(Exception exception) {
		super(null, null);
		mException = exception;
	}

	@Override
	public List<T> executeSync() throws Exception {
		throw mException;
	}

	@Override
	public List<T> executeLocalOperationSync() throws Exception {
		throw mException;
	}

	@Override
	public List<T> executeServerOperationSync() throws Exception {
		throw mException;
	}
}
