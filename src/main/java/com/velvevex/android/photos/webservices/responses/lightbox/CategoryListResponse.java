/*
 * Jackson hands the body of the envelope to setBody, which moves its categories into the response
 * content; a body without categories leaves the content null.
 */
package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.model.Category;

import java.util.List;

/**
 * The {@link LightboxApiResponse} of a list of {@link Category}s.
 */
public class CategoryListResponse extends LightboxApiResponse<List<Category>> {
	private static final String TAG = "CategoryListResponse";

	public void setBody(CategoryListBody body) {
		setContent(body.getCategories());
	}

	public static class CategoryListBody {
		private List<Category> mCategories;

		public List<Category> getCategories() {
			return mCategories;
		}

		public void setCategories(List<Category> categories) {
			mCategories = categories;
		}
	}
}
