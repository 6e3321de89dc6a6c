/*
 * Sends likePhoto for the current user and a photo. After the server call returns, it sets the
 * like mark and saves the row, but only when the photo is a UserPhoto, so other photo kinds change
 * only on the server.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.ModificationNetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.util.List;

/**
 * The current user likes a photo; mirror of UnlikeOperation, including the like mark of a local
 * UserPhoto.
 */
public class LikeOperation extends ModificationNetworkOnlyOperation<Void> {

	private static final String TAG = "LikeOperation";

	/**
	 * The same object the caller passed in, kept so that the server step can mark and save it.
	 */
	private AbstractPhoto mPhoto;

	public static Operation<Void> create(AbstractPhoto photo) {
		return new LikeOperation(photo);
	}

	private LikeOperation(AbstractPhoto photo) {
		super(Void.class, buildApiRequest(photo));
		mPhoto = photo;
	}

	private static ApiRequest buildApiRequest(AbstractPhoto photo) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("likePhoto");
		request.addUrlParameter("userId", CurrentUser.getUserId());
		request.addUrlParameter("photoId", photo.getId());
		return request;
	}

	@Override
	public List<Void> executeServerOperationSync() throws Exception {
		List<Void> result = super.executeServerOperationSync();
		// setLike and the DAO update both sit inside this check, so an AbstractPhoto that is not a
		// UserPhoto keeps its mark unchanged. If the server call throws, nothing is marked.
		if (mPhoto instanceof UserPhoto) {
			mPhoto.setLike(true);
			Data.getDao(UserPhoto.class).update((UserPhoto) mPhoto);
		}
		return result;
	}
}
