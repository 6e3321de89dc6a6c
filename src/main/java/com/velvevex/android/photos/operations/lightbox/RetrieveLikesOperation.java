/*
 * Fetches the photos liked by a given user and decodes them as Photo results through the
 * CachedOperation base. create forwards to the private constructor, which builds the getUserLikes
 * request before calling the superclass.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * Retrieve the photos liked by the given user
 *
 */
public class RetrieveLikesOperation extends CachedOperation<Photo> {
    private static final String TAG = RetrieveLikesOperation.class.getSimpleName();

    public static Operation<Photo> create(User user) {
        return new RetrieveLikesOperation(user);
    }

    private RetrieveLikesOperation(User user) {
        super(Photo.class, buildApiRequest(user));
    }

    private static ApiRequest buildApiRequest(User user) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getUserLikes");
        // Only the user's id goes into the request, so user must be non-null or this line throws
        // NullPointerException.
        request.addUrlParameter("userId", user.getId());
        return request;
    }
}
