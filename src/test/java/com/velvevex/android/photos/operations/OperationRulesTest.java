package com.velvevex.android.photos.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.operations.lightbox.DeleteUserPhotoOperation;
import com.velvevex.android.photos.operations.lightbox.LikeOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveSocialFeedOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveUserPhotosOperation;
import com.velvevex.android.photos.operations.lightbox.SaveUserPhotoOperation;
import com.velvevex.android.photos.operations.lightbox.WallPhotosOperation;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.webservices.requests.ApiRequests;
import com.velvevex.android.photos.webservices.responses.ApiException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the operations that the screens rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationRulesTest {

	@Before
	public void start() throws Exception {
		App.start();
		App.login("ann");
	}

	/** A re-created screen builds the operation again and takes over the running one by its id. */
	@Test
	public void runningOperationIsFoundAgainByItsId() throws Exception {
		User ben = new User(OperationFamiliesTest.userId("ben"));
		Outcome<Photo> first = new Outcome<Photo>();
		Outcome<Photo> second = new Outcome<Photo>();
		WallPhotosOperation.create(ben, null).executeAsync(first);

		Operation<Photo> again = WallPhotosOperation.create(ben, null);
		assertTrue(AbstractOperation.isRunning(again.getId()));
		assertFalse(AbstractOperation.isRunning(null));
		assertTrue(again.reattachIfRunning(second));
		App.waitFor(() -> second.done);
		assertFalse(first.done);
		assertEquals(1, second.result.size());
		assertFalse(again.isRunning());
		assertFalse(again.reattachIfRunning(first));
	}

	/**
	 * Flippers reuse the grid's cached list; a change on the server clears it, and a refresh
	 * fetches anew. Another user's login clears it too (the list holds the caller's likes).
	 */
	@Test
	public void cachedListServesUntilAChangeClearsIt() throws Exception {
		User fay = new User(OperationFamiliesTest.userId("fay"));
		Photo photo = Outcome.success(WallPhotosOperation.create(fay, null)).get(0);
		assertSame(photo, Outcome.success(WallPhotosOperation.create(fay, null, true)).get(0));

		Outcome.success(LikeOperation.create(photo));
		assertTrue(Outcome.success(WallPhotosOperation.create(fay, null, true)).isEmpty());
		Photo refreshed = Outcome.success(WallPhotosOperation.create(fay, null)).get(0);
		assertFalse(photo.getLike());
		assertTrue(refreshed.getLike());
		assertEquals(photo.getLikeCount() + 1, refreshed.getLikeCount());
		App.login("ben");
		assertTrue(Outcome.success(WallPhotosOperation.create(fay, null, true)).isEmpty());
	}

	/**
	 * An edit made while the server cannot be reached is saved locally and reported as saved; a
	 * refresh of My Photos keeps it, and the next save sends it.
	 */
	@Test
	public void editWhileOfflineIsKeptUntilSent() throws Exception {
		UserPhoto photo = Outcome.success(RetrieveUserPhotosOperation.create(null)).get(0);
		String api = ApiRequests.defaultApiRequestFactory().retrieveBaseUrlForKey(ApiRequests.LIGHTBOX_API_REQUEST_BASE);
		ApiRequests.defaultApiRequestFactory().overrideBaseUrlForKey(ApiRequests.LIGHTBOX_API_REQUEST_BASE, "http://127.0.0.1:1/api");
		photo.updateTitle("Quay");
		assertSame(photo, Outcome.success(SaveUserPhotoOperation.create(photo)).get(0));
		ApiRequests.defaultApiRequestFactory().overrideBaseUrlForKey(ApiRequests.LIGHTBOX_API_REQUEST_BASE, api);

		assertEquals("Quay", Outcome.success(RetrieveUserPhotosOperation.create(null)).get(0).getTitle());
		assertTrue(UserPhoto.findInDatabase(photo.getId()).getLocallyUpdatedFields().contains("title"));
		Outcome.success(SaveUserPhotoOperation.create(UserPhoto.findInDatabase(photo.getId())));
		assertEquals("Quay", OperationFamiliesTest.values("/users/" + photo.getUserId() + "/photos/", "photos", "title").get(0));
		assertTrue(UserPhoto.findInDatabase(photo.getId()).getLocallyUpdatedFields().isEmpty());
	}

	/**
	 * A new photo is saved before it is processed (TagPhotoActivity): the server part refuses it,
	 * the listener hears it saved. A photo the server no longer has (404) counts as saved or
	 * deleted, so the sync does not send it again.
	 */
	@Test
	public void localSaveStandsAndServer404CountsAsDone() throws Exception {
		UserPhoto fresh = UserPhoto.createUnfiltered(UserPhoto.createOriginalFileNameWithTime(), Filter.NONE, false);
		fresh.updateTitle("Pier");
		assertSame(fresh, Outcome.success(SaveUserPhotoOperation.create(fresh)).get(0));
		assertEquals("Pier", UserPhoto.findInDatabase(fresh.getId()).getTitle());

		UserPhoto gone = UserPhoto.createUnfiltered("gone-on-server", Filter.NONE, false);
		gone.setStatus(UserPhoto.Status.UPLOADED);
		Outcome.success(SaveUserPhotoOperation.create(gone));
		assertTrue(UserPhoto.findInDatabase("gone-on-server").getLocallyUpdatedFields().isEmpty());
		Outcome.success(DeleteUserPhotoOperation.create(gone));
		assertNull(UserPhoto.findInDatabase("gone-on-server"));
	}

	/** The social tabs drop a connection whose token the server no longer accepts (412). */
	@Test
	public void unknownSocialTokenFailsWith412() throws Exception {
		Exception e = Outcome.of(RetrieveSocialFeedOperation.create(new FacebookCredential("no-such-token"))).failure;
		assertEquals(412, ((ApiException) e).getCode());
	}
}
