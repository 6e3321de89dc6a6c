/*
 * Tests a user's wall, reached from Explore's user lists while logged in as ann: its header and
 * photos, the follow box, opening a photo in the wall's flipper, and blocking the owner from the
 * options menu. The count helper reads a user's counters back from the server API. Each follow,
 * unfollow or block is therefore checked against the server and not just against the screen.
 */
package com.velvevex.android.photos.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.photoflipper.AbstractPhotoFlipperActivity;
import com.velvevex.android.photos.activities.photoflipper.WallPhotoFlipperActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** A user's wall: its photos, following from it, blocking its owner. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

	@Test
	public void wallShowsPhotosAndFollows() throws Exception {
		App.start();
		App.login("ann");
		MainActivity main = Screens.main();
		// Portraits lists Fay Tanaka, whose row opens her wall.
		FeaturedUserListActivity portraits = Screens.openRow(FeaturedUserListActivity.class, main, Screens.explore(main), "Portraits");
		WallPhotosActivity wall = Screens.openRow(WallPhotosActivity.class, portraits, MainScreens.users(portraits), "Fay Tanaka");
		// Fay's id comes from the user the wall loaded and is used for the server lookups below.
		String fay = MainScreens.wall(wall).getUser().getId();
		assertEquals("Fay Tanaka", Screens.text(wall, R.id.textViewDisplayName));
		assertEquals("1 photos", Screens.text(wall, R.id.btnPhotoCount));
		assertEquals("[Sister]", MainScreens.titles(wall).toString());

		// Follow and unfollow: the label follows the box, the server's counts change.
		CheckBox follow = (CheckBox) wall.findViewById(R.id.btnFollow);
		assertEquals("Follow", follow.getText().toString());
		assertEquals("1 followers", Screens.text(wall, R.id.btnFollowersCount));
		// Following raises Fay's followers from 1 to 2 and ann's following from 3 to 4;
		// unfollowing returns them to 1 and 3.
		follow.performClick();
		App.settle();
		assertEquals("Following", follow.getText().toString());
		assertEquals(2, count(fay, "followers_count"));
		assertEquals(4, count(CurrentUser.getUserId(), "following_count"));
		follow.performClick();
		App.settle();
		assertEquals("Follow", follow.getText().toString());
		assertEquals(1, count(fay, "followers_count"));
		assertEquals(3, count(CurrentUser.getUserId(), "following_count"));

		// A photo of the wall opens in the wall's flipper.
		ListView collage = (ListView) wall.findViewById(R.id.listViewPhotos);
		// tile1 of the collage's first row shows the first photo of the wall's list, and the
		// flipper receives that photo by id.
		collage.getChildAt(0).findViewById(R.id.tile1).performClick();
		Intent flipper = Screens.started(wall, WallPhotoFlipperActivity.class);
		assertEquals(MainScreens.wall(wall).getPhotoList().get(0).getId(), flipper.getStringExtra(AbstractPhotoFlipperActivity.PHOTO_ID_KEY));
		assertEquals(fay, flipper.getStringExtra(WallPhotoFlipperActivity.USER_ID_KEY));
	}

	@Test
	public void blockEndsFollowingBothWays() throws Exception {
		App.start();
		App.login("ann");
		MainActivity main = Screens.main();
		ListView explore = Screens.explore(main);
		FollowersFollowingUserListActivity following = Screens.openRow(FollowersFollowingUserListActivity.class, main, explore, "People you follow");
		WallPhotosActivity wall = Screens.openRow(WallPhotosActivity.class, following, MainScreens.users(following), "Ben Okafor");
		String ben = MainScreens.wall(wall).getUser().getId();
		// Ben follows two users before the block.
		assertEquals(2, count(ben, "following_count"));

		// The options menu is built and prepared by hand, in the order the framework uses, so the
		// block item exists and its state is set before it is checked.
		Menu menu = new RoboMenu(wall);
		wall.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		wall.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.block).isVisible() && menu.findItem(R.id.block).isEnabled());
		wall.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.block));
		// Confirming the dialog's positive button carries out the block.
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Ben Okafor has been blocked.", ShadowToast.getTextOfLatestToast());
		// The block ends both follows: ann's following drops from 3 to 2 and Ben's from 2 to 1.
		assertEquals(2, count(CurrentUser.getUserId(), "following_count"));
		assertEquals(1, count(ben, "following_count"));

		// Following a blocked user fails: the box and its label go back to "Follow", on the wall
		// and in a list of users.
		CheckBox follow = (CheckBox) wall.findViewById(R.id.btnFollow);
		// The wall's box still shows the follow that the block ended on the server.
		assertTrue(follow.isChecked());
		follow.performClick();
		App.settle();
		// The first click unfollows and the second asks to follow again. That follow fails, and
		// the box goes back to unchecked.
		follow.performClick();
		App.settle();
		assertFalse(follow.isChecked());
		assertEquals("Follow", follow.getText().toString());
		FeaturedUserListActivity portraits = Screens.openRow(FeaturedUserListActivity.class, main, explore, "Portraits");
		ListView users = MainScreens.users(portraits);
		// The row is found by its name's index among the rows' texts; the list's follow box has
		// its own id.
		CheckBox listFollow = (CheckBox) users.getChildAt(Screens.rows(users).indexOf("Ben Okafor")).findViewById(R.id.btnFollowing);
		listFollow.performClick();
		App.settle();
		assertFalse(listFollow.isChecked());
		assertEquals("Follow", listFollow.getText().toString());
		// Neither attempt added a follow: ann's following stays at 2.
		assertEquals(2, count(CurrentUser.getUserId(), "following_count"));
	}

	private static int count(String userId, String key) throws Exception {
		// No access token is sent; the counters are read from the first user of the response.
		return App.apiGet("/users/" + userId + "/", null).getJSONObject("body").getJSONArray("users").getJSONObject(0).getInt(key);
	}
}
