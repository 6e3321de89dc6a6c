/*
 * Uploads a FILTERED UserPhoto to "uploadUserPhoto" as a multipart body holding the photo's JSON
 * and its JPEG file, then replaces the local record with the server's copy. The request is built
 * in the constructor, so a photo in the wrong status or with a missing file fails there, and
 * create turns that failure into a FailureOperation. The id the photo had before the upload is
 * kept. After the server's copy is handled, the new record gets that id as its local id and the
 * old row is deleted.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.j256.ormlite.dao.Dao;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.FailureOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.SaveOperation;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.webservices.processors.GenerationException;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UploadUserPhotoOperation extends SaveOperation<UserPhoto> {

    private static final String TAG = "UploadUserPhotoOperation";

    private static final String PART_FILE    = "file";
    private static final String PART_JSON    = "json";

    /**
     * Set after super() returns, from the same photo object the request was built from.
     */
    private String mOldUserPhotoId = null;

    public static Operation<UserPhoto> create(UserPhoto userPhoto) {
        Operation<UserPhoto> operation;
        try {
            operation = new UploadUserPhotoOperation(userPhoto);
        }
        catch (Exception e) {
            operation = new FailureOperation<UserPhoto>(e);
        }
        return operation;
    }

    protected UploadUserPhotoOperation(UserPhoto userPhoto) throws IOException, GenerationException {
        super(userPhoto, UserPhoto.class, buildApiRequest(userPhoto));
        mOldUserPhotoId = userPhoto.getId();
    }

    private static ApiRequest buildApiRequest(UserPhoto userPhoto) throws GenerationException, IOException {
        // The status check comes first, so a photo in any other status generates no JSON and has
        // no file looked up.
        if (userPhoto.getStatus() != UserPhoto.Status.FILTERED) {
            throw new IllegalStateException("You cannot upload a photo that is not FILTERED.");
        }

        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("uploadUserPhoto");
        final MultipartEntity body = new MultipartEntity();

        // generate json
        final String json = userPhoto.toJson();
        DebugLog.d(TAG, json);
        // The JSON part is encoded as UTF-8 explicitly, so non-ASCII text in the photo is kept.
        body.addPart(PART_JSON, new StringBody(json, Charset.forName("UTF-8")));

        // add file
        final File file = new File(userPhoto.getUploadAbsoluteFileName());
        // This only checks that the file exists; FileBody reads its contents later, when the body
        // is written out.
        if (file.exists()) {
            FileBody fileBody = new FileBody(file, "image/jpeg");
            body.addPart(PART_FILE, fileBody);
        }
        else {
            throw new FileNotFoundException("Unable to find photo file");
        }

        request.setBody(body);
        return request;
    }

    @Override
    protected void onSaveDataComingFromServer(UserPhoto newUserPhoto) throws Exception {
        // Status and local id are set after the superclass call, so that call sees newUserPhoto as
        // it came from the server.
        super.onSaveDataComingFromServer(newUserPhoto);
        newUserPhoto.setStatus(UserPhoto.Status.UPLOADED);

        // Keep the id the photo had locally before the upload
        newUserPhoto.setLocalId(mOldUserPhotoId);

        // Delete the old photo, which has been replaced by the copy coming from the server
        Dao<UserPhoto, String> dataAccess = Data.getDao(UserPhoto.class);
        // A bare UserPhoto with only its id set is enough, because ORMLite's delete removes the
        // row that matches the id.
        UserPhoto oldUserPhoto = new UserPhoto();
        oldUserPhoto.setId(mOldUserPhotoId);
        dataAccess.delete(oldUserPhoto);
    }

}
