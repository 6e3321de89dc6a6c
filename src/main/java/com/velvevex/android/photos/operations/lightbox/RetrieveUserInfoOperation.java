/*
 * Fetches information about a user by id and decodes it as a User through the CachedOperation
 * base. create calls the private constructor, which builds the getUserInfo request.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * Get information about a user
 *
 */
public class RetrieveUserInfoOperation extends CachedOperation<User> {
    private static final String TAG = RetrieveUserInfoOperation.class.getSimpleName();

    public static Operation<User> create(String userId) {
        return new RetrieveUserInfoOperation(userId);
    }

    private RetrieveUserInfoOperation(String userId) {
        super(User.class,  buildApiRequest(userId));
    }
    
    private static ApiRequest buildApiRequest(String userId) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getUserInfo");
        // The id is supplied by the caller rather than read from CurrentUser, so the request is
        // not tied to the signed-in user.
        request.addUrlParameter("userId", userId);
        return request;
    }
}
