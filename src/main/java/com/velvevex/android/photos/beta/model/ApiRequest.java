/*
 * Builds one authenticated call to the server API and runs it synchronously. Each constructor
 * picks one body style (query string, URL-encoded form or multipart entity) and adds the logged-in
 * user's access token to it when the token is non-empty. execute then chooses the server and
 * protocol, sends through NetUtil according to which body field was set, and decodes the JSON
 * envelope into an ApiResponse. Any failure along the way, including malformed JSON, becomes a
 * generic 500 response instead of an exception.
 */
package com.velvevex.android.photos.beta.model;

import android.net.Uri;
import android.util.Log;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.beta.util.NetUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ApiRequest {

	private static final String STRING_HTTP = "http://";
	private static final String STRING_HTTPS = "https://";
	private static final String DEFAULT_SERVER = "api.photoshare.example";
	private static final String DEV_USERNAME = "dev";
	private static final String DEV_PASSWORD = "YOUR_DEV_PASSWORD";

	private LightboxPhotos app = null;
	private String endpoint = null;
	private String parameters = null;
	private List<NameValuePair> form = null;
	private MultipartEntity entity = null;
	
	public ApiRequest(LightboxPhotos app, String endpoint, String parameters) {
		this.app = app;
		this.endpoint = endpoint;
		this.parameters = parameters;

		// Add authentication info
		User user = app.getLoggedInUser();
		if (user != null) {	
			// The token is encoded with Uri.encode and joined with &, so a=1 becomes
			// a=1&access_token=…; the rest of parameters is used exactly as given.
			if (user.accessToken.length() > 0)
				this.parameters += "&access_token=" + Uri.encode(user.accessToken);
		}
	}

	public ApiRequest(LightboxPhotos app, String endpoint, List<NameValuePair> form) {
		this.app = app;
		this.endpoint = endpoint;
		this.form = form;

		// Add authentication info
		User user = app.getLoggedInUser();
		if (user != null) {	
			// The pair is added to the caller's own list, so the same list object carries the
			// token afterwards.
			if (user.accessToken.length() > 0)
				this.form.add(new BasicNameValuePair("access_token", user.accessToken));
		}
	}

	public ApiRequest(LightboxPhotos app, String endpoint, MultipartEntity entity) {
		this.app = app;
		this.endpoint = endpoint;
		this.entity = entity;

		// Add authentication info
		User user = app.getLoggedInUser();
		if (user != null) {	
			if (user.accessToken.length() > 0) {
				try {
					// StringBody can throw on encoding, in which case the failure is only logged
					// and the request is sent without the token.
					this.entity.addPart("access_token", new StringBody(user.accessToken));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public ApiResponse execute() {
		String responseString = "";
		
		String server = app.getServer();
		if (server.length() == 0)
			server = DEFAULT_SERVER;
		// Any server other than the default counts as a dev server, which gets basic auth and
		// plain HTTP instead of HTTPS.
		boolean devServer = !(server.equals(DEFAULT_SERVER));
		
		String protocol = STRING_HTTPS;
		
		try {
			if (devServer) {
				NetUtil.setBasicAuth(server, DEV_USERNAME, DEV_PASSWORD);
				protocol = STRING_HTTP;
			}

			String url = protocol + server + "/api/" + endpoint;
			// The body style follows the field the constructor set: form first, then entity,
			// otherwise a GET with parameters as the query string.
			if (form != null) {
				responseString = NetUtil.postUrl(url, form);
			} else if (entity != null) {
				responseString = NetUtil.postUrl(url, entity);
			} else {
				responseString = NetUtil.getUrl(url + "?" + parameters);
			}
			if (LightboxPhotos.ENABLE_DEV_FEATURES == true) {
				Log.d("ApiRequest.execute", responseString);
			}

			// Decode JSON
			JSONObject responseJson = new JSONObject(responseString);
			// The envelope must hold a numeric status and a string message, or the cast or lookup
			// throws and the generic error is returned; body is optional and may be null.
			int status = ((Number)responseJson.get("status")).intValue();
			String message = (String)responseJson.get("message");
				
			JSONObject body = (JSONObject)responseJson.opt("body");
				
			return new ApiResponse(status, message, body);
			
		} catch (Exception e) {
			e.printStackTrace();
			// On a dev server the raw text is kept on the app for inspection; it stays empty if
			// the request itself failed.
			if (devServer)
				app.setLastApiResponse(responseString);
		}
			
		return new ApiResponse(ApiResponse.STATUS_SERVER_ERROR,
				"There was an error communicating with the server.  Please try again later.",
				null);
	}
}
