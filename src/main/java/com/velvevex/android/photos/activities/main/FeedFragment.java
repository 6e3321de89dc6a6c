/*
 * Hosts the feed as a hybrid web page inside a scrolling web view and links it to native screens.
 * load builds the feed URL, appends screen size, a hybrid flag and the access token, then loads
 * either HTML cached on disk under a key derived from the access token or the live page. The page
 * fills that cache and signals readiness through the JavaScript binding, which swaps the loading
 * overlay for content. Scrolling is debounced and reported to the page, FeedWebViewClient routes
 * links, and the overlay doubles as an error screen whose refresh button clears the cache and
 * reloads.
 */
package com.velvevex.android.photos.activities.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.cache.ApiCache;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.ResUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.ScrollingWebView;
import com.velvevex.android.photos.views.TabButton;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.lang.ref.WeakReference;

public class FeedFragment extends Fragment implements ScrollingWebView.OnWebViewScrollChangedListener, View.OnClickListener {

    private static final String LIGHTBOX_BASE_URL = "https://photos.example";
    private static final String FEED_PATH = "/feed";
    private static final String TAG = FeedFragment.class.getSimpleName();
    private static final String WEBVIEW_CACHE_KEY = "WebViewFeedCache_";
    private ScrollingWebView mWebView;
    /**
     * Holds the top scroll offset from the latest scroll event, which is read when the debounced
     * scroll-stop callback fires.
     */
    private int mLastY;
    private BusySpinner mProgressBar;
    /**
     * Records the user id the web view was last loaded for, so onResume can skip a reload for the
     * same user.
     */
    private String mCurrentUserId;
    private View mLoadingLayout;
    private View mBottomBar;
    private View mErrorView;
    private CheckScrollStopRunnable mCheckScrollStopRunnable;
    private Handler mHandler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler is created on the thread running onCreateView, so runnables posted to it,
        // such as the scroll-stop check, run there.
        mHandler = new Handler();
        mCheckScrollStopRunnable = new CheckScrollStopRunnable(this);

        View view = inflater.inflate(R.layout.webview, container, false);
        mWebView = (ScrollingWebView) view.findViewById(R.id.webView);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the binding under the name "Android". Its @JavascriptInterface methods
        // are the calls the page can make.
        mWebView.addJavascriptInterface(new FeedJavaScriptBinding(getActivity(), this), "Android");
        // The web view client routes links and reports load errors, and the chrome client only
        // logs console messages.
        mWebView.setWebViewClient(new FeedWebViewClient(this));
        mWebView.setWebChromeClient(new FeedWebChromeClient(this));
        mWebView.setOnScrollChangedListener(this);

        mLoadingLayout = view.findViewById(R.id.loadingLayout);
        mProgressBar = (BusySpinner) mLoadingLayout.findViewById(R.id.progressBar);

        mErrorView = mLoadingLayout.findViewById(R.id.error);
        // The error view's right button triggers refresh through this fragment's onClick.
        View refreshBtn = mErrorView.findViewById(R.id.btnRight);
        refreshBtn.setOnClickListener(this);

        mBottomBar = view.findViewById(R.id.btnBar);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        setupBottomBar();

        // If we're already showing the feed for this user, just notify the javascript client.
        if (!isNotShowingContent() && CurrentUser.getUserId().equals(mCurrentUserId)) {
            mWebView.loadUrl("javascript:onDisplay()");
        } else {
            load();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the error view's refresh button is registered with this listener, so every click
        // means refresh.
        refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                refresh();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    private void refresh() {
        showLoading();

        // nuke the cache
        ApiCache.getInstance().clearFromDisk(WEBVIEW_CACHE_KEY + CurrentUser.getAccessToken());
        load();
    }

    private void load() {
        String feedUrl = getFeedUrl();

        loadWebView(mWebView, feedUrl, false);
    }

    private String getFeedUrl() {
        // Release builds always use the fixed feed URL; debuggable builds derive the URL from the
        // configured API base instead.
        String feedUrl = LIGHTBOX_BASE_URL + FEED_PATH;
        // If it's a dev build...
        if (AndroidUtils.isDebuggable(getActivity())) {
            // ...read the api request base url...
            String url = ApiRequests.defaultApiRequestFactory().retrieveBaseUrlForKey("lightbox_api_request_base");
            // ...strip off the last three characters...
            url = url.substring(0, url.length() - 3);
            // ...and drop the "api." subdomain.
            if (url.startsWith("https://api.")) {
                url = "https://" + url.substring(12, url.length());
            }
            feedUrl = url + "feed";
        }
        return feedUrl;
    }

    private static String appendHybridParamsToUrl(Activity activity, String url) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Display height and width are converted from pixels with ResUtils.pxToDp before being
        // sent as query parameters.
        int height = ResUtils.pxToDp(display.getHeight());
        int width = ResUtils.pxToDp(display.getWidth());
        String accessToken = CurrentUser.getAccessToken();

        Uri baseUri = Uri.parse(url);
        Uri.Builder uriBuilder = baseUri.buildUpon();
        uriBuilder.appendQueryParameter("height", Integer.toString(height));
        uriBuilder.appendQueryParameter("width", Integer.toString(width));
        uriBuilder.appendQueryParameter("hybrid", Boolean.toString(true));
        // When there is no access token, the access_token parameter is omitted and only size and
        // hybrid are sent.
        if (accessToken != null) {
            uriBuilder.appendQueryParameter("access_token", accessToken);
        }
        return uriBuilder.toString();
    }

    private void loadWebView(WebView webView, String url, boolean force) {
        // Does nothing while the fragment is detached, since the cookie setup, display metrics and
        // cache access all need the activity.
        if (getActivity() != null) {
            showLoading();

            if (!CurrentUser.isLoggedIn()) {
                // clear cookies for non-logged in user
                CookieSyncManager.createInstance(getActivity());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
            }

            // Stays null on a forced load, which always sends the load to the network branch
            // below.
            String cachedData = null;

            if (force) {
                ApiCache.getInstance().clearFromDisk(WEBVIEW_CACHE_KEY + CurrentUser.getAccessToken());
            } else {
                String cacheKey = WEBVIEW_CACHE_KEY + CurrentUser.getAccessToken();
                // A non-null cached string is treated as the page HTML and loaded directly,
                // otherwise the page is fetched.
                cachedData = (String) ApiCache.getInstance().getFromDisk(cacheKey).getData();
            }

            String parameterizedUrl = appendHybridParamsToUrl(this.getActivity(), url);
            if (cachedData != null) {
                DebugLog.d(TAG, "Loading from cache: " + cachedData);
                // The parameterized feed URL is passed as both the base URL and the history URL,
                // so relative links in the cached HTML resolve against the feed.
                webView.loadDataWithBaseURL(parameterizedUrl, cachedData, "text/html", "UTF-8", parameterizedUrl);
            } else {
                DebugLog.d(TAG, "Loading from network");
                webView.loadUrl(parameterizedUrl);
            }

            // The user id is recorded after starting the load, even before the page finishes, so a
            // later onResume compares against this user.
            mCurrentUserId = CurrentUser.getUserId();
        }
    }

    @Override
    public void onScrollChanged(ScrollingWebView view, int l, int t, int oldl, int oldt) {
        mLastY = t;
        // Each scroll event cancels the pending check and schedules a new one, so the page is
        // notified only after 100 ms with no scroll events, using the last offset seen.
        mHandler.removeCallbacks(mCheckScrollStopRunnable);
        mHandler.postDelayed(mCheckScrollStopRunnable, 100);
    }

    private void callScrollStop() {
        callJsOnScrollStop(mWebView, mLastY);
    }

    private void callJsOnScrollStop(WebView webView, int yScrollDp) {
        DebugLog.d(TAG, "calling javascript:onScrollStop(" + yScrollDp + ")");
        // Calls the page's onScrollStop function with the top offset taken from the scroll
        // callback.
        webView.loadUrl("javascript:onScrollStop(" + yScrollDp + ")");
    }

    public boolean isNotShowingContent() {
        return mLoadingLayout.getVisibility() == View.VISIBLE;
    }

    public void showLoading() {
        // The visibility must be checked before the overlay is made visible below: a hidden
        // overlay means content is showing, so the overlay gets a translucent-looking loading
        // background over it; otherwise it stays black.
        if (isNotShowingContent()) {
            // black loading background
            mLoadingLayout.setBackgroundResource(android.R.color.black);
        } else {
            // loading background over the existing content
            mLoadingLayout.setBackgroundResource(R.color.webLoadingBackground);
        }
        mLoadingLayout.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void showError() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.VISIBLE);
        // The bottom bar is hidden while the error shows; showContent restores it through
        // setupBottomBar.
        mBottomBar.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    public void showContent() {
        mLoadingLayout.setVisibility(View.INVISIBLE);
        setupBottomBar();
    }

    private void setupBottomBar() {
        // The bottom bar is shown only to users who are not logged in.
        mBottomBar.setVisibility(CurrentUser.isLoggedIn() ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts activities based on actions in the activity feed
     */
    public static class FeedJavaScriptBinding {
        /**
         * Weak references let the context and fragment be collected while the web view still holds
         * this binding; each method does nothing once they are gone.
         */
        WeakReference<Context> mContextWeak;
        WeakReference<FeedFragment> mFragmentWeak;
        Handler mHandler;

        FeedJavaScriptBinding(Context context, FeedFragment feedFragment) {
            mContextWeak = new WeakReference(context);
            mFragmentWeak = new WeakReference(feedFragment);
            // Created on the thread that builds the binding in onCreateView, so pageLoaded can
            // post UI work back to that thread.
            mHandler = new Handler();
        }

        @JavascriptInterface
        public void openPhotoWithPostcard(String photoId, String userId, String json) {
            Context context = mContextWeak.get();
            if (context != null) {
                Intent intent = IntentUtils.buildWallPhotoFlipperIntent(context, photoId, userId, json);
                context.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openWall(String userId) {
            Context context = mContextWeak.get();
            if (context != null) {
                Intent intent = new Intent(context, WallPhotosActivity.class);
                intent.putExtra("userId", userId);
                context.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openExplore() {
            Fragment fragment = mFragmentWeak.get();
            if (fragment != null) {
                // JavaScript interface methods are not called on the UI thread, so the tab switch
                // is posted with runOnUiThread.
                final MainActivity mainActivity = (MainActivity) fragment.getActivity();
                if (mainActivity != null) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.goToPage(TabButton.Type.EXPLORE);
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void openSignup() {
            Context context = mContextWeak.get();
            if (context != null) {
                Intent intent = IntentUtils.buildSignupIntent(context);
                context.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openLogin() {
            Context context = mContextWeak.get();
            if (context != null) {
                Intent intent = IntentUtils.buildLoginIntent(context);
                context.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void openConnectScreen() {
            Context context = mContextWeak.get();
            if (context != null) {
                Intent intent = IntentUtils.buildConnectOrLoginIntent(context);
                context.startActivity(intent);
            }
        }

        @JavascriptInterface
        public void pageLoaded() {
            final FeedFragment fragment = mFragmentWeak.get();
            if (fragment != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is hidden only when the page reports it has loaded, not when
                        // the web view finishes the load.
                        fragment.showContent();
                    }
                });
            }
        }

        @JavascriptInterface
        public void cachePage(String pagePath, String htmlBody) {
            DebugLog.d(TAG, "Caching... path: " + pagePath + " content:" + htmlBody);
            // Stores the HTML under the current access token's key; only the body is kept, and the
            // next non-forced loadWebView serves it back.
            ApiCache.getInstance().putOnDisk(WEBVIEW_CACHE_KEY + CurrentUser.getAccessToken(), htmlBody);
        }

        @JavascriptInterface
        public void launchShareIntent(String url, String subject) {
            Context context = mContextWeak.get();
            if (context != null) {
                try {
                    // If there's more than one application that can handle the share intent,
                    // prompt the user to pick one. Otherwise, just launch the only one.
                    Intent shareIntent = IntentUtils.buildShareUrlIntent(url, subject);
                    Intent chooserIntent = Intent.createChooser(shareIntent, context.getString(R.string.share_chooser_title));
                    context.startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    // If no app can take the share intent, a generic error toast is shown instead.
                    Toast.makeText(context, context.getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private static class FeedWebChromeClient extends WebChromeClient {
        public FeedWebChromeClient(FeedFragment fragment) {
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);
            DebugLog.d(TAG, message + " -- From line "
                    + lineNumber + " of "
                    + sourceID);
        }
    }

    private static class FeedWebViewClient extends WebViewClient {
        FeedFragment mFragment;

        public FeedWebViewClient(FeedFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.d(TAG, "shouldOverrideUrlLoading url: %s", url);
            Uri uri = Uri.parse(url);
            // The feed URL is rebuilt on each link, so in debuggable builds the host comparison
            // uses the derived host.
            Uri feedUri = Uri.parse(mFragment.getFeedUrl());
            String path = uri.getPath();
            // Only feed links on the feed's own host stay in the web view.
            if (path != null && path.startsWith(FEED_PATH)
                    && uri.getHost() != null && uri.getHost().equalsIgnoreCase(feedUri.getHost())) {
                // Feed pages are reloaded in the web view, bypassing the cache.
                mFragment.loadWebView(view, url, true);
            } else {
                // Any other link is handed to whatever app handles it.
                try {
                    mFragment.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), view.getContext().getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
                }
            }
            // Returning true for every URL keeps the web view from navigating by itself, since
            // each link is handled above.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.d(TAG, "onPageStarted url: %s", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.d(TAG, "onPageFinished url: %s", url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            DebugLog.d(TAG, "onReceivedError url: %s decription: %s", failingUrl, description);
            // Any load error replaces the loading state with the error view and its refresh
            // button.
            mFragment.showError();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler stops the load of a page that has a certificate error.
            handler.cancel();
        }
    }

    private static class CheckScrollStopRunnable implements Runnable {
        private WeakReference<FeedFragment> mWeakFragment;

        public CheckScrollStopRunnable(FeedFragment fragment) {
            mWeakFragment = new WeakReference(fragment);
        }

        @Override
        public void run() {
            // Does nothing once the fragment has been collected; otherwise it forwards the last
            // recorded offset to the page.
            if (mWeakFragment.get() != null) {
                mWeakFragment.get().callScrollStop();
            }
        }
    }
}
