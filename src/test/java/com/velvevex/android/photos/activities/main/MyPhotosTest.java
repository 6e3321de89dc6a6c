package com.velvevex.android.photos.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The My Photos tab. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotosTest {

	@Test
	public void listsTheUsersOwnPhotos() throws Exception {
		UserPhotosGridFragment myPhotos = openMyPhotos();
		JSONArray photos = App.apiGet("/users/" + CurrentUser.getUserId() + "/photos/", CurrentUser.getAccessToken())
				.getJSONObject("body").getJSONArray("photos");
		App.waitFor(() -> myPhotos.getPhotoList().size() == photos.length());

		// Every photo of the user, public or not, newest first, each cell its thumbnail.
		GridView grid = (GridView) myPhotos.getView().findViewById(R.id.grid);
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < photos.length(); i++) {
			JSONObject photo = photos.getJSONObject(i);
			assertEquals(photo.getString("id"), myPhotos.getPhotoList().get(i).getId());
			View cell = grid.getChildAt(i);
			MainScreens.assertShows(photo.getString("thm_url"), (ImageView) cell.findViewById(R.id.imageViewThumb));
			assertEquals(photo.getString("album").equals("private") ? View.VISIBLE : View.GONE,
					cell.findViewById(R.id.imageViewPrivacy).getVisibility());
		}
	}

	@Test
	public void toolBarSharesTheLongClickedPhotoOnceItsImageHasLoaded() throws Exception {
		UserPhotosGridFragment myPhotos = openMyPhotos();
		MainActivity main = (MainActivity) myPhotos.getActivity();
		App.waitFor(() -> myPhotos.getPhotoList().size() == 3);
		GridView grid = (GridView) myPhotos.getView().findViewById(R.id.grid);

		// A long click selects the photo and shows the tool bar; Share waits for the large image.
		longClick(grid, 0);
		Screens.shown(grid.getRootView(), R.id.toolBarItemShare).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		App.settle();
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		// Leaving the screen while the image loads ends the share there. The first long click
		// hides the tool bar again, the second selects the other photo.
		longClick(grid, 1);
		longClick(grid, 1);
		Screens.shown(grid.getRootView(), R.id.toolBarItemShare).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Screens.close();
		App.settle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Ann's My Photos tab, on the main screen that the launcher starts. */
	private static UserPhotosGridFragment openMyPhotos() throws Exception {
		App.start();
		App.login("ann");
		return (UserPhotosGridFragment) Screens.tab(Screens.main(), TabButton.Type.MY_PHOTOS);
	}

	private static void longClick(GridView grid, int position) {
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
	}
}
