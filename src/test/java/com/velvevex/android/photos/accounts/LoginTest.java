/*
 * One Robolectric test logs ann out and back in along three paths: Settings reached through the
 * main menu, a login by email after a refused password, and the login view of the My Photos tab.
 * The shared logIn step fills both fields and presses the login button. It then waits until the
 * screen either finishes or shows its LoginErrorDialog, so each caller checks afterwards which of
 * the two happened.
 */
package com.velvevex.android.photos.accounts;

import static com.velvevex.android.photos.testsupport.Screens.click;
import static com.velvevex.android.photos.testsupport.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.LoginActivity;
import com.velvevex.android.photos.activities.SettingsActivity;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Job 4: log out in Settings (reached from the menu), log in again from Settings by email after
	 * a wrong password, whose refusal shows the server's message; then, logged out again, log in
	 * by username from My Photos' login view.
	 */
	@Test
	public void logoutInSettingsThenLoginByEmailAndByUsername() throws Exception {
		App.start();
		App.login("ann");
		MainActivity main = Screens.main();
		shadowOf(main).clickMenuItem(R.id.settings);
		SettingsActivity settings = open(main, SettingsActivity.class);
		Screens.clickPreference(settings, "logout");
		// Logging out asks for confirmation, and the positive answer carries it out.
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(CurrentUser.isLoggedIn());
		// Once nobody is logged in, Settings no longer shows its logout and syncing entries.
		assertFalse(Screens.shows(settings, "logout"));
		assertFalse(Screens.shows(settings, "syncing"));

		Screens.clickPreference(settings, "login");
		// Choosing login closes Settings as it opens the login screen.
		assertTrue(settings.isFinishing());
		LoginActivity login = open(settings, LoginActivity.class);
		logIn(login, "ann", "not-her-password");
		AlertDialog refusal = Screens.dialog();
		assertEquals("Wrong username or password.", Screens.message(refusal));
		assertFalse(CurrentUser.isLoggedIn());
		// Dismisses the refusal so the same login screen can be used for the next try.
		Screens.answer(DialogInterface.BUTTON_POSITIVE);
		// The email is typed in mixed case and still logs ann in.
		logIn(login, "Ann@Photos.example", "photos-ann");
		assertTrue(login.isFinishing());
		assertEquals("ann", CurrentUser.getUserName());

		CurrentUser.logout();
		View myPhotos = Screens.tab(main, TabButton.Type.MY_PHOTOS).getView();
		View loginView = myPhotos.findViewById(R.id.login);
		// Logged out, the My Photos tab shows its login view.
		assertEquals(View.VISIBLE, loginView.getVisibility());
		loginView.findViewById(R.id.btnLogin).performClick();
		login = open(main, LoginActivity.class);
		logIn(login, "ann", "photos-ann");
		assertTrue(login.isFinishing());
		assertEquals("ann", CurrentUser.getUserName());
	}

	private static void logIn(LoginActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		click(login, R.string.login);
		// Waits for either outcome: success finishes the screen, while a refusal adds the
		// LoginErrorDialog fragment.
		App.waitFor(() -> login.isFinishing() || login.getSupportFragmentManager().findFragmentByTag("LoginErrorDialog") != null);
	}
}
