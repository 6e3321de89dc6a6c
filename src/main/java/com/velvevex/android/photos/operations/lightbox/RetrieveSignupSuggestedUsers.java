/*
 * Builds a getSignupSuggestedUsers request that returns User results through the CachedOperation
 * base, with an optional fb_token parameter. Each of the two create overloads maps to its own
 * private constructor, and each constructor picks the matching buildApiRequest. The token is also
 * kept in a field so that getId can include it.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

public class RetrieveSignupSuggestedUsers extends CachedOperation<User> {
    private static final String TAG = RetrieveSignupSuggestedUsers.class.getSimpleName();

    /**
     * This is null for the tokenless form and is assigned only after the superclass constructor
     * has returned.
     */
    private String mFacebookToken;
    
    public static Operation<User> create() {
        return new RetrieveSignupSuggestedUsers();
    }
    
    public static Operation<User> create(String facebookToken) {
        return new RetrieveSignupSuggestedUsers(facebookToken);
    }

    private RetrieveSignupSuggestedUsers() {
        super(User.class,  buildApiRequest());
    }
    
    private RetrieveSignupSuggestedUsers(String facebookToken) {
        super(User.class,  buildApiRequest(facebookToken));
        mFacebookToken = facebookToken;
    }
    
    private static ApiRequest buildApiRequest() {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getSignupSuggestedUsers");
        return request;
    }

    private static ApiRequest buildApiRequest(String facebookToken) {
        // Both forms start from the tokenless request, so they share the same method name and
        // differ only by fb_token.
        ApiRequest request = buildApiRequest();
        request.addUrlParameter("fb_token", facebookToken);
        return request;
    }
    
    @Override
    public String getId() {
        // The id is "GET", then the base URL for the lightbox_api_request_base key, then the fixed
        // path. For token abc it ends with /featured/users/signup/{fb_token=abc}. Without a token
        // it ends at the trailing slash, so the two forms report different ids.
        StringBuilder id = new StringBuilder("GET");
        id.append(ApiRequests.defaultApiRequestFactory().retrieveBaseUrlForKey("lightbox_api_request_base"));
        id.append("/featured/users/signup/");
        if (mFacebookToken != null) {
            id.append(String.format("{fb_token=%s}", mFacebookToken)); 
        }
        return id.toString();
    }
}
