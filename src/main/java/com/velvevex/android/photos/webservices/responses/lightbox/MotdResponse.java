/*
 * Unwraps a message-of-the-day body: setBody takes the MotdBody wrapper and stores only its inner
 * Motd as content.
 */
package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.Motd;

/**
 * {@link LightboxApiResponse} of {@link Motd}.
 */
public class MotdResponse extends LightboxApiResponse<Motd> {
    private static final String TAG = "MotdResponse";

    public void setBody(MotdBody body) {
        setContent(body.getMotd());
    }

    /**
     * If the body's Motd is unset, setBody stores null as content.
     */
    public static class MotdBody {
        private Motd mMotd;

        public Motd getMotd() {
            return mMotd;
        }

        public void setMotd(Motd motd) {
            mMotd = motd;
        }
    }
}
