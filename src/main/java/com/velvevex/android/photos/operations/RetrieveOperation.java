package com.velvevex.android.photos.operations;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.webservices.requests.ApiRequest;

import java.sql.SQLException;
import java.util.List;

/**
 * Retrieves entities that are kept in the local database. The local part runs the query set up
 * through buildQuery(); the server part stores what the server sent and then runs the query
 * again, so the result always reflects the database.
 */
public abstract class RetrieveOperation<T> extends AbstractOperation<T> {

	private final boolean mRetrieveFromLocalDataOnly;
	private QueryBuilder<T, String> mQueryBuilder;

	public RetrieveOperation(Class<T> dataClass, ApiRequest apiRequest, boolean retrieveFromLocalDataOnly) {
		super(dataClass, apiRequest);
		mRetrieveFromLocalDataOnly = retrieveFromLocalDataOnly;
	}

	protected Dao<T, String> getDao() throws SQLException {
		return Data.getDao(mDataClass);
	}

	/**
	 * Starts the query of the local part; the caller adds its conditions to the returned builder.
	 */
	protected QueryBuilder<T, String> buildQuery() throws SQLException {
		mQueryBuilder = getDao().queryBuilder();
		return mQueryBuilder;
	}

	@Override
	public List<T> executeSync() throws Exception {
		return mRetrieveFromLocalDataOnly ? executeLocalOperationSync() : super.executeSync();
	}

	@Override
	public List<T> executeLocalOperationSync() throws Exception {
		List<T> result = getDao().query(mQueryBuilder.prepare());
		onRetrieveDataFromDatabase(result);
		return result;
	}

	/**
	 * The server's entities are stored once onRetrieveDataFromServer has run, except over rows
	 * that hold local changes not yet sent to the server.
	 */
	@Override
	public List<T> executeServerOperationSync() throws Exception {
		List<T> fromServer = executeApiRequest();
		onRetrieveDataFromServer(fromServer);
		final Dao<T, String> dao = getDao();
		for (T entity : fromServer) {
			final T stored = dao.queryForId(dao.extractId(entity));
			if (!(stored instanceof Updatable) || (((Updatable) stored).getLocallyUpdatedFields().isEmpty()
					&& !((Updatable) stored).isMarkedAsLocallyDeleted())) {
				dao.createOrUpdate(entity);
			}
		}
		return executeLocalOperationSync();
	}

	/**
	 * Called with the entities sent by the server before they are stored; stamps the retrieval
	 * time.
	 */
	protected void onRetrieveDataFromServer(List<T> results) throws Exception {
		final long now = System.currentTimeMillis();
		for (T entity : results) {
			if (entity instanceof Retrievable) {
				((Retrievable) entity).setRetrievedTime(now);
			}
		}
	}

	/**
	 * Called with the rows read from the database; the list may be changed in place.
	 */
	protected void onRetrieveDataFromDatabase(List<T> results) throws Exception {
	}
}
