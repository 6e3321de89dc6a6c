/*
 * Facebook operations that target one post, identified by an id with any fb: prefix removed.
 */
package com.velvevex.android.photos.operations.facebook;

import com.velvevex.android.photos.model.credentials.FacebookCredential;

public abstract class AbstractFacebookPhotoOperation<T> extends AbstractFacebookOperation<T>{
	private static final String TAG = "AbstractFacebookPhotoOperation";
	
	protected String mPostId;
	
	public AbstractFacebookPhotoOperation(Class<T> dataClass, 
										  FacebookCredential facebookCredential,
										  String postId) {
		super(dataClass, facebookCredential.getToken());
		
		// Strips an optional fb: prefix, e.g. fb:123_456 becomes 123_456; postId must not be null,
		// since startsWith is called on it.
		if (postId.startsWith("fb:")) {
			mPostId = postId.substring(3, postId.length());
		} else {
			mPostId = postId;
		}
	}
	

}
