/*
 * Fetches the profile of the user who owns the token through the Graph API me path and returns the
 * parsed reply as a single JSON object.
 */
package com.velvevex.android.photos.operations.facebook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FacebookRetrieveMyInfo extends AbstractFacebookOperation<JSONObject>{
	private static final String TAG = "FacebookRetrieveUserInfo";
	
	public FacebookRetrieveMyInfo(Class<JSONObject> dataClass, String facebookToken) {
		super(dataClass, facebookToken);
	}

	/**
	 * Returns the Facebook token that is being used in the Facebook object.
	 */
	public String getFacebookToken() {
		return mFacebook.getAccessToken();
	}

	@Override
	public String getId() {
		// Uses the class name, so all instances share one id.
		return FacebookRetrieveMyInfo.class.getName();
	}	
	
	@Override
	public List<JSONObject> executeServerOperationSync() throws Exception {
		String facebookOperationResult = mFacebook.request("me");
		return handleFacebookResponse(facebookOperationResult);
	}

	@Override
	protected List<JSONObject> convertJsonResponse(JSONObject response) {
		// Wraps the whole reply in a one-element list to fit the list-based result type.
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		list.add(response);
		return list;
	}
}
