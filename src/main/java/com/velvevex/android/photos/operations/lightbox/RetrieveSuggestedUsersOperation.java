/*
 * Fetches user suggestions for the signed-in user as User results through the CachedOperation
 * base. create calls the private constructor, which builds the getSuggestedUsers request with the
 * current user's id and a fixed siteName value.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * Retrieve the user suggestions for the current user
 *
 */
public class RetrieveSuggestedUsersOperation extends CachedOperation<User> {
    private static final String TAG = RetrieveSuggestedUsersOperation.class.getSimpleName();

    public static Operation<User> create() {
        return new RetrieveSuggestedUsersOperation();
    }

    private RetrieveSuggestedUsersOperation() {
        super(User.class,  buildApiRequest());
    }
    
    private static ApiRequest buildApiRequest() {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getSuggestedUsers");
        // The id comes from CurrentUser at construction time, so an instance built under one login
        // keeps that id.
        request.addUrlParameter("userId", CurrentUser.getUserId());
        request.addUrlParameter("siteName", "lightbox");
        return request;
    }
}
