package com.velvevex.android.photos.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.testsupport.App;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Moving through the accounts screens as a user would: the launcher, tabs, buttons found by their
 * text, preferences and dialogs; each started screen is built from the intent the app sent.
 */
final class Screens {

	private Screens() {
	}

	/** MainActivity from the manifest's launcher entry. */
	static ActivityController<MainActivity> launch(Application app) {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		App.settle();
		return main;
	}

	/** Selects the tab at the position and returns the root view of its fragment. */
	static View tab(MainActivity main, int position) {
		((ViewGroup) main.findViewById(R.id.tabButtonsLayout)).getChildAt(position).performClick();
		App.settle();
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	/** Builds the activity that the given one started last, as the host would. */
	static <T extends Activity> T open(Activity from, Class<T> expected) {
		App.settle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		App.settle();
		return activity;
	}

	static void waitForStart(final Activity activity) {
		assertTrue(App.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
	}

	/** Clicks the button (any clickable view) of the activity that shows the text. */
	static void click(Activity activity, int text) {
		View view = find(activity.getWindow().getDecorView(), activity.getString(text));
		assertNotNull(activity.getString(text), view);
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view.isShown() && view.isClickable() && view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the preference's row in the settings list, or fails if the screen does not show it. */
	static void clickPreference(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				App.settle();
				return;
			}
		}
		throw new AssertionError("Settings do not show " + key);
	}

	static boolean shows(PreferenceActivity settings, String key) {
		ListAdapter adapter = settings.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return true;
			}
		}
		return false;
	}

	static AlertDialog dialog() {
		App.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
