/*
 * Sends deleteCredential for the current user and one social network, and after the server call
 * returns it clears that network's stored credentials on the device. The request is built in the
 * constructor, so the user id is read when the operation is created, not when it runs.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.credentials.CredentialsManager;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;

import java.util.List;

/**
 * Disconnects the current user from a social network, on the server and on this device; mirror of
 * SaveCredentialsOperation.
 */
public class DeleteCredentialsOperation extends NetworkOnlyOperation<CredentialsContainer> {

	private static final String TAG = "DeleteCredentialsOperation";

	/**
	 * Kept so that the server step knows which network's saved credentials to clear.
	 */
	private final SocialNetwork mSite;

	public static Operation<CredentialsContainer> create(SocialNetwork site) {
		return new DeleteCredentialsOperation(site);
	}

	private DeleteCredentialsOperation(SocialNetwork site) {
		super(CredentialsContainer.class, buildApiRequest(site));
		mSite = site;
	}

	private static ApiRequest buildApiRequest(SocialNetwork site) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("deleteCredential");
		request.addUrlParameter("userId", CurrentUser.getUserId());
		request.addUrlParameter("siteName", site.toString());
		return request;
	}

	@Override
	public List<CredentialsContainer> executeServerOperationSync() throws Exception {
		// The local clear comes only after the server call returns. If that call throws, the
		// exception passes on and the stored credentials stay.
		List<CredentialsContainer> result = super.executeServerOperationSync();
		CredentialsManager.clearSharedPreferences(mSite);
		return result;
	}
}
