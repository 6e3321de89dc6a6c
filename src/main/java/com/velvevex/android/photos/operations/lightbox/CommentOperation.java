/*
 * Builds the commentPhoto request for a comment and hands it to the superclass, which runs it and
 * parses the reply as a Comment. The photo id goes into the URL and the comment text goes into the
 * body map under "text".
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.Comment;
import com.velvevex.android.photos.operations.ModificationNetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.util.HashMap;

/**
 * Posts a comment on its photo; the result holds the comment as the server created it. Mirror of
 * UncommentOperation.
 */
public class CommentOperation extends ModificationNetworkOnlyOperation<Comment> {

	private static final String TAG = "CommentOperation";

	public static Operation<Comment> create(Comment comment) {
		return new CommentOperation(comment);
	}

	private CommentOperation(Comment comment) {
		super(Comment.class, buildApiRequest(comment));
	}

	/**
	 * Only getPhotoId and getText are read from the comment, so any other field it holds is not
	 * sent to the server.
	 */
	private static ApiRequest buildApiRequest(Comment comment) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("commentPhoto");
		request.addUrlParameter("photoId", comment.getPhotoId());
		HashMap<String, String> body = new HashMap<String, String>();
		body.put("text", comment.getText());
		request.setBody(body);
		return request;
	}
}
