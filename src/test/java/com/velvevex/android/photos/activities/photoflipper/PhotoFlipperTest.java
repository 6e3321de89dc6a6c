package com.velvevex.android.photos.activities.photoflipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.ViewSwitcher;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.activities.main.WallPhotosActivity;
import com.velvevex.android.photos.social.Ui;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;
import com.velvevex.android.photos.views.collageview.RemoteCollageImageView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFlipperTest {

	@Test
	public void popularAndWallFlippers() throws Exception {
		App.start();
		App.login("fay");
		MainActivity main = Screens.main();
		// Explore is selected first so its collage is on screen for clickTile.
		Screens.tab(main, TabButton.Type.EXPLORE);
		clickTile(main, 0);
		// Tile 0 of the Explore collage opens the popular flipper.
		final PopularPhotoFlipperActivity popular = open(main, PopularPhotoFlipperActivity.class);
		// the most liked and commented photo comes first
		assertEquals("Grandfather", Screens.text(popular, R.id.textViewTitlePanel));
		assertEquals("Ben Okafor", Screens.text(popular.mWallPhotoTopPanel, R.id.textViewDisplayName));

		// Paging one photo on reaches the second popular photo, which has a location.
		swipeToNext(popular);
		assertEquals("Harbour at dusk", Screens.text(popular, R.id.textViewTitlePanel));
		assertEquals("Harbour Coffee", Screens.text(popular.mWallPhotoTopPanel, R.id.textViewLocation));

		// The id is kept in a final local because the lambdas below need this photo's id.
		final String id = popular.mCurrentPhoto.getId();
		CheckBox like = (CheckBox) popular.mWallPhotoTopPanel.findViewById(R.id.btnLike);
		like.performClick();
		assertTrue(App.waitFor(() -> Ui.photo(id).getBoolean("like")));
		// like_count goes from 2 to 3 on the like and back to 2 on the unlike. Each count is
		// checked after a wait for the like flag to change.
		assertEquals(3, Ui.photo(id).getInt("like_count"));
		like.performClick();
		assertTrue(App.waitFor(() -> !Ui.photo(id).getBoolean("like")));
		assertEquals(2, Ui.photo(id).getInt("like_count"));

		((SlidingDrawer) popular.findViewById(R.id.slidingDrawer)).open();
		Ui.frames(popular, () -> popular.findViewById(R.id.likersLayout).isShown());
		// The likers layout lists a header and then the likers in order.
		assertEquals("[Liked by, Ben Okafor, Cai Lindqvist]", Screens.texts(popular.findViewById(R.id.likersLayout)).toString());

		// the owner's wall, and a photo opened from it
		popular.mWallPhotoTopPanel.findViewById(R.id.imageViewProfile).performClick();
		// The profile image opens the owner's wall, whose second tile is "Ferry".
		WallPhotosActivity wall = Screens.open(popular, WallPhotosActivity.class);
		clickTile(wall, 1);
		WallPhotoFlipperActivity flipper = open(wall, WallPhotoFlipperActivity.class);
		assertEquals("Ferry", Screens.text(flipper, R.id.textViewTitlePanel));
		assertEquals("Ann Rivers", Screens.text(flipper.mWallPhotoTopPanel, R.id.textViewDisplayName));
		// The wall flipper's list holds two photos.
		assertEquals(2, flipper.mPhotoList.size());

		// a photo that had no likes, opened from Explore's "See all", lists its first liker
		final PopularPhotoFlipperActivity unliked = openPopular(main, "Fog over the hill");
		assertEquals("Fog over the hill", Screens.text(unliked, R.id.textViewTitlePanel));
		((CheckBox) unliked.mWallPhotoTopPanel.findViewById(R.id.btnLike)).performClick();
		final String fogId = unliked.mCurrentPhoto.getId();
		// The like is awaited before the drawer is opened, so the likers gallery reflects it.
		assertTrue(App.waitFor(() -> Ui.photo(fogId).getBoolean("like")));
		((SlidingDrawer) unliked.findViewById(R.id.slidingDrawer)).open();
		Ui.frames(unliked, () -> unliked.findViewById(R.id.likersLayout).isShown());
		// This is read from the likers gallery: just Fay, the first liker.
		assertEquals("[Fay Tanaka]", Screens.texts(unliked.findViewById(R.id.galleryLikers)).toString());
	}

	@Test
	public void comments() throws Exception {
		App.start();
		App.login("fay");
		// openPopular returns a PopularPhotoFlipperActivity, which is assigned here to a
		// WallPhotoFlipperActivity variable, so the popular flipper is a subclass of the wall one.
		final WallPhotoFlipperActivity flipper = openPopular(Screens.main(), "Harbour at dusk");
		final String id = flipper.mCurrentPhoto.getId();
		((SlidingDrawer) flipper.findViewById(R.id.slidingDrawer)).open();
		final View list = flipper.findViewById(R.id.listViewComments);
		Ui.frames(flipper, () -> Screens.texts(list).contains("Lovely light."));
		// only the author or the photo's owner may remove a comment
		assertFalse(Screens.texts(list).contains(flipper.getString(R.string.photo_comment_remove_confirmation_dialog_btn)));

		EditText edit = (EditText) flipper.findViewById(R.id.editTextComment);
		Button post = (Button) flipper.findViewById(R.id.btnPostComment);
		// With no text the post button is disabled.
		assertFalse(post.isEnabled());
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		App.settle();
		// Sending empty text from the keyboard posts nothing: the switcher stays on child 0 and
		// the server still holds one comment.
		assertEquals(0, ((ViewSwitcher) flipper.findViewById(R.id.viewSwitcherNewComment)).getDisplayedChild());
		assertEquals(1, serverComments(id).length());

		edit.setText("Nice light.");
		assertTrue(post.isEnabled());
		post.performClick();
		// Posting adds the comment at the end of the server's list, and the field is cleared
		// afterwards.
		assertTrue(App.waitFor(() -> serverComments(id).length() == 2));
		assertEquals("Nice light.", serverComments(id).getJSONObject(1).getString("text"));
		Ui.frames(flipper, () -> Screens.texts(list).contains("Nice light."));
		assertEquals("", edit.getText().toString());

		// Fay's own comment now shows a remove button. Confirming it brings the server back to one
		// comment, and the text leaves the list.
		Screens.shown(list, R.id.removeCommentButton).performClick();
		Screens.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(App.waitFor(() -> serverComments(id).length() == 1));
		Ui.frames(flipper, () -> !Screens.texts(list).contains("Nice light."));
	}

	@Test
	public void flagShareAndMap() throws Exception {
		// App.start returns the Application, which is used here for strings and the package
		// manager.
		Application app = App.start();
		App.login("fay");
		WallPhotoFlipperActivity flipper = openPopular(Screens.main(), "Harbour at dusk");
		String id = flipper.mCurrentPhoto.getId();

		shadowOf(flipper).clickMenuItem(R.id.flag);
		Screens.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(App.waitFor(() -> app.getString(R.string.photo_flagged).equals(ShadowToast.getTextOfLatestToast())));

		shadowOf(flipper).clickMenuItem(R.id.share);
		// Share starts a chooser whose EXTRA_INTENT is the send intent.
		Intent chooser = shadowOf(flipper).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the site address followed by the photo's short_id.
		assertEquals("http://photos.example/" + Ui.photo(id).getString("short_id"), share.getStringExtra(Intent.EXTRA_TEXT));

		// a map app on the device shows the place
		ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.MapActivity");
		// A map activity is registered with a filter for VIEW intents of scheme geo in the default
		// category, so the map intent resolves to it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
		flipper.mWallPhotoTopPanel.findViewById(R.id.textViewLocation).performClick();
		Intent map = shadowOf(flipper).getNextStartedActivity();
		assertEquals(maps, map.resolveActivity(app.getPackageManager()));
		// The URI gives latitude,longitude, then a query that repeats them with the comma encoded
		// as %2C, followed by the place name in parentheses with its space encoded as %20.
		assertEquals("geo:37.7955,-122.3937?q=37.7955%2C-122.3937(Harbour%20Coffee)", map.getDataString());
	}

	@Test
	public void likeLoggedOutAsksToLogIn() throws Exception {
		Application app = App.start();
		WallPhotoFlipperActivity flipper = openPopular(Screens.main(), "Grandfather");
		String id = flipper.mCurrentPhoto.getId();
		// When logged out, the comment field is disabled.
		assertFalse(flipper.findViewById(R.id.editTextComment).isEnabled());
		CheckBox like = (CheckBox) flipper.mWallPhotoTopPanel.findViewById(R.id.btnLike);
		like.performClick();
		App.settle();
		// The like box springs back to unchecked, a dialog shows, and the like count stays at 3.
		assertFalse(like.isChecked());
		assertTrue(Screens.dialog().isShowing());
		assertEquals(3, Ui.photo(id).getInt("like_count"));
	}

	@Test
	public void copyrightFlagNeedsSourceOrDetails() throws Exception {
		Application app = App.start();
		App.login("fay");
		WallPhotoFlipperActivity flipper = openPopular(Screens.main(), "Grandfather");
		shadowOf(flipper).clickMenuItem(R.id.flag);
		Screens.answer(AlertDialog.BUTTON_NEGATIVE);
		AlertDialog copyright = Screens.dialog();
		Button ok = copyright.getButton(AlertDialog.BUTTON_POSITIVE);
		EditText url = (EditText) copyright.findViewById(R.id.editTextSourceUrl);
		assertEquals("http://", url.getText().toString());
		assertFalse(ok.isEnabled());
		url.setText("http:/");
		assertFalse(ok.isEnabled());
		url.setText("http://photos.example/mine");
		assertTrue(ok.isEnabled());
		url.setText("http://");
		((EditText) copyright.findViewById(R.id.editTextDescription)).setText("I took it.");
		// With the source back at the prefix, text in the description alone enables OK.
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertTrue(App.waitFor(() -> app.getString(R.string.photo_flagged).equals(ShadowToast.getTextOfLatestToast())));
	}

	/** Taps the collage's photo at this position once it is shown. */
	private static void clickTile(Activity activity, final int position) {
		final View root = activity.getWindow().getDecorView();
		// A one-element array lets the lambda hand back the tile, since a lambda cannot assign a
		// captured local.
		final RemoteCollageImageView[] tile = new RemoteCollageImageView[1];
		// The test fails if App.waitFor reports that no tile was found.
		assertTrue(App.waitFor(() -> {
			for (RemoteCollageImageView view : Screens.find(root, RemoteCollageImageView.class)) {
				// isShown skips tiles of screens or rows not on view; if several tiles match, the
				// last one found wins.
				if (view.isShown() && view.getPosition() == position) {
					tile[0] = view;
				}
			}
			return tile[0] != null;
		}));
		tile[0].performClick();
	}

	/** Opens the flipper that the activity started and waits until it shows its photo. */
	private static <T extends AbstractPhotoFlipperActivity> T open(Activity from, Class<T> flipperClass) {
		final T flipper = Screens.open(from, flipperClass);
		// Callers read mCurrentPhoto right away, so this returns only once the flipper has one.
		Ui.frames(flipper, () -> flipper.mCurrentPhoto != null);
		return flipper;
	}

	/** Drags the photo to the left across the screen and lets it slide. */
	private static void swipeToNext(final AbstractPhotoFlipperActivity flipper) {
		View view = flipper.findViewById(R.id.photoFlipper);
		// The position is saved before the swipe so the end can be recognised as position + 1.
		final int position = flipper.mCurrentPosition;
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// For width W, the drag starts at 0.9W, eight moves of 0.1W each at 20 ms steps reach 0.1W
		// at 160 ms, and the up comes at 0.1W at 200 ms: a drag of 0.8W.
		float x = view.getWidth() * 0.9f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * view.getWidth() * 0.1f, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - view.getWidth() * 0.8f, y, 0));
		// The swipe is done when the flipper's position has moved on by one.
		Ui.frames(flipper, () -> flipper.mCurrentPosition == position + 1);
	}

	/**
	 * Opens a photo from the popular wall (Explore's "See all"), whose list the flipper then pages
	 * through.
	 */
	private static PopularPhotoFlipperActivity openPopular(MainActivity main, String title) throws Exception {
		int position = Ui.popularIndex(title);
		// Child 0 of the Explore list is the "Popular" row, which opens the popular wall.
		Screens.explore(main).getChildAt(0).performClick();
		WallPhotosActivity wall = Screens.open(main, WallPhotosActivity.class);
		// The tile at the position found for the title opens that photo in the popular flipper.
		clickTile(wall, position);
		return open(wall, PopularPhotoFlipperActivity.class);
	}

	private static JSONArray serverComments(String id) throws Exception {
		// The comments are read without an access token; the tests check only the array's length
		// and texts.
		return App.apiGet("/photos/" + id + "/comments/", null).getJSONObject("body").getJSONArray("comments");
	}
}
