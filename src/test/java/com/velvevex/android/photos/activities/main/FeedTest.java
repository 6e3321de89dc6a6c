/*
 * Tests the Feed tab's web page and the bridge its script calls as window.Android. The test
 * downloads the page from the URL the web view last loaded. It then plays the script's part by
 * invoking the bridge's methods through call, which accepts only methods marked
 * @JavascriptInterface. Finally it checks the views and the activities the main screen starts in
 * response. One test runs logged in as ann, the other logged out.
 */
package com.velvevex.android.photos.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.LoginActivity;
import com.velvevex.android.photos.activities.SignupChooserActivity;
import com.velvevex.android.photos.activities.photoflipper.AbstractPhotoFlipperActivity;
import com.velvevex.android.photos.activities.photoflipper.WallPhotoFlipperActivity;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Feed tab: the server's feed page and the calls its script makes to the app. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

	@Test
	public void feedPageLoadsAndOpensPhotoAndWall() throws Exception {
		App.start();
		App.login("ann");
		MainActivity main = Screens.main();
		// When logged in, the first page is the feed; when logged out, it is Explore.
		assertTrue(Screens.page(main) instanceof FeedFragment);

		// The page as the web view loads it, and the bridge it calls as window.Android.
		WebView web = (WebView) main.findViewById(R.id.webView);
		String page = IOUtils.toString(new URL(shadowOf(web).getLastLoadedUrl()), "UTF-8");
		Object bridge = shadowOf(web).getJavascriptInterface("Android");
		View loading = main.findViewById(R.id.loadingLayout);
		// The loading overlay stays up until the page reports itself loaded and cached.
		assertEquals(View.VISIBLE, loading.getVisibility());
		call(bridge, "pageLoaded");
		call(bridge, "cachePage", "/feed", page);
		App.settle();
		// After settle the overlay is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, loading.getVisibility());

		// The page lists the photos of the people ann follows; a tap on one calls openPhoto(i) of its script.
		Matcher m = Pattern.compile("var feed = (.*);\n").matcher(page);
		// The pattern takes the rest of the line after "var feed = " up to its last ";" before the
		// line break, since . matches no newline; that text is the feed JSON.
		assertTrue(m.find());
		JSONArray photos = new JSONObject(m.group(1)).getJSONArray("photos");
		assertEquals("Grandfather", photos.getJSONObject(0).getString("title"));
		JSONObject photo = photos.getJSONObject(1);
		String ownerId = photo.getJSONObject("user").getString("id");
		// The arguments are the photo id, the owner id and the whole feed JSON; the flipper's
		// intent carries each of the three unchanged.
		call(bridge, "openPhotoWithPostcard", photo.getString("id"), ownerId, m.group(1));
		Intent flipper = Screens.started(main, WallPhotoFlipperActivity.class);
		assertEquals(photo.getString("id"), flipper.getStringExtra(AbstractPhotoFlipperActivity.PHOTO_ID_KEY));
		assertEquals(ownerId, flipper.getStringExtra(WallPhotoFlipperActivity.USER_ID_KEY));
		assertEquals(m.group(1), flipper.getStringExtra(AbstractPhotoFlipperActivity.JSON_KEY));

		// openWall with the owner id opens that user's wall, showing their photos in the wall's
		// order.
		call(bridge, "openWall", ownerId);
		WallPhotosActivity wall = Screens.open(main, WallPhotosActivity.class);
		assertEquals("Cai Lindqvist", Screens.text(wall, R.id.textViewDisplayName));
		assertEquals("[Ridge, Fog over the hill]", MainScreens.titles(wall).toString());

		call(bridge, "openExplore");
		// settlePager lets the pager finish moving to Explore before the page is checked.
		Screens.settlePager();
		assertTrue(Screens.page(main) instanceof ExploreFragment);
	}

	@Test
	public void loggedOutFeedOffersLoginAndSignup() throws Exception {
		App.start();
		MainActivity main = Screens.main();
		// When logged out, the feed page sits under the LIGHTBOX tab, so the test takes that tab's
		// view instead of the first page.
		View feed = Screens.tab(main, TabButton.Type.LIGHTBOX).getView();
		WebView web = (WebView) feed.findViewById(R.id.webView);
		String page = IOUtils.toString(new URL(shadowOf(web).getLastLoadedUrl()), "UTF-8");
		assertTrue(page.contains("Android.openLogin()") && page.contains("Android.openSignup()"));
		call(shadowOf(web).getJavascriptInterface("Android"), "pageLoaded");
		App.settle();
		// The native button bar shows once the logged-out page has loaded.
		assertEquals(View.VISIBLE, feed.findViewById(R.id.btnBar).getVisibility());
		call(shadowOf(web).getJavascriptInterface("Android"), "openLogin");
		Screens.started(main, LoginActivity.class);
		// Login is reached through the bridge and signup through the native bar's button; each
		// starts its own activity.
		feed.findViewById(R.id.btnBar).findViewById(R.id.btnSignup).performClick();
		Screens.started(main, SignupChooserActivity.class);
	}

	/** Calls a method of the bridge as the web view does for a page: only those marked for scripts. */
	private static void call(Object bridge, String name, Object... args) throws Exception {
		// getMethods lists public methods, inherited ones included. The first one with this name
		// and the annotation is invoked, so args must match its parameters or invoke throws.
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
				method.invoke(bridge, args);
				return;
			}
		}
		// A name with no annotated method fails the test, just as a page cannot reach unannotated
		// methods.
		throw new AssertionError("The page cannot call " + name);
	}
}
