/*
 * Shows the application's most recently stored API response as HTML in a WebView, reloading it on
 * creation and on each resume so it reflects the latest response.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;

public class Debug extends Activity {

    LightboxPhotos app;
    WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug);

        app = (LightboxPhotos) getApplication();

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        loadLastApiResponse();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        loadLastApiResponse();
    }

    private void loadLastApiResponse() {
        // Uri.encode percent-escapes the text, so characters such as # or % in the response are
        // not read as URL syntax by loadData.
        mWebView.loadData(Uri.encode(app.lastApiResponse), "text/html", "utf-8");
    }
}
