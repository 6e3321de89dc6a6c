/*
 * Runs an in-app web flow that links a social network account to the current user, then stores the
 * matching credential and closes. onCreate reads the site and display name from the launching
 * intent's data URI, builds the connect URL and loads it in a WebView whose client is the nested
 * ConnectWebView. That client shows a progress dialog while each page loads. When a page finishes,
 * it checks the path for the done or error endpoint: on done it saves a credential through
 * CredentialsManager, and in both cases it shows a toast and finishes.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.credentials.CredentialsManager;
import com.velvevex.android.photos.model.credentials.FlickrCredential;
import com.velvevex.android.photos.model.credentials.FoursquareCredential;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.model.credentials.TumblrCredential;
import com.velvevex.android.photos.model.credentials.TwitterCredential;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.lang.ref.WeakReference;

public class ConnectWebActivity extends Activity {
    
    private static final String TAG = "ConnectWeb";
    /**
     * Raw value of the site query parameter; it is sent to the server and later compared with
     * SocialNetwork names to pick which credential to store.
     */
    private String site;
    /**
     * Display name of the network, used only in the dialog and toast messages.
     */
    private String name;
    private ProgressDialog dialog;
    private WebView connectWebView;
    
    /**
     * Server plus the connect path, ending in "site=" so the encoded site can be appended
     * directly.
     */
    private String connectSiteUrl;
    
    // Create the Connect site url: <server>/mobile/connect?site=TWITTER,
    // where the server depends on whether this build is debuggable
    private static final String STRING_WWW_LIGHTBOX_COM = "https://www.photoshare.example";
    private static final String STRING_CONNECT_SITE = "/mobile/connect?site=";
    private static final String STRING_ACCESS_TOKEN = "&access_token=";
    /**
     * The server finishes the flow by navigating to a URL whose path ends with one of these two
     * suffixes; onPageFinished matches on the path only, so query parameters do not affect the
     * match.
     */
    private static final String STRING_CONNECT_DONE = "/mobile/connect_done";
    private static final String STRING_CONNECT_ERROR = "/mobile/connect_error";
    private static final String STRING_SITE = "site";
    private static final String STRING_NAME = "name";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_web_layout);
        
        final Intent intent = getIntent();
        Uri params = intent.getData();
        
        site = params.getQueryParameter(STRING_SITE);
        name = params.getQueryParameter(STRING_NAME);
        
        String server = STRING_WWW_LIGHTBOX_COM;
        // Debuggable builds take the server from the API base URL and drop its last four
        // characters; a base of length 30 becomes 26 characters before the connect path is added.
        if (AndroidUtils.isDebuggable(this)) {
            server = ApiRequests.defaultApiRequestFactory().retrieveBaseUrlForKey("lightbox_api_request_base");
            server = server.substring(0, server.length() - 4);
        }
        connectSiteUrl = server + STRING_CONNECT_SITE; 
        
        dialog = new ProgressDialog(this);
        
        connectWebView = (WebView) findViewById(R.id.connectWebView);
        connectWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Clears the cache, including disk files, so each connect attempt fetches fresh pages.
        connectWebView.clearCache(true);
        
        WebSettings webSettings = connectWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // The client holds the activity only weakly, and every callback checks for null, so a
        // pending page load does not keep a closed activity in memory.
        connectWebView.setWebViewClient(new ConnectWebView(new WeakReference<ConnectWebActivity>(this)));
        String url = connectSiteUrl + Uri.encode(site);
        // The token is added only when a user is logged in and has one, for example connectSiteUrl
        // + "TWITTER&access_token=abc".
        if (CurrentUser.isLoggedIn() && CurrentUser.getAccessToken() != null) {
            url += STRING_ACCESS_TOKEN + Uri.encode(CurrentUser.getAccessToken());
        }
        // Logs the URL without the access token part.
        DebugLog.d(TAG, "Loading url: %s", connectSiteUrl + Uri.encode(site));
        connectWebView.loadUrl(url);
    }
 
    @Override
    protected void onPause() {
        // Dismisses the dialog when the activity leaves the foreground; onPageStarted shows it
        // again for the next page load.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        
        super.onPause();
    }
    
    private static class ConnectWebView extends WebViewClient {
        WeakReference<ConnectWebActivity> mActivity;
        
        public ConnectWebView(WeakReference<ConnectWebActivity> activity) {
            mActivity = activity;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page start, including redirects kept in this WebView, refreshes the message and
            // shows the same dialog instance; showing is skipped while the activity is finishing.
            ConnectWebActivity c = mActivity.get();
            if (c != null && c.dialog != null) {
                c.dialog.setMessage(c.getString(R.string.connect_dialog_message_loading, c.name));
                if (!c.isFinishing()) {
                    c.dialog.show();
                }
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            ConnectWebActivity c = mActivity.get();
            if (c != null) {
                if (c.dialog != null && c.dialog.isShowing()) {
                    c.dialog.dismiss();
                }
                
                if (Uri.parse(url).getPath().endsWith(STRING_CONNECT_DONE)) {
                    if (c.site.equals(SocialNetwork.TWITTER.toString())) {
                        Uri connect_done_url = Uri.parse(url);
                        String twitter_token = connect_done_url.getQueryParameter("twitter_token");
                        String twitter_secret = connect_done_url.getQueryParameter("twitter_secret");
                        
                        // Both values must be present and non-empty; otherwise the failure toast
                        // is shown and the method returns early so the success toast below is not
                        // shown.
                        if (twitter_token == null || twitter_secret == null || twitter_token.length() <= 0 
                        		|| twitter_secret.length() <= 0) {
                            Toast toast = Toast.makeText(c.getApplicationContext(), 
                                                         c.getString(R.string.connect_toast_message_not_connected_with, 
                                                                     c.name), 
                                                         Toast.LENGTH_LONG);
                            toast.show();
                            c.finish();
                            return;
                        }
                        
                        // fill and store the twitter credential
                        TwitterCredential twitterCredential = new TwitterCredential(twitter_token, twitter_secret);
                        CredentialsManager.setTwitter(twitterCredential);
                        // Only the Twitter branch sets an explicit result; the other networks
                        // store an empty credential object and finish without calling setResult.
                        c.setResult(RESULT_OK);
                    } else if (c.site.equals(SocialNetwork.TUMBLR.toString())) {
                        TumblrCredential tumblrCredential = new TumblrCredential();
                        CredentialsManager.setTumblr(tumblrCredential);
                    } else if (c.site.equals(SocialNetwork.FOURSQUARE.toString())) {
                        FoursquareCredential foursquareCredential = new FoursquareCredential();
                        CredentialsManager.setFoursquare(foursquareCredential);
                    } else if (c.site.equals(SocialNetwork.FLICKR.toString())) {
                        FlickrCredential flickrCredential = new FlickrCredential();
                        CredentialsManager.setFlickr(flickrCredential);
                    }
                    
                    // Reached for every site value on the done path, including one that matches no
                    // SocialNetwork branch, in which case nothing is stored.
                    Toast toast = Toast.makeText(c.getApplicationContext(), 
                                                 c.getString(R.string.connect_toast_message_connected_with, c.name), 
                                                 Toast.LENGTH_LONG);
                    toast.show();
                    c.finish();
                } else if (Uri.parse(url).getPath().endsWith(STRING_CONNECT_ERROR)) {
                    Toast toast = Toast.makeText(c.getApplicationContext(), 
                                                 c.getString(R.string.connect_toast_message_not_connected_with, c.name), 
                                                 Toast.LENGTH_LONG);
                    toast.show();
                    c.finish();
                }
            }
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every navigation inside this WebView and returns true, so redirects during the
            // flow never open an external browser and still reach onPageFinished.
            view.loadUrl(url);
            return true;
        }
    }
}
