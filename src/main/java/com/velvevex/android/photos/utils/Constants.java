/*
 * Holds shared keys and codes passed between screens: intent extra names, activity request codes,
 * custom activity result codes, and a few string literals for URL schemes, a file extension and a
 * network name.
 */
package com.velvevex.android.photos.utils;

public class Constants {
    public static final String EXTRA_PHOTO_ROW_INDEX = "rowIndex";

    public static final String STRING_EMPTY = "";

    /**
     * Request codes are distinct values from 0 to 9, so a result handler can tell which launch has
     * returned.
     */
    public static final int REQUEST_CODE_PICK_PLACE = 0;
    public static final int REQUEST_CODE_CONNECT = 1;
    public static final int REQUEST_CODE_TAG_PHOTO = 2;
    public static final int REQUEST_CODE_TAKE_PHOTO = 3;
    public static final int REQUEST_CODE_FILTER_PHOTO = 4;
    public static final int REQUEST_CODE_IMPORT_PHOTOS = 5;
    public static final int REQUEST_CODE_SETTINGS = 6;
    public static final int REQUEST_CODE_PHOTOFLIPPER = 7;
    public static final int REQUEST_CODE_PICK_PROFILE_PHOTO = 8;
    public static final int REQUEST_CODE_TAKE_PROFILE_PHOTO = 9;


    /**
     * Starting at 3 keeps these clear of Android's RESULT_OK (-1) and RESULT_CANCELED (0). They
     * share numbers with the request codes but are compared against the result code, not the
     * request code.
     */
    public static final int RESULT_OK_NEW_SOCIAL_NETWORKS = 3;
    public static final int RESULT_GO_BACK = 4;
    public static final int RESULT_LOGOUT = 5;
    public static final int RESULT_IMPORT_PHOTOS = 6;
    public static final int RESULT_DELETED_PHOTO = 7;
    public static final int RESULT_OK_GOTO_CAMERA_ROLL_NEW_PHOTOS_TAKEN = 8;
    public static final int RESULT_OK_GOTO_CAMERA_ROLL_NO_PHOTOS_TAKEN = 9;

    public static final String STRING_FACEBOOK = "Facebook";
    
    public static final String STRING_HTTPS = "https://";
    public static final String STRING_HTTP = "http://";
    
    public static final String STRING_JPG = "jpg";

    public static final String EXTRA_PHOTO_INDEX = "PhotoIndex";
    public static final String EXTRA_PHOTO_SOURCE = "PhotoSource";
    public static final String EXTRA_FILTER_TYPE = "filterType";
    public static final String EXTRA_ORIGINAL_PATH = "original";
    public static final String EXTRA_FILTERED_PATH = "filtered";
    public static final String EXTRA_DELETED_PATH = "deleted";
    public static final String EXTRA_IMPORT_PATHS = "importPaths";
    
    /**
     * These are qualified with the package name, unlike the short extra keys above, so they are
     * less likely to clash with other applications' actions and extras.
     */
    public static final String EXTRA_START_CAMERA_ROLL = "com.velvevex.android.photos.StartCameraRoll";
    public static final String LIGHTBOX_ACTION_IMAGE_CAPTURE ="com.velvevex.android.photos.LIGHTBOX_ACTION_IMAGE_CAPTURE";
}
