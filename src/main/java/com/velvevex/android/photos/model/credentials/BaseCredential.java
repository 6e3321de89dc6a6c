/*
 * Holds a remote token and the id of its source service for every credential subclass. The
 * no-argument and token-only constructors set the source id to the fixed default "x", which
 * FacebookCredential treats as an unknown id.
 */
package com.velvevex.android.photos.model.credentials;

public abstract class BaseCredential {
    @SuppressWarnings("unused")
    private static final String TAG = "Credentials";
    
    /* Source service id */
    protected String mSourceId;
    
    /* Remote token */
    protected String mToken;
    
    public BaseCredential() {
        setSourceId("x"); //$NON-NLS-1$
    }
    
    public BaseCredential(String token) {
        setSourceId("x"); //$NON-NLS-1$
        setToken(token);
    }
    
    /**
     * Only this constructor lets the caller choose the source id.
     */
    public BaseCredential(String token, String sourceId) {
        setSourceId(sourceId);
        setToken(token);
    }

    public String getSourceId() {
        return mSourceId;
    }

    public void setSourceId(String sourceId) {
        this.mSourceId = sourceId;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }
    
    
}
