/*
 * Contract for a service result: typed content, error flag, exception and context.
 */
package com.velvevex.android.photos.webservices.responses;

public interface ApiResponse<TContent> {
    public TContent getContent();
    public boolean hasError();
    public ApiException getException();
    public Object getContext();
}
