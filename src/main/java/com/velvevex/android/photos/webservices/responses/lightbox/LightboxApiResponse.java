package com.velvevex.android.photos.webservices.responses.lightbox;

import com.velvevex.android.photos.webservices.responses.ApiException;
import com.velvevex.android.photos.webservices.responses.ApiResponse;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The envelope of the app's server: {"status": 200, "message": "OK", "body": {...}}. Subclasses
 * take the body in a setBody method and pass its data to setContent (and setContext), which are
 * not JSON properties themselves.
 */
public class LightboxApiResponse<TContent> implements ApiResponse<TContent> {

	private int mStatus;
	private String mMessage;
	private TContent mContent;
	private Object mContext;

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	@Override
	public TContent getContent() {
		return mContent;
	}

	@JsonIgnore
	protected void setContent(TContent content) {
		mContent = content;
	}

	@Override
	public Object getContext() {
		return mContext;
	}

	@JsonIgnore
	protected void setContext(Object context) {
		mContext = context;
	}

	@Override
	public boolean hasError() {
		return mStatus < 200 || mStatus > 299;
	}

	@Override
	public ApiException getException() {
		return hasError() ? new ApiException(mStatus, mMessage) : null;
	}
}
