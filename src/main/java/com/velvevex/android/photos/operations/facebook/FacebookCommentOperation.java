/*
 * Posts a text comment on a Facebook post, the parsed reply serving only to surface errors.
 */
package com.velvevex.android.photos.operations.facebook;

import android.os.Bundle;

import com.velvevex.android.photos.model.credentials.FacebookCredential;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class FacebookCommentOperation extends AbstractFacebookPhotoOperation<Void> {
	private static final String TAG = "FacebookCommentOperation";
	
	private String mCommentText;

	public FacebookCommentOperation(FacebookCredential facebookCredential,
									String postId,
									String commentText) {
		super(Void.class, facebookCredential, postId);
		
		mCommentText = commentText;
	}

	@Override
	public List<Void> executeServerOperationSync() throws Exception {
		Bundle params = new Bundle();
		params.putString("message", mCommentText);

		// POSTs to the post's comments edge with the text sent as the message parameter.
		String facebookOperationResult = mFacebook.request(mPostId + "/comments/", params, "POST");
		return handleFacebookResponse(facebookOperationResult);
	}

	@Override
	protected List<Void> convertJsonResponse(JSONObject response) {
		// A successful comment returns no data, so listeners receive an empty list.
		return Collections.emptyList();
	}

}
