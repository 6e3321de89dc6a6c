/*
 * Foursquare credential carrying only the inherited token and source id.
 */
package com.velvevex.android.photos.model.credentials;

public class FoursquareCredential extends BaseCredential {
    @SuppressWarnings("unused")
    private static final String TAG = "FoursquareCredential"; //$NON-NLS-1$
}
