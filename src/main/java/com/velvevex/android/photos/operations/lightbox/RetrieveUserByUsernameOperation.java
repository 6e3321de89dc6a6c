/*
 * Looks up one user by username and returns the result as a User through the CachedOperation base.
 * create forwards to the private constructor, which builds the getUserByUsername request and
 * passes it, with User.class, to the superclass.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 *  A retrieve operation for a single {@link User}. 
 *
 */
public class RetrieveUserByUsernameOperation extends CachedOperation<User> {
    private static final String TAG = RetrieveUserByUsernameOperation.class.getSimpleName();

    public static Operation<User> create(String username) {
        return new RetrieveUserByUsernameOperation(username);
    }

    private RetrieveUserByUsernameOperation(String username) {
        super(User.class,  buildApiRequest(username));
    }
    
    private static ApiRequest buildApiRequest(String username) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getUserByUsername");
        // The username is sent exactly as given, with no trimming or null check here.
        request.addUrlParameter("username", username);
        return request;
    }
}
