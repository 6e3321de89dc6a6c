/*
 * Fetches credentials for the signed-in user as a CredentialsContainer through the
 * NetworkOnlyOperation base. create calls the private constructor, which builds the getCredentials
 * request and passes it, with the result type, to the superclass.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;

public class RetrieveCredentialsOperation extends NetworkOnlyOperation<CredentialsContainer> {
    private static final String TAG = RetrieveCredentialsOperation.class.getSimpleName();

    public static Operation<CredentialsContainer> create() {
        return new RetrieveCredentialsOperation();
    }

    private RetrieveCredentialsOperation() {
        super(CredentialsContainer.class, buildApiRequest());
    }
    
    private static ApiRequest buildApiRequest() {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getCredentials");
        // The user id is read from CurrentUser when the operation is created, not when it runs, so
        // an instance keeps whatever id CurrentUser returned at that moment.
        request.addUrlParameter("userId", CurrentUser.getUserId());
        return request;
    }
}
