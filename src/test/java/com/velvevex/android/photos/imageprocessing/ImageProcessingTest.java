/*
 * Checks the image-processing layer on small hand-built bitmaps under Robolectric's native
 * graphics, so filters and transformations run on real pixels. The helpers turn row-major int
 * arrays into bitmaps and back, which lets each test compare exact pixels before and after an
 * operation. Most tests hand a Bitmap to apply(...), while the FILTER_FINAL test drives the native
 * slot directly. That slot needs a fixed order of calls: load pixels, transform, filter, copy out
 * into a bitmap sized from the slot, and release. The last test checks that transformations
 * survive a Bundle and a Parcel.
 */
package com.velvevex.android.photos.imageprocessing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;

import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter.PhotoType;
import com.velvevex.android.photos.imageprocessing.transformations.CropTransformation;
import com.velvevex.android.photos.imageprocessing.transformations.FlipTransformation;
import com.velvevex.android.photos.imageprocessing.transformations.Rotate90Transformation;
import com.velvevex.android.photos.imageprocessing.transformations.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessingTest {

	/**
	 * Six colours fill a 3x2 bitmap row by row, so index 1 is green at (1, 0) and index 2 is blue
	 * at (2, 0), which the black-and-white test compares.
	 */
	private static final int[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE, 0xff336699, Color.WHITE, 0xff808080 };

	/** A mutable w x h bitmap whose pixel (x, y) is pixels[y * w + x]. */
	private static Bitmap bitmap(int w, int h, int... pixels) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A stride of w makes row y start at index y * w, so pixels must hold at least w * h
		// entries.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	/** Distinct opaque pixels, each telling where it was. */
	private static Bitmap numbered(int w, int h) {
		int[] pixels = new int[w * h];
		// Red holds the column and green holds the row, both times 40, so in a 3-wide bitmap i = 4
		// is (1, 1) and gets rgb(40, 40, 200). Each value fits in a channel only up to 7 columns
		// and 7 rows (6 * 40 = 240).
		for (int i = 0; i < pixels.length; i++) pixels[i] = Color.rgb(i % w * 40, i / w * 40, 200);
		return bitmap(w, h, pixels);
	}

	@Test
	public void blackAndWhiteGivesLuminanceGrey() throws Exception {
		// The six colours form a 3x2 bitmap, and every output pixel must be grey, with all three
		// channels equal.
		int[] grey = pixels(Filter.BLACK_AND_WHITE.apply(bitmap(3, 2, COLOURS), PhotoType.FILTER_PREVIEW));
		for (int p : grey) {
			assertEquals(Color.red(p), Color.green(p));
			assertEquals(Color.green(p), Color.blue(p));
		}
		// Green is brighter than blue.
		assertTrue(Color.red(grey[1]) > Color.red(grey[2]));
	}

	@Test
	public void sepiaGivesBrownTone() throws Exception {
		// Every pixel, including white and grey, must come out with red above green above blue.
		for (int p : pixels(Filter.SEPIA.apply(bitmap(3, 2, COLOURS), PhotoType.FILTER_THUMB))) {
			assertTrue(Color.red(p) > Color.green(p) && Color.green(p) > Color.blue(p));
		}
	}

	@Test
	public void posteriseKeepsEightLevels() throws Exception {
		// A one-row ramp of all 256 greys, so posterising must fold 256 distinct inputs into
		// exactly 8 outputs, with both extremes kept.
		int[] ramp = new int[256];
		for (int i = 0; i < 256; i++) ramp[i] = Color.rgb(i, i, i);
		Set<Integer> levels = new HashSet<Integer>();
		for (int p : pixels(Filter.POSTERISE.apply(bitmap(256, 1, ramp), PhotoType.FILTER_PREVIEW))) levels.add(Color.red(p));
		assertEquals(8, levels.size());
		assertTrue(levels.contains(0) && levels.contains(255));
	}

	@Test
	public void rotate90TurnsClockwise() throws Exception {
		Bitmap before = numbered(3, 2);
		// numbered gives every pixel a distinct colour, so each one can be tracked to its new
		// place.
		int topLeft = before.getPixel(0, 0), bottomLeft = before.getPixel(0, 1);
		Bitmap after = new Rotate90Transformation().apply(before, PhotoType.FILTER_PREVIEW);
		assertEquals(2, after.getWidth());
		assertEquals(3, after.getHeight());
		// A clockwise quarter turn makes the 3x2 bitmap 2x3, moves the old top-left to the
		// top-right (1, 0) and moves the old bottom-left to (0, 0).
		assertEquals(topLeft, after.getPixel(1, 0));
		assertEquals(bottomLeft, after.getPixel(0, 0));
		// The EXIF rotation reads the other buffer and turns the same way.
		Bitmap exif = ImageProcessing.rotate(numbered(3, 2), ImageProcessing.RotateAngle.ANGLE_90, PhotoType.FILTER_THUMB);
		// sameAs compares size and every pixel, so the EXIF rotation of a fresh, identical
		// numbered bitmap must match the transformation's result exactly.
		assertTrue(exif.sameAs(after));
	}

	@Test
	public void flipMirrorsLeftToRight() throws Exception {
		Bitmap bitmap = new FlipTransformation().apply(bitmap(3, 1, Color.RED, Color.GREEN, Color.BLUE), PhotoType.FILTER_PREVIEW);
		assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
		assertEquals(Color.GREEN, bitmap.getPixel(1, 0));
		assertEquals(Color.RED, bitmap.getPixel(2, 0));
	}

	@Test
	public void cropKeepsTheChosenFractions() throws Exception {
		Bitmap before = numbered(4, 4);
		int kept = before.getPixel(1, 2);
		// Fractions are left 0.25, top 0.5, right 1 and bottom 1. On 4x4 this keeps columns 1 to 3
		// and rows 2 to 3, a 3x2 result whose (0, 0) was (1, 2).
		Bitmap after = new CropTransformation(0.25f, 0.5f, 1f, 1f).apply(before, PhotoType.FILTER_PREVIEW);
		assertEquals(3, after.getWidth());
		assertEquals(2, after.getHeight());
		assertEquals(kept, after.getPixel(0, 0));
	}

	@Test
	public void emptyImageIsRefusedWithItsStatus() {
		try {
			// A zero-size image must throw, and the status travels in the exception's error code.
			ImageProcessing.setOriginalPixelsIntoNative(new int[0], 0, 0, PhotoType.FILTER_PREVIEW);
			fail();
		} catch (ImageProcessingException e) {
			assertEquals(ImageProcessing.INIT_MEMORY_ERROR, e.getErrorCode());
		}
	}

	@Test
	public void finalSlotIsTransformedThenFilteredInPlaceAndReportsStatus() throws Exception {
		final int slot = PhotoType.FILTER_FINAL.asInt();
		// The slot is released first, so HDR finds nothing loaded and returns INIT_MEMORY_ERROR as
		// its status instead of throwing.
		ImageProcessing.nativeReleaseMemory(slot);
		assertEquals(ImageProcessing.INIT_MEMORY_ERROR, Filter.HDR.applyToFinal());

		ImageProcessing.setOriginalPixelsIntoNative(new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE }, 4, 1, PhotoType.FILTER_FINAL);
		// This crop drops the left half of the 4x1 row in the native slot, keeping blue and white.
		new CropTransformation(0.5f, 0f, 1f, 1f).apply(PhotoType.FILTER_FINAL);
		assertEquals(ImageProcessing.MEMORY_OK, Filter.BLACK_AND_WHITE.applyToFinal());
		// The bitmap is sized from the slot after the crop (2x1), because the copy out fills it
		// pixel for pixel.
		Bitmap result = Bitmap.createBitmap(ImageProcessing.nativeGetWidth(slot), ImageProcessing.nativeGetHeight(slot), Bitmap.Config.ARGB_8888);
		ImageProcessing.setProcessedPixelsFromNative(result, PhotoType.FILTER_FINAL);
		// The slot is released before the assertions, so a failing check does not leave it loaded.
		ImageProcessing.nativeReleaseMemory(slot);
		assertEquals(2, result.getWidth());
		// White stays white under black-and-white, so white at (1, 0) shows that the right half
		// was kept and the filter left it intact.
		assertEquals(Color.WHITE, result.getPixel(1, 0));
	}

	@Test
	public void transformationsTravelInABundleWithoutFileDescriptors() {
		ArrayList<Transformation> list = new ArrayList<Transformation>();
		list.add(new CropTransformation(0.1f, 0.2f, 0.9f, 0.8f));
		list.add(new FlipTransformation());
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("transformations", list);
		// A Bundle that holds only these transformations must report no file descriptors.
		assertFalse(bundle.hasFileDescriptors());

		Parcel parcel = Parcel.obtain();
		// Only the crop is written. The rewind to 0 lets the shared CREATOR read from the start
		// and rebuild the right subclass.
		list.get(0).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		CropTransformation crop = (CropTransformation) Transformation.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// A delta of 0 requires the floats to survive the parcel exactly.
		assertEquals(0.1f, crop.getLeft(), 0f);
		assertEquals(0.8f, crop.getBottom(), 0f);
	}
}
