/*
 * Robolectric tests of the Explore tab's categories list and the screens its rows open. Each test
 * starts the app with App.start, logs in or stays logged out, and takes the main screen from
 * Screens.main. It then reaches other activities by clicking rows through Screens.openRow and
 * compares what those screens list with fixed names or with the server API's responses. The
 * private tiles helper gathers the collage's image tiles in row order, so the first test can pair
 * each tile with the popular photo at the same index.
 */
package com.velvevex.android.photos.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.collageview.PopularPhotosCollageView;
import com.velvevex.android.photos.views.collageview.RemoteCollageImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Explore tab: popular photos, featured categories and the lists of users it opens. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

	@Test
	public void loggedOutStartsOnExploreWithPopularPhotosAndCategories() throws Exception {
		// There is no login here, so the main screen opens logged out and the test expects
		// Explore, not Feed, as its first page.
		App.start();
		MainActivity main = Screens.main();
		assertTrue(Screens.page(main) instanceof ExploreFragment);
		ListView list = (ListView) main.findViewById(R.id.listViewCategories);
		// Row 1 is the collage view checked below; it carries no row text, so it appears as an
		// empty string between "Popular" and "Featured".
		assertEquals(Arrays.asList("Popular", "", "Featured", "Travel", "Portraits", "Street", "Tabs",
				"Add the Facebook tab", "Add the Twitter tab"), Screens.rows(list));

		// The collage shows the most popular photos, each tile the server's picture.
		JSONArray popular = App.apiGet("/featured/photos/?limit=10", null).getJSONObject("body").getJSONArray("photos");
		assertTrue(list.getChildAt(1) instanceof PopularPhotosCollageView);
		List<RemoteCollageImageView> tiles = tiles((ViewGroup) list.getChildAt(1));
		// The loop pairs tile i with photo i of the popular response, so this passes only if the
		// collage lays out at least three tiles in the server's order.
		assertTrue(tiles.size() >= 3);
		for (int i = 0; i < tiles.size(); i++) {
			// Displayed child 1 is the tile's image view, which the next line checks; a tile still
			// on its first child fails here.
			assertEquals(1, tiles.get(i).getDisplayedChild());
			// assertShows compares the centre pixel of the shown bitmap with the centre pixel of
			// the served image, each colour channel within 8.
			MainScreens.assertShows(popular.getJSONObject(i).getString("med_url"), (ImageView) tiles.get(i).getChildAt(1));
		}

		// "See all" opens the popular wall.
		list.getChildAt(0).performClick();
		// Clicking child 0, the "Popular" row, started the wall activity from main.
		WallPhotosActivity wall = Screens.open(main, WallPhotosActivity.class);
		assertEquals(popular.getJSONObject(0).getString("id"), MainScreens.wall(wall).getPhotoList().get(0).getId());
		assertEquals(View.GONE, wall.findViewById(R.id.topPanel).getVisibility());

		FeaturedUserListActivity travel = Screens.openRow(FeaturedUserListActivity.class, main, list, "Travel");
		assertEquals("Travel", Screens.text(travel, R.id.textViewCategory));
		// The Travel screen titles itself with the category name and lists its users in this
		// order.
		assertEquals(Arrays.asList("Ann Rivers", "Cai Lindqvist"), Screens.rows(MainScreens.users(travel)));
	}

	@Test
	public void findPeople() throws Exception {
		App.start();
		// Once logged in, the Explore list gains the find-people rows opened below, which are not
		// among the logged-out rows of the first test.
		App.login("ann");
		MainActivity main = Screens.main();
		ListView list = Screens.explore(main);

		SuggestedUserListActivity suggested = Screens.openRow(SuggestedUserListActivity.class, main, list, "Suggested users");
		assertEquals(Arrays.asList("Fay Tanaka"), Screens.rows(MainScreens.users(suggested)));

		SearchUsersListActivity search = Screens.openRow(SearchUsersListActivity.class, main, list, "Search users");
		// The same ListView is read after both searches, so each search refills this list rather
		// than replacing it.
		ListView found = MainScreens.users(search);
		((EditText) search.findViewById(R.id.editTextSearchQuery)).setText("OKAF");
		// The query is upper case and only part of the surname, yet it finds Ben Okafor.
		search.findViewById(R.id.btnSearch).performClick();
		// settle lets the search request and its result reach the list before the rows are read.
		App.settle();
		assertEquals(Arrays.asList("Ben Okafor"), Screens.rows(found));
		((EditText) search.findViewById(R.id.editTextSearchQuery)).setText("");
		search.findViewById(R.id.btnSearch).performClick();
		App.settle();
		// An empty query lists nobody and shows the empty view with its message.
		assertEquals(0, found.getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.userListEmptyView).getVisibility());
		assertEquals("No user found.", Screens.text(search, R.id.userListEmptyView));

		FollowersFollowingUserListActivity following = Screens.openRow(FollowersFollowingUserListActivity.class, main, list, "People you follow");
		assertEquals(Arrays.asList("Ben Okafor", "Cai Lindqvist", "Eli Novak"), Screens.rows(MainScreens.users(following)));
		FollowersFollowingUserListActivity followers = Screens.openRow(FollowersFollowingUserListActivity.class, main, list, "Your followers");
		// Eli Novak, whom ann follows, is not among her followers.
		assertEquals(Arrays.asList("Ben Okafor", "Cai Lindqvist"), Screens.rows(MainScreens.users(followers)));
	}

	@Test
	public void friendsAndSocialTabs() throws Exception {
		App.start();
		App.login("ann");
		// This is stored before the main screen is created, so the Facebook friends screen below
		// is opened with this account set for ann.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("facebookAccount", "ann.fb").commit();
		MainActivity main = Screens.main();
		ListView list = Screens.explore(main);
		FacebookFriendsUserListActivity facebook = Screens.openRow(FacebookFriendsUserListActivity.class, main, list, "Friends from Facebook");
		assertEquals(Arrays.asList("Ben Okafor"), Screens.rows(MainScreens.users(facebook)));
		TwitterFriendsUserListActivity twitter = Screens.openRow(TwitterFriendsUserListActivity.class, main, list, "Friends from Twitter");
		assertEquals(Arrays.asList("Cai Lindqvist", "Eli Novak"), Screens.rows(MainScreens.users(twitter)));

		// Adding a tab restarts the main screen on it; removing it, from the Explore tab that is
		// now one page further, restarts on Explore.
		MainActivity withTwitter = Screens.openRow(MainActivity.class, main, list, "Add the Twitter tab");
		// Adding a tab starts a new MainActivity and finishes the old one.
		assertTrue(main.isFinishing());
		assertTrue(Screens.page(withTwitter) instanceof TwitterFragement);
		// The Explore list must be fetched again from the new activity, because the old list
		// belongs to the finishing one.
		list = Screens.explore(withTwitter);
		MainActivity without = Screens.openRow(MainActivity.class, withTwitter, list, "Remove the Twitter tab");
		assertTrue(Screens.page(without) instanceof ExploreFragment);
		assertEquals(3, ((ViewGroup) without.findViewById(R.id.tabButtonsLayout)).getChildCount());
	}

	/** The tiles of the collage's rows in the order they show photos (tile1, tile2, ... of each row). */
	private static List<RemoteCollageImageView> tiles(ViewGroup collage) {
		// A row holds up to eight tile ids. findViewById returns null for an id a row lacks, and
		// such ids are skipped, so rows with fewer tiles still work.
		int[] ids = { R.id.tile1, R.id.tile2, R.id.tile3, R.id.tile4, R.id.tile5, R.id.tile6, R.id.tile7, R.id.tile8 };
		List<RemoteCollageImageView> tiles = new ArrayList<RemoteCollageImageView>();
		// Rows are walked in order, and within each row the ids go from tile1 to tile8, giving the
		// order that the test pairs with the popular photos.
		for (int row = 0; row < collage.getChildCount(); row++) {
			for (int id : ids) {
				View tile = collage.getChildAt(row).findViewById(id);
				if (tile != null) {
					tiles.add((RemoteCollageImageView) tile);
				}
			}
		}
		return tiles;
	}
}
