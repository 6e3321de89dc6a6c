package com.velvevex.android.photos.activities.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.views.TabButton;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps through the main screens as a user does: tabs, list rows, the screen a click opens. */
final class Screens {

	private Screens() {
	}

	/** Starts the app as the launcher does, from the manifest's LAUNCHER entry. */
	static MainActivity main() {
		Context app = RuntimeEnvironment.getApplication();
		return open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The fragment of the page the main screen shows. */
	static Fragment page(MainActivity main) {
		int item = ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + item);
	}

	/** Taps the tab of that type. */
	static Fragment tab(MainActivity main, TabButton.Type type) {
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabButtonsLayout);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (((TabButton) tabs.getChildAt(i)).getType() == type) {
				tabs.getChildAt(i).performClick();
			}
		}
		settlePager();
		return page(main);
	}

	/** Taps the Explore tab; returns its list. */
	static ListView explore(MainActivity main) {
		tab(main, TabButton.Type.EXPLORE);
		return (ListView) main.findViewById(R.id.listViewCategories);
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

	/** Lets the pager scroll to its page, as it does over the next frames. */
	static void settlePager() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		App.settle();
	}

	/** The text of each row of a list, as its row views show it ("" for a row without text). */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.textViewDisplayName);
			texts.add(name != null ? name.getText().toString() : row instanceof TextView ? ((TextView) row).getText().toString()
					: firstText(row));
		}
		return texts;
	}

	private static String firstText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = firstText(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty()) {
					return text;
				}
			}
		}
		return "";
	}

	/** Taps the row showing that text and returns the intent of the screen it starts. */
	static Intent click(Activity activity, ListView list, String text) {
		int position = rows(list).indexOf(text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(activity).getNextStartedActivity();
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

	/** Taps the row showing that text and opens the screen it starts. */
	static <T extends Activity> T openRow(Class<T> cls, Activity activity, ListView list, String text) {
		return open(cls, click(activity, list, text));
	}

	/** Opens the screen the intent names, as the device would, and waits for its content. */
	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		App.settle();
		return activity;
	}
}
