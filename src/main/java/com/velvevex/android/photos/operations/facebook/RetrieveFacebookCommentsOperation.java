/*
 * Reads the comments on a Facebook post and turns each entry of the reply's data array into a
 * FacebookComment holding comment id, text, author name and author id.
 */
package com.velvevex.android.photos.operations.facebook;

import android.os.Bundle;

import com.velvevex.android.photos.model.FacebookComment;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.utils.TrackHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveFacebookCommentsOperation extends AbstractFacebookPhotoOperation<FacebookComment> {
	private static final String TAG = "FacebookCommentOperation";

	public RetrieveFacebookCommentsOperation(FacebookCredential facebookCredential,
										     String postId) {
		super(FacebookComment.class, facebookCredential, postId);
	}

	@Override
	public List<FacebookComment> executeServerOperationSync() throws Exception {
		Bundle params = new Bundle();
		// Asks for at most 50 comments; no further pages are requested.
		params.putString("limit", "50");

		String facebookOperationResult = mFacebook.request(mPostId + "/comments/",
														   params, 
														   "GET");
		return handleFacebookResponse(facebookOperationResult);
	}

	@Override
	protected List<FacebookComment> convertJsonResponse(JSONObject response) {

		ArrayList<FacebookComment> comments = new ArrayList<FacebookComment>();
		JSONArray jsonArrayComments;
		try {
			// A missing data array, or a comment lacking id, message, or a from object with id and
			// name, throws JSONException.
			jsonArrayComments = response.getJSONArray("data");
			int length = jsonArrayComments.length();

			for (int i = 0; i < length; i++) {
				JSONObject jsonComment = jsonArrayComments.getJSONObject(i);
				String id = jsonComment.getString("id");
				String message = jsonComment.getString("message");
				JSONObject from = jsonComment.getJSONObject("from");
				String userId = from.getString("id");
				String username = from.getString("name");

				// The constructor takes the author name before the author id.
				comments.add(new FacebookComment(id, message, username, userId));
			}
		} catch (JSONException ex) {
			TrackHelper.trackException(TAG, ex);
		}

		return comments;
	}
}
