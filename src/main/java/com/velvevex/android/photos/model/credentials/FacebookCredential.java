/*
 * Facebook credential that adds an album id. Through the two-argument constructor, the inherited
 * source id holds the user's Facebook id.
 */
package com.velvevex.android.photos.model.credentials;

public class FacebookCredential extends BaseCredential {
    @SuppressWarnings("unused")
    private static final String TAG = "FacebookCredential"; //$NON-NLS-1$
    
    private String albumId;
    
    public FacebookCredential() {
        super();
    }
    
    public FacebookCredential(String token) {
        super(token);
    }
    
    public FacebookCredential(String token, String facebookId) {
        super(token, facebookId);
    }
    
    public String getAlbumId() {
        return albumId;
    }
    
    public void setAlbumId(String id) {
        this.albumId = id;
    }
    
    /**
     * Returns true if the current facebook user's numeric id is known
     */
    public boolean hasKnownFacebookId() {
        // Null, empty and the base-class default "x" all count as unknown, so an instance built
        // without an id reports false until its source id is set.
        return mSourceId != null && !mSourceId.equals("") && !mSourceId.equals("x");
    }
}
