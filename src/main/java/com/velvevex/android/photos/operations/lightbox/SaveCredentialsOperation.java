/*
 * Builds a "postCredential" request that saves a social-network credential for the signed-in user
 * and expects a CredentialsContainer back. The static factory hands the credential to the private
 * constructor, which builds the whole request before passing it to NetworkOnlyOperation. The URL
 * carries the user id and a site name. The body carries the token and source id, plus the secret
 * for Twitter credentials only.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.credentials.BaseCredential;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.model.credentials.TwitterCredential;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;

import java.util.HashMap;
import java.util.Map;

public class SaveCredentialsOperation extends NetworkOnlyOperation<CredentialsContainer> {

	private static final String TAG = "SaveCredentialsOperation";

	public static Operation<CredentialsContainer> create(BaseCredential userSiteCredential) {
		return new SaveCredentialsOperation(userSiteCredential);
	}

	private SaveCredentialsOperation(BaseCredential credential) {
		super(CredentialsContainer.class, buildApiRequest(credential));
	}

	private static ApiRequest buildApiRequest(BaseCredential credential) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("postCredential");
		request.addUrlParameter("userId", CurrentUser.getUserId());
		// The site name comes from the credential's runtime class, not from any value stored in
		// it.
		request.addUrlParameter("siteName", SocialNetwork.fromCredentialClass(credential.getClass()).toString());
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", credential.getToken());
		params.put("source_id", credential.getSourceId());
		// Only a TwitterCredential adds a third "secret" entry; every other credential type sends
		// just token and source_id.
		if (credential instanceof TwitterCredential) {
			params.put("secret", ((TwitterCredential) credential).getSecret());
		}
		request.setBody(params);
		return request;
	}
}
