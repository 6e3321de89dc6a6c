/*
 * UI tests that start the app, install a media-store provider and log in before each test. They
 * then drive real screens through Robolectric shadows: they click views, pass activity results
 * back by hand with receiveResult, and use App.waitFor to poll until background work shows on
 * screen. The source photo is a 400x300 JPEG, red on the left and blue on the right. This lets
 * isRed and isBlue at chosen points tell where the halves went after a flip, rotate or crop. The
 * editor counts as ready once it shows 18 filter thumbs and its busy spinner is gone.
 */
package com.velvevex.android.photos.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.EditPhotoActivity;
import com.velvevex.android.photos.activities.PickPlaceActivity;
import com.velvevex.android.photos.activities.TagPhotoActivity;
import com.velvevex.android.photos.activities.TakePhotoActivity;
import com.velvevex.android.photos.activities.main.MainActivity;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.cropimage.CropActivity;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.imageprocessing.transformations.Rotate90Transformation;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.start.CameraApp;
import com.velvevex.android.photos.sync.SyncListener;
import com.velvevex.android.photos.sync.SyncManager;
import com.velvevex.android.photos.testsupport.App;
import com.velvevex.android.photos.testsupport.MediaStoreProvider;
import com.velvevex.android.photos.testsupport.Screens;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 5, 6 and 7 from the launcher: take a photo with the camera app or import one, edit it, tag
 * it and save it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

	/**
	 * The application returned by App.start, used for files, permissions, system services and
	 * intents.
	 */
	private Application mApp;
	/**
	 * Registers gallery files so that they get content Uris the app can open.
	 */
	private MediaStoreProvider mMediaStore;

	@Before
	public void setUp() throws Exception {
		// The app starts first, because the provider and the login both act on it.
		mApp = App.start();
		mMediaStore = MediaStoreProvider.install();
		App.login("ann");
	}

	/** A 400x300 JPEG, as a camera makes it: left half red, right half blue. */
	private static void writePhoto(OutputStream out) throws Exception {
		// Red fills the whole bitmap, then the loop paints columns 200 to 399 blue, so the halves
		// meet at x = 200.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		for (int y = 0; y < 300; y++) {
			for (int x = 200; x < 400; x++) {
				bitmap.setPixel(x, y, Color.BLUE);
			}
		}
		// Quality 95 keeps the colours well inside the thresholds of isRed and isBlue.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		// The stream is closed here, so the file is complete before any result is handed back to
		// the app.
		out.close();
	}

	/** A photo in the device's gallery (the media store). */
	private Uri galleryPhoto() throws Exception {
		// The file lives under the app's external files folder, and scanning it returns its
		// content Uri.
		File file = new File(mApp.getExternalFilesDir(null), "DCIM/gallery.jpg");
		file.getParentFile().mkdirs();
		writePhoto(new FileOutputStream(file));
		return mMediaStore.scan(file);
	}

	/** Shares a gallery photo into the app, as another app would, and opens the editor it starts. */
	private EditPhotoActivity openEditor() throws Exception {
		// An ACTION_SEND with the photo in EXTRA_STREAM, as another app would send it to
		// MainActivity.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, galleryPhoto());
		MainActivity main = Screens.open(MainActivity.class, share.setClass(mApp, MainActivity.class));
		// Screens.started returns the intent that MainActivity started for the editor, and that
		// intent opens it.
		return startEditor(Screens.started(main, EditPhotoActivity.class));
	}

	private static EditPhotoActivity startEditor(Intent intent) {
		EditPhotoActivity editor = Screens.open(EditPhotoActivity.class, intent);
		// Waits for both the full set of thumbs and the hidden spinner, so the preview is final
		// before a test reads it.
		waitFor(() -> thumbs(editor).getChildCount() == 18 && editor.findViewById(R.id.busySpinner).getVisibility() == View.GONE);
		return editor;
	}

	private static void waitFor(Callable<Boolean> condition) {
		// The test fails here if App.waitFor gives up before the condition holds.
		assertTrue(App.waitFor(condition));
	}

	private static LinearLayout thumbs(Activity editor) {
		return (LinearLayout) editor.findViewById(R.id.linearLayoutThumbs);
	}

	private static Bitmap preview(Activity activity) {
		// Returns null while the preview has no drawable yet.
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewPreview)).getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	/** Clicks the thumb of the filter and waits for the filtered preview. */
	private static Bitmap applyFilter(EditPhotoActivity editor, Filter filter) {
		// The thumb is found by the filter's shown name, so the order of the thumbs does not
		// matter.
		String name = editor.getString(filter.getNameResId());
		for (int i = 0; i < thumbs(editor).getChildCount(); i++) {
			View thumb = thumbs(editor).getChildAt(i);
			if (name.contentEquals(((TextView) thumb.findViewById(R.id.textViewFilterName)).getText())) {
				thumb.performClick();
				// Applying a filter shows a dialog, and the preview is read only after that dialog
				// has closed.
				waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
				return preview(editor);
			}
		}
		// Fails if no thumb shows the filter's name.
		throw new AssertionError("no thumb for " + filter);
	}

	private static boolean isRed(int p) {
		// Loose thresholds absorb the colour drift from JPEG and scaling while still telling red
		// from blue.
		return Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
	}

	private static boolean isBlue(int p) {
		return Color.blue(p) > 200 && Color.green(p) < 60 && Color.red(p) < 60;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void takePhotoWithTheCameraApp() throws Exception {
		// Exactly one camera app is installed, so it is started directly with no chooser.
		CameraApp.install(mApp, CameraApp.CAMERA);
		MainActivity main = Screens.main();
		main.findViewById(R.id.takePhotoButton).performClick();
		TakePhotoActivity taker = Screens.open(main, TakePhotoActivity.class);

		// The only camera app is started; it writes its photo where the app asked, and returns.
		ShadowActivity.IntentForResult camera = shadowOf(taker).getNextStartedActivityForResult();
		assertEquals(CameraApp.CAMERA, camera.intent.getComponent());
		// The photo is written to the Uri that the app put in EXTRA_OUTPUT, before RESULT_OK comes
		// back.
		writePhoto(mApp.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(taker).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// The editor shows the photo, and a thumb per filter at the size of its place.
		EditPhotoActivity editor = startEditor(shadowOf(taker).getNextStartedActivityForResult().intent);
		Bitmap shown = preview(editor);
		// The source is 4:3, so 4 * height must equal 3 * width within 3. For example, 400x300
		// gives 1200 on both sides, and the delta absorbs rounding in scaled sizes.
		assertEquals(4 * shown.getHeight(), 3 * shown.getWidth(), 3);
		// A quarter and three quarters of the width at half height fall well inside the red and
		// blue halves, away from their border.
		assertTrue(isRed(shown.getPixel(shown.getWidth() / 4, shown.getHeight() / 2)));
		assertTrue(isBlue(shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2)));
		ImageView thumb = (ImageView) thumbs(editor).getChildAt(0).findViewById(R.id.imageViewFilterThumb);
		// The thumb bitmap is scaled to the width of its slot, read from the xhdpi resources.
		assertEquals(editor.getResources().getDimensionPixelSize(R.dimen.filter_thumb_width),
				((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void importPhotoFromTheGalleryOrAShare() throws Exception {
		// From the menu: the gallery app answers with the photo the user picked.
		MainActivity main = Screens.main();
		// The menu item must start an ACTION_GET_CONTENT for a result.
		shadowOf(main).clickMenuItem(R.id.import_photo);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri picked = galleryPhoto();
		// The gallery's answer carries the picked photo's Uri as its data.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		Intent edit = Screens.started(main, EditPhotoActivity.class);
		assertTrue(edit.getBooleanExtra(EditPhotoActivity.IS_IMPORTED_PHOTO_KEY, false));
		// The import copies the photo into TEMP_ORIGINAL_DIRECTORY under the name passed to the
		// editor. A byte-for-byte comparison proves the copy is exact.
		File copy = new File(UserPhoto.TEMP_ORIGINAL_DIRECTORY + edit.getStringExtra(EditPhotoActivity.ORIGINAL_FILE_NAME_KEY));
		assertTrue(FileUtils.contentEquals(new File(mApp.getExternalFilesDir(null), "DCIM/gallery.jpg"), copy));

		// Shared from another app: the same import, and the editor shows it.
		EditPhotoActivity editor = openEditor();
		assertTrue(editor.getIntent().getBooleanExtra(EditPhotoActivity.IS_IMPORTED_PHOTO_KEY, false));
		// (10, 10) lies in the red left half, and nothing has been transformed yet.
		assertTrue(isRed(preview(editor).getPixel(10, 10)));

		// The share is imported once: turning the screen does not import it again.
		ActivityController<MainActivity> shared = Screens.build(MainActivity.class, new Intent(Intent.ACTION_SEND)
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picked).setClass(mApp, MainActivity.class));
		// The first creation starts the editor. Clearing the queue leaves only starts that happen
		// after the recreate.
		Screens.started(shared.get(), EditPhotoActivity.class);
		shadowOf(shared.get()).clearNextStartedActivities();
		// recreate acts like a screen turn, and settle runs its pending work. No new start may
		// follow.
		shared.recreate();
		App.settle();
		assertNull(shadowOf(shared.get()).peekNextStartedActivity());
	}

	@Test
	public void editPhotoWithTransformationsAndFilters() throws Exception {
		EditPhotoActivity editor = openEditor();
		// The untransformed preview size, used to check that a rotation swaps the sides.
		int width = preview(editor).getWidth(), height = preview(editor).getHeight();

		// Flip mirrors: red goes right.
		editor.findViewById(R.id.btnFlip).performClick();
		// After the flip, x = 5 on the left must be blue and width - 5 on the right must be red.
		assertTrue(isBlue(preview(editor).getPixel(5, height / 2)));
		assertTrue(isRed(preview(editor).getPixel(width - 5, height / 2)));

		// Rotate turns a quarter clockwise: the left (now blue) goes to the top.
		editor.findViewById(R.id.btnRotate).performClick();
		// The turned preview is width and height swapped. The left (blue) is now the top and the
		// right (red) is now the bottom.
		Bitmap turned = preview(editor);
		assertEquals(height, turned.getWidth());
		assertEquals(width, turned.getHeight());
		assertTrue(isBlue(turned.getPixel(height / 2, 5)));
		assertTrue(isRed(turned.getPixel(height / 2, width - 5)));

		// Crop: the user drags the bottom of the crop (10% to 90% at first) up to 45% of the height.
		editor.findViewById(R.id.btnCrop).performClick();
		// The crop screen starts asynchronously, so the test waits until the next started activity
		// names CropActivity.
		waitFor(() -> CropActivity.class.getName().equals(
				shadowOf(editor).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
		ShadowActivity.IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
		CropActivity cropper = Screens.open(CropActivity.class, crop.intent);
		View image = cropper.findViewById(R.id.image);
		// The rotated photo is height wide and width tall. scale fits it into the view, top is the
		// offset of the centred image, and x is the view's middle column.
		float scale = Math.min((float) image.getWidth() / height, (float) image.getHeight() / width);
		float top = (image.getHeight() - width * scale) / 2, x = image.getWidth() / 2f;
		// Drags in view coordinates from 90% of the image height to 45%. For example, 300x400 at
		// scale 1 with top 0 runs from y = 360 to y = 180.
		drag(image, x, top + 0.9f * width * scale, top + 0.45f * width * scale);
		cropper.findViewById(R.id.save).performClick();
		// The crop's result code and intent are handed back to the editor, as the system would do.
		shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// The crop has been applied once the preview is shorter than the rotated height, which is
		// the original width.
		waitFor(() -> preview(editor).getHeight() < width);
		Bitmap cropped = preview(editor);
		// The crop kept 10% to 90% across and 10% to 45% down. For example, a 300x400 turned
		// preview becomes 240x140, within 1 for rounding.
		assertEquals(0.8f * height, cropped.getWidth(), 1);
		assertEquals(0.35f * width, cropped.getHeight(), 1);
		// Both corners are blue, because the crop kept only part of the top half, which is blue
		// after the flip and turn.
		assertTrue(isBlue(cropped.getPixel(0, 0)) && isBlue(cropped.getPixel(cropped.getWidth() - 1, cropped.getHeight() - 1)));

		// Each filter is applied to the transformed photo, and changes its pixels as it says.
		int[] pixels = new int[cropped.getWidth() * cropped.getHeight()];
		for (Filter filter : new Filter[] { Filter.BLACK_AND_WHITE, Filter.SEPIA, Filter.CYANO }) {
			Bitmap filtered = applyFilter(editor, filter);
			assertEquals(cropped.getWidth(), filtered.getWidth());
			assertEquals(cropped.getHeight(), filtered.getHeight());
			filtered.getPixels(pixels, 0, filtered.getWidth(), 0, 0, filtered.getWidth(), filtered.getHeight());
			for (int p : pixels) {
				int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
				// Picks the rule per filter: equal channels for black-and-white, red above green
				// above blue for sepia, and the reverse order for cyano. The hex pixel goes in the
				// message.
				assertTrue(filter + " " + Integer.toHexString(p), filter == Filter.BLACK_AND_WHITE ? r == g && g == b
						: filter == Filter.SEPIA ? r > g && g > b : b > g && g > r);
			}
		}
	}

	@Test
	public void tagAndSavePhotoWithAPlaceFoundNearby() throws Exception {
		// Location permission is granted so that tagging can read a fix.
		shadowOf(mApp).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.7920);
		here.setLongitude(-122.4050);
		// The fix gets a current timestamp.
		here.setTime(System.currentTimeMillis());
		ShadowLocationManager locations = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));

		EditPhotoActivity editor = openEditor();
		editor.findViewById(R.id.btnRotate).performClick();
		applyFilter(editor, Filter.SEPIA);
		// OK passes the edited photo to the tagging screen.
		editor.findViewById(R.id.btnOk).performClick();
		TagPhotoActivity tagger = Screens.open(editor, TagPhotoActivity.class);

		((EditText) tagger.findViewById(R.id.editTextTitle)).setText("Morning bread");
		tagger.findViewById(R.id.btn_public).performClick();
		CheckBox geoTag = (CheckBox) tagger.findViewById(R.id.btnGeoTag);
		// A click toggles the box, so the test clicks only when geotagging is off.
		if (!geoTag.isChecked()) {
			geoTag.performClick();
		}
		// The location is simulated once geotagging is on, and settle delivers it to the tagger.
		locations.simulateLocation(here);
		App.settle();

		// The place picker looks for places near the location found; a search narrows them.
		tagger.findViewById(R.id.btn_location).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(tagger).getNextStartedActivityForResult();
		PickPlaceActivity picker = Screens.open(PickPlaceActivity.class, pick.intent);
		// The fix is simulated again after the picker opens, for the picker's own location
		// request.
		locations.simulateLocation(here);
		ListView places = (ListView) picker.findViewById(R.id.listViewPlaces);
		// More than one place must be found near the fix before any search.
		waitFor(() -> places.getCount() > 1);
		EditText query = (EditText) picker.findViewById(R.id.editTextSearchQuery);
		// An unknown name empties the list, and then "bakery" leaves a single place.
		query.setText("no such place");
		picker.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> places.getCount() == 0);
		query.setText("bakery");
		picker.findViewById(R.id.btnSearch).performClick();
		waitFor(() -> places.getCount() == 1);
		// Clicking the row's view selects the place, which becomes the picker's result.
		places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
		shadowOf(tagger).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Old Town Bakery", Screens.text(tagger, R.id.textViewLocation));

		// Saving stores the photo and goes back to the main screen; the photo is read as the sync
		// finds it when it starts (or as saved, if a sync was already running and starts none).
		final String name = editor.getIntent().getStringExtra(EditPhotoActivity.ORIGINAL_FILE_NAME_KEY);
		// A one-element array lets the anonymous listener hand its record out to the test.
		final UserPhoto[] saved = new UserPhoto[1];
		SyncListener listener = new SyncListener() {
			@Override
			public void onSyncStarted() {
				saved[0] = UserPhoto.findInDatabase(name);
			}

			@Override
			public void onSyncFinished() {
			}
		};
		// The listener is added before the click so that a sync started by the save cannot be
		// missed.
		SyncManager.getInstance().addSyncListener(listener);
		tagger.findViewById(R.id.btn_upload).performClick();
		// The save is done once the tagger has started MainActivity.
		waitFor(() -> MainActivity.class.getName().equals(shadowOf(tagger).peekNextStartedActivity().getComponent().getClassName()));
		// Falls back to the stored record when no sync start was heard.
		UserPhoto photo = saved[0] != null ? saved[0] : UserPhoto.findInDatabase(name);
		// The photo is stored but not yet processed, so its status is UNFILTERED.
		assertEquals(UserPhoto.Status.UNFILTERED, photo.getStatus());
		assertEquals("Morning bread", photo.getTitle());
		assertEquals(UserPhoto.ALBUM_PUBLIC, photo.getAlbum());
		assertEquals("Old Town Bakery", photo.getPlace().getName());
		assertEquals(Filter.SEPIA, photo.getFilterEnum());
		// Only the single rotation is recorded, and it is replayed when the photo is processed.
		assertEquals(1, photo.getTransformations().size());
		assertTrue(photo.getTransformations().get(0) instanceof Rotate90Transformation);
		assertEquals(here.getLatitude(), photo.getLatitude(), 1e-6);
		assertEquals(here.getLongitude(), photo.getLongitude(), 1e-6);
		// The save also writes the THM-size image file.
		assertTrue(new File(photo.getAbsoluteFileName(BitmapSource.Type.THM)).isFile());
	}

	@Test
	public void aFailedSaveKeepsTheUsersPhoto() throws Exception {
		EditPhotoActivity editor = openEditor();
		// OK writes the large image under ROOT_DIRECTORY before the tagging screen opens.
		editor.findViewById(R.id.btnOk).performClick();
		TagPhotoActivity tagger = Screens.open(editor, TagPhotoActivity.class);
		String name = editor.getIntent().getStringExtra(EditPhotoActivity.ORIGINAL_FILE_NAME_KEY);
		File large = new File(UserPhoto.ROOT_DIRECTORY + name);
		assertTrue(large.isFile());

		// The temporary original that the save copies is gone, so the save fails.
		assertTrue(new File(UserPhoto.TEMP_ORIGINAL_DIRECTORY + name).delete());
		tagger.findViewById(R.id.btn_upload).performClick();
		// The failure is shown as the saving-failed toast.
		waitFor(() -> tagger.getString(R.string.photo_saving_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The large file stays in place after the failed save.
		assertTrue(large.isFile());
	}

	@Test
	public void cameraChooserRemembersTheChoiceAndCancelsGoBack() throws Exception {
		// A second camera component, so the chooser has two entries.
		ComponentName other = new ComponentName("com.example.other", "com.example.other.Shoot");
		CameraApp.install(mApp, CameraApp.CAMERA);
		CameraApp.install(mApp, other);
		MainActivity main = Screens.main();

		// Two camera apps: the user picks one and asks to always use it, then cancels the shot.
		main.findViewById(R.id.takePhotoButton).performClick();
		TakePhotoActivity taker = Screens.open(main, TakePhotoActivity.class);
		Dialog chooser = ShadowDialog.getLatestDialog();
		// "Always use" is set before choosing, so the choice is remembered.
		chooser.findViewById(R.id.alwaysUse).performClick();
		ListView apps = (ListView) chooser.findViewById(R.id.lst_view_apps);
		assertEquals(2, apps.getCount());
		// The component is built from the second entry's ResolveInfo, to compare with the intent
		// that gets started.
		ComponentName chosen = new ComponentName(((ResolveInfo) apps.getItemAtPosition(1)).activityInfo.packageName,
				((ResolveInfo) apps.getItemAtPosition(1)).activityInfo.name);
		apps.performItemClick(apps.getAdapter().getView(1, null, apps), 1, 1);
		ShadowActivity.IntentForResult camera = shadowOf(taker).getNextStartedActivityForResult();
		assertEquals(chosen, camera.intent.getComponent());
		// A cancelled shot finishes the taking screen.
		shadowOf(taker).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertTrue(taker.isFinishing());

		// Next time that camera opens at once; leaving the editor with back opens it again.
		main.findViewById(R.id.takePhotoButton).performClick();
		taker = Screens.open(main, TakePhotoActivity.class);
		// The latest dialog is still the old chooser, so no new chooser was shown.
		assertEquals(chooser, ShadowDialog.getLatestDialog());
		camera = shadowOf(taker).getNextStartedActivityForResult();
		assertEquals(chosen, camera.intent.getComponent());
		writePhoto(mApp.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		shadowOf(taker).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult edit = shadowOf(taker).getNextStartedActivityForResult();
		EditPhotoActivity editor = startEditor(edit.intent);
		// Back from the editor yields a result code that is passed to the taker, which then starts
		// the chosen camera again instead of finishing.
		editor.onBackPressed();
		shadowOf(taker).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
		assertEquals(chosen, shadowOf(taker).getNextStartedActivityForResult().intent.getComponent());
		assertFalse(taker.isFinishing());
	}

	@Test
	public void importOfAPhotoThatCannotBeReadSaysSo() throws Exception {
		MainActivity main = Screens.main();
		shadowOf(main).clickMenuItem(R.id.import_photo);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		// A media-store Uri with no photo behind it.
		Uri gone = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99");
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gone));
		assertEquals(main.getString(R.string.photo_loading_failed_notfound), ShadowToast.getTextOfLatestToast());
		// After the not-found toast, the same pick intent is started again.
		assertEquals(pick.intent, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void twoFlipsAndFourTurnsLeaveNothingToReplay() throws Exception {
		EditPhotoActivity editor = openEditor();
		// Three flips and four quarter turns in this order act as a single flip, so blue is at the
		// top-left.
		for (int id : new int[] { R.id.btnFlip, R.id.btnRotate, R.id.btnFlip, R.id.btnFlip, R.id.btnRotate, R.id.btnRotate, R.id.btnRotate }) {
			editor.findViewById(id).performClick();
		}
		assertTrue(isBlue(preview(editor).getPixel(5, 5)));
		editor.findViewById(R.id.btnFlip).performClick();
		// A fourth flip undoes the last, which leaves the original photo with red at the top-left.
		assertTrue(isRed(preview(editor).getPixel(5, 5)));
		editor.findViewById(R.id.btnOk).performClick();
		Intent tag = Screens.started(editor, TagPhotoActivity.class);
		// The transformations cancel out, so the tagging screen receives an empty transformation
		// list.
		assertTrue(tag.getParcelableArrayListExtra(EditPhotoActivity.TRANSFORMATION_KEY).isEmpty());
	}

	@Test
	public void placeSearchWithoutALocation() throws Exception {
		LocationManager locationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the picker can get no location and says so when it opens.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		PickPlaceActivity picker = Screens.open(PickPlaceActivity.class);
		assertEquals(picker.getString(R.string.places_location_failed), ShadowToast.getTextOfLatestToast());

		// The place service needs a location, so a search by name alone is refused.
		((EditText) picker.findViewById(R.id.editTextSearchQuery)).setText("bakery");
		picker.findViewById(R.id.btnSearch).performClick();
		// Without a location, a search by name fails with the loading-failed toast and the list
		// stays empty.
		waitFor(() -> picker.getString(R.string.places_loading_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) picker.findViewById(R.id.listViewPlaces)).getCount());
	}

	private static void drag(View view, float x, float fromY, float toY) {
		// Every event shares the down time t and steps 50 ms apart: down, a move halfway, a move
		// to the end, then up at the end.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
	}
}
