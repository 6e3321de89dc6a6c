/*
 * Tumblr credential carrying only the inherited token and source id.
 */
package com.velvevex.android.photos.model.credentials;

public class TumblrCredential extends BaseCredential {
    @SuppressWarnings("unused")
    private static final String TAG = "TumblrCredential"; //$NON-NLS-1$    
}
