/*
 * Each test logs in through App and runs one operation family through Outcome, which calls
 * executeAsync and runs the main looper until the listener answers. The test then reads the same
 * resource from the server with App.apiGet. The helpers userId, values and ids turn server JSON
 * and model lists into plain string lists, so results can be compared directly with equals or
 * contains. writeJpeg makes a small real JPEG, because upload needs a file on disk. App.start runs
 * before every test.
 */
package com.velvevex.android.photos.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.login.SignupOperation;
import com.velvevex.android.photos.login.strategy.EmailSignupStrategy;
import com.velvevex.android.photos.model.Comment;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.model.credentials.FlickrCredential;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.foursquare.RetrieveFoursquarePlacesOperation;
import com.velvevex.android.photos.operations.lightbox.CommentOperation;
import com.velvevex.android.photos.operations.lightbox.DeleteCredentialsOperation;
import com.velvevex.android.photos.operations.lightbox.FollowOperation;
import com.velvevex.android.photos.operations.lightbox.LikeOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveCredentialsOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveUserPhotosOperation;
import com.velvevex.android.photos.operations.lightbox.SaveCredentialsOperation;
import com.velvevex.android.photos.operations.lightbox.SaveUserPhotoOperation;
import com.velvevex.android.photos.operations.lightbox.UncommentOperation;
import com.velvevex.android.photos.operations.lightbox.UnfollowOperation;
import com.velvevex.android.photos.operations.lightbox.UnlikeOperation;
import com.velvevex.android.photos.operations.lightbox.UploadUserPhotoOperation;
import com.velvevex.android.photos.operations.lightbox.WallPhotosOperation;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.webservices.responses.ApiException;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;
import com.velvevex.android.photos.webservices.responses.lightbox.PhotoListResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each family of operations from its create(...) through executeAsync to its listener, against
 * the stand-in server; what the server then holds is read back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationFamiliesTest {

	/**
	 * The app must be started before any operation or login, since both use the database and
	 * server settings it sets up.
	 */
	@Before
	public void start() throws Exception {
		App.start();
	}

	@Test
	public void logInByUsernameOrEmailSignUpAndWrongPassword() throws Exception {
		// Logs in by username. The credentials endpoint answering 200 to the new token shows that
		// the server accepts it.
		Outcome.success(CurrentUser.createLoginOperation("ann", "photos-ann"));
		assertEquals("ann", CurrentUser.getUserName());
		assertEquals(200, App.apiGet("/users/" + CurrentUser.getUserId() + "/credentials/", CurrentUser.getAccessToken())
				.getInt("status"));
		// Logging out between logins means each later login starts with no current user.
		CurrentUser.logout();

		// An email address in place of the username leads to the same account, whose username is
		// "ben".
		Outcome.success(CurrentUser.createLoginOperation("ben@photos.example", "photos-ben"));
		assertEquals("ben", CurrentUser.getUserName());
		CurrentUser.logout();

		// Outcome.of is used instead of success because this login is expected to fail. The
		// failure is an ApiException carrying the server's 400 and its message.
		Exception wrong = Outcome.of(CurrentUser.createLoginOperation("cai", "photos-ben")).failure;
		assertEquals(400, ((ApiException) wrong).getCode());
		assertEquals("Wrong username or password.", wrong.getMessage());
		assertFalse(CurrentUser.isLoggedIn());

		// Signing up also logs the new user in. The empty CredentialsContainer connects no social
		// network.
		Outcome.success(new SignupOperation(
				new EmailSignupStrategy("gil", "photos-gil", "Gil Moss", "gil@photos.example", new CredentialsContainer())));
		assertEquals("gil", CurrentUser.getUserName());
		assertEquals(200, App.apiGet("/users/" + CurrentUser.getUserId() + "/credentials/", CurrentUser.getAccessToken())
				.getInt("status"));
	}

	@Test
	public void userPhotosAndWallPhotos() throws Exception {
		App.login("ann");
		List<UserPhoto> mine = Outcome.success(RetrieveUserPhotosOperation.create(null));
		// The operation's ids must match the server's list in the same order, since the two lists
		// are compared with equals.
		assertEquals(values("/users/" + CurrentUser.getUserId() + "/photos/", "photos", "id"), ids(mine));
		// Each retrieved photo is stored locally, so the table holds exactly as many rows as the
		// result has entries.
		assertEquals(mine.size(), Data.getDao(UserPhoto.class).countOf());

		String benId = userId("ben");
		// The operation is kept in a variable so that its context, filled in while it ran, can be
		// read afterwards.
		Operation<Photo> wall = WallPhotosOperation.create(new User(benId), null);
		List<Photo> photos = Outcome.success(wall);
		assertEquals(values("/users/" + benId + "/wall/", "photos", "id"), ids(photos));
		// The wall's context names its owner, as the server returned it.
		assertEquals("ben", ((PhotoListResponse.PhotoContext) wall.getContext()).getContextUser().getUsername());
	}

	@Test
	public void followLikeCommentAndUndoThem() throws Exception {
		App.login("ann");
		User fay = new User(userId("fay"));
		// Follow answers with the followed user, whose flag is now set. The server's follower list
		// then includes the caller.
		assertTrue(Outcome.success(FollowOperation.create(fay)).get(0).getFollowing());
		assertTrue(values("/users/" + fay.getId() + "/followers/", "users", "username").contains("ann"));
		assertFalse(Outcome.success(UnfollowOperation.create(fay)).get(0).getFollowing());
		assertFalse(values("/users/" + fay.getId() + "/followers/", "users", "username").contains("ann"));

		// The first photo on the wall is used for the like and comment round trips.
		Photo photo = Outcome.success(WallPhotosOperation.create(fay, null)).get(0);
		String likers = "/photos/" + photo.getId() + "/likers/";
		Outcome.success(LikeOperation.create(photo));
		assertTrue(values(likers, "users", "username").contains("ann"));
		Outcome.success(UnlikeOperation.create(photo));
		assertFalse(values(likers, "users", "username").contains("ann"));

		Comment comment = new Comment();
		comment.setPhoto(photo);
		comment.setUser(CurrentUser.get());
		comment.setText("Fine light.");
		// The posted comment comes back with the server's id, which both the list check and the
		// uncomment need.
		Comment posted = Outcome.success(CommentOperation.create(comment)).get(0);
		String comments = "/photos/" + photo.getId() + "/comments/";
		assertEquals("Fine light.", posted.getText());
		assertTrue(values(comments, "comments", "id").contains(posted.getId()));
		Outcome.success(UncommentOperation.create(posted));
		assertFalse(values(comments, "comments", "id").contains(posted.getId()));
	}

	/** The photo as the processing service leaves it (FILTERED, file in the upload folder), then edited. */
	@Test
	public void uploadThenUpdateUserPhoto() throws Exception {
		App.login("ann");
		UserPhoto photo = UserPhoto.createUnfiltered(UserPhoto.createOriginalFileNameWithTime(), Filter.SEPIA, false);
		photo.updatePostTo("twitter");
		photo.setStatus(UserPhoto.Status.FILTERED);
		writeJpeg(new File(photo.getUploadAbsoluteFileName()));
		// The record must be in the database before the upload, because the upload's effect is
		// read back from it by local id.
		Data.getDao(UserPhoto.class).create(photo);

		UserPhoto uploaded = Outcome.success(UploadUserPhotoOperation.create(photo)).get(0);
		// After the upload, the record found by its local id carries the server id and the
		// UPLOADED status.
		UserPhoto stored = UserPhoto.findInDatabase(photo.getLocalId());
		assertEquals(uploaded.getId(), stored.getId());
		assertEquals(UserPhoto.Status.UPLOADED, stored.getStatus());

		// Two local edits, which the save must send together.
		stored.updateTitle("Quay");
		stored.updatePostTo("facebook");
		Outcome.success(SaveUserPhotoOperation.create(stored));
		// The check reads the first photo in the server's list and expects it to be the one just
		// uploaded.
		JSONObject onServer = App.apiGet("/users/" + CurrentUser.getUserId() + "/photos/", CurrentUser.getAccessToken())
				.getJSONObject("body").getJSONArray("photos").getJSONObject(0);
		assertEquals(uploaded.getId(), onServer.getString("id"));
		assertEquals("Quay", onServer.getString("title"));
		assertEquals("facebook", onServer.getString("post_to"));
		assertEquals(Filter.SEPIA.asInt(), onServer.getInt("filter"));
		// After a successful save, the record found by its server id has no pending local edits
		// left.
		assertTrue(UserPhoto.findInDatabase(uploaded.getId()).getLocallyUpdatedFields().isEmpty());
	}

	@Test
	public void saveRetrieveAndDeleteCredentials() throws Exception {
		App.login("ann");
		FlickrCredential flickr = new FlickrCredential();
		flickr.setToken("flickr-token");
		flickr.setSourceId("ann-on-flickr");
		Outcome.success(SaveCredentialsOperation.create(flickr));
		// Saving a credential marks the current user as connected to that network.
		assertTrue(CurrentUser.isConnectedTo(SocialNetwork.FLICKR));

		CredentialsContainer all = Outcome.success(RetrieveCredentialsOperation.create()).get(0);
		assertEquals("flickr-token", all.getFlickr().getToken());

		Outcome.success(DeleteCredentialsOperation.create(SocialNetwork.FLICKR));
		assertFalse(CurrentUser.isConnectedTo(SocialNetwork.FLICKR));
		// After the delete, the server still lists a flickr entry, but its source_id is empty.
		assertEquals("", App.apiGet("/users/" + CurrentUser.getUserId() + "/credentials/", CurrentUser.getAccessToken())
				.getJSONObject("body").getJSONObject("credentials").getJSONObject("flickr").getString("source_id"));
	}

	@Test
	public void placesNearAPoint() throws Exception {
		Location pier = new Location("gps");
		pier.setLatitude(37.7955);
		pier.setLongitude(-122.3937);
		// With no query the places come nearest first, so the first distance is at most the
		// second.
		List<Place> near = Outcome.success(RetrieveFoursquarePlacesOperation.create(pier, null));
		assertEquals("Harbour Coffee", near.get(0).getName());
		assertTrue(near.get(0).getDistance() <= near.get(1).getDistance());

		// A query narrows the same location to matching places, here exactly one.
		List<Place> bakeries = Outcome.success(RetrieveFoursquarePlacesOperation.create(pier, "bakery"));
		assertEquals(1, bakeries.size());
		assertEquals("Old Town Bakery", bakeries.get(0).getName());
	}

	static String userId(String username) throws Exception {
		// No token is passed, so this lookup works without a login. It takes the first user the
		// server returns for the name.
		return App.apiGet("/users/?username=" + username, null).getJSONObject("body").getJSONArray("users")
				.getJSONObject(0).getString("id");
	}

	/** One field of each entry of a list the server holds, as the logged-in user sees it. */
	static List<String> values(String path, String list, String field) throws Exception {
		// The current token is sent, so the list reflects what the logged-in user sees. A missing
		// body or list throws.
		JSONArray array = App.apiGet(path, CurrentUser.getAccessToken()).getJSONObject("body").getJSONArray(list);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			values.add(array.getJSONObject(i).getString(field));
		}
		return values;
	}

	/**
	 * Order is kept, so the result can be compared with equals against the server's own order.
	 */
	static List<String> ids(List<? extends Retrievable> entities) {
		List<String> ids = new ArrayList<String>();
		for (Retrievable entity : entities) {
			ids.add(entity.getId());
		}
		return ids;
	}

	static void writeJpeg(File file) throws Exception {
		// The parent folder is created first, since the upload folder need not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A blank 40x30 bitmap at quality 90 is enough for a readable JPEG.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
