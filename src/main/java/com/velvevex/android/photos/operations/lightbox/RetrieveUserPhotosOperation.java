/*
 * Pages through the current user's photos 50 at a time, from both the server and the local
 * database, through the RetrieveOperation base. The constructor builds a server request and a
 * database query with the same order and start photo. mOrder, which is set while the query is
 * built, is reused later to put photos that are not yet uploaded in front of the first page read
 * from the database. Server results also store their places and take local ids from their original
 * file names.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.FailureOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.RetrieveOperation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A retrieve operation for a set of {@link UserPhoto}s. 
 *
 */
public class RetrieveUserPhotosOperation extends RetrieveOperation<UserPhoto> {
    private static final String TAG = RetrieveUserPhotosOperation.class.getSimpleName();
    
    public static Operation<UserPhoto> create(UserPhoto startPhoto) {
    	return create(startPhoto, false);
    }
    
    /**
     * The constructor can throw SQLException while it builds the query. The exception is caught
     * here, so callers always receive an Operation, in that case a FailureOperation carrying the
     * exception.
     */
    public static Operation<UserPhoto> create(UserPhoto startPhoto, boolean retrieveFromLocalDataOnly) {
        Operation<UserPhoto> operation;
        try {
            operation = new RetrieveUserPhotosOperation(CurrentUser.getUserId(), startPhoto, retrieveFromLocalDataOnly);
        } catch (SQLException e) {
           operation = new FailureOperation<UserPhoto>(e);
        }
        return operation;
    }


    /**
     * Holds the sort direction, set by buildBaseQuery during construction and read in
     * onRetrieveDataFromDatabase.
     */
    private Operation.Order mOrder;
    
    private RetrieveUserPhotosOperation(String userId, UserPhoto startUserPhoto, boolean retrievFromLocalDataOnly) throws SQLException {
        super(UserPhoto.class, buildApiRequest(userId, startUserPhoto), retrievFromLocalDataOnly);
        // With a start photo and DESC order, the query reads: createdTime below the start photo's,
        // AND the same user_id, AND status UPLOADED, AND not locally deleted. Results come newest
        // first, at most 50 rows.
        buildBaseQuery(startUserPhoto).eq("user_id", userId).and().eq("status", UserPhoto.Status.UPLOADED)
                .and().eq("isLocallyDeleted", false);
    }
    
    protected Where<UserPhoto, String> buildBaseQuery(UserPhoto startPhoto) throws SQLException {
        return buildBaseQuery(AbstractCachedPhotosOperation.DEFAULT_ORDER, startPhoto);
    }
    protected Where<UserPhoto, String> buildBaseQuery(Operation.Order order, UserPhoto startPhoto) throws SQLException {
        mOrder = order;
        // The row limit of 50 matches the server request's limit parameter, so both sources return
        // pages of the same size.
        Where<UserPhoto, String> query =  buildQuery().orderBy("createdTime", order.asBool()).limit(Long.valueOf(50L)).where();
        // When there is a start photo, the query keeps only rows strictly past it in the chosen
        // direction. It then ends with and(), so the constructor can append conditions directly.
        // Without a start photo, the where clause is left empty.
        if (startPhoto != null) {
            if (order == Operation.Order.ASC) {
                query = query.gt("createdTime", startPhoto.getCreatedTime()).and();
            } else if (order == Operation.Order.DESC) {
                query = query.lt("createdTime", startPhoto.getCreatedTime()).and();
            }
        }
        return query;
    }
    
    protected static ApiRequest buildBaseApiRequest(String methodName, UserPhoto startPhoto) {
        return buildBaseApiRequest(methodName, AbstractCachedPhotosOperation.DEFAULT_ORDER, startPhoto);
    }
    
    protected static ApiRequest buildBaseApiRequest(String methodName, Operation.Order order, UserPhoto startPhoto) {
    	ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest(methodName);
        request.addUrlParameter("limit", 50L);
        request.addUrlParameter("order", order.toString());
        if (startPhoto != null) {
            request.addUrlParameter("id", startPhoto.getId());
        }
        return request;
    }

    private static ApiRequest buildApiRequest(String userId, UserPhoto startPhoto) {
    	ApiRequest request = buildBaseApiRequest("getUserPhotos", startPhoto);
        request.addUrlParameter("userId", CurrentUser.getUserId());
        return request;
    }

	@Override
	public List<UserPhoto> executeServerOperationSync() throws Exception {
		// The login is checked before any request is made, so a logged-out caller gets
		// IllegalStateException instead of a server call.
		if (!CurrentUser.isLoggedIn()) {
			throw new IllegalStateException("RetrieveUserPhotos is not applicable when not logged in");
		}
		
		return super.executeServerOperationSync();
	}
	
	@Override
	protected void onRetrieveDataFromServer(List<UserPhoto> resutlts)
			throws Exception {
		super.onRetrieveDataFromServer(resutlts);

		// Store the places of the retrieved photos
		Dao<Place, String> placeDao = Data.getDao(Place.class);
		// For each photo that has a place, the place is stamped with the current time and written
		// through the Place DAO with createOrUpdate. For each photo that has meta, the local id is
		// set to the original file name.
		for (UserPhoto userPhoto : resutlts) {
			if (userPhoto.getPlace() != null) {
				userPhoto.getPlace().setRetrievedTime(System.currentTimeMillis());
				placeDao.createOrUpdate(userPhoto.getPlace());
			}
			if (userPhoto.getMeta() != null) {
			    userPhoto.setLocalId(userPhoto.getMeta().getOriginalFileName());
			}
		}
		
	}
	
	@Override
	protected void onRetrieveDataFromDatabase(List<UserPhoto> result)
			throws Exception {
		super.onRetrieveDataFromDatabase(result);
		
		// A missing id parameter means the operation was built without a start photo. Only that
		// first page gets the extra rows.
		final boolean isFirstRequest = getApiRequest().getUrlParameters().get("id") == null;
		if (isFirstRequest) {
			// Put the photos that are not uploaded yet at the front of the list
			List<UserPhoto> unTouched = getDao().query(getDao().queryBuilder()
					.orderBy("createdTime", mOrder.asBool())
					.where()
					.eq("user_id", CurrentUser.getUserId())
					.and()
					.ne("status", UserPhoto.Status.UPLOADED)
					.and()
					.eq("isLocallyDeleted", false)
					.prepare());
			
			// The list is rebuilt in place, so the caller's reference sees the change. Copying
			// before clear keeps the stored page from being lost. For example, stored [A, B] with
			// pending [P] becomes [P, A, B].
			List<UserPhoto> splitedPhotos = new ArrayList<UserPhoto>(result);
			result.clear();
			
			result.addAll(unTouched);
			result.addAll(splitedPhotos);
		}
	}
}
