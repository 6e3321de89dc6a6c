package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.Comment;
import com.velvevex.android.photos.model.Photo;

import java.util.List;

public class CommentListResponse extends LightboxApiResponse<List<Comment>> {
	private static final String TAG = "CommentListResponse";
	
	/**
	 * This method allows the context to be converted to the actual comment
	 * object easily so that the content of {@link LightboxApiResponse} will 
	 * be populated properly.
	 * 
	 * @param body
	 */
	public void setBody(CommentListBody body) {
		// Every comment is linked to the first photo of the context, so the body's context and its
		// photo list must be non-null and non-empty.
		Photo photo = body.getContext().getPhoto();
		for (Comment comment : body.getComments()) {
			comment.setPhoto(photo);
		}
		// The list whose comments were just given their photo is the list passed on as content.
		setContent(body.getComments());
	}
	
	/**
	 * Outer class for the list of {@link Comment} that should be returned 
	 * by the server.
	 */
	public static class CommentListBody {
		private List<Comment> mComments;
		private CommentContext mContext;
		
		public List<Comment> getComments() {
			return mComments;
		}
		public void setComments(List<Comment> comments) {
			mComments = comments;
		}

		public CommentContext getContext() {
			return mContext;
		}
		public void setContext(CommentContext context) {
			mContext = context;
		}
	}

	public static class CommentContext {
		private List<Photo> mPhotos;

		/**
		 * Only the first photo is used. get(0) throws IndexOutOfBoundsException on an empty list.
		 */
		public Photo getPhoto() {
			return mPhotos.get(0);
		}
		
		public List<Photo> getPhotos() {
			return mPhotos;
		}
		public void setPhotos(List<Photo> photos) {
			mPhotos = photos;
		}
	}
}
