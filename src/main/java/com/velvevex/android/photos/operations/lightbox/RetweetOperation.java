/*
 * Asks the server to retweet a post using the caller's Twitter token and secret, through the
 * NetworkOnlyOperation base, with Void as the result type. create forwards to the private
 * constructor, which builds the retweet request.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.credentials.TwitterCredential;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

public class RetweetOperation extends NetworkOnlyOperation<Void> {
    private static final String TAG = RetweetOperation.class.getSimpleName();

    public static Operation<Void> create(TwitterCredential twitterCredential, String postId) {
        return new RetweetOperation(twitterCredential, postId);
    }

    private RetweetOperation(TwitterCredential twitterCredential, String postId) {
        super(Void.class, buildApiRequest(twitterCredential, postId));
    }
    
    private static ApiRequest buildApiRequest(TwitterCredential credential, String postId) {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("retweet");
        // Both the token and the secret are read from the credential, so credential must be
        // non-null.
        request.addUrlParameter("twitter_token", credential.getToken());
        request.addUrlParameter("twitter_secret", credential.getSecret());
        request.addUrlParameter("post_id", postId);
        // The username is added only when CurrentUser reports a login, as in the social feed
        // request. A logged-out retweet therefore carries only the credential parameters and the
        // post id.
        if (CurrentUser.isLoggedIn()) {
            request.addUrlParameter("username", CurrentUser.getUserName());
        }
        return request;
    }
}
