package com.facebook.android;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the legacy Facebook Android SDK's Facebook class: sign-in (authorize) and Graph
 * requests, with only the members the app calls. There is no real sign-in; the stand-in server
 * (stubs/server) holds the Facebook accounts and answers the Graph calls.
 * <ul>
 * <li>Server address: the app's own debug setting, default SharedPreferences key "baseUrl" of the
 * application (e.g. http://127.0.0.1:PORT/api). The Graph is at that address minus its last 4
 * characters plus "/graph/" (http://127.0.0.1:PORT/graph/). Without the setting, sign-in reports
 * onError and requests throw IOException.</li>
 * <li>Account that signs in: default SharedPreferences key "facebookAccount", the username of one
 * of the server's Facebook accounts; when absent the server signs in its first account.</li>
 * <li>authorize asks the server for an access token (GET graph/oauth/authorize) and completes at
 * once through the listener, on the caller's thread; authorizeCallback has nothing left to do.</li>
 * </ul>
 */
public class Facebook {

	private static final String PREF_BASE_URL = "baseUrl";
	private static final String PREF_ACCOUNT = "facebookAccount";

	private final String mAppId;
	private String mAccessToken;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Bundle params = new Bundle();
		params.putString("client_id", mAppId);
		params.putString("scope", TextUtils.join(",", permissions));
		String account = PreferenceManager.getDefaultSharedPreferences(activity).getString(PREF_ACCOUNT, null);
		if (account != null) {
			params.putString("account", account);
		}
		try {
			JSONObject answer = Util.parseJson(openUrlOffMainThread(graphUrl(activity) + "oauth/authorize", params));
			mAccessToken = answer.getString("access_token");
			Bundle values = new Bundle();
			values.putString("access_token", mAccessToken);
			values.putString("expires_in", answer.optString("expires_in"));
			listener.onComplete(values);
		} catch (FacebookError e) {
			listener.onFacebookError(e);
		} catch (JSONException e) {
			listener.onFacebookError(new FacebookError(e.getMessage()));
		} catch (IOException e) {
			listener.onError(new DialogError(e.getMessage()));
		}
	}

	/**
	 * Sign-in completes inside authorize, so no result of another activity is awaited.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
		if (mAccessToken != null) {
			params.putString("access_token", mAccessToken);
		}
		return openUrl(graphUrl(ActivityThread.currentApplication()) + graphPath, httpMethod, params);
	}

	private static String graphUrl(Context context) throws IOException {
		String baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_BASE_URL, null);
		if (baseUrl == null || baseUrl.length() < 4) {
			throw new IOException("The Facebook stand-in needs the setting " + PREF_BASE_URL);
		}
		return baseUrl.substring(0, baseUrl.length() - 4) + "/graph/";
	}

	/**
	 * authorize is called on the main thread, where network calls are not allowed: the GET runs on
	 * a worker thread and the caller waits for it.
	 */
	private static String openUrlOffMainThread(final String url, final Bundle params) throws IOException {
		final Object[] outcome = new Object[1];
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					outcome[0] = openUrl(url, "GET", params);
				} catch (IOException e) {
					outcome[0] = e;
				}
			}
		});
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		if (outcome[0] instanceof IOException) {
			throw (IOException) outcome[0];
		}
		return (String) outcome[0];
	}

	/**
	 * GET sends the parameters in the query, other methods as a form body. Graph errors come with
	 * HTTP 400 and a JSON body, which is returned like any answer for Util.parseJson to report.
	 */
	private static String openUrl(String url, String method, Bundle params) throws IOException {
		Uri.Builder query = new Uri.Builder();
		for (String key : params.keySet()) {
			query.appendQueryParameter(key, String.valueOf(params.get(key)));
		}
		String encoded = query.build().getEncodedQuery();
		boolean isGet = "GET".equals(method);
		if (isGet && encoded != null) {
			url += "?" + encoded;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			if (!isGet) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write((encoded == null ? "" : encoded).getBytes("UTF-8"));
				out.close();
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
