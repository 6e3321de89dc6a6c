/*
 * Fetches the users who liked one photo and returns them as User results through the
 * CachedOperation base. create forwards to the private constructor, which builds the
 * getPhotoLikers request and passes it, with User.class, to the superclass.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * A retrieve operation for the {@link User}s who liked a photo. 
 *
 */
public class RetrievePhotoLikersOperation extends CachedOperation<User> {
    private static final String TAG = RetrievePhotoLikersOperation.class.getSimpleName();
    
    public static Operation<User> create(AbstractPhoto photo) {
        return new RetrievePhotoLikersOperation(photo);
    }

    private RetrievePhotoLikersOperation(AbstractPhoto photo) {
        super(User.class, buildApiRequest(photo));
    }
    
    private static ApiRequest buildApiRequest(AbstractPhoto photo) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getPhotoLikers");
        // Accepts any AbstractPhoto subtype, and photo must be non-null. This uses the same
        // photoId parameter as the comments request and differs only in the method name.
        request.addUrlParameter("photoId", photo.getId());
        return request;
    }
}
