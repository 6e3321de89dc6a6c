package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.cache.ApiCache;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.LightboxCredentials;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;

import java.util.List;

/**
 * Base of login and signup. On success the returned user (with its access token) and the client
 * id and secret become the current user's; the social credentials are stored while the response
 * is parsed. Cached lists hold the previous user's view (following, like), so they are dropped.
 */
public abstract class AbstractAuthOperation extends NetworkOnlyOperation<LightboxCredentials> {

	public AbstractAuthOperation(Class<LightboxCredentials> dataClass, ApiRequest apiRequest) {
		super(dataClass, apiRequest);
	}

	@Override
	public List<LightboxCredentials> executeServerOperationSync() throws Exception {
		final List<LightboxCredentials> result = super.executeServerOperationSync();
		for (LightboxCredentials credentials : result) {
			CurrentUser.set(credentials.getUser());
			CurrentUser.setClientId(credentials.getClientId());
			CurrentUser.setClientSecret(credentials.getClientSecret());
			ApiCache.getInstance().clear();
		}
		return result;
	}
}
