/*
 * Flickr credential carrying only the inherited token and source id.
 */
package com.velvevex.android.photos.model.credentials;

public class FlickrCredential extends BaseCredential {
    @SuppressWarnings("unused")
    private static final String TAG = "FlickrCredential"; //$NON-NLS-1$
    
}
