/*
 * Uploads a picture file as the signed-in user's profile photo through "postProfilePicture". The
 * file goes in a multipart JPEG part named "photo", and no result body is expected. The request is
 * built in the constructor, which throws FileNotFoundException when the path does not exist.
 * create catches that exception, or any other, and returns a FailureOperation, so callers still
 * get an Operation.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.operations.FailureOperation;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.processors.GenerationException;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class UploadUserProfilePhotoOperation extends NetworkOnlyOperation<Void> {

	private static final String TAG = "UploadUserProfilePhotoOperation";

	protected UploadUserProfilePhotoOperation(String photoFilePath) throws GenerationException, IOException {
		super(Void.class, buildApiRequest(photoFilePath));
	}

	public static Operation<Void> create(String photoFilePath) {
		Operation<Void> operation;
		try {
			operation = new UploadUserProfilePhotoOperation(photoFilePath);
		}
		catch (Exception e) {
			operation = new FailureOperation<Void>(e);
		}
		return operation;
	}

	private static ApiRequest buildApiRequest(String photoFilePath) throws GenerationException, IOException {
		ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("postProfilePicture");
		// The user id is read from CurrentUser at creation time, not when the upload runs.
		request.addUrlParameter("userId", CurrentUser.getUserId());
		final MultipartEntity body = new MultipartEntity();

		// add file
		final File file = new File(photoFilePath);
		// Only existence is checked here; the file is read when the body is sent and is declared
		// as image/jpeg whatever it actually holds.
		if (file.exists()) {
			FileBody fileBody = new FileBody(file, "image/jpeg");
			body.addPart("photo", fileBody);
		}
		else {
			throw new FileNotFoundException("Unable to find photo file");
		}

		request.setBody(body);
		return request;
	}

}
