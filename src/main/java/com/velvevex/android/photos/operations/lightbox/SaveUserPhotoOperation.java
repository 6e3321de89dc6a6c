/*
 * Saves an edited UserPhoto. The local step first stores the photo's Place and then the photo
 * itself. The server step sends the whole photo as JSON to "updateUserPhoto". The create factory
 * catches any exception from building the request, such as a JSON generation failure, and returns
 * a FailureOperation, so callers always get an Operation back. The server step needs a logged-in
 * user and a photo in UPLOADED status. A 404 reply is not treated as an error: the local copy is
 * kept with its update marks cleared.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.j256.ormlite.dao.Dao;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.FailureOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.SaveOperation;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.webservices.processors.GenerationException;
import com.velvevex.android.photos.webservices.requests.ApiRequest;
import com.velvevex.android.photos.webservices.requests.ApiRequests;
import com.velvevex.android.photos.webservices.responses.ApiException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class SaveUserPhotoOperation extends SaveOperation<UserPhoto> {

    private static final String TAG = "SaveUserPhotoOperation";

    public static Operation<UserPhoto> create(UserPhoto userPhoto) {
        Operation<UserPhoto> operation;
        try {
            operation = new SaveUserPhotoOperation(userPhoto);

        }
        catch (Exception e) {
            operation = new FailureOperation<UserPhoto>(e);
        }
        return operation;
    }

    protected SaveUserPhotoOperation(UserPhoto userPhoto) throws IOException, GenerationException {
        super(userPhoto, UserPhoto.class, buildApiRequest(userPhoto));
    }

    private static ApiRequest buildApiRequest(UserPhoto userPhoto) throws GenerationException {
        ApiRequest request = ApiRequests.defaultApiRequestFactory().createApiRequest("updateUserPhoto");
        request.addUrlParameter("photoId", userPhoto.getId());
        HashMap<String, String> body = new HashMap<String, String>();
        // toJson may throw GenerationException, which propagates through the constructor up to
        // create.
        String json = userPhoto.toJson();
        DebugLog.d(TAG, json);
        // The photo travels as a single form field named "json" rather than as separate fields.
        body.put("json", json);
        request.setBody(body);

        return request;
    }

    @Override
    public List<UserPhoto> executeLocalOperationSync() throws Exception {
        // make sure the place of that photo is in local database
        final UserPhoto userPhoto = getData();
        final Dao<Place, String> dao = Data.getDao(Place.class);
        // The Place is written before super saves the photo, so the place row is already there
        // when the photo row is stored; createOrUpdate inserts it or overwrites the row with the
        // same id.
        dao.createOrUpdate(userPhoto.getPlace());

        return super.executeLocalOperationSync();
    }

    @Override
    public List<UserPhoto> executeServerOperationSync() throws Exception {
        // Both checks run before any request is sent and throw unchecked exceptions instead of
        // returning an empty result.
        if (CurrentUser.isLoggedIn() == false) {
            throw new IllegalStateException("SaveUserPhotoOperation is not applicable when not logged in");
        }
        final UserPhoto userPhoto = getData();
        if (userPhoto.getStatus() != UserPhoto.Status.UPLOADED) {
            throw new RuntimeException("Cannot save on server: photo not filtered and uploaded yet.");
        }
        List<UserPhoto> result;
        try {
            result = super.executeServerOperationSync();
        }
        catch (ApiException e) {
            // Only code 404 is handled here; any other ApiException is rethrown unchanged.
            if (e.getCode() == 404) {
                // Not found on the server: clear the local update marks and keep the local copy
                userPhoto.clearLocallyUpdatedFieldsMarks();
                // Writing the photo back after clearing the marks persists the cleared state, and
                // the result then holds just this local photo.
                getDao().createOrUpdate(userPhoto);

                result = wrapInList(userPhoto);
            }
            else {
                throw e;
            }
        }
        return result;
    }
}
