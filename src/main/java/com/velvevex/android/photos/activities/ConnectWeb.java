/*
 * Runs an in-app web flow that links the logged-in user's account to an outside site named in the
 * launching intent's data URI. onCreate reads the site and display name from that URI's query,
 * builds a connect, a done and an error address from the application's server host, then loads the
 * connect page with the user's access token. While each page loads a progress dialog is shown.
 * When a page finishes at the done address, the matching site id on the user is set and the user
 * is stored back on the application. Both the done and error addresses end the activity with a
 * toast.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.User;

public class ConnectWeb extends Activity {
    
    /**
     * Written into the chosen site's id field on the user once the done page loads.
     */
    private static final String STRING_X = "x";
    private static final String STRING_SITE = "site";
    private static final String STRING_NAME = "name";

    private static final String STRING_API_LIGHTBOX_COM = "api.photos.example";
    private static final String STRING_WWW_LIGHTBOX_COM = "www.photos.example";
    private static final String STRING_HTTPS = "https://";
    private static final String STRING_HTTP = "http://";
    private static final String STRING_CONNECT_SITE = "/mobile/connect?site=";
    private static final String STRING_CONNECT_DONE = "/mobile/connect_done";
    private static final String STRING_CONNECT_ERROR = "/mobile/connect_error";
    private static final String STRING_ACCESS_TOKEN = "&access_token=";
    private static final String STRING_TWITTER = "twitter";
    private static final String STRING_FACEBOOK = "facebook";
    private static final String STRING_FOURSQUARE = "foursquare";
    private static final String STRING_TUMBLR = "tumblr";

    private ProgressDialog dialog;
    private LightboxPhotos app;
    private User user;
    private WebView connectWebView;
    private String connectSiteUrl;
    private String connectSuccessUrl;
    private String connectErrorUrl;
    private String site;
    private String name;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_web_layout);
        
        Intent intent = getIntent();
        Uri params = intent.getData();
        
        // The launching intent must carry a data URI; site must be present, since onPageFinished
        // calls equals on it.
        site = params.getQueryParameter(STRING_SITE);
        name = params.getQueryParameter(STRING_NAME);
        
        app = (LightboxPhotos)getApplication();
        user = app.getLoggedInUser();

        final String server = app.getServer();

        // The API host serves the connect pages from the www host
        String encodedUrl = server;
        if (encodedUrl.equals(STRING_API_LIGHTBOX_COM)) {
            encodedUrl = STRING_WWW_LIGHTBOX_COM;
        }
        
        connectSiteUrl = STRING_HTTPS + encodedUrl + STRING_CONNECT_SITE;
        // The done and error addresses are matched by exact string equality in onPageFinished, so
        // a trailing slash or query string on the loaded URL will not match.
        connectSuccessUrl = STRING_HTTP + encodedUrl + STRING_CONNECT_DONE;
        connectErrorUrl = STRING_HTTP + encodedUrl + STRING_CONNECT_ERROR;

        dialog = new ProgressDialog(this);
        
        connectWebView = (WebView)findViewById(R.id.connectWebView);
        connectWebView.getSettings().setJavaScriptEnabled(true);
        connectWebView.setWebViewClient(new WebViewClient() {
            
            @Override   
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every page and redirect, so the dialog reappears on each load;
                // isFinishing keeps it from showing on an activity that is closing.
                if (dialog != null) {
                    dialog.setMessage(getString(R.string.dialog_message_loading, name));
                    if(! isFinishing()) {
                        dialog.show();
                    }
                }
            }

            @Override   
            public void onPageFinished(WebView view, String url) {
                if ((dialog != null) && (dialog.isShowing())) {
                    dialog.dismiss();
                }
                if (url.equals(connectSuccessUrl)) {
                    // A site name outside these four leaves the user unchanged, yet the success
                    // toast still shows.
                    if (site.equals(STRING_FACEBOOK)) {
                        user.facebookId = STRING_X;
                        app.setUser(user);
                    } else if (site.equals(STRING_TWITTER)) {
                        user.twitterId = STRING_X;
                        app.setUser(user);
                    } else if (site.equals(STRING_TUMBLR)) {
                        user.tumblrId = STRING_X;
                        app.setUser(user);
                    } else if (site.equals(STRING_FOURSQUARE)) {
                        user.foursquareId = STRING_X;
                        app.setUser(user);
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_message_connected_with, name),
                            Toast.LENGTH_LONG);
                    toast.show();
                    finish();
                } else if (url.equals(connectErrorUrl)) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.toast_message_not_connected_with, name),
                            Toast.LENGTH_LONG);
                    toast.show();
                    finish();
                }
            } 
            
            @Override 
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Every link and redirect is loaded in this same WebView rather than handed to
                // another app, which lets onPageFinished see the done and error pages.
                view.loadUrl(url);
                return true;
            }
        });
        
        String url = connectSiteUrl + Uri.encode(site) + STRING_ACCESS_TOKEN + Uri.encode(user.accessToken);
        connectWebView.loadUrl(url);
        
    }

    @Override
    protected void onPause() {
        // Dismissed here so the dialog is not left attached to a window that is going away.
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
        super.onPause();
    }
    
}
