/*
 * Response whose content is always an empty list, so callers can iterate without a null check.
 */
package com.velvevex.android.photos.webservices.responses.lightbox;

import java.util.ArrayList;
import java.util.List;

/**
 * Empty response
 * 
 */
public class EmptyListResponse extends LightboxApiResponse<List<Object>> {
	private static final String TAG = "EmptyListResponse";
	
	private List<Object> mEmptyList;
	
	public EmptyListResponse() {
		super();
		mEmptyList = new ArrayList<Object>();
	}

	/**
	 * Ignores any inherited content.
	 */
	@Override
	public List<Object> getContent() {
		return mEmptyList;
	}
}
