package com.velvevex.android.photos.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.testsupport.App;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** What the social and flipper tests do as the user or the device would. */
public final class Ui {

	private Ui() {
	}

	/** A photo as the server now holds it, seen by the current user. */
	public static JSONObject photo(String id) throws Exception {
		return App.apiGet("/photos/" + id + "/", CurrentUser.getAccessToken()).getJSONObject("body").getJSONArray("photos").getJSONObject(0);
	}

	/** The popular photos as the server ranks them. */
	public static JSONArray popularPhotos() throws Exception {
		return App.apiGet("/featured/photos/", null).getJSONObject("body").getJSONArray("photos");
	}

	/** The rank of a popular photo. */
	public static int popularIndex(String title) throws Exception {
		JSONArray photos = popularPhotos();
		for (int i = 0; i < photos.length(); i++) {
			if (photos.getJSONObject(i).getString("title").equals(title)) {
				return i;
			}
		}
		throw new AssertionError("No popular photo " + title);
	}

	/**
	 * Draws the screen frame after frame while time passes, as the device does (view animations and
	 * the photo flipper's slides advance when drawn), until the condition holds.
	 */
	public static void frames(Activity activity, final Callable<Boolean> condition) {
		final View root = activity.getWindow().getDecorView();
		final Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		assertTrue(App.waitFor(new Callable<Boolean>() {
			int mFrames;

			public Boolean call() throws Exception {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				root.draw(canvas);
				return condition != null ? condition.call() : ++mFrames > 30;
			}
		}));
	}

	/**
	 * Follows the server's connect pages in the WebView as it would: the page the activity loaded,
	 * then its form submitted with the account chosen (null: the Cancel link), through the server's
	 * redirects, telling the page client of each navigation and of the page finally shown.
	 */
	public static void connectThroughPages(WebView webView, String account) throws Exception {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String url = shadowOf(webView).getLastLoadedUrl();
		String page = get(url);
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		if (account == null) {
			Matcher cancel = Pattern.compile("<a href=\"([^\"]*)\">Cancel</a>").matcher(page);
			assertTrue(cancel.find());
			url = App.serverRoot() + cancel.group(1);
		} else {
			Matcher form = Pattern.compile("<form action=\"([^\"]*)\"").matcher(page);
			assertTrue(form.find());
			StringBuilder submit = new StringBuilder(App.serverRoot() + form.group(1) + "?");
			Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(page);
			while (input.find()) {
				submit.append(input.group(1)).append('=').append(input.group(2)).append('&');
			}
			url = submit.append("account=").append(account).toString();
		}
		for (String answer = "REDIRECT " + url; answer.startsWith("REDIRECT "); answer = get(url)) {
			url = answer.substring(9).startsWith("/") ? App.serverRoot() + answer.substring(9) : answer.substring(9);
			if (!client.shouldOverrideUrlLoading(webView, url)) {
				webView.loadUrl(url);
			}
		}
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
	}

	/** GETs a page without following redirects: its text, or "REDIRECT " + the target. */
	private static String get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		if (connection.getResponseCode() / 100 == 3) {
			return "REDIRECT " + connection.getHeaderField("Location");
		}
		InputStream in = connection.getInputStream();
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return page;
	}
}
