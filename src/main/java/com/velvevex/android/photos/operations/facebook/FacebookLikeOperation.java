/*
 * Likes a Facebook post by POSTing an empty parameter bundle to its likes edge.
 */
package com.velvevex.android.photos.operations.facebook;

import android.os.Bundle;

import com.velvevex.android.photos.model.credentials.FacebookCredential;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FacebookLikeOperation extends AbstractFacebookPhotoOperation<Void> {
	private static final String TAG = "FacebookLikeOperation";

	public FacebookLikeOperation(FacebookCredential facebookCredential,
			String postId) {
		super(Void.class, facebookCredential, postId);
	}

	@Override
	public List<Void> executeServerOperationSync() throws Exception {
		// The reply is parsed only so that error replies throw.
		String facebookOperationResult = mFacebook.request(mPostId + "/likes/", new Bundle(), "POST");
		return handleFacebookResponse(facebookOperationResult);
	}

	@Override
	protected List<Void> convertJsonResponse(JSONObject response) {
		// A successful like carries no data; the result is an empty, immutable list.
		return Collections.emptyList();
	}

}
