/*
 * Notification result; setBody stores the received LightboxNotification itself as the response
 * content, with no wrapper to unwrap.
 */
package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.LightboxNotification;

/**
 * {@link LightboxApiResponse} of {@link LightboxNotification}.
 */
public class NotificationResponse extends LightboxApiResponse<LightboxNotification> {
    private static final String TAG = "NotificationResponse";

    public void setBody(LightboxNotification notification) {
        setContent(notification);
    }
}
