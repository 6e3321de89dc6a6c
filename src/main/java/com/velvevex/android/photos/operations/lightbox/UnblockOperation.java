/*
 * Sends an "unblockUser" request for the given user and expects no result body, hence the Void
 * type. The request is built in the constructor from the target user's id alone; unlike the
 * unfollow and unlike requests, it sends no id for the signed-in user.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.ModificationNetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

public class UnblockOperation extends ModificationNetworkOnlyOperation<Void> {

    @SuppressWarnings("unused")
    private static final String TAG = "UnblockOperation";

    public static Operation<Void> create(User userToUnblock) {
        return new UnblockOperation(userToUnblock);
    }

    private UnblockOperation(User userToUnblock) {
        super(Void.class, buildApiRequest(userToUnblock));
    }

    private static ApiRequest buildApiRequest(User userToUnblock) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("unblockUser");
        // Here userId is the id of the user being unblocked, not of the signed-in user.
        request.addUrlParameter("userId", userToUnblock.getId());
        return request;
    }

}
