/*
 * Requests LightboxNotification results through the NetworkOnlyOperation base. create calls the
 * private constructor, which builds the getNotification request once, at construction time.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.LightboxNotification;
import com.velvevex.android.photos.notifications.NotificationHelper;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

public class RetrieveNotificationOperation extends NetworkOnlyOperation<LightboxNotification> {
    private static final String TAG = RetrieveNotificationOperation.class.getSimpleName();

    public static Operation<LightboxNotification> create() {
        return new RetrieveNotificationOperation();
    }

    private RetrieveNotificationOperation() {
        super(LightboxNotification.class, buildApiRequest());
    }
    
    private static ApiRequest buildApiRequest() {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getNotification");
        // The last id is read from NotificationHelper once, at construction. When it is null the
        // request goes out without lastId, and otherwise with it. A reused instance keeps the id
        // it was built with.
        String lastId = NotificationHelper.getLastId();
        if (lastId != null) 
            request.addUrlParameter("lastId", lastId);
        return request;
    }
}
