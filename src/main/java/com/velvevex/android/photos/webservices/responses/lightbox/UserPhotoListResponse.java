package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.UserPhoto;

import java.util.List;

/**
 * The {@link LightboxApiResponse} of {@link UserPhoto}.
 */
public class UserPhotoListResponse extends LightboxApiResponse<List<UserPhoto>> {
    private static final String TAG = "UserPhotoListResponse";

    public UserPhotoListResponse() {
        super();
    }

    /**
     * Converts the {@link UserPhotoListBody} to just its
     * list of {@link UserPhoto} using setContent()
     *
     * @param photoListBody
     */
    public void setBody(UserPhotoListBody photoListBody) {
        // Drops the wrapper. A null photo list in the body is passed on as is, not turned into an
        // empty list.
        setContent(photoListBody.getPhotos());
    }

    /**
     * Wrapper whose only field is the list of user photos.
     */
    public static class UserPhotoListBody {
        private List<UserPhoto> mPhotos;

        public void setPhotos(List<UserPhoto> photos) {
            mPhotos = photos;
        }
        public List<UserPhoto> getPhotos() {
            return mPhotos;
        }
    }
}
