package com.velvevex.android.photos.webservices.requests;

/**
 * Base definition of the ApiRequestFactory implementation.
 */
public interface ApiRequestFactory {
    
    /**
     * Creates the ApiRequest for the given tokenized url.
     * 
     * @param tokenizedUrl The string to process.
     * @return The specific ApiRequest.
    */
    public ApiRequest createApiRequest(final String tokenizedUrl);
    
    /**
     * Retrieves the base url for the given key.
     * 
     * @param key The given key.
     * @return The base url for the key.
     */
    public String retrieveBaseUrlForKey(final String key);
    
    /**
     * Overrides the baseUrl for the given key.
     * 
     * @param key The specific keyword.
     * @param url The resource url to use.
     */
    public void overrideBaseUrlForKey(final String key, final String url);
}
