/*
 * Fetches SocialPhoto results for either a Facebook or a Twitter credential through the
 * CachedOperation base. Each pair of create overloads leads into a private constructor that builds
 * the request for its credential type and passes the local-only flag to the superclass. Both
 * request builders start from buildApiRequestBase, which adds the username only when someone is
 * logged in. Each builder then appends its own token parameters.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.SocialPhoto;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.model.credentials.TwitterCredential;
import com.velvevex.android.photos.operations.CachedOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * Retrieve all or part of a set of {@link SocialPhoto}s.
 *
 */
public class RetrieveSocialFeedOperation extends CachedOperation<SocialPhoto> {
    private static final String TAG = RetrieveSocialFeedOperation.class.getSimpleName();

    public static Operation<SocialPhoto> create(FacebookCredential facebookCredentials) {
    	// Sets local-only to false, and the one-argument Twitter overload does the same.
    	return create(facebookCredentials, false);
    }

    public static Operation<SocialPhoto> create(FacebookCredential facebookCredentials, boolean retrieveFromLocalDataOnly) {
        return new RetrieveSocialFeedOperation(facebookCredentials, retrieveFromLocalDataOnly);
    }

    public static Operation<SocialPhoto> create(TwitterCredential twitterCredential) {
    	return create(twitterCredential, false);
    }
    
    public static Operation<SocialPhoto> create(TwitterCredential twitterCredential, boolean retriveFromLocalDataOnly) {
    	return new RetrieveSocialFeedOperation(twitterCredential, retriveFromLocalDataOnly);
    }
    
    private RetrieveSocialFeedOperation(FacebookCredential credentials, boolean retrieveFromLocalDataOnly) {
        super(SocialPhoto.class, buildApiRequest(credentials), retrieveFromLocalDataOnly);
    }
    
    private RetrieveSocialFeedOperation(TwitterCredential twitterCredential, boolean retrieveFromLocalDataOnly) {
        super(SocialPhoto.class, buildApiRequest(twitterCredential), retrieveFromLocalDataOnly);
    }
    
    /**
     * This is the shared starting point for both credential types: the getSocialFeed method, plus
     * a username only when CurrentUser reports a login. A logged-out request therefore carries
     * only the credential parameters.
     */
    private static ApiRequest buildApiRequestBase() {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("getSocialFeed");
        if (CurrentUser.isLoggedIn()) {
            request.addUrlParameter("username", CurrentUser.getUserName());
        }
        return request;
    }

    private static ApiRequest buildApiRequest(FacebookCredential facebookCredential) {
        ApiRequest request = buildApiRequestBase();
        // Facebook needs only the token.
        request.addUrlParameter("facebook_token", facebookCredential.getToken());
        return request;
    }

    private static ApiRequest buildApiRequest(TwitterCredential twitterCredential) {
        ApiRequest request = buildApiRequestBase();
        // Twitter sends both token and secret, so a logged-in request has three parameters:
        // username, twitter_token and twitter_secret.
        request.addUrlParameter("twitter_token", twitterCredential.getToken());
        request.addUrlParameter("twitter_secret", twitterCredential.getSecret());
        return request;
    }
}
