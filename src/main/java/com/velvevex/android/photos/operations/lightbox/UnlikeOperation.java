/*
 * Removes the signed-in user's like from a photo with an "unlikePhoto" request. After the server
 * call succeeds, it also clears the like flag on the local copy when the photo is a UserPhoto. The
 * photo is kept in a field so that this later local update can reach it.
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

public class UnlikeOperation extends ModificationNetworkOnlyOperation<Void> {

    private static final String TAG = "UnlikeOperation";

    // To update the like mark on UserPhoto in local db
    private AbstractPhoto mPhoto = null;

    private UnlikeOperation(AbstractPhoto photo) {
        super(Void.class, buildApiRequest(photo));
        mPhoto = photo;
    }

    public static Operation<Void> create(AbstractPhoto photo) {
        return new UnlikeOperation(photo);
    }

    private static ApiRequest buildApiRequest(AbstractPhoto photo) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("unlikePhoto");
        request.addUrlParameter("userId", CurrentUser.getUserId());
        request.addUrlParameter("photoId", photo.getId());

        return request;
    }

    @Override
    public List<Void> executeServerOperationSync() throws Exception {
        List<Void> result = super.executeServerOperationSync();
        // This runs only if the request returned without throwing, so a failed unlike leaves the
        // local flag unchanged; other AbstractPhoto types are not written locally.
        if (mPhoto instanceof UserPhoto) {
            mPhoto.setLike(false);
            // The flag is also changed on the caller's object, since mPhoto is the same instance
            // passed to create; update then writes that row by its id.
            Data.getDao(UserPhoto.class).update((UserPhoto) mPhoto);
        }
        return result;
    }
}
