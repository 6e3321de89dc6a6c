/*
 * Robolectric tests that drive the app as a signed-in user links Twitter and Facebook, browses
 * their feeds and friend lists, acts on photos, and disconnects. Each test starts the app, logs
 * in, clicks through screens, and checks both the views and the JSON that App.apiGet reads back
 * from the server. Twitter connection runs through ConnectWebActivity. Its WebView pages are
 * walked by Ui.connectThroughPages, and its result is handed back to the starting activity by hand
 * with receiveResult. Background loads are awaited by polling with App.waitFor or Ui.frames.
 */
package com.velvevex.android.photos.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.ConnectActivity;
import com.velvevex.android.photos.activities.ConnectWebActivity;
import com.velvevex.android.photos.activities.SettingsActivity;
import com.velvevex.android.photos.activities.main.FacebookFriendsUserListActivity;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.activities.main.TwitterFriendsUserListActivity;
import com.velvevex.android.photos.activities.photoflipper.FacebookPhotoFlipperActivity;
import com.velvevex.android.photos.activities.photoflipper.TwitterPhotoFlipperActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.credentials.CredentialsManager;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.model.credentials.TwitterCredential;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives real bitmap drawing, which Ui.frames needs when it draws the decor
 * view to advance animations and slides.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialNetworksTest {

	@Test
	public void twitterConnectedThroughThePagesShowsFeedAndRetweets() throws Exception {
		App.start();
		App.login("fay");
		ActivityController<MainActivity> controller = addTab("Twitter");
		MainActivity main = controller.get();
		View tab = Screens.fragment(main, TabButton.Type.TWITTER).getView();
		// Before any credential exists, the Twitter tab shows its connect panel instead of a feed.
		assertTrue(tab.findViewById(R.id.connect).isShown());

		// The right button starts ConnectWebActivity for a result, so its intent is captured here
		// and the activity is built from it below.
		tab.findViewById(R.id.btnRight).performClick();
		ShadowActivity.IntentForResult web = shadowOf(main).getNextStartedActivityForResult();
		// Main is paused and stopped while the web screen covers it. The result is delivered while
		// it is stopped, before it restarts, in the order Android uses.
		controller.pause().stop();
		ConnectWebActivity connect = Screens.open(ConnectWebActivity.class, web.intent);
		// Submitting the connect form with this account is what makes the server link the Twitter
		// credential.
		Ui.connectThroughPages((WebView) connect.findViewById(R.id.connectWebView), "hal_tw");
		assertTrue(connect.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());
		shadowOf(main).receiveResult(web.intent, Activity.RESULT_OK, null);
		controller.restart().start().resume();

		// Hal follows Ann and Cai there: their photos posted to Twitter, newest first
		final GridView grid = (GridView) tab.findViewById(R.id.grid);
		// The grid fills asynchronously, so the count is polled until all three feed photos are
		// bound.
		assertTrue(App.waitFor(() -> grid.getChildCount() == 3));
		assertFalse(tab.findViewById(R.id.connect).isShown());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The item click starts the flipper, and Screens.open builds the activity main started.
		final TwitterPhotoFlipperActivity flipper = Screens.open(main, TwitterPhotoFlipperActivity.class);
		final TextView title = (TextView) flipper.findViewById(R.id.textViewTitlePanel);
		// Slides only advance when drawn, so frames are drawn until the first photo's title is
		// shown.
		Ui.frames(flipper, () -> title.getText().toString().equals("Harbour at dusk"));

		flipper.findViewById(R.id.btnRetweet).performClick();
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		// The photo's id is found through its rank in the popular list by title. Its repost_count
		// is then polled until the retweet reaches the server.
		final String id = Ui.popularPhotos().getJSONObject(Ui.popularIndex("Harbour at dusk")).getString("id");
		assertTrue(App.waitFor(() -> Ui.photo(id).getInt("repost_count") == 1));
	}

	@Test
	public void facebookConnectedShowsFeedAndTakesLikesAndComments() throws Exception {
		App.start();
		App.login("fay");
		ActivityController<MainActivity> controller = addTab("Facebook");
		View tab = Screens.fragment(controller.get(), TabButton.Type.FACEBOOK).getView();
		// No started activity is read back here; the pause and resume below only mirror the
		// sign-in screen covering the app.
		tab.findViewById(R.id.btnRight).performClick();
		// the sign-in screen covers the app meanwhile
		controller.pause().resume();

		// Dora (the stand-in's account) is friends with Ann and Ben there
		final GridView grid = (GridView) tab.findViewById(R.id.grid);
		// The feed holds one post per friend, so two tiles are expected.
		assertTrue(App.waitFor(() -> grid.getChildCount() == 2));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final FacebookPhotoFlipperActivity flipper = Screens.open(controller.get(), FacebookPhotoFlipperActivity.class);
		final TextView title = (TextView) flipper.findViewById(R.id.textViewTitlePanel);
		Ui.frames(flipper, () -> title.getText().toString().equals("Harbour at dusk"));

		// The like button sits inside the top panel, so it is looked up there.
		flipper.findViewById(R.id.facebookPhotoTopPanel).findViewById(R.id.btnLike).performClick();
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		// The like is posted in the background, so the server's feed is polled until it records
		// it. The count is then checked once.
		assertTrue(App.waitFor(() -> facebookPost(0).getBoolean("like")));
		assertEquals(1, facebookPost(0).getInt("like_count"));

		((SlidingDrawer) flipper.findViewById(R.id.slidingDrawer)).open();
		((EditText) flipper.findViewById(R.id.editTextComment)).setText("Fine photo.");
		// The comment field lives in the sliding drawer, which is opened before the text is set
		// and posted.
		flipper.findViewById(R.id.btnPostComment).performClick();
		final View comments = flipper.findViewById(R.id.listViewComments);
		Ui.frames(flipper, () -> Screens.texts(comments).contains("Fine photo."));
		// The new row also shows the name of the Facebook account that posted the comment.
		assertTrue(Screens.texts(comments).contains("Dora Mendes"));
		assertEquals(1, facebookPost(0).getInt("comment_count"));
	}

	@Test
	public void findFriends() throws Exception {
		App.start();
		App.login("fay");
		MainActivity main = Screens.main();
		// not signed in to Facebook yet: the stand-in sign-in first
		Activity facebook = Screens.openRow(FacebookFriendsUserListActivity.class, main, Screens.explore(main), "Friends from Facebook");
		final View facebookList = facebook.findViewById(R.id.listViewUsers);
		// Friends load after sign-in, so the list is polled for the first name.
		assertTrue(App.waitFor(() -> Screens.texts(facebookList).contains("Ben Okafor")));
		assertTrue(Screens.texts(facebookList).contains("Ann Rivers"));

		// not connected to Twitter: its connect pages first, cancelled once
		Screens.clickRow(Screens.explore(main), "Friends from Twitter");
		ShadowActivity.IntentForResult web = shadowOf(main).getNextStartedActivityForResult();
		ConnectWebActivity connect = Screens.open(ConnectWebActivity.class, web.intent);
		// A null account follows the Cancel link instead of submitting the form.
		Ui.connectThroughPages((WebView) connect.findViewById(R.id.connectWebView), null);
		assertTrue(connect.isFinishing());
		// The web activity's own result code is passed on, so main reacts to a failed connect with
		// its toast.
		shadowOf(main).receiveResult(web.intent, shadowOf(connect).getResultCode(), null);
		assertEquals(main.getString(R.string.connect_toast_message_not_connected_with, "Twitter"), ShadowToast.getTextOfLatestToast());
		assertFalse(CurrentUser.isConnectedTo(SocialNetwork.TWITTER));

		// the error page with a query appended ends the attempt the same way
		Screens.clickRow(Screens.explore(main), "Friends from Twitter");
		web = shadowOf(main).getNextStartedActivityForResult();
		connect = Screens.open(ConnectWebActivity.class, web.intent);
		WebView page = (WebView) connect.findViewById(R.id.connectWebView);
		// Toasts are cleared so the assertion below can only see a toast from this attempt.
		ShadowToast.reset();
		// The error URL is reported to the page client directly, with a query appended, to check
		// that ending the attempt does not depend on an exact URL match.
		shadowOf(page).getWebViewClient().onPageFinished(page, App.serverRoot() + "/mobile/connect_error?reason=denied");
		assertTrue(connect.isFinishing());
		// This toast is checked before the result is delivered, so the web activity itself shows
		// it.
		assertEquals(main.getString(R.string.connect_toast_message_not_connected_with, "Twitter"), ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(web.intent, shadowOf(connect).getResultCode(), null);

		Screens.clickRow(Screens.explore(main), "Friends from Twitter");
		web = shadowOf(main).getNextStartedActivityForResult();
		connect = Screens.open(ConnectWebActivity.class, web.intent);
		Ui.connectThroughPages((WebView) connect.findViewById(R.id.connectWebView), "hal_tw");
		shadowOf(main).receiveResult(web.intent, shadowOf(connect).getResultCode(), null);
		// With a successful result, main goes on to open the Twitter friends list it was asked
		// for.
		Activity twitter = Screens.open(main, TwitterFriendsUserListActivity.class);
		final View twitterList = twitter.findViewById(R.id.listViewUsers);
		assertTrue(App.waitFor(() -> Screens.texts(twitterList).contains("Cai Lindqvist")));
		assertTrue(Screens.texts(twitterList).contains("Ann Rivers"));
	}

	@Test
	public void connectScreenConnectsAndDisconnects() throws Exception {
		App.start();
		App.login("fay");
		MainActivity main = Screens.main();
		shadowOf(main).clickMenuItem(R.id.settings);
		PreferenceActivity settings = Screens.open(main, SettingsActivity.class);
		// The social networks preference opens ConnectActivity.
		Screens.clickPreference(settings, "socialnetworks");
		ConnectActivity connect = Screens.open(settings, ConnectActivity.class);
		final Button facebook = (Button) connect.findViewById(R.id.connectFacebookButton);
		assertEquals("Connect", facebook.getText().toString());

		facebook.performClick();
		assertTrue(App.waitFor(() -> facebook.getText().toString().equals("Disconnect")));
		// The server keeps a non-empty source_id while Facebook is linked, and blanks it on
		// disconnect.
		assertFalse(credentials().getJSONObject("facebook").getString("source_id").isEmpty());

		facebook.performClick();
		assertTrue(App.waitFor(() -> facebook.getText().toString().equals("Connect")));
		assertEquals("", credentials().getJSONObject("facebook").getString("source_id"));
		assertFalse(CurrentUser.isConnectedTo(SocialNetwork.FACEBOOK));
	}

	@Test
	public void twitterTokenTheServerRefusesShowsConnectAgain() throws Exception {
		Application app = App.start();
		App.login("fay");
		// A credential the server refuses is stored before the activity starts, so the first feed
		// load fails.
		CredentialsManager.setTwitter(new TwitterCredential("revoked", "revoked"));
		CurrentUser.toggleTab(TabButton.Type.TWITTER);
		// The extra makes MainActivity open directly on the Twitter tab that toggleTab has just
		// added.
		Intent intent = new Intent(app, MainActivity.class).putExtra(MainActivity.START_WITH_TAB, TabButton.Type.TWITTER.ordinal());
		MainActivity main = Screens.open(MainActivity.class, intent);
		final View tab = Screens.fragment(main, TabButton.Type.TWITTER).getView();
		// After the refusal the tab falls back to its connect panel, and the user is no longer
		// counted as connected.
		assertTrue(App.waitFor(() -> tab.findViewById(R.id.connect).isShown()));
		assertFalse(CurrentUser.isConnectedTo(SocialNetwork.TWITTER));
	}

	/** Adds a network's tab from Explore: MainActivity finishes and restarts itself on that tab. */
	private static ActivityController<MainActivity> addTab(String network) {
		MainActivity main = Screens.main();
		Screens.clickRow(Screens.explore(main), "Add the " + network + " tab");
		assertTrue(main.isFinishing());
		// The relaunch intent that main started for itself is built into a new controller, so the
		// caller can drive its lifecycle.
		return Screens.build(MainActivity.class, Screens.started(main, MainActivity.class));
	}

	/** A post of the signed-in Facebook account's feed, as the server now holds it. */
	private static JSONObject facebookPost(int index) throws Exception {
		// The feed is read with the current Facebook token and no access token, so it reflects
		// what that account sees.
		return App.apiGet("/social/feed/?facebook_token=" + CurrentUser.getFacebook().getToken(), null)
				.getJSONObject("body").getJSONArray("photos").getJSONObject(index);
	}

	/**
	 * Reads the current user's stored per-network credentials from the server, authorised with the
	 * user's access token.
	 */
	private static JSONObject credentials() throws Exception {
		return App.apiGet("/users/" + CurrentUser.getUserId() + "/credentials/", CurrentUser.getAccessToken())
				.getJSONObject("body").getJSONObject("credentials");
	}
}
