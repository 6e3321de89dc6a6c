/*
 * Maps each numeric filter code to a display-name string resource and a PhotoFilter instance, and
 * forwards image work to that instance. Codes enter through fromInt, which JSON deserialization
 * also uses, and leave through asInt; apply and applyToFinal only delegate, so the filtering
 * itself happens in the PhotoFilter subclasses.
 */
package com.velvevex.android.photos.imageprocessing;

import android.graphics.Bitmap;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.imageprocessing.filters.Ansel;
import com.velvevex.android.photos.imageprocessing.filters.BlackAndWhite;
import com.velvevex.android.photos.imageprocessing.filters.Cyano;
import com.velvevex.android.photos.imageprocessing.filters.Dotty;
import com.velvevex.android.photos.imageprocessing.filters.EightBit;
import com.velvevex.android.photos.imageprocessing.filters.FishEye;
import com.velvevex.android.photos.imageprocessing.filters.Georgia;
import com.velvevex.android.photos.imageprocessing.filters.HDR;
import com.velvevex.android.photos.imageprocessing.filters.Instafix;
import com.velvevex.android.photos.imageprocessing.filters.Lomo;
import com.velvevex.android.photos.imageprocessing.filters.Original;
import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter;
import com.velvevex.android.photos.imageprocessing.filters.PhotoFilter.PhotoType;
import com.velvevex.android.photos.imageprocessing.filters.Portia;
import com.velvevex.android.photos.imageprocessing.filters.Posterise;
import com.velvevex.android.photos.imageprocessing.filters.RedScale;
import com.velvevex.android.photos.imageprocessing.filters.Retro;
import com.velvevex.android.photos.imageprocessing.filters.Sahara;
import com.velvevex.android.photos.imageprocessing.filters.Sepia;
import com.velvevex.android.photos.imageprocessing.filters.Testino;
import com.velvevex.android.photos.imageprocessing.filters.Warhol;
import com.velvevex.android.photos.imageprocessing.filters.XPro;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * JSON values for a Filter are read by FilterDeserializer, which converts a number through
 * fromInt, so an unrecognised number becomes UNKNOWN rather than an error.
 */
@JsonDeserialize(using=FilterDeserializer.class)
public enum Filter {
	/**
	 * UNKNOWN carries -1, the fallback of fromInt, and uses the same Original filter type as NONE,
	 * so an unrecognised code is applied like no filter.
	 */
	UNKNOWN(-1, R.string.filter_unknown, new Original()),
	NONE(0, R.string.filter_original, new Original()),
	INSTAFIX(1, R.string.filter_instafix, new Instafix()),
	BLACK_AND_WHITE(2, R.string.filter_black_and_white, new BlackAndWhite()),
	SEPIA(3, R.string.filter_sepia, new Sepia()),
	CYANO(4, R.string.filter_cyano, new Cyano()),
	RETRO(5, R.string.filter_retro, new Retro()),
	LOMO(6, R.string.filter_lomo, new Lomo()),
	REDSCALE(7, R.string.filter_redscale, new RedScale()),
	XPRO(8, R.string.filter_xpro, new XPro()),
	FISHEYE(9, R.string.filter_fisheye, new FishEye()),
	PORTIA(10, R.string.filter_portia, new Portia()),
	DOTTY(11, R.string.filter_dotty, new Dotty()),
	EIGHT_BIT(12, R.string.filter_8_bit, new EightBit()),
	ANSEL(13, R.string.filter_ansel, new Ansel()),
	TESTINO(14, R.string.filter_testino, new Testino()),
	/**
	 * HDR is 16 and WARHOL 15, out of declaration order; fromInt matches on the stored value, so
	 * lookup is unaffected, but ordinal() and values() order do not follow these numbers.
	 */
	HDR(16, R.string.filter_hdr, new HDR()),
	WARHOL(15, R.string.filter_warhol, new Warhol()),
	POSTERISE(17, R.string.filter_posterise, new Posterise()),
	GEORGIA(18, R.string.filter_georgia, new Georgia()),
	SAHARA(19, R.string.filter_sahara, new Sahara());
	
	@SuppressWarnings("unused")
	private static final String TAG = "Filter";
	
	/**
	 * Numeric code separate from ordinal(); fromInt returns the first constant whose code matches,
	 * so codes must stay unique.
	 */
	private int mValue;
	private int mNameResId;
	private PhotoFilter mPhotoFilter;
	
	
	private Filter(int val, int nameResId, PhotoFilter photoFilter) {
		mValue = val;
		mNameResId = nameResId;
		mPhotoFilter = photoFilter;
	}

	public int getNameResId() {
		return mNameResId;
	}
	
	public int asInt() {
		return mValue;
	}
	
	/**
	 * Linear scan over values(); fromInt(7) returns REDSCALE, while fromInt(20) or fromInt(-5)
	 * returns UNKNOWN, never null.
	 */
	public static Filter fromInt(int val) {
		for (Filter e : Filter.values()) {
			if(e.asInt() == val) return e;
		}
		return UNKNOWN;
	}
	
	/**
	 * Passes the bitmap and photo type straight to this constant's PhotoFilter and returns its
	 * result unchanged.
	 */
	public Bitmap apply(Bitmap inPlaceBitmap, PhotoType photoType) throws ImageProcessingException {
		return mPhotoFilter.apply(inPlaceBitmap, photoType);
	}

	public int applyToFinal() throws ImageProcessingException {
		return mPhotoFilter.applyToFinal();
	}
}
