/*
 * Twitter credential that carries a secret alongside the token. The two-argument constructor
 * leaves the source id at the base default "x".
 */
package com.velvevex.android.photos.model.credentials;

public class TwitterCredential extends BaseCredential {
    
    @SuppressWarnings("unused")
    private static final String TAG = "TwitterCredentials"; //$NON-NLS-1$
    
    /**
     * Stored with the token when CredentialsManager serialises this credential to JSON.
     */
    private String mSecret;

    public TwitterCredential() {
        super();
    }

    public TwitterCredential(String token, String secret) {
        super(token);
        mSecret = secret;
    }

    public String getSecret() {
        return mSecret;
    }

    public void setSecret(String secret) {
        this.mSecret = secret;
    }


}
