/*
 * Keeps the signed-in account and the app's per-device settings in the application's default
 * SharedPreferences. Every getter reads its value fresh from that store. Every setter opens a new
 * Editor and commits it synchronously. Login, logout and the settings all share this one store, so
 * logout removes only the three account keys. Login operations are built from one of three
 * strategies. Nothing here stores a login's result: set is what writes the token, name and id that
 * isLoggedIn checks. Social-network credentials are read and cleared through CredentialsManager.
 */
package com.velvevex.android.photos.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.strategy.EmailLoginStrategy;
import com.velvevex.android.photos.login.strategy.FacebookLoginStrategy;
import com.velvevex.android.photos.login.strategy.LoginStrategy;
import com.velvevex.android.photos.login.strategy.TokenBasedLoginStrategy;
import com.velvevex.android.photos.model.LightboxCredentials;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.credentials.BaseCredential;
import com.velvevex.android.photos.model.credentials.CredentialsManager;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.model.credentials.FlickrCredential;
import com.velvevex.android.photos.model.credentials.FoursquareCredential;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.model.credentials.TumblrCredential;
import com.velvevex.android.photos.model.credentials.TwitterCredential;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.TabButton;

/**
 * Static-only holder; the private constructor throws, so even a reflective instantiation fails
 * instead of producing a useless instance.
 */
public class CurrentUser {
    private static final String TAG = "CurrentUser";

    /**
     * Preference keys; changing any of these strings orphans values already stored on installed
     * devices under the old key.
     */
    private static String PREF_ACCESS_TOKEN_KEY = "user_access_token";
    private static String PREF_USERNAME_KEY = "user_username";
    private static String PREF_USER_ID_KEY = "user_userid";
    private static String PREF_STICKY_GEO_TAG = "PrefsStickyGeoTag";
    private static String PREF_STICKY_ALBUM = "PrefsStickyAlbum";
    private static String PREF_RATING_ASKED_FOR = "PrefsRatingsAskedFor";
    private static String PREF_NUM_PHOTOS_TAKEN = "PrefsNumPhotosTaken";
    private static String PREF_NUM_APP_STARTS = "PrefsNumAppStarts";
    private static String PREF_TABS_SUFFIX = "tabs_";
    private static String PREF_UPGRADE_FROM_V1_TO_V2 = "PrefsUpgradeFromV1ToV2";
    private static String PREF_POST_TO_PREFIX = "PostTo";
    private static String PREF_UPLOAD_ONLY_ON_WIFI = "upload_via_wifi_only";

    /**
     * The username fills the first host label in both formats; the display form leaves out the
     * scheme for showing to people, the other is the openable address.
     */
    private static String DISPLAY_WALL_URL_FORMAT = "%s.photowall.example";
    private static String WALL_URL_FORMAT = "http://%s.photowall.example";

    private static String PREF_LAST_RUNNING_VERSION_KEY = "LastRunningVersion";

    private CurrentUser() {
        throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
    }

    /**
     * Builds a User from the stored id and username only, without the access token; when nobody is
     * logged in both fields are empty strings rather than null.
     */
    public static User get() {
        User currentUser = new User();
        currentUser.setId(getUserId());
        currentUser.setUsername(getUserName());

        return currentUser;
    }

    /**
     * Writes token, username and id in a single commit, so this write never leaves one account's
     * id beside another's token. A null value removes its key, so a null id or token leaves
     * isLoggedIn false. Tracking is refreshed only after the commit has been applied.
     */
    public static void set(User user) {
        Editor editor = getSharedPreferencesEditor();
        editor.putString(PREF_ACCESS_TOKEN_KEY, user.getAccessToken());
        editor.putString(PREF_USERNAME_KEY, user.getUsername());
        editor.putString(PREF_USER_ID_KEY, user.getId());
        editor.commit();
        TrackHelper.setLoggedInState();
    }

    /**
     * The strategy's API request is built inside the LoginOperation constructor, so the operation
     * captures the token exactly as passed now.
     */
    public static Operation<LightboxCredentials> createLoginOperation(String accessToken) {
        LoginStrategy strategy =
                new TokenBasedLoginStrategy(accessToken);

        return new LoginOperation(strategy);
    }

    /**
     * Same as the token variant, but the request is built from email credentials at construction
     * time.
     */
    public static Operation<LightboxCredentials> createLoginOperation(String username,
            String password) {
        LoginStrategy strategy =
                new EmailLoginStrategy(username, password);

        return new LoginOperation(strategy);
    }

    /**
     * Same as the other variants, with the request built from the given Facebook credential.
     */
    public static Operation<LightboxCredentials> createLoginOperation(
            FacebookCredential credential) {
        LoginStrategy strategy =
                new FacebookLoginStrategy(credential);

        return new LoginOperation(strategy);
    }

    /**
     * Logout the user.
     * There are 2 things that are done here:
     *  - all lightbox specific information is erased from sharedPreferences;
     *  - all social network credentials are erased.
     */
    public static void logout() {
        // Social credentials are cleared first; if that call throws, the account keys below are
        // never removed and the user still counts as logged in.
        CredentialsManager.clearAllCredentials();

        // Only the three account keys go; sticky choices, tab state, counters, camera app, client
        // id and secret all survive logout.
        Editor editor = getSharedPreferencesEditor();
        editor.remove(PREF_USERNAME_KEY);
        editor.remove(PREF_ACCESS_TOKEN_KEY);
        editor.remove(PREF_USER_ID_KEY);
        editor.commit();
        TrackHelper.setLoggedInState();
    }

    /**
     * Needs both a stored token and a non-empty id; the username is not checked. getUserId falls
     * back to an empty string, so equals is called on a real string even when no id is stored.
     */
    public static boolean isLoggedIn() {
        return getAccessToken() != null && !getUserId().equals("");
    }

    /**
     * Unlike the other account getters, this returns null rather than an empty string when nothing
     * is stored, which is what isLoggedIn relies on.
     */
    public static String getAccessToken() {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                    .getGlobalApplicationContext());
        return prefs.getString(PREF_ACCESS_TOKEN_KEY, null);
    }

    /**
     * Falls back to an empty string, which the photo wall URL builders then insert as-is.
     */
    public static String getUserName() {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                    .getGlobalApplicationContext());
        return prefs.getString(PREF_USERNAME_KEY, "");
    }

    public static String getUserId() {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                    .getGlobalApplicationContext());
        return prefs.getString(PREF_USER_ID_KEY, "");
    }

    /**
     * Client id and secret are stored apart from the account keys and are not touched by logout;
     * both getters return an empty string until they are set.
     */
    private static String PREF_CLIENT_ID_KEY = "client_id";
    private static String PREF_CLIENT_SECRET_KEY = "client_secret";
    public static String getClientId() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.getString(PREF_CLIENT_ID_KEY, "");
    }

    public static String getClientSecret() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.getString(PREF_CLIENT_SECRET_KEY, "");
    }

    /**
     * Returns commit's result: true only once the value has been written to storage.
     */
    public static boolean setClientId(String clientId) {
        Editor editor = getSharedPreferencesEditor();
        editor.putString(PREF_CLIENT_ID_KEY, clientId);
        return editor.commit();
    }

    public static boolean setClientSecret(String clientSecret) {
        Editor editor = getSharedPreferencesEditor();
        editor.putString(PREF_CLIENT_SECRET_KEY, clientSecret);
        return editor.commit();
    }

    /**
     * Returns -1 when no version has been recorded yet, which is what a first launch sees.
     */
    public static int getLastRunningVersion() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.getInt(PREF_LAST_RUNNING_VERSION_KEY, -1);
    }

    /**
     * Stores the current version code, so comparing with getLastRunningVersion before calling this
     * lets a launch see which version ran before it.
     */
    public static boolean setLastRunningVersion() {
        Editor editor = getSharedPreferencesEditor();
        editor.putInt(PREF_LAST_RUNNING_VERSION_KEY, AndroidUtils.getVersionCode());
        return editor.commit();
    }

    /**
     * With username u1 the result is the scheme followed by u1 and the wall domain; an empty
     * username yields a host that starts with a dot.
     */
    public static String getPublicPhotoWallUrl() {
        return String.format(WALL_URL_FORMAT, getUserName());
    }

    public static String getDisplayPublicPhotoWallUrl() {
        return String.format(DISPLAY_WALL_URL_FORMAT, getUserName());
    }

    /**
     * For a network whose getName returns N the key is PostTo followed by N, so renaming a network
     * loses its stored choice.
     */
    private static String getStickyPostToKey(SocialNetwork network) {
        return PREF_POST_TO_PREFIX + network.getName();
    }

    /**
     * Networks that were never set read as not selected.
     */
    public static boolean getStickyPostTo(SocialNetwork network) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.getBoolean(getStickyPostToKey(network), false);
    }

    public static void setStickyPostTo(SocialNetwork network, boolean shouldPostTo) {
        DebugLog.d(TAG, "Setting sticky post for key %s", getStickyPostToKey(network));
        Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(getStickyPostToKey(network), shouldPostTo);
        editor.commit();
    }

    /**
     * Geo tagging reads as on until the user has stored false.
     */
    public static boolean getStickyGeoTag() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.getBoolean(PREF_STICKY_GEO_TAG, true);
    }

    public static void setStickyGeoTag(boolean isChecked) {
        DebugLog.d(TAG, "Setting stick geo tag to %b", isChecked);
        Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(PREF_STICKY_GEO_TAG, isChecked);
        editor.commit();
    }

    /**
     * A null albumId removes the key, which sends getStickyAlbum back to its login-dependent
     * default.
     */
    public static void setStickyAlbum(String albumId) {
        DebugLog.d(TAG, "Setting stick album to %s", albumId);
        Editor editor = getSharedPreferencesEditor();
        editor.putString(PREF_STICKY_ALBUM, albumId);
        editor.commit();
    }

    public static String getStickyAlbum() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        // The default is chosen at read time: with no stored album, a logged-in user gets public
        // and a logged-out user gets private. A stored value wins in either state.
        return prefs.getString(PREF_STICKY_ALBUM, isLoggedIn() ? "public" : "private");
    }

    // Check whether the user's connected to a site or not
    public static boolean isConnectedTo(SocialNetwork site) {
        // Connected means a credential exists and its source id is non-empty; a credential whose
        // source id is null or empty counts as not connected.
        BaseCredential userCredential =
                CredentialsManager.getCredentialsFromSharedPreferences(site);
        return userCredential != null && userCredential.getSourceId() != null
                && userCredential.getSourceId().length() > 0;
    }

    // TWITTER
    public static TwitterCredential getTwitter() {
        // The return type is inferred from the assignment, so the network constant must match the
        // credential class; a mismatch only fails at runtime with a ClassCastException.
        return CredentialsManager.getCredentialsFromSharedPreferences(SocialNetwork.TWITTER);
    }

    // FACEBOOK
    public static FacebookCredential getFacebook() {
        return CredentialsManager.getCredentialsFromSharedPreferences(SocialNetwork.FACEBOOK);
    }

    /**
     * Returns null for a missing credential instead of throwing, so both Facebook token getters
     * can pass lookups straight through.
     */
    private static String getTokenHelper(FacebookCredential credential) {
        String facebookToken = null;
        if (credential != null) {
            facebookToken = credential.getToken();
        }
        return facebookToken;
    }

    public static String getFacebookToken() {
        FacebookCredential credential = getFacebook();
        return getTokenHelper(credential);
    }

    /**
     * Prefers the basic-permissions credential's token and falls back to the main Facebook token;
     * the result is null only when neither source has one.
     */
    public static String getFacebookBasicPermissionsToken() {
        FacebookCredential creds = CredentialsManager.getFacebookBasicPermissions();
        String token = getTokenHelper(creds);

        if (token == null) {
            token = getFacebookToken();
        }

        return token;
    }

    /**
     * True when either source has a token, so a main Facebook login alone satisfies it.
     */
    public static boolean hasFacebookBasicPermissions() {
        return getFacebookBasicPermissionsToken() != null;
    }

    // FLICKR
    public static FlickrCredential getFlickr() {
        return CredentialsManager.getCredentialsFromSharedPreferences(SocialNetwork.FLICKR);
    }

    // TUMBLR
    public static TumblrCredential getTumblr() {
        return CredentialsManager.getCredentialsFromSharedPreferences(SocialNetwork.TUMBLR);
    }

    // FOURSQUARE
    public static FoursquareCredential getFoursquare() {
        return CredentialsManager.getCredentialsFromSharedPreferences(SocialNetwork.FOURSQUARE);
    }

    // TABS
    public static boolean hasTab(TabButton.Type type) {
        // Non-removable tabs always report present without reading preferences, so toggleTab on
        // such a tab writes false under a key this method then ignores.
        if (!type.isRemovable()) {
            return true;
        }

        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        // Removable tabs stay hidden until toggled on; the key is tabs_ followed by the type's
        // toString.
        return prefs.getBoolean(PREF_TABS_SUFFIX + type.toString(), false);
    }

    /**
     * Flips the effective state: the first call on a removable tab stores true, the second stores
     * false.
     */
    public static void toggleTab(TabButton.Type type) {
        boolean hasTab = hasTab(type);
        Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(PREF_TABS_SUFFIX + type.toString(), !hasTab);
        editor.commit();
    }

    /**
     * Read-modify-write from a default of 0, so the first call ever stores 1.
     */
    public static void incrementNumPhotosTaken() {
        int numPhotosTaken = getNumPhotosTaken() + 1;
        Editor editor = getSharedPreferencesEditor();
        editor.putInt(PREF_NUM_PHOTOS_TAKEN, numPhotosTaken);
        editor.commit();
    }

    public static int getNumPhotosTaken() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.getInt(PREF_NUM_PHOTOS_TAKEN, 0);
    }

    public static void incrementNumAppStarts() {
        int numAppStarts = getNumAppStarts() + 1;
        Editor editor = getSharedPreferencesEditor();
        editor.putInt(PREF_NUM_APP_STARTS, numAppStarts);
        editor.commit();
    }

    /**
     * Private; read only by incrementNumAppStarts and the rating check.
     */
    private static int getNumAppStarts() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.getInt(PREF_NUM_APP_STARTS, 0);
    }

    // MARKET RATINGS
    public static boolean shouldBeAskedForMarketRating() {
        // Once setMarketRatingAskedFor has run this stays false. Otherwise it needs 5 or more
        // photos or more than 10 starts. For example, 4 photos and 10 starts gives false, while a
        // fifth photo or an eleventh start gives true.
        return !wasAskedForMarketRating() && (getNumPhotosTaken() >= 5 || getNumAppStarts() > 10);
    }

    /**
     * Nothing in this class clears the flag, including logout, so the prompt is asked for at most
     * once per install's preferences.
     */
    public static void setMarketRatingAskedFor() {
        DebugLog.d(TAG, "Market rating has been asked for. Won't ask again.");

        Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(PREF_RATING_ASKED_FOR, true);
        editor.commit();
    }

    private static boolean wasAskedForMarketRating() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.getBoolean(PREF_RATING_ASKED_FOR, false);
    }

    // UPLOAD
    public static boolean shouldUploadOnWifiOnly() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());

        // Defaults to false: uploads may use any connection until the key holds true.
        return prefs.getBoolean(PREF_UPLOAD_ONLY_ON_WIFI, false);
    }

    // V1 to V2 MIGRATION
    public static boolean isMigrationFromV1Performed() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        // Tests whether the key exists, not its value, so any stored boolean counts as performed.
        return prefs.contains(PREF_UPGRADE_FROM_V1_TO_V2);
    }

    public static boolean setMigrationFromV1Performed() {
        Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(PREF_UPGRADE_FROM_V1_TO_V2, true);
        return editor.commit();
    }

    // DEFAULT CAMERA APP
    private static final String PREFS_DEFAULT_CAMERA_APP_PACKAGE_NAME =
            "defaultCameraAppPackageName";
    private static final String PREFS_DEFAULT_CAMERA_APP_ACTIVITY_NAME =
            "defaultCameraAppActivityName";

    public static String getDefaultCameraAppPackageName() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        // An empty string means no default camera app is chosen; clearing writes empty strings
        // instead of removing keys, and both read back the same.
        return prefs.getString(PREFS_DEFAULT_CAMERA_APP_PACKAGE_NAME, "");
    }

    public static String getDefaultCameraAppActivityName() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.getString(PREFS_DEFAULT_CAMERA_APP_ACTIVITY_NAME, "");
    }

    /**
     * Both names are reset in one commit so the package and activity never disagree after this
     * call.
     */
    public static void clearDefaultCameraApp() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        Editor editor = prefs.edit();
        editor.putString(PREFS_DEFAULT_CAMERA_APP_PACKAGE_NAME, "");
        editor.putString(PREFS_DEFAULT_CAMERA_APP_ACTIVITY_NAME, "");
        editor.commit();
    }

    /**
     * Both names are committed together; a null argument removes that key, which then reads back
     * as an empty string.
     */
    public static void setDefaultCameraApp(String packageName, String activityName) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        Editor editor = prefs.edit();
        editor.putString(PREFS_DEFAULT_CAMERA_APP_PACKAGE_NAME, packageName);
        editor.putString(PREFS_DEFAULT_CAMERA_APP_ACTIVITY_NAME, activityName);
        editor.commit();
    }

    private static final String PREFS_ORIGINAL_PHOTOS_KEY = "save_originals";

    public static boolean shouldSaveOriginalPhotos() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        // Originals are saved unless false has been stored.
        return prefs.getBoolean(PREFS_ORIGINAL_PHOTOS_KEY, true);
    }

    private static String PREF_NOTIFICATIONS_ENABLED = "PrefsNotificationsEnabled";

    public static boolean areNotificationsEnabled() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        // Notifications read as enabled until false is stored; the setter returns the commit
        // result.
        return prefs.getBoolean(PREF_NOTIFICATIONS_ENABLED, true);
    }

    public static boolean setNotificationEnabled(boolean enabled) {
        Editor editor = getSharedPreferencesEditor();
        editor.putBoolean(PREF_NOTIFICATIONS_ENABLED, enabled);
        return editor.commit();
    }

    /**
     * Each call returns a fresh Editor whose changes apply only when the caller commits. Commit
     * writes synchronously, so every setter here does disk I/O on the calling thread.
     */
    private static Editor getSharedPreferencesEditor() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication
                        .getGlobalApplicationContext());
        return prefs.edit();
    }

    /**
     * Builds but does not show the dialog, so the caller must call show. Login sits on the
     * positive button and signup on the negative, both started from the given activity. Being
     * cancelable, the dialog can be dismissed without starting either.
     */
    public static AlertDialog createNotLoggedInDialog(final Activity activity) {
        Builder builder = new Builder(activity);
        builder.setCancelable(true)
            .setMessage(R.string.not_logged_in_dialog_message)
            .setPositiveButton(R.string.login,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = IntentUtils.buildLoginIntent(activity);
                        activity.startActivity(intent);
                    }

                })
                .setNegativeButton(R.string.signup,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = IntentUtils.buildSignupIntent(activity);
                            activity.startActivity(intent);
                        }

                });

        return builder.create();
    }

}
