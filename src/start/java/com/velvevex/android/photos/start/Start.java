/*
 * Runs the program once under Robolectric by handing this class to JUnitCore, whose one test does
 * the whole start. The order inside start matters: services and the camera app are registered
 * first, the optional login runs next, and only then is the launcher activity built. After that,
 * settle lets the screen's background work come back before printTexts walks the window and the
 * window is drawn into a bitmap.
 */
package com.velvevex.android.photos.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvevex.android.photos.login.CurrentUser;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric: the application (pointed at a fresh stand-in server), then
 * the activity of the manifest's LAUNCHER entry; prints the texts the screen shows and writes a PNG
 * of it to target/start/screen.png. With -Dstart.username=NAME -Dstart.password=PASSWORD it logs in
 * first, through the app's own login operation.
 * <p>
 * mvn -q -B -DskipTests test-compile exec:exec@start [-Dstart.username=ann -Dstart.password=photos-ann]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Start {

	public static void main(String[] args) {
		// Going through JUnitCore lets the Robolectric runner build its sandbox and the
		// application; calling start() directly from main would have no Android environment.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exits with 0 only when the run had no failures, so a calling script can tell a failed
		// start.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Runs before the activity is built, so the property is already set when the screen binds
		// its first service.
		ServiceHost.createServices(app);
		CameraApp.install(app, CameraApp.CAMERA);
		// A missing or empty start.username skips the login, and the screen starts logged out.
		String username = System.getProperty("start.username", "");
		if (!username.isEmpty()) {
			// executeSync waits for the login to finish, so the activity launched below already
			// sees the user as logged in.
			CurrentUser.createLoginOperation(username, System.getProperty("start.password", "")).executeSync();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		System.out.println("Launching " + launch.getComponent().getClassName()
				+ (CurrentUser.isLoggedIn() ? " as " + CurrentUser.get().getUsername() : " logged out"));
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup takes the activity through create, start, resume and visible, so its views are
		// laid out before settle runs.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		settle();

		View root = activity.getWindow().getDecorView();
		System.out.println("The screen shows:");
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, which follows from the w480dp-h800dp
		// qualifiers on the class.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start/screen.png");
		// Creates target/start when it is missing; the path is relative to the working directory.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	/** Runs the main looper until the background work that the screen started has come back. */
	private static void settle() throws InterruptedException {
		// 40 rounds of idling the main looper, each followed by a 50 ms sleep, give background
		// work about two seconds in all to post its results; anything slower is not on the screen.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private static void printTexts(View view) {
		// Returns before the recursion, so a hidden or wholly off-screen view is skipped together
		// with everything inside it.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		// A TextView with empty text prints nothing, and a WebView prints only its URL, if it has
		// loaded one.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
			System.out.println("  [web page " + ((WebView) view).getUrl() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
