package com.velvevex.android.photos.operations.lightbox;

import com.j256.ormlite.dao.Dao;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.AbstractOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;
import com.velvevex.android.photos.webservices.responses.ApiException;

import java.util.List;

/**
 * Deletes one of the user's photos. The local part marks the row as locally deleted; the server
 * part deletes an uploaded photo on the server and then removes the row. While the server cannot
 * be reached the marked row stays, for the sync to delete later.
 */
public class DeleteUserPhotoOperation extends AbstractOperation<UserPhoto> {

	private static final String TAG = "DeleteUserPhotoOperation";

	private final UserPhoto mUserPhoto;

	public static Operation<UserPhoto> create(UserPhoto userPhoto) {
		return new DeleteUserPhotoOperation(userPhoto);
	}

	private DeleteUserPhotoOperation(UserPhoto userPhoto) {
		super(UserPhoto.class, buildApiRequest(userPhoto));
		mUserPhoto = userPhoto;
	}

	private static ApiRequest buildApiRequest(UserPhoto userPhoto) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("deleteUserPhoto");
		request.addUrlParameter("photoId", userPhoto.getId());
		return request;
	}

	@Override
	public List<UserPhoto> executeLocalOperationSync() throws Exception {
		mUserPhoto.markAsLocallyDeleted();
		Data.getDao(UserPhoto.class).createOrUpdate(mUserPhoto);
		return wrapInList(mUserPhoto);
	}

	/**
	 * A photo the server does not know (404) counts as deleted there.
	 */
	@Override
	public List<UserPhoto> executeServerOperationSync() throws Exception {
		if (mUserPhoto.getStatus() == UserPhoto.Status.UPLOADED) {
			try {
				executeApiRequest();
			} catch (ApiException e) {
				if (e.getCode() != 404) {
					throw e;
				}
			}
		}
		Dao<UserPhoto, String> dao = Data.getDao(UserPhoto.class);
		dao.deleteById(mUserPhoto.getId());
		return wrapInList(mUserPhoto);
	}
}
