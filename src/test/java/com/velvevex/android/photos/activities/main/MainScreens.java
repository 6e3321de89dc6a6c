package com.velvevex.android.photos.activities.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.model.AbstractPhoto;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** What the main screens' tests read off them: user lists, walls and the pictures shown. */
final class MainScreens {

	private MainScreens() {
	}

	/** The list of a user list screen. */
	static ListView users(Activity activity) {
		return (ListView) activity.findViewById(R.id.listViewUsers);
	}

	/** The wall a WallPhotosActivity shows. */
	static WallPhotosCollageFragment wall(WallPhotosActivity activity) {
		return (WallPhotosCollageFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** The titles of the photos of a wall, in the wall's order. */
	static List<String> titles(WallPhotosActivity activity) {
		List<String> titles = new ArrayList<String>();
		for (AbstractPhoto photo : wall(activity).getPhotoList()) {
			titles.add(photo.getTitle());
		}
		return titles;
	}

	/** Asserts that the image view shows the picture the server serves at that address. */
	static void assertShows(String url, ImageView view) throws Exception {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		InputStream in = new URL(url).openStream();
		Bitmap served = BitmapFactory.decodeStream(in);
		in.close();
		int expected = served.getPixel(served.getWidth() / 2, served.getHeight() / 2);
		int actual = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 8);
		}
	}
}
