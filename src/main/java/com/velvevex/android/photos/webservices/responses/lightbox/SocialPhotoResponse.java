/*
 * Holds a list of social photos: setBody receives a SocialPhotoListBody wrapper and keeps only its
 * photo list as the response content.
 */
package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.SocialPhoto;

import java.util.List;

/**
 * The {@link LightboxApiResponse} of {@link SocialPhoto}.
 */
public class SocialPhotoResponse extends LightboxApiResponse<List<SocialPhoto>> {
	private static final String TAG = "SocialPhotoResponse";

    public SocialPhotoResponse() {
        super();
    }

    public void setBody(SocialPhotoListBody photoListBody) {
        setContent(photoListBody.getPhotos());
    }

	/**
	 * Wrapper for the list; an unset list is passed on as null content, not as an empty list.
	 */
	public static class SocialPhotoListBody {
		private List<SocialPhoto> mPhotos;

        public void setPhotos(List<SocialPhoto> photos) {
            mPhotos = photos;
        }
		public List<SocialPhoto> getPhotos() {
            return mPhotos;
        }
	}
}
