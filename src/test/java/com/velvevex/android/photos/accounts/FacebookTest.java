package com.velvevex.android.photos.accounts;

import static com.velvevex.android.photos.testsupport.Screens.click;
import static com.velvevex.android.photos.testsupport.Screens.open;
import static com.velvevex.android.photos.testsupport.Screens.text;
import static com.velvevex.android.photos.testsupport.Screens.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.LoginActivity;
import com.velvevex.android.photos.activities.ProfilePhotoActivity;
import com.velvevex.android.photos.activities.SignupActivity;
import com.velvevex.android.photos.activities.SignupChooserActivity;
import com.velvevex.android.photos.activities.SignupSuggestedUserListActivity;
import com.velvevex.android.photos.activities.main.FeaturedUserListActivity;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.Category;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * Job 3: a logged-out user who tries to follow someone is asked to sign up; signing up with
	 * the stand-in Facebook account (the server's first, not yet linked) fills the form, a username
	 * Facebook gave that the server refuses shows the server's message, the suggested users start
	 * with the Facebook friends; after logging out, "Log in with Facebook" logs the same user in.
	 */
	@Test
	public void signupWithFacebookFromNotLoggedInDialogThenLogin() throws Exception {
		Application app = App.start();
		MainActivity main = Screens.main();
		ListView explore = (ListView) main.findViewById(R.id.listViewCategories);
		// The categories load in the background, so the wait polls until a Category row exists;
		// position treats a null adapter as having no rows.
		App.waitFor(() -> position(explore.getAdapter(), Category.class) >= 0);
		int category = position(explore.getAdapter(), Category.class);
		// performItemClick is given a row view built from the adapter, since the category row need
		// not be among the list's children yet.
		explore.performItemClick(explore.getAdapter().getView(category, null, explore), category, 0);
		FeaturedUserListActivity featured = open(main, FeaturedUserListActivity.class);
		ListView users = (ListView) featured.findViewById(R.id.listViewUsers);
		App.waitFor(() -> users.getChildCount() > 0);
		// Following while logged out brings up the not-logged-in dialog instead of sending a
		// request.
		users.getChildAt(0).findViewById(R.id.btnFollowing).performClick();
		AlertDialog notLoggedIn = Screens.dialog();
		assertEquals(featured.getString(R.string.not_logged_in_dialog_message), Screens.message(notLoggedIn));
		// The negative button is the one that leads on to the sign-up chooser, which is opened
		// next.
		Screens.answer(DialogInterface.BUTTON_NEGATIVE);

		SignupChooserActivity chooser = open(featured, SignupChooserActivity.class);
		click(chooser, R.string.signup_with_facebook);
		waitForStart(chooser);
		SignupActivity signup = open(chooser, SignupActivity.class);
		assertEquals("Dora Mendes", text(signup, R.id.editTextName));
		assertEquals("dora.fb", text(signup, R.id.editTextUsername));
		// A Facebook sign-up needs no password, so the password container is hidden.
		assertEquals(View.GONE, signup.findViewById(R.id.signupPasswordContainer).getVisibility());
		((EditText) signup.findViewById(R.id.editTextEmail)).setText("dora@photos.example");
		click(signup, R.string.signup_btn);
		App.waitFor(() -> signup.getSupportFragmentManager().findFragmentByTag("SignupFailedDialog") != null);
		// The server's own refusal of "dora.fb" is shown word for word; the dot is none of the
		// allowed letters, digits or _.
		assertEquals("A username has 3 to 20 letters, digits or _.", Screens.message(Screens.dialog()));
		// Closes the refusal; the form stays open for the corrected username.
		Screens.answer(DialogInterface.BUTTON_NEUTRAL);
		((EditText) signup.findViewById(R.id.editTextUsername)).setText("dora");
		click(signup, R.string.signup_btn);
		waitForStart(signup);
		assertEquals("dora", CurrentUser.getUserName());
		// The new account is linked to Facebook as part of the sign-up.
		assertTrue(CurrentUser.isConnectedTo(SocialNetwork.FACEBOOK));

		SignupSuggestedUserListActivity suggested = open(signup, SignupSuggestedUserListActivity.class);
		ListView suggestions = (ListView) suggested.findViewById(R.id.listViewUsers);
		App.waitFor(() -> suggestions.getChildCount() > 1);
		// The Facebook friends Ann Rivers and Ben Okafor head the suggestions, in that order.
		assertEquals("Ann Rivers", text(suggestions.getChildAt(0), R.id.textViewDisplayName));
		assertEquals("Ben Okafor", text(suggestions.getChildAt(1), R.id.textViewDisplayName));
		// Skip follows nobody and moves on to the profile photo screen.
		suggested.findViewById(R.id.btnSkip).performClick();
		ProfilePhotoActivity profile = open(suggested, ProfilePhotoActivity.class);
		profile.findViewById(R.id.btnDone).performClick();
		assertTrue(profile.isFinishing());

		CurrentUser.logout();
		featured.finish();
		Screens.tab(main, TabButton.Type.LIGHTBOX).getView().findViewById(R.id.btnLogin).performClick();
		LoginActivity login = open(main, LoginActivity.class);
		click(login, R.string.login_with_facebook);
		// A successful Facebook login finishes the login screen, so isFinishing is the signal to
		// wait for.
		App.waitFor(login::isFinishing);
		assertEquals("dora", CurrentUser.getUserName());

		// A Facebook account that no user has linked cannot log in.
		CurrentUser.logout();
		// Sets the facebookAccount preference to gus.fb, an account that no user has linked.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("facebookAccount", "gus.fb").commit();
		Screens.tab(main, TabButton.Type.LIGHTBOX).getView().findViewById(R.id.btnLogin).performClick();
		login = open(main, LoginActivity.class);
		click(login, R.string.login_with_facebook);
		// A final copy of login, because the lambda below cannot use a variable that is
		// reassigned.
		LoginActivity refused = login;
		App.waitFor(() -> refused.getSupportFragmentManager().findFragmentByTag("LoginErrorDialog") != null);
		assertEquals("No Photos account is linked to this Facebook account. Sign up first.", Screens.message(Screens.dialog()));
		assertFalse(CurrentUser.isLoggedIn());
	}

	/**
	 * Returns the first position whose item is an instance of itemClass, or -1 when there is none
	 * or the adapter is still null.
	 */
	private static int position(ListAdapter adapter, Class<?> itemClass) {
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (itemClass.isInstance(adapter.getItem(i))) {
				return i;
			}
		}
		return -1;
	}
}
