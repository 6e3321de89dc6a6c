/*
 * Wraps a getFeaturedUsers request in a CachedOperation whose results are Category objects. create
 * is the only entry: it calls the private constructor, which builds the request and passes it,
 * with Category as the result type.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.Category;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

public class RetrieveFeaturedUsersOperation extends CachedOperation<Category> {
    private static final String TAG = RetrieveFeaturedUsersOperation.class.getSimpleName();
    
    public static Operation<Category> create() {
        return new RetrieveFeaturedUsersOperation();
    }

    private RetrieveFeaturedUsersOperation() {
        super(Category.class,  buildApiRequest());
    }
    
    private static ApiRequest buildApiRequest() {
        // No URL parameters are added, so every instance carries an equivalent request.
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getFeaturedUsers");
        return request;
    }
}
