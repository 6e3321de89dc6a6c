/*
 * Maps each supported network to its credential class and a display name. CredentialsManager uses
 * the class to choose what to parse, and the reverse lookup to find a credential's network and
 * storage key. toString gives the lowercase name used in preference keys.
 */
package com.velvevex.android.photos.model.credentials;

import java.util.Locale;

public enum SocialNetwork {
    FACEBOOK(FacebookCredential.class, "Facebook"),
    TWITTER(TwitterCredential.class, "Twitter"),
    FLICKR(FlickrCredential.class, "Flickr"),
    TUMBLR(TumblrCredential.class, "Tumblr"),
    FOURSQUARE(FoursquareCredential.class, "Foursquare");
    
    private Class<? extends BaseCredential> mCredentialClass;
    private String mCredentialName;
    
    SocialNetwork(Class<? extends BaseCredential> credentialCLass, String credentialName) {
        mCredentialClass = credentialCLass;
        mCredentialName = credentialName;
    }
    
    
    /**
     * Linear scan over values(). An out-of-range ordinal returns null instead of throwing, as
     * indexing values() directly would.
     */
    public static SocialNetwork fromOrdinal(int ordinal) {
        SocialNetwork thisSite = null;
        
        SocialNetwork[] sites = SocialNetwork.values();
        for (SocialNetwork currentNetwork : sites) {
            if (currentNetwork.ordinal() == ordinal) {
                thisSite = currentNetwork;
                break;
            }
        }
        
        return thisSite;
    }
    
    
    /**
     * Compares classes by identity, so a subclass of a listed class, or null, matches nothing and
     * returns null.
     */
    public static SocialNetwork fromCredentialClass(Class<? extends BaseCredential> credentialCLass) {
        SocialNetwork thisSite = null;
        
        SocialNetwork[] sites = SocialNetwork.values();
        for (SocialNetwork currentNetwork : sites) {
            if (currentNetwork.getCredentialClass() == credentialCLass) {
                thisSite = currentNetwork;
                break;
            }
        }
        
        return thisSite;
    }
    
    public Class<? extends BaseCredential> getCredentialClass() {
        return mCredentialClass;
    }
    
    public String getName() {
        return mCredentialName;
    }
    
    
    @Override
    public String toString() {
        // Locale.US keeps the result independent of the device locale. Under a Turkish locale, for
        // example, "I" would lowercase to a dotless i and change keys such as
        // "flickr_credentials".
        return name().toLowerCase(Locale.US);
    }
}
