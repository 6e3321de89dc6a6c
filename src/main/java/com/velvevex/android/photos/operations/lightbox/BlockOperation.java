/*
 * Sends a blockUser request for one user. As a ModificationNetworkOnlyOperation it has no local
 * part, and it clears the whole ApiCache once the server part succeeds, so cached lists showing
 * the blocked user are fetched again.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.ModificationNetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

/**
 * Blocks a user for the current user; mirror of UnblockOperation.
 */
public class BlockOperation extends ModificationNetworkOnlyOperation<Void> {

	private static final String TAG = "BlockOperation";

	public static Operation<Void> create(User userToBlock) {
		return new BlockOperation(userToBlock);
	}

	private BlockOperation(User userToBlock) {
		super(Void.class, buildApiRequest(userToBlock));
	}

	private static ApiRequest buildApiRequest(User userToBlock) {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("blockUser");
		// The userId becomes part of the operation id. Blocking two users therefore runs as two
		// operations, while a second block of the same user started during the first replaces it
		// in the running registry.
		request.addUrlParameter("userId", userToBlock.getId());
		return request;
	}
}
