package com.velvevex.android.photos.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDatabaseTest {

	/**
	 * The application's onCreate ran to its last step (the debug server settings), and the
	 * database it opened holds a table for every class of DATA_CLASSES.
	 */
	@Test
	public void applicationStartsWithTheTablesOfDataClasses() throws Exception {
		App.start();

		assertEquals(App.serverRoot() + "/api",
				ApiRequests.defaultApiRequestFactory().retrieveBaseUrlForKey(ApiRequests.LIGHTBOX_API_REQUEST_BASE));
		for (Class<?> dataClass : DatabaseHelper.DATA_CLASSES) {
			assertTrue(dataClass.getName(), Data.getDao(dataClass).isTableExists());
		}
	}
}
