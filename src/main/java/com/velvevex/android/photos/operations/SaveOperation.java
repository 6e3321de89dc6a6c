package com.velvevex.android.photos.operations;

import com.j256.ormlite.dao.Dao;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.webservices.requests.ApiRequest;

import java.sql.SQLException;
import java.util.List;

/**
 * Saves one entity: the local part stores it in the database, the server part sends the request
 * and stores each entity the server returns.
 */
public abstract class SaveOperation<T> extends AbstractOperation<T> {

	private final T mData;

	public SaveOperation(T data, Class<T> dataClass, ApiRequest apiRequest) {
		super(dataClass, apiRequest);
		mData = data;
	}

	public T getData() {
		return mData;
	}

	protected Dao<T, String> getDao() throws SQLException {
		return Data.getDao(mDataClass);
	}

	@Override
	public List<T> executeLocalOperationSync() throws Exception {
		getDao().createOrUpdate(mData);
		return wrapInList(mData);
	}

	/**
	 * Each returned entity is stored after onSaveDataComingFromServer has run, so what the hook
	 * sets is stored too.
	 */
	@Override
	public List<T> executeServerOperationSync() throws Exception {
		final List<T> result = executeApiRequest();
		final Dao<T, String> dao = getDao();
		for (T entity : result) {
			onSaveDataComingFromServer(entity);
			dao.createOrUpdate(entity);
		}
		return result;
	}

	/**
	 * The server's copy carries no local changes: clears the marks and stamps the retrieval time.
	 */
	protected void onSaveDataComingFromServer(T data) throws Exception {
		if (data instanceof Updatable) {
			((Updatable) data).clearLocallyUpdatedFieldsMarks();
		}
		if (data instanceof Retrievable) {
			((Retrievable) data).setRetrievedTime(System.currentTimeMillis());
		}
	}
}
