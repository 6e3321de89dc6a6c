/*
 * Builds a request for the comments of one photo and returns them as Comment results through the
 * CachedOperation base. create is the only way in: it calls the private constructor, which builds
 * the request and then hands it, with the result type, to the superclass.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.Comment;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * A retrieve operation for the {@link Comment}s of a photo. 
 *
 */
public class RetrieveCommentsOperation extends CachedOperation<Comment> {
	private static final String TAG = "RetrieveCommentsOperation";
    
    public static Operation<Comment> create(AbstractPhoto photo) {
        return new RetrieveCommentsOperation(photo);
    }

    private RetrieveCommentsOperation(AbstractPhoto photo) {
        super(Comment.class, buildApiRequest(photo));
    }
    
    private static ApiRequest buildApiRequest(AbstractPhoto photo) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getComments");
        // The photo id is the only parameter, so photo must be non-null or getId throws
        // NullPointerException.
        request.addUrlParameter("photoId", photo.getId());
        return request;
    }
}
