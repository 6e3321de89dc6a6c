package com.velvevex.android.photos.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.views.TabButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Moving through the screens as a user would: the launcher, the screen another one started (built
 * from the intent the app sent, as the host would), tabs, views and list rows found by their text
 * or type, preferences and dialogs.
 */
public final class Screens {

	/** Every screen built since the last close(). */
	private static final List<ActivityController<?>> sBuilt = new ArrayList<ActivityController<?>>();

	private Screens() {
	}

	/** MainActivity from the manifest's launcher entry. */
	public static ActivityController<MainActivity> launch() {
		Context app = RuntimeEnvironment.getApplication();
		return build(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public static MainActivity main() {
		return launch().get();
	}

	/** Builds and shows the activity the intent names, as the host would, and waits for its content. */
	public static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		sBuilt.add(controller);
		App.settle();
		return controller;
	}

	public static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return build(cls, intent).get();
	}

	/** Opens the screen as the test's own start (no other screen started it). */
	public static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Opens the screen that the given one started last, which must be of that class. */
	public static <T extends Activity> T open(Activity from, Class<T> cls) {
		return open(cls, started(from, cls));
	}

	/** The intent of the screen that the given one started last, which must be of that class. */
	public static Intent started(Activity from, Class<? extends Activity> cls) {
		App.settle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	public static void waitForStart(final Activity activity) {
		assertTrue(App.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
	}

	/** Pauses, stops and destroys every screen built since the last close, as leaving them would. */
	public static void close() {
		for (ActivityController<?> controller : sBuilt) {
			controller.pause().stop().destroy();
		}
		sBuilt.clear();
	}

	/** The fragment of the page the main screen shows. */
	public static Fragment page(MainActivity main) {
		int item = ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + item);
	}

	/** The fragment of the tab of that type, as the pager adapter tags it. */
	public static Fragment fragment(MainActivity main, TabButton.Type type) {
		List<TabButton> tabs = find(main.findViewById(R.id.tabButtonsLayout), TabButton.class);
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).getType() == type) {
				return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			}
		}
		throw new AssertionError("No tab " + type);
	}

	/** Taps the tab of that type; returns the page the main screen then shows. */
	public static Fragment tab(MainActivity main, TabButton.Type type) {
		for (TabButton tab : find(main.findViewById(R.id.tabButtonsLayout), TabButton.class)) {
			if (tab.getType() == type) {
				tab.performClick();
			}
		}
		settlePager();
		return page(main);
	}

	/** Taps the Explore tab; returns its list. */
	public static ListView explore(MainActivity main) {
		tab(main, TabButton.Type.EXPLORE);
		return (ListView) main.findViewById(R.id.listViewCategories);
	}

	/** Lets the pager scroll to its page, as it does over the next frames. */
	public static void settlePager() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		App.settle();
	}

	/** The views of a type under root, in drawing order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The shown view with this id under root (ids repeat across tabs and list rows). */
	public static View shown(View root, int id) {
		for (View view : find(root, View.class)) {
			if (view.getId() == id && view.isShown()) {
				return view;
			}
		}
		throw new AssertionError("No shown view " + root.getResources().getResourceEntryName(id));
	}

	/** Clicks the button (any clickable view) of the activity that shows the text. */
	public static void click(Activity activity, int text) {
		String label = activity.getString(text);
		for (TextView view : find(activity.getWindow().getDecorView(), TextView.class)) {
			if (view.isShown() && view.isClickable() && label.equals(String.valueOf(view.getText()))) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("No button " + label);
	}

	/** The text of the view with this id. */
	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View parent, int id) {
		return String.valueOf(((TextView) parent.findViewById(id)).getText());
	}

	/** The texts shown under root. */
	public static List<String> texts(View root) {
		return texts(root, true);
	}

	/** The non-empty texts under root, in drawing order; only those shown, or all. */
	private static List<String> texts(View root, boolean shownOnly) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : find(root, TextView.class)) {
			if ((!shownOnly || view.isShown()) && view.getText().length() > 0) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	/** The text of each row of a list, as its row views show it ("" for a row without text). */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.textViewDisplayName);
			List<String> texts = texts(row, false);
			rows.add(name != null ? name.getText().toString() : texts.isEmpty() ? "" : texts.get(0));
		}
		return rows;
	}

	/** Taps the row showing that text. */
	public static void clickRow(ListView list, String text) {
		int position = rows(list).indexOf(text);
		assertTrue("No row " + text, position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Taps the row showing that text and opens the screen it starts. */
	public static <T extends Activity> T openRow(Class<T> cls, Activity activity, ListView list, String text) {
		clickRow(list, text);
		return open(activity, cls);
	}

	/** Taps the preference's row in the settings list, or fails if the screen does not show it. */
	public static void clickPreference(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		int row = preferenceRow(settings, key);
		assertTrue("Settings do not show " + key, row >= 0);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		App.settle();
	}

	public static boolean shows(PreferenceActivity settings, String key) {
		return preferenceRow(settings, key) >= 0;
	}

	private static int preferenceRow(PreferenceActivity settings, String key) {
		ListAdapter adapter = settings.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return i;
			}
		}
		return -1;
	}

	/** The dialog on screen. */
	public static AlertDialog dialog() {
		App.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	public static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Presses a button of the dialog on screen. */
	public static void answer(int button) {
		dialog().getButton(button).performClick();
		App.settle();
	}
}
