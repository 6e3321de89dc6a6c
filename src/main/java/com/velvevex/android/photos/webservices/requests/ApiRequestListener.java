package com.velvevex.android.photos.webservices.requests;

/**
 * Listener for the outcome of an api request.
 */
public interface ApiRequestListener {
    /**
     * Called on successful requests.
     * @param parsedResponse The parsed response that was requested.
     */
    public void onSuccess(Object parsedResponse);
    
    /**
     * Called on any failure.
     * @param exception The failure.
     */
    public void onFailure(Exception exception);
}
