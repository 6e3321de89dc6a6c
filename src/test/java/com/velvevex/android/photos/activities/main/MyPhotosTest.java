package com.velvevex.android.photos.activities.main;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The My Photos tab. */
@RunWith(RobolectricTestRunner.class)
public class MyPhotosTest {

	@Test
	public void listsTheUsersOwnPhotos() throws Exception {
		App.start();
		App.login("ann");
		MainActivity main = Screens.main();
		UserPhotosGridFragment myPhotos = (UserPhotosGridFragment) Screens.tab(main, TabButton.Type.MY_PHOTOS);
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
}
