/*
 * Deletes one comment from a photo by sending a "removeComment" request addressed by photo id and
 * comment id. The request is fixed when the operation is created. At run time the server call is
 * left to the superclass and its result is thrown away.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.Comment;
import com.velvevex.android.photos.operations.ModificationNetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.util.Collections;
import java.util.List;

public class UncommentOperation extends ModificationNetworkOnlyOperation<Void> {

    @SuppressWarnings("unused")
    private static final String TAG = "UncommentOperation";

    public static Operation<Void> create(Comment commentToRemove) {
        return new UncommentOperation(commentToRemove);
    }

    private UncommentOperation(Comment commentToRemove) {
        super(Void.class, buildApiRequest(commentToRemove));
    }

    private static ApiRequest buildApiRequest(Comment commentToRemove) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("removeComment");
        request.addUrlParameter("photoId", commentToRemove.getPhotoId());
        request.addUrlParameter("commentId", commentToRemove.getId());
        return request;
    }

    @Override
    public List<Void> executeServerOperationSync() throws Exception {
        // Any exception from the request propagates from here; only when the call succeeds does
        // the method return the empty list, whatever the superclass produced.
        super.executeServerOperationSync();

        // The operation was executed, but we return an empty list
        return Collections.emptyList();
    }
}
