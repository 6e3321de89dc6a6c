package com.velvevex.android.photos.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.start.ServiceHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the application as it runs here (StandInApplication, with a fresh stand-in
 * server per test), the host's services, logging in through the app's own operation, waiting
 * for the app's background work, and looking at the server's state directly.
 */
public final class App {

	private App() {
	}

	/**
	 * The application, with its services created as the host would, on a device where this
	 * version of the app has run before (so MainActivity starts no upgrade; a test of the upgrade
	 * stores an older version).
	 */
	public static Application start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost.createServices(app);
		CurrentUser.setLastRunningVersion();
		return app;
	}

	/** Logs in a seed user (password "photos-" + name) through the app's login operation. */
	public static void login(String username) throws Exception {
		CurrentUser.createLoginOperation(username, "photos-" + username).executeSync();
	}

	/**
	 * Runs the main looper until it has been idle for 300 ms, so that background work that has
	 * come back is delivered (at most 10 s).
	 */
	public static void settle() {
		waitFor(null);
	}

	/** Runs the main looper until the condition holds (or, without one, until it is quiet). */
	public static boolean waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition != null ? condition.call() : quiet >= 10) {
					return true;
				}
				Thread.sleep(30);
				quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return false;
	}

	/** The stand-in server's root, e.g. http://127.0.0.1:PORT. */
	public static String serverRoot() {
		String api = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("baseUrl", null);
		return api.substring(0, api.length() - "/api".length());
	}

	/** GETs a path of the server's API (e.g. "/users/1/") as the given user's token, or none. */
	public static JSONObject apiGet(String path, String accessToken) throws Exception {
		String url = serverRoot() + "/api" + path + (accessToken == null ? "" : "?access_token=" + accessToken);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new JSONObject(out.toString("UTF-8"));
	}
}
