/*
 * Stores one credential object per social network in the app's default shared preferences as JSON,
 * plus a separate Facebook entry under its own fixed key for basic permissions. The typed getters
 * and setters go through generic helpers. These helpers use SocialNetwork to pick the storage key
 * and the class to parse, call JacksonProcessor.parse on read and JacksonProcessor.generate on
 * write. A read returns null when the key is missing, holds an empty string or fails to parse. The
 * clear methods remove keys, and clearAllCredentials walks every network and then the
 * basic-permissions key.
 */
package com.velvevex.android.photos.model.credentials;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.webservices.processors.GenerationException;
import com.velvevex.android.photos.webservices.processors.JacksonProcessor;
import com.velvevex.android.photos.webservices.processors.ParsingException;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class CredentialsManager {
    
    private static final String TAG = "CredentialsManager"; //$NON-NLS-1$
    
    private static final String FACEBOOK_BASIC_CREDENTIALS_KEY = "facebook_basic_credentials"; //$NON-NLS-1$
    
    private CredentialsManager() {
        throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!"); //$NON-NLS-1$
    }
    
    /**
     * The key comes from the site, for example FLICKR gives "flickr_credentials". The generic
     * return type is unchecked, so callers cast to the class that site maps to, as the typed
     * getters below do.
     */
    public static <T extends BaseCredential> T getCredentialsFromSharedPreferences(SocialNetwork site) {
        return getCredentialsFromSharedPreferencesWithKey(getSharedPreferenceKeyForCredential(site), site);
    }

    /**
     * The site is looked up from the value's runtime class by identity, so the value must be
     * exactly one of the classes listed in SocialNetwork for a key to be derived.
     */
    private static <T extends BaseCredential> boolean setSharedPreferences(T credentialValue) {
        SocialNetwork site = SocialNetwork.fromCredentialClass(credentialValue.getClass());
        return setSharedPreferencesWithKey(getSharedPreferenceKeyForCredential(site), credentialValue);
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends BaseCredential> T getCredentialsFromSharedPreferencesWithKey(String key, SocialNetwork site) {        
        DebugLog.d(TAG, "Getting credentials from shared preferences for %s", site); //$NON-NLS-1$
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
        
        JacksonProcessor<T> p = new JacksonProcessor<T>();
        
        T extracted;
        
        // The empty default makes a missing key read the same as a stored empty string, which the
        // setter writes when generation fails.
        String jsonStr = sp.getString(key, ""); //$NON-NLS-1$
        
        if (jsonStr.equals("")) { //$NON-NLS-1$
            extracted = null;
        }
        else {
            InputStream is = IOUtils.toInputStream(jsonStr);
            
            try {
                // The double cast goes through the raw Class because getCredentialClass returns a
                // wildcard type. The class actually parsed is the one the site maps to, whatever T
                // the caller expects.
                extracted = p.parse((Class<T>) (Class) site.getCredentialClass(), is);
            }
            catch (ParsingException e) {
                // A parse failure is only logged and reported as null, the same as an absent
                // credential.
                DebugLog.d(TAG, "Exception while getting credentials for %s: %s", site, e); //$NON-NLS-1$
                extracted = null;
            }
        }
        
        return extracted;
    }
    
    private static <T extends BaseCredential> boolean setSharedPreferencesWithKey(String key, T credentialValue) {
        SocialNetwork site = SocialNetwork.fromCredentialClass(credentialValue.getClass());
        DebugLog.d(TAG, "Setting credentials in shared preferences for %s", site); //$NON-NLS-1$
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
        SharedPreferences.Editor prefsEditor = sp.edit();
        
        JacksonProcessor<T> p = new JacksonProcessor<T>();
        // If generate throws, this empty string is still written and committed, so a later read of
        // this key returns null.
        String jsonCredential = ""; //$NON-NLS-1$
        
        try {
            jsonCredential = p.generate(credentialValue, null);
        }
        catch (GenerationException e) {
            DebugLog.d(TAG, "Exception while setting credentials for %s: %s", site, e); //$NON-NLS-1$
        }
        
        prefsEditor.putString(key, jsonCredential);
        
        // commit writes synchronously and returns whether the write succeeded. The public setters
        // discard this result.
        return prefsEditor.commit();
    }
    
    private static boolean clearSharedPreferencesWithKey(String key) {
        DebugLog.d(TAG, "Clearing shared preferences for key: %s", key); //$NON-NLS-1$

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
        SharedPreferences.Editor prefsEditor = sp.edit();

        prefsEditor.remove(key);

        return prefsEditor.commit();
    }

    public static boolean clearFacebookBasicPermissions() {
        return clearSharedPreferencesWithKey(FACEBOOK_BASIC_CREDENTIALS_KEY);
    }

    public static boolean clearSharedPreferences(SocialNetwork site) {
        return clearSharedPreferencesWithKey(getSharedPreferenceKeyForCredential(site));
    }
    
    /**
     * Clears each network's derived key first. The Facebook basic-permissions key is not derived
     * from any SocialNetwork value, so it is cleared separately.
     */
    public static void clearAllCredentials() {
        SocialNetwork[] sites = SocialNetwork.values();
        
        for (SocialNetwork currentNetwork : sites) {
            clearSharedPreferences(currentNetwork);
        }
        
        clearFacebookBasicPermissions();
    }
    
    /**
     * Uses SocialNetwork.toString, which lowercases the enum name, so FACEBOOK gives
     * "facebook_credentials".
     */
    private static String getSharedPreferenceKeyForCredential(SocialNetwork site) {
        return site.toString() + "_credentials"; //$NON-NLS-1$
    }

    public static TwitterCredential getTwitter() {
        return (TwitterCredential) getCredentialsFromSharedPreferences(SocialNetwork.TWITTER);
    }
    
    public static FacebookCredential getFacebook() {
        return (FacebookCredential) getCredentialsFromSharedPreferences(SocialNetwork.FACEBOOK);
    }

    /**
     * FACEBOOK here only selects FacebookCredential as the parse class and labels the log line.
     * The storage key is the fixed basic-permissions key.
     */
    public static FacebookCredential getFacebookBasicPermissions() {
        return (FacebookCredential) getCredentialsFromSharedPreferencesWithKey(FACEBOOK_BASIC_CREDENTIALS_KEY, SocialNetwork.FACEBOOK);
    }

    public static FoursquareCredential getFoursquare() {
        return (FoursquareCredential) getCredentialsFromSharedPreferences(SocialNetwork.FOURSQUARE);
    }

    public static FlickrCredential getFlickr() {
        return (FlickrCredential) getCredentialsFromSharedPreferences(SocialNetwork.FLICKR);
    }
    
    public static TumblrCredential getTumblr() {
        return (TumblrCredential) getCredentialsFromSharedPreferences(SocialNetwork.TUMBLR);
    }
    
    public static void setTumblr(TumblrCredential credentials) {
        setSharedPreferences(credentials);
    }
    
    public static void setTwitter(TwitterCredential credentials) {
        setSharedPreferences(credentials);
    }
    
    public static void setFacebook(FacebookCredential credentials) {
        setSharedPreferences(credentials);
    }
    
    /**
     * Written under its own key, so this entry and the one written by setFacebook never overwrite
     * each other.
     */
    public static void setFacebookBasicPermissions(FacebookCredential credentials) {
        setSharedPreferencesWithKey(FACEBOOK_BASIC_CREDENTIALS_KEY, credentials);
    }

    public static void setFlickr(FlickrCredential credentials) {
        setSharedPreferences(credentials);
    }

    public static void setFoursquare(FoursquareCredential credentials) {
        setSharedPreferences(credentials);
    }
}
