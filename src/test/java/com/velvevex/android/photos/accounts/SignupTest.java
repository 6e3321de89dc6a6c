package com.velvevex.android.photos.accounts;

import static com.velvevex.android.photos.testsupport.Screens.click;
import static com.velvevex.android.photos.testsupport.Screens.open;
import static com.velvevex.android.photos.testsupport.Screens.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.EditPhotoActivity;
import com.velvevex.android.photos.activities.ProfilePhotoActivity;
import com.velvevex.android.photos.activities.SignupActivity;
import com.velvevex.android.photos.activities.SignupChooserActivity;
import com.velvevex.android.photos.activities.SignupSuggestedUserListActivity;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.Screens;
import com.velvevex.android.photos.views.TabButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

	/**
	 * Job 2: from the Feed's bar, sign up by email (refused first without a username), follow the
	 * suggested users, take a profile photo from the gallery, and come back to MainActivity logged in.
	 */
	@Test
	public void signupByEmailFromFeedBar() throws Exception {
		Application app = App.start();
		ActivityController<MainActivity> mainScreen = Screens.launch();
		MainActivity main = mainScreen.get();
		View feed = Screens.tab(main, TabButton.Type.LIGHTBOX).getView();
		feed.findViewById(R.id.btnSignup).performClick();
		// Main is paused and stopped, as it would be behind the sign-up screens, so that restart
		// and resume at the end replay its return.
		mainScreen.pause().stop();

		SignupChooserActivity chooser = open(main, SignupChooserActivity.class);
		click(chooser, R.string.signup_with_email);
		SignupActivity signup = open(chooser, SignupActivity.class);
		((EditText) signup.findViewById(R.id.editTextName)).setText("Gil Moreau");
		((EditText) signup.findViewById(R.id.editTextEmail)).setText("gil@photos.example");
		((EditText) signup.findViewById(R.id.editTextPassword)).setText("photos-gil");
		// The username is still empty, so the form refuses on its own and starts no next screen.
		click(signup, R.string.signup_btn);
		EditText username = (EditText) signup.findViewById(R.id.editTextUsername);
		assertEquals(signup.getString(R.string.login_invalid_username), String.valueOf(username.getError()));
		assertNull(shadowOf(signup).peekNextStartedActivity());
		username.setText("gil");
		click(signup, R.string.signup_btn);
		waitForStart(signup);
		assertEquals("gil", CurrentUser.getUserName());

		SignupSuggestedUserListActivity suggested = open(signup, SignupSuggestedUserListActivity.class);
		final ListView users = (ListView) suggested.findViewById(R.id.listViewUsers);
		// The suggestions come from the server in the background.
		App.waitFor(() -> users.getAdapter().getCount() > 0);
		int suggestedCount = users.getAdapter().getCount();
		assertTrue(suggestedCount > 0);
		// Pressed with the rows as they loaded, it follows every suggestion, which the server's
		// following count confirms below.
		suggested.findViewById(R.id.btnFollowSelected).performClick();
		waitForStart(suggested);
		assertEquals(suggestedCount, App.apiGet("/users/" + CurrentUser.getUserId() + "/following/", null)
				.getJSONObject("body").getJSONArray("users").length());

		ProfilePhotoActivity profile = open(suggested, ProfilePhotoActivity.class);
		ImageView picture = (ImageView) profile.findViewById(R.id.imageViewProfile);
		// The server's current picture loads in the background; it is kept so the test can see it
		// replaced.
		App.waitFor(() -> picture.getDrawable() != null);
		Drawable serverPicture = picture.getDrawable();
		assertNotNull(serverPicture);
		// Keeps the photo_url the server holds now, to compare with the one after Done.
		String photoBefore = userInfo().optString("photo_url");
		profile.findViewById(R.id.btnImportPhoto).performClick();
		// Import photo starts a picker for a result, and the test plays the gallery that answers
		// it.
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		// The gallery app answers with the content Uri of a small JPEG that it holds.
		ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.PickActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
		filter.addDataType("image/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
		// The pick intent resolves to the gallery registered just above, so it is a GET_CONTENT
		// request for an image type.
		assertEquals(gallery.getClassName(), app.getPackageManager().resolveActivity(pick.intent, 0).activityInfo.name);
		Uri image = Uri.parse("content://com.example.gallery/images/7");
		// Reading the content Uri through the app's content resolver yields the red JPEG.
		shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg(Color.RED)));
		// Delivers the gallery's answer as if the picker had returned RESULT_OK with the image
		// Uri.
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));

		// With the picked image, the profile screen then starts the editor for its own result.
		pick = shadowOf(profile).getNextStartedActivityForResult();
		EditPhotoActivity edit = open(EditPhotoActivity.class, pick.intent);
		edit.findViewById(R.id.btnOk).performClick();
		App.waitFor(edit::isFinishing);
		// Hands the editor's own result code and intent back to the profile screen, finishing the
		// round trip that Robolectric does not make.
		shadowOf(profile).receiveResult(pick.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The picture on screen is now the edited one, not the server's.
		assertNotSame(serverPicture, picture.getDrawable());
		profile.findViewById(R.id.btnDone).performClick();
		App.waitFor(profile::isFinishing);
		// Read after the profile screen finishes, so photoAfter is the server's record after Done.
		String photoAfter = userInfo().optString("photo_url");
		assertNotEquals(photoBefore, photoAfter);
		// Downloads the new photo; pixel (10,10) must still read red (red above 200, green below
		// 50), so the server holds the red picture chosen here.
		int pixel = BitmapFactory.decodeStream(new URL(photoAfter).openStream()).getPixel(10, 10);
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);

		// Brings MainActivity back as the user would return to it.
		mainScreen.restart().resume();
		App.settle();
		// Once logged in, the Feed tab hides its sign-up bar.
		assertEquals(View.GONE, feed.findViewById(R.id.btnBar).getVisibility());
		String feedUrl = shadowOf((WebView) feed.findViewById(R.id.webView)).getLastLoadedUrl();
		// The Feed's web view loads a URL that carries the new user's access token.
		assertTrue(feedUrl, feedUrl.contains("access_token=" + CurrentUser.getAccessToken()));
	}

	private static JSONObject userInfo() throws Exception {
		// The user's record is the first entry of body.users in the server's answer.
		return App.apiGet("/users/" + CurrentUser.getUserId() + "/", null).getJSONObject("body").getJSONArray("users").getJSONObject(0);
	}

	private static byte[] jpeg(int colour) {
		// A 64 by 48 bitmap filled with one colour; at JPEG quality 90 a flat colour stays close
		// to its value, which the pixel check above relies on.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
