/*
 * Maps each social network to the credential the server returned for it, with a typed getter and
 * setter per network. Each setter stores the credential in this instance's map and then passes it
 * to CredentialsManager, so populating this object has an effect outside it. The getters read only
 * the local map.
 */
package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.credentials.BaseCredential;
import com.velvevex.android.photos.model.credentials.CredentialsManager;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.model.credentials.FlickrCredential;
import com.velvevex.android.photos.model.credentials.FoursquareCredential;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.model.credentials.TumblrCredential;
import com.velvevex.android.photos.model.credentials.TwitterCredential;

import java.util.HashMap;

/**
 * Holds the {@link BaseCredential} objects returned by the server. 
 *
 */
public class CredentialsContainer {
	private static final String TAG = "CredentialsContainer";
    /**
     * Holds at most one credential per network; calling a setter again replaces the earlier entry.
     */
    private HashMap<SocialNetwork, BaseCredential> mCredentials;

	/**
	 * Starts empty, so each getter returns null until its matching setter has run.
	 */
	public CredentialsContainer() {
		mCredentials = new HashMap<SocialNetwork, BaseCredential>();
	}

    /**
     * The cast holds because only setTwitter writes the TWITTER key; an absent key gives null
     * rather than a ClassCastException.
     */
    public TwitterCredential getTwitter() {
        return (TwitterCredential) mCredentials.get(SocialNetwork.TWITTER);
    }

    public FacebookCredential getFacebook() {
        return (FacebookCredential) mCredentials.get(SocialNetwork.FACEBOOK);
    }

    public FoursquareCredential getFoursquare() {
        return (FoursquareCredential) mCredentials.get(SocialNetwork.FOURSQUARE);
    }

    public FlickrCredential getFlickr() {
        return (FlickrCredential) mCredentials.get(SocialNetwork.FLICKR);
    }

    public TumblrCredential getTumblr() {
        return (TumblrCredential) mCredentials.get(SocialNetwork.TUMBLR);
    }

	public void setTumblr(TumblrCredential creds) {
		mCredentials.put(SocialNetwork.TUMBLR, creds);
        // CredentialsManager is called only after the local put, and creds is passed on as given,
        // even when it is null.
        CredentialsManager.setTumblr(creds);
	}

	public void setTwitter(TwitterCredential creds) {
		mCredentials.put(SocialNetwork.TWITTER, creds);
        CredentialsManager.setTwitter(creds);
	}

	public void setFacebook(FacebookCredential creds) {
		mCredentials.put(SocialNetwork.FACEBOOK, creds);
        CredentialsManager.setFacebook(creds);
	}

	public void setFlickr(FlickrCredential creds) {
		mCredentials.put(SocialNetwork.FLICKR, creds);
        CredentialsManager.setFlickr(creds);
	}

	public void setFoursquare(FoursquareCredential creds) {
		mCredentials.put(SocialNetwork.FOURSQUARE, creds);
        CredentialsManager.setFoursquare(creds);
	}
}
