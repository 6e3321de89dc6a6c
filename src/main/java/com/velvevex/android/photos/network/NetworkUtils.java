/*
 * Classifies an exception as a connectivity failure when it is one of five types: unknown host,
 * socket timeout, refused host connection, connection-pool timeout or unverified TLS peer.
 */
package com.velvevex.android.photos.network;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public final class NetworkUtils {

    @SuppressWarnings("unused")
    private static final String TAG = "NetworkUtils"; //$NON-NLS-1$

    private NetworkUtils() {
        throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!"); //$NON-NLS-1$
    }
    
    /**
     * instanceof also matches subclasses of these types and returns false for null. Only the
     * exception itself is checked, so a matching type wrapped as another exception's cause is not
     * recognised.
     */
    public static boolean isNetworkException(Exception e) {
        return e instanceof UnknownHostException
                || e instanceof SocketTimeoutException
                || e instanceof HttpHostConnectException
                || e instanceof ConnectionPoolTimeoutException
                || e instanceof SSLPeerUnverifiedException;
    }
}
