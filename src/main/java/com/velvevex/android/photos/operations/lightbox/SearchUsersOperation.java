/*
 * Looks up users matching a free-text query through the "searchUsers" call, with User results
 * handled by CachedOperation. The factory passes the query to the private constructor, which puts
 * it in the request as its only URL parameter.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

public class SearchUsersOperation extends CachedOperation<User> {

    private static final String TAG = "SearchUsersOperation";

    public static Operation<User> create(String query) {
        return new SearchUsersOperation(query);
    }

    private SearchUsersOperation(String query) {
        super(User.class, buildApiRequest(query));
    }

    private static ApiRequest buildApiRequest(String query) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("searchUsers");
        request.addUrlParameter("query", query);
        return request;
    }
}
