/*
 * Base for network-only operations that talk to Facebook. The constructor builds a client from the
 * app id and the caller's token. Subclasses send a request in their sync method and pass the raw
 * reply to handleFacebookResponse, which parses it and hands the JSON to convertJsonResponse.
 */
package com.velvevex.android.photos.operations.facebook;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.velvevex.android.photos.operations.NetworkOnlyOperation;
import com.velvevex.android.photos.utils.FacebookConnectHelper;

import java.util.List;

import org.json.JSONObject;

public abstract class AbstractFacebookOperation<T> extends NetworkOnlyOperation<T>{
	private static final String TAG = "AbstractFacebookOperation";
		
	protected Facebook mFacebook;
	
	public AbstractFacebookOperation(Class<T> dataClass, String facebookToken) {
		super(dataClass, null);
		mFacebook = new Facebook(FacebookConnectHelper.getFacebookAppId()); 
		mFacebook.setAccessToken(facebookToken);
	}
	
	/**
	 * Subclasses should at least implement this method. 
	 */
	protected abstract List<T> convertJsonResponse(JSONObject response);
	
	protected List<T> handleFacebookResponse(String facebookOperationResult) throws Exception {
		try {
			// A reply parsed as a Facebook error raises FacebookError here; other parse failures
			// propagate unchanged.
			JSONObject response = Util.parseJson(facebookOperationResult);
			return convertJsonResponse(response);
		} catch (FacebookError ex) {
			// Only the message survives the rewrap; the FacebookError type is not kept.
			throw new Exception(ex.getMessage());
		}
	}

	
}
