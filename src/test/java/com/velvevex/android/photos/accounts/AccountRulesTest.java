package com.velvevex.android.photos.accounts;

import static com.velvevex.android.photos.testsupport.Screens.click;
import static com.velvevex.android.photos.testsupport.Screens.open;
import static com.velvevex.android.photos.testsupport.Screens.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.LoginActivity;
import com.velvevex.android.photos.activities.ProfilePhotoActivity;
import com.velvevex.android.photos.activities.SignupActivity;
import com.velvevex.android.photos.activities.SignupSuggestedUserListActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the sign-up and log-in screens apply before and after asking the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	/** Each field is checked in order and only the first failure is shown; the server then has its say. */
	@Test
	public void signupFormChecksFieldsInOrderThenShowsTheServersRefusal() throws Exception {
		App.start();
		SignupActivity signup = open(SignupActivity.class);
		// Each call fills one more field, and the error moves on to the next field still wrong:
		// with only username ann filled, the password is the first to fail; then name, then email.
		expectError(signup, R.id.editTextUsername, "ann", R.id.editTextPassword, R.string.login_invalid_password);
		expectError(signup, R.id.editTextPassword, "photos-x", R.id.editTextName, R.string.signup_name_error);
		expectError(signup, R.id.editTextName, "Ann Again", R.id.editTextEmail, R.string.signup_email_error);
		// "ann@photos" fills the email field yet still fails the email check, so the check is more
		// than a test for an empty field.
		expectError(signup, R.id.editTextEmail, "ann@photos", R.id.editTextEmail, R.string.signup_email_error);
		((EditText) signup.findViewById(R.id.editTextEmail)).setText("ann.again@photos.example");
		// With every field passing the screen's own checks, the form now goes to the server, which
		// refuses the taken username ann.
		click(signup, R.string.signup_btn);
		// The refusal comes back in the background, so the test waits for the dialog fragment
		// tagged SignupFailedDialog rather than for a fixed time.
		App.waitFor(() -> signup.getSupportFragmentManager().findFragmentByTag("SignupFailedDialog") != null);
		assertEquals("The username ann is taken.", Screens.message(Screens.dialog()));
		assertFalse(CurrentUser.isLoggedIn());
		// No next screen was started, so a refused sign-up leaves the user on the form.
		assertNull(shadowOf(signup).peekNextStartedActivity());
	}

	/** Usernames that cannot be one are flagged on the screen and never sent. */
	@Test
	public void loginFormRefusesImpossibleUsernamesWithoutAskingTheServer() throws Exception {
		App.start();
		LoginActivity login = open(LoginActivity.class);
		((EditText) login.findViewById(R.id.editTextPassword)).setText("photos-ann");
		// "an" fails the length rule and "ann!" fails the character rule, and both leave their
		// error on the username field itself.
		expectError(login, R.id.editTextUsername, "an", R.id.editTextUsername, R.string.signup_username_error_length);
		expectError(login, R.id.editTextUsername, "ann!", R.id.editTextUsername, R.string.signup_username_error_chars);
		// settle gives time to any request that had been sent, so the checks below would catch a
		// login that slipped through.
		App.settle();
		assertFalse(CurrentUser.isLoggedIn());
		assertFalse(login.isFinishing());
	}

	/** "All" unchecks every suggested user, and only the rows checked again are followed. */
	@Test
	public void suggestedUsersFollowsOnlyTheCheckedRows() throws Exception {
		App.start();
		App.login("fay");
		SignupSuggestedUserListActivity suggested = open(SignupSuggestedUserListActivity.class);
		ListView users = (ListView) suggested.findViewById(R.id.listViewUsers);
		// Waits for at least two rows, because row 1 is the one the test checks.
		App.waitFor(() -> users.getChildCount() > 1);
		((CheckBox) suggested.findViewById(R.id.checkBoxAll)).performClick();
		// Lets the list redraw after All clears every row, before row 1 is checked again.
		App.settle();
		((CheckBox) users.getChildAt(1).findViewById(R.id.checkBox)).performClick();
		// The id is read from the adapter at position 1; in the unscrolled list that is the same
		// user as child row 1.
		String chosen = ((User) users.getAdapter().getItem(1)).getId();
		suggested.findViewById(R.id.btnFollowSelected).performClick();
		waitForStart(suggested);
		open(suggested, ProfilePhotoActivity.class);
		// Asks the server directly for the following list, so the check does not rest on what the
		// app shows.
		JSONArray following = App.apiGet("/users/" + CurrentUser.getUserId() + "/following/", null)
				.getJSONObject("body").getJSONArray("users");
		assertEquals(1, following.length());
		assertEquals(chosen, following.getJSONObject(0).getString("id"));
	}

	/** Types the value into a field, submits, and expects the message on the field given. */
	private static void expectError(Activity screen, int field, String value, int errorField, int error) {
		((EditText) screen.findViewById(field)).setText(value);
		// The submit button's text differs by screen: R.string.login on LoginActivity,
		// R.string.signup_btn on the sign-up screen.
		click(screen, screen instanceof LoginActivity ? R.string.login : R.string.signup_btn);
		// String.valueOf turns a missing error into "null", so a field without an error fails the
		// assert with a readable message instead of a NullPointerException.
		assertEquals(screen.getString(error), String.valueOf(((EditText) screen.findViewById(errorField)).getError()));
	}
}
