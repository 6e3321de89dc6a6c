package com.velvevex.android.photos.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.velvevex.android.photos.activities.ConnectActivity;
import com.velvevex.android.photos.activities.ConnectWebActivity;
import com.velvevex.android.photos.activities.LoginActivity;
import com.velvevex.android.photos.activities.SignupChooserActivity;
import com.velvevex.android.photos.activities.main.FollowersFollowingUserListActivity;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.activities.main.SearchUsersListActivity;
import com.velvevex.android.photos.activities.main.SuggestedUserListActivity;
import com.velvevex.android.photos.activities.photoflipper.AbstractPhotoFlipperActivity;
import com.velvevex.android.photos.activities.photoflipper.FacebookPhotoFlipperActivity;
import com.velvevex.android.photos.activities.photoflipper.PopularPhotoFlipperActivity;
import com.velvevex.android.photos.activities.photoflipper.TwitterPhotoFlipperActivity;
import com.velvevex.android.photos.activities.photoflipper.UserPhotoFlipperActivity;
import com.velvevex.android.photos.activities.photoflipper.WallPhotoFlipperActivity;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.views.TabButton;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Builders of the intents that start the app's screens and other apps.
 */
public final class IntentUtils {

	private IntentUtils() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	/**
	 * Picks an image from another app; the result's data is the image's content Uri.
	 */
	public static Intent buildPickPhotoIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return intent;
	}

	public static Intent buildLoginIntent(Context context) {
		return new Intent(context, LoginActivity.class);
	}

	public static Intent buildSignupIntent(Context context) {
		return new Intent(context, SignupChooserActivity.class);
	}

	/**
	 * The connect screen for a logged-in user, the login screen otherwise.
	 */
	public static Intent buildConnectOrLoginIntent(Context context) {
		return CurrentUser.isLoggedIn() ? new Intent(context, ConnectActivity.class) : buildLoginIntent(context);
	}

	/**
	 * The web page that connects the network, with the network in the query parameters "site"
	 * (lower case) and "name" (for display).
	 */
	public static Intent buildConnectIntent(Context context, SocialNetwork network) {
		Intent intent = new Intent(context, ConnectWebActivity.class);
		intent.setData(new Uri.Builder().appendQueryParameter("site", network.toString())
				.appendQueryParameter("name", network.getName()).build());
		return intent;
	}

	/**
	 * Asks a camera app to write the photo into the file.
	 */
	public static Intent buildTakePhotoIntent(File file) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/**
	 * Whether the intent asks for a photo to be taken, so that its extras (such as
	 * MediaStore.EXTRA_OUTPUT) must be honoured.
	 */
	public static boolean isTakePhotoIntent(Intent intent) {
		String action = intent.getAction();
		return MediaStore.ACTION_IMAGE_CAPTURE.equals(action)
				|| MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action);
	}

	public static boolean canResolveIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * The activities that can handle the intent, except those of this app.
	 */
	public static List<ResolveInfo> getAppListWithoutLightbox(Context context, Intent intent) {
		List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		Iterator<ResolveInfo> iterator = apps.iterator();
		while (iterator.hasNext()) {
			if (context.getPackageName().equals(iterator.next().activityInfo.packageName)) {
				iterator.remove();
			}
		}
		return apps;
	}

	public static Intent buildWebIntent(Context context, String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * Brings the running MainActivity to the front (or starts it) on the given tab; a null tab
	 * keeps the current one.
	 */
	public static Intent buildMainActivityIntent(Context context, TabButton.Type tab) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (tab != null) {
			intent.putExtra(MainActivity.START_WITH_TAB, tab.ordinal());
		}
		return intent;
	}

	public static Intent buildViewLightboxMarketDetailsIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
	}

	/**
	 * The app store's list of camera apps.
	 */
	public static Intent buildViewCameraMarketDetailsIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=camera"));
	}

	public static Intent buildFollowersIntent(Context context, String userId) {
		return buildFollowersFollowingIntent(context, userId, true);
	}

	public static Intent buildFollowingIntent(Context context, String userId) {
		return buildFollowersFollowingIntent(context, userId, false);
	}

	private static Intent buildFollowersFollowingIntent(Context context, String userId, boolean followers) {
		Intent intent = new Intent(context, FollowersFollowingUserListActivity.class);
		intent.putExtra(FollowersFollowingUserListActivity.INTENT_USER_ID_KEY, userId);
		intent.putExtra(FollowersFollowingUserListActivity.INTENT_GET_FOLLOWERS_FLAG_KEY, followers);
		return intent;
	}

	public static Intent buildSuggestedUsersIntent(Context context) {
		return new Intent(context, SuggestedUserListActivity.class);
	}

	public static Intent buildSearchUsersIntent(Context context) {
		return new Intent(context, SearchUsersListActivity.class);
	}

	/**
	 * Sends the photo's large file to another app.
	 * 
	 * @return null when the large file is not on the device yet
	 */
	public static Intent buildSharePhotoIntent(AbstractPhoto photo) {
		File file = new File(photo.getAbsoluteFileName(BitmapSource.Type.LRG));
		if (!file.exists()) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(AbstractPhoto.JPEG_MIME_TYPE);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		return intent;
	}

	public static Intent buildShareUrlIntent(String url, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		return intent;
	}

	public static Intent buildUserPhotoFlipperIntent(Context context, String photoId) {
		return buildPhotoFlipperIntent(context, UserPhotoFlipperActivity.class, photoId);
	}

	public static Intent buildFacebookPhotoFlipperIntent(Context context, String photoId) {
		return buildPhotoFlipperIntent(context, FacebookPhotoFlipperActivity.class, photoId);
	}

	public static Intent buildTwitterPhotoFlipperIntent(Context context, String photoId) {
		return buildPhotoFlipperIntent(context, TwitterPhotoFlipperActivity.class, photoId);
	}

	/**
	 * @param userId the wall's owner, or null to show the photo alone
	 */
	public static Intent buildWallPhotoFlipperIntent(Context context, String photoId, String userId) {
		Intent intent = buildPhotoFlipperIntent(context, WallPhotoFlipperActivity.class, photoId);
		intent.putExtra(WallPhotoFlipperActivity.USER_ID_KEY, userId);
		return intent;
	}

	/**
	 * @param json the photo list as the feed page gives it, shown without a request
	 */
	public static Intent buildWallPhotoFlipperIntent(Context context, String photoId, String userId, String json) {
		Intent intent = buildWallPhotoFlipperIntent(context, photoId, userId);
		intent.putExtra(AbstractPhotoFlipperActivity.JSON_KEY, json);
		return intent;
	}

	public static Intent buildPopularPhotoFlipperIntent(Context context, String photoId, String ownerId) {
		Intent intent = buildPhotoFlipperIntent(context, PopularPhotoFlipperActivity.class, photoId);
		intent.putExtra(WallPhotoFlipperActivity.USER_ID_KEY, ownerId);
		return intent;
	}

	private static Intent buildPhotoFlipperIntent(Context context, Class<?> flipper, String photoId) {
		Intent intent = new Intent(context, flipper);
		intent.putExtra(AbstractPhotoFlipperActivity.PHOTO_ID_KEY, photoId);
		return intent;
	}

	public static Intent buildMapIntent(Context context, Place place) {
		return buildMapIntent(context, place.getLng().doubleValue(), place.getLat().doubleValue(), place.getName());
	}

	/**
	 * A map app showing the point; longitude comes first. The label may be empty.
	 */
	public static Intent buildMapIntent(Context context, double longitude, double latitude, String label) {
		String point = latitude + "," + longitude;
		String query = point;
		if (label != null && label.length() > 0) {
			query += "(" + label + ")";
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + Uri.encode(query)));
	}

	/**
	 * Opens the link of a message of the day.
	 */
	public static Intent buildMotdIntent(Context context, String href) {
		return buildWebIntent(context, href);
	}
}
