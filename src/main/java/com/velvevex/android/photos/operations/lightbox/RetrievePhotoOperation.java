/*
 * Fetches a single Photo by id through the CachedOperation base, optionally limited to local data.
 * Both create overloads end in the private constructor, which builds the getPhoto request and
 * passes the local-only flag on to the superclass.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * A retrieve operation for a single {@link Photo}. 
 *
 */
public class RetrievePhotoOperation extends CachedOperation<Photo> {
    private static final String TAG = RetrievePhotoOperation.class.getSimpleName();
    
    public static Operation<Photo> create(String photoId) {
    	// The one-argument form sets the local-only flag to false.
    	return create(photoId, false);
    }

    public static Operation<Photo> create(String photoId, boolean retriveFromLocalDataOnly) {
        return new RetrievePhotoOperation(photoId, retriveFromLocalDataOnly);
    }

    private RetrievePhotoOperation(String photoId, boolean retriveFromLocalDataOnly) {
        super(Photo.class, buildApiRequest(photoId), retriveFromLocalDataOnly);
    }
    
    private static ApiRequest buildApiRequest(String photoId) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getPhoto");
        // The id is added as given, with no null check here.
        request.addUrlParameter("photoId", photoId);
        return request;
    }
}
