/*
 * Entry screen that, once external storage is mounted, either sends a signed-in user straight to
 * the main screen or shows login and signup buttons over a slideshow of popular photos. All setup
 * happens in onResume, not onCreate, so the storage and login checks run again each time the
 * activity comes back to the foreground. Popular photos come from the application object through a
 * callback. When none arrive, a background thread copies bundled asset photos into the photo
 * cache, feeds them to the slideshow and syncs their metadata into the photo database, and the
 * progress dialog is dismissed on the UI thread through mHandler. The slideshow starts when the
 * window gains focus after mPopularPhotos is set, and stops in onPause.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.beta.slideshow.SlideShowView;
import com.velvevex.android.photos.migration.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginOrRegister extends Activity {

    private static final String TAG = "LoginOrRegister";
    
    /**
     * Menu item ids offset from Menu.FIRST; they are used only when dev features are enabled.
     */
    private static final int MENU_SETTINGS = Menu.FIRST + 0;
    private static final int MENU_DEBUG    = Menu.FIRST + 1;

    /**
     * Request codes for startActivityForResult; the login button uses REQUEST_CODE_LOGIN.
     */
    private static final int REQUEST_CODE_SIGNUP = 0;
    private static final int REQUEST_CODE_CONNECT = 1;
    private static final int REQUEST_CODE_PROFILE = 2;
    private static final int REQUEST_CODE_LOGIN = 3;
    
    /**
     * Suffix that marks thumbnail files among the bundled popular photos; such files are cached
     * but kept out of the slideshow.
     */
    private static final String STRING_THUMB_SUFFIX = "_thm.jpg";

    private LightboxPhotos app;
    
    private Button loginButton;
    private Button signupButton;
    
    private SlideShowView mSlideShowView;
    /**
     * Null until the popular-photos callback runs; onWindowFocusChanged treats null as not ready
     * and does not start the slideshow.
     */
    private ArrayList<Photo> mPopularPhotos;
    /**
     * Created on the UI thread, so runnables posted to it from the default-loading thread run on
     * the UI thread, where the dialog can be dismissed.
     */
    private Handler mHandler = new Handler();
    /**
     * Created only when the login screen is shown; onPause cancels it if it is still showing, so
     * it does not outlive the paused screen.
     */
    private ProgressDialog mDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout and state are set up in onResume, which may instead finish the activity or
        // forward to Main.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Null when the user was already logged in and the slideshow view was never looked up.
        if (mSlideShowView != null) {
            mSlideShowView.stop();
        }
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.cancel();
            }            
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Check to see if external storage is available. If not
        // show a dialog to alert the user that the application cannot
        // continue and then close the application
        String externalStorageState = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED stops here: no layout is set, and the dialog's button
        // closes the activity.
        if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.alert_dialog_storage_not_mounted_title);
            dialog.setMessage(R.string.alert_dialog_storage_not_mounted_message);
            dialog.setNeutralButton(R.string.ok, 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
            dialog.show();
        } else {
            setContentView(R.layout.login_or_register_layout);

            app = (LightboxPhotos) getApplication();
            // Empty strings rather than null, so the length checks below also work when no user is
            // logged in.
            String username = "";
            String accessToken = "";
            
            User user = app.getLoggedInUser();
            if (user != null) {
                username = user.username;
                accessToken = user.accessToken;
            }
                    
            // Both a username and an access token are needed to count as logged in; if either is
            // empty, the login screen is shown instead of Main.
            if (username.length() <= 0 || accessToken.length() <= 0) {
                mDialog = new ProgressDialog(this);
                loginButton = (Button) findViewById(R.id.btn_login);
                loginButton.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        // call login activity
                        Intent intent = new Intent(LoginOrRegister.this, Login.class);
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    }
                });
                
                signupButton = (Button) findViewById(R.id.btn_signup);
                signupButton.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        // call signup activity
                        Intent intent = new Intent(LoginOrRegister.this, Signup.class);
                        startActivity(intent);
                    }
                });
                
                mSlideShowView = (SlideShowView) findViewById(R.id.slideshow_view);
                // The callback fills the slideshow by mapping each photo's large image URL to its
                // cache file name through FileUtil.generateFileName.
                app.getPopularPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
                    @Override
                    public void onPhotosReadyCallback(ArrayList<Photo> photos) {
                        mPopularPhotos = photos;
                        if ((mPopularPhotos != null) && !mPopularPhotos.isEmpty()) {
                            for (Photo photo : mPopularPhotos) {
                                mSlideShowView.addImageSource(
                                    FileUtil.generateFileName(photo.lrgUrl));
                            }
                        } else {
                            // if no popular photos are loaded, fall back on the default set
                            mDialog.setMessage(getString(R.string.dialog_title_loading_photos));
                            mDialog.show();
                            // Loading runs off the UI thread because it copies assets and writes
                            // to the database; its result replaces mPopularPhotos, and the dialog
                            // is dismissed through mHandler.
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    mPopularPhotos = loadDefaultPopularPhotos();
                                    
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            mDialog.dismiss();
                                        }
                                    });
                                }
                            });
                            t.start();
                        }
                    }
                });
            } else {
                startMain();
            }

        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The slideshow starts only after a photo list, possibly empty, has been assigned and the
        // window has focus; losing focus does not stop it here, onPause does.
        if (mPopularPhotos != null) {
            if (hasFocus) {
                mSlideShowView.start();
            }        
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Settings and debug entries are only offered with dev features enabled
        if (LightboxPhotos.ENABLE_DEV_FEATURES) {
            // Both entries start their activity directly from the item listener and return true to
            // mark the click handled.
            MenuItem menuSettings = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
            menuSettings.setIcon(R.drawable.ic_menu_preferences);
            menuSettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(LoginOrRegister.this, Settings.class);
                    startActivity(intent);
                    return true;
                }
            });
            
            MenuItem menuDebug = menu.add(0, MENU_DEBUG, 0, R.string.debug);
            menuDebug.setIcon(R.drawable.ic_menu_debug);
            menuDebug.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(LoginOrRegister.this, Debug.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        // Returning true lets the menu show even when no items were added.
        return true;
    }

    // Copies the bundled popular photos into the cache and loads their metadata
    public ArrayList<Photo> loadDefaultPopularPhotos() {
        // Works in three passes: copy each asset under popular whose name ends in jpg into
        // FileUtil.PHOTO_CACHE_DIRECTORY, adding non-thumbnail copies to the slideshow; read
        // popular/popular.json into a string; parse its photos array and upsert each photo into
        // app.photoDB. Each pass catches its own exception, so a failure gives a partial or empty
        // list instead of an exception.
        ArrayList<Photo> photos = new ArrayList<Photo>();
        
        AssetManager assetManager = getAssets();
        try {
            String[] photoFiles = assetManager.list("popular");
            for (String photoFile : photoFiles) {
                // Only names ending in jpg pass, so both "a.jpg" and "a_thm.jpg" are copied, while
                // popular.json is skipped.
                if (photoFile.endsWith("jpg")) {
                    String pathname = FileUtil.PHOTO_CACHE_DIRECTORY + photoFile;
                    boolean success = 
                        FileUtil.saveAssetToFile(assetManager, "popular/" + photoFile, pathname);
                    if (success) {
                        // Thumbnails are written to the cache but never shown, so "x_thm.jpg" ends
                        // up on disk with no slideshow entry.
                        if (!pathname.endsWith(STRING_THUMB_SUFFIX)) {
                            mSlideShowView.addImageSource(pathname);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // If reading fails, json stays empty, new JSONObject below throws JSONException, and the
        // method returns an empty list.
        String json = "";
        try {
            InputStream is = assetManager.open("popular/popular.json");
            Writer writer = new StringWriter();
            // Reads in 1024-char chunks and writes only n chars each time, so a short final read
            // adds no stale buffer content.
            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // The finally block closes the stream even when reading or decoding throws; the
                // IOException still reaches the outer catch.
                is.close();
            }
            json = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }      

        try {
            JSONObject jObject = new JSONObject(json);
            // optJSONArray returns null when "photos" is missing or is not an array, which gives
            // an empty result instead of an exception.
            JSONArray jArray = jObject.optJSONArray("photos");
            if (jArray != null) {
                // Generate a list of photos, updating existing database rows
                // and inserting the ones not yet stored.
                int length = jArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jPhoto = (JSONObject) jArray.get(i);
                    Photo photo = new Photo(jPhoto, 4);
                    photo.username = "";
                    try {
                        // A lookup that throws SQLException is treated as "no row yet" and routes
                        // the photo to insertPhoto; a found row keeps its rowIndex and is
                        // overwritten with the new data.
                        Photo dbPhoto = app.photoDB.getPhotoById(photo.id);
                        photo.rowIndex = dbPhoto.rowIndex;
                        app.photoDB.updatePhoto(photo.rowIndex, photo);
                    } catch (SQLException e) {
                        // Not in the db yet, insert the photo instead
                        app.photoDB.insertPhoto(photo);    
                    }
                    // Added whether the photo was updated or inserted.
                    photos.add(photo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
              
        return photos;
    }

    /**
     * Passes the StartCameraRoll flag from the launching intent on to Main, defaulting to false,
     * then finishes so Back from Main does not return here.
     */
    private void startMain() {
        Intent startingIntent = getIntent();
        
        Intent intent = new Intent(LoginOrRegister.this, Main.class);
        boolean startCameraRoll = 
            startingIntent.getBooleanExtra(
                "com.velvevex.android.photos.StartCameraRoll", false);
        intent.putExtra("com.velvevex.android.photos.StartCameraRoll", startCameraRoll);
        startActivity(intent);
        finish();
    }
    
}
