/*
 * Runs a full-screen camera screen that shows a live preview, takes a photo and writes its JPEG
 * bytes to a chosen path, then acts on it according to how the activity was started. onResume
 * reads the Intent action to pick an IntentMode and save path, opens a camera through a
 * CustomCamera wrapper chosen by platform level and device, and sets up flash and orientation
 * tracking. A shot goes from shoot or onKeyDown to mPictureCallback, and then on a background
 * thread to doAttach. doAttach either opens the Filter activity (single shot) or adds a resized
 * copy to the app's photo database (multi shot). mParameters is shared state edited by the flash
 * and orientation code but only pushed to the hardware at shoot time. onPause releases the camera
 * and saves the facing and flash preferences.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;

import com.velvevex.android.bitmapprovider.BitmapProvider;
import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.migration.FileUtil;
import com.velvevex.android.photos.beta.util.MyLocation;
import com.velvevex.android.photos.cameras.CustomCamera;
import com.velvevex.android.photos.cameras.GingerbreadCamera;
import com.velvevex.android.photos.cameras.LGOptimus2XCamera;
import com.velvevex.android.photos.cameras.PreGingerbreadGenericCamera;
import com.velvevex.android.photos.utils.CameraUtils;
import com.velvevex.android.photos.views.CameraPreview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements both listener interfaces so every control button reports to this class; onTouch
 * returns false, so touches never stop clicks from reaching onClick.
 */
public class TakePhoto extends Activity implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "TakePhoto";	

    /**
     * One static decoder per class load, used only by sendToCameraRoll to decode a downscaled copy
     * of each multi-shot photo.
     */
    private static BitmapProvider sBitmapProvider = BitmapProvider.getIntance();
    
    //Shoot button
    private ImageButton mShootButton;
    /**
     * True from the start of a shot until the picture is saved or fails; onClick ignores every
     * button while it is set.
     */
    private boolean mIsShooting;
    
    //Camera type button
    private ImageButton mCameraTypeButton;
    
    //Flash button
    private ImageButton mFlashButton;
    /**
     * The device's flash modes limited to auto, on and off, kept in the device's order; initFlash
     * rebuilds it and getNextFlashMode cycles through it.
     */
    private List<String> mFlashModes;

    //Photo attach button
    private ImageButton mCameraRollButton;
    
    //Camera
	private CustomCamera mCustomCamera; 
    /**
     * Null whenever no camera is open; onPause releases it and sets it back to null.
     */
    Camera mCamera;
    /**
     * A working copy of the camera settings. Flash and rotation changes land here and only reach
     * the hardware when shoot or onKeyDown calls setParameters.
     */
    private Camera.Parameters mParameters;
    
    //prefs
    private static final String PREFERENCES_CAMERA = "cameraActivityPreferences";
    private static final String PREFERENCE_FLASH = "flashPref";
    private static final String PREFERENCE_CAMERA_TYPE = "cameraTypePref";

    /**
     * Holds a Camera.CameraInfo facing constant; it is loaded from preferences with back-facing as
     * the default and saved again in onPause.
     */
    private int mCurrentCameraType;
    private String mCurrentFlashMode;

  //flash
    private static final String FLASH_AUTO = "auto";
    private static final String FLASH_ON = "on";
    private static final String FLASH_OFF = "off";
        
    //VALUES THAT KEEP CHANGING 
    private CameraPreview mPreview;
    /**
     * Null whenever no listener is enabled, so onPause and initOrientationListener can tell
     * whether there is one to disable.
     */
    private OrientationEventListener mOrientationListener = null;
    
    /**
     * Cleared once Filter returns a result other than cancel; the camera roll button uses it to
     * pick its result code when started from the photos app.
     */
    private boolean mNoPhotosTaken = true;
    
    private LightboxPhotos mApplication = null;

    //Take a Photo listeners
    Camera.PictureCallback mPictureCallback = new Camera.PictureCallback()
  	{
  		@Override
  		public void onPictureTaken(final byte[] imageData, Camera camera)
  		{
  			// Undoes the system-stream mute set when the shot started.
  			mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
  			if (imageData != null)
  			{
  				// The file write runs off this thread; doAttach posts the shoot-button re-enable
  				// back to the UI itself.
  				Thread thread = new Thread(new Runnable() {
  					@Override
  					public void run() {
  						doAttach(imageData);
  					}
  				});
  				thread.start();
  				// The preview stops after a picture is taken, so it is restarted here to bring the
  				// viewfinder back while the bytes are saved.
  				mPreview.setCamera(mCamera);
  		    	mCamera.startPreview();
  			}
  			else {
  				// With no image data there is nothing to save, so the shot ends at once.
  				mShootButton.setEnabled(true);
  				mIsShooting = false;
  			}
  		}
  	};

    /**
     * Passed to takePicture but takes no action.
     */
    Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback()
    {
        @Override
        public void onShutter()
        {
        }          
    };        
  	
      	
  	//Shoot modes
  	private static final String SHOOT_MODE_SINGLESHOT = "singleShot";
  	private static final String SHOOT_MODE_MULTISHOT = "multiShot";

  	private ImageButton mShootModeButton;
  	/**
  	 * Only ever assigned one of the two constants above and compared against them with ==.
  	 */
  	private String mShootMode = SHOOT_MODE_SINGLESHOT;
  	
  	/**
  	 * Used as a file system path through new File(...), not parsed as a URI; it is reset after
  	 * each multi-shot save so the next shot gets a fresh file.
  	 */
  	private String mSaveUri;
  	
  	/**
  	 * Set in onResume from the Intent action; decides where doAttach writes and what
  	 * onActivityResult returns to the caller.
  	 */
  	private enum IntentMode {FromLauncher, FromPhotosApp, FromExternalIntentWithoutPath, FromExternalIntentWithPath }
  	private IntentMode mIntentMode = IntentMode.FromLauncher; //should start with launcher as default
  	
  	private static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

  	/**
  	 * Directory that storeImage writes a gallery copy into before adding it to the media store.
  	 */
  	private static final String CAMERA_IMAGE_BUCKET_NAME =
          Environment.getExternalStorageDirectory().toString()
          + "/DCIM/Camera";

  	private AudioManager mAudioManager;
  	private ContentResolver mContentResolver;
  	
  	/**
  	 * Created along with the activity on the UI thread, so runnables posted to it run on the main
  	 * looper.
  	 */
  	private Handler mHandler = new Handler();
  	
  	/**
  	 * A user who is not logged in is sent to LoginOrRegister. The views are never set up in that
  	 * case, and because finish is called from onCreate, onResume and onPause (which use them) are
  	 * not reached.
  	 */
  	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
  		super.onCreate(savedInstanceState);
  		
  		mApplication = (LightboxPhotos) getApplication();
  		
  		if (!mApplication.isUserLoggedIn())
  		{
  			Intent i = new Intent (getApplicationContext(), LoginOrRegister.class);
  			startActivity(i);
  			finish();
  		}
  		else
  		{
  			setContentView(R.layout.take_photo_layout);
  			
  			mPreview = (CameraPreview) findViewById(R.id.surface_camera);
  			
  			mShootButton = (ImageButton) findViewById(R.id.btn_shoot);
    		mShootButton.setOnClickListener(this);
    		mShootButton.setOnTouchListener(this);
    		
    		mCameraTypeButton = (ImageButton) findViewById(R.id.btn_camera_type);
    		mCameraTypeButton.setOnClickListener(this);
    		mCameraTypeButton.setOnTouchListener(this);
    		
    		mFlashButton = (ImageButton) findViewById(R.id.btn_flash);
    		mFlashButton.setOnClickListener(this);
    		mFlashButton.setOnTouchListener(this);
    		
    		mShootModeButton = (ImageButton) findViewById(R.id.btn_shoot_mode);
    		mShootModeButton.setOnClickListener(this);
    		mShootModeButton.setOnTouchListener(this);
    		
    		mCameraRollButton = (ImageButton) findViewById(R.id.btn_camera_roll);
    		mCameraRollButton.setOnClickListener(this);
    		
    		// Must come after mCameraTypeButton is found, because loading the facing preference
    		// also sets that button's icon.
    		loadCameraPrefs();
    		
    		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    		mContentResolver = getContentResolver();
  		}
  		
    }
  	
  	
  	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  	{
  		// Request code 4 matches the one startFilterActivity uses, so only results from Filter are
  		// handled here.
  		if (requestCode == 4)
  		{
  			if(resultCode != RESULT_CANCELED)
  			{
  				mNoPhotosTaken = false;
  				setResult(resultCode);
  				
  				/**
  				* 	This is the case where the user calls the external Intent and we want to return inline data rather than a file
  				*  	This is the case where we must return an Intent back to the caller object
  		  		*/
  				if (mIntentMode == IntentMode.FromExternalIntentWithoutPath)
  				{
  					// In this mode doAttach wrote the shot to getTempJpegPath, so mSaveUri points
  					// at that temporary file and its whole content is read back into memory.
  					File file = new File(mSaveUri);
  					byte[] imageData = new byte[(int) file.length()];
  		  			FileInputStream is = null;
  		  			
  					try {
  						is = new FileInputStream(file);
  						is.read(imageData);
  					} catch (FileNotFoundException e) {
  						e.printStackTrace();
  					} catch (IOException e) {
  						e.printStackTrace();
  					} finally {
  						CameraUtils.closeSilently(is);
  					}
  		  			
  		  			// The temporary file has already been read above, so createCaptureBitmap may
  		  			// overwrite and delete it when it reads the EXIF orientation.
  		  			Bitmap bitmap = createCaptureBitmap(imageData);
  		  			// Also saves the bytes under DCIM/Camera and registers them in the media
  		  			// store, with no location.
  		  			storeImage(imageData, null);
	  				setResult(RESULT_OK, new Intent(INLINE_DATA).putExtra("data", bitmap));
  					finish();
  				}
  				/**
  				* 	This is the case where the caller specifies the file name and we don't have to return anything to them
  				*  	This is the case where we must return nothing back to the caller object
  		  		*/    
  				else if (mIntentMode != IntentMode.FromLauncher)
  					finish();
  			}
  		}
  		else 
  			super.onActivityResult(requestCode, resultCode, data);
  	}
    
	
    /**
     * The mode and save path are worked out again on every resume, because the camera and preview
     * are rebuilt each time.
     */
    @Override
    protected void onResume() 
    {
    	super.onResume();

    	Intent intent = getIntent();
        String action = intent.getAction();
    	Log.d("TakePhoto", "action=" + action);

        if ("com.velvevex.android.photos.LIGHTBOX_ACTION_IMAGE_CAPTURE".equals(action))
        {      
          // Starts the location lookup in the background so the application's location and places
          // are up to date by the time a photo is processed.
          getLocation();
          mSaveUri = FileUtil.generateUniqueOriginalFilename();
          mShootMode = SHOOT_MODE_SINGLESHOT;           
          setShootModeButtonIcon();
          mIntentMode = IntentMode.FromPhotosApp;
        }
        else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || "android.media.action.STILL_IMAGE_CAMERA".equals(action)) 
        {                  
          // EXTRA_OUTPUT gives the caller's destination; getEncodedPath keeps only the path part
          // of the URI.
          Uri mSaveUriParcelable = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
          if(mSaveUriParcelable != null) {
            mSaveUri = mSaveUriParcelable.getEncodedPath();
            // Paths that resolve into this app's own data directory are refused, and the caller
            // gets RESULT_CANCELED.
            if (isInsideAppDataDir(mSaveUri)) {
              Log.w(TAG, "Rejected output path: " + mSaveUri);
              mSaveUri = null;
              setResult(RESULT_CANCELED);
              finish();
              return;
            }
            mIntentMode = IntentMode.FromExternalIntentWithPath;
          }
          else {
            // With no output path, the picture is returned inline as a bitmap from
            // onActivityResult.
            mSaveUri = null;
            mIntentMode = IntentMode.FromExternalIntentWithoutPath;}

          mShootMode = SHOOT_MODE_SINGLESHOT;
          setShootModeButtonIcon();
        }
        else if (Intent.ACTION_MAIN.equals(action))
        {
          getLocation();
          mSaveUri = FileUtil.generateUniqueOriginalFilename();
          setShootModeButtonIcon();
          mIntentMode = IntentMode.FromLauncher;
        }
          
        // A new wrapper is made on each resume because onPause released the previous camera.
        mCustomCamera = createCamera();
        
        mCamera = mCustomCamera.openCamera(mCurrentCameraType);
  		
  		if(mCamera != null)
  		{
  			mPreview.setCamera(mCamera);
  			mParameters = mCamera.getParameters();
  			// initFlash and initOrientationListener both write into mParameters, so they must run
  			// after it is fetched from the newly opened camera.
  			initFlash();
  					
  			initOrientationListener();
			       
  			mCamera.startPreview();
  			
  			// Resets the shooting state, since a shot cut off by onPause would otherwise leave the
  			// button disabled.
  			mShootButton.setEnabled(true);
  		    mIsShooting = false;
  		}
  		else
  		{
  			// When no camera can be opened, the screen shows a dialog and closes once the user
  			// presses OK.
  			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    		
    		dialog.setTitle(R.string.alert_dialog_camera_connect_failed_title);
    		dialog.setMessage(R.string.alert_dialog_camera_connect_failed_message);
    		dialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialogInterface, int which) {
    				dialogInterface.cancel();
    				finish();
    			}
    		});
    		dialog.show();
  		}
    }
  	

  	//request the user's current location
  	private void getLocation()
  	{
  		Thread thread = new Thread(new Runnable() {
  			@Override
  			public void run() {
  				Looper.prepare();
  				final Looper looper = Looper.myLooper();
  				MyLocation myLocation = new MyLocation(getApplicationContext());
  				if (myLocation.requestCurrentLocation(new MyLocation.LocationResult(){
  					@Override
  					public void gotLocation(Location location) {
  						mApplication.updateWithNewLocation(location);
  						mApplication.updatePlaces();
  						looper.quit();
  					}
  				}))
  					Looper.loop();
  			}
  		});
  		thread.start();
  	}
  	
    /**
     * Platform level 9 and above uses the Gingerbread wrapper; older systems use a device-specific
     * wrapper for the two listed device names and a generic one otherwise. The facing toggle is
     * shown only when the wrapper reports more than one camera.
     */
    private CustomCamera createCamera()
    {
    	CustomCamera result;
    	if(Build.VERSION.SDK_INT >= 9)
    		result = new GingerbreadCamera(TakePhoto.this, mPreview);
		else if(Build.DEVICE.equals("p990") || Build.DEVICE.equals("p999"))
			result = new LGOptimus2XCamera(TakePhoto.this, mPreview);
		else
			result = new PreGingerbreadGenericCamera(TakePhoto.this, mPreview);
    	
    	if(result.getNumCameras() > 1)
    		mCameraTypeButton.setVisibility(View.VISIBLE);
    	else
    		mCameraTypeButton.setVisibility(View.INVISIBLE);
    	
    	return result;
    }
    
    /**
     * Stops orientation events and clears the mute in case a shot was in progress. The preview is
     * detached before the camera is released so it no longer refers to a released camera.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();
    	if (mOrientationListener != null)
    	{
    		mOrientationListener.disable();
    		mOrientationListener = null;
    	}
    	
    	mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    	if (mCamera != null)
    	{
    		mPreview.setCamera(null);
    		mCamera.release();
    		mCamera = null;
    	}
    	
    	saveCameraPrefs();
 
    }
  	


  	/**
  	 * Compares canonical paths, which resolve ".." and symbolic links. For example,
  	 * /data/data/app/../app/files/a resolves to /data/data/app/files/a, which starts with
  	 * "/data/data/app/" and so returns true. Adding the separator stops /data/data/appx from
  	 * matching. A null path returns false, and a path that cannot be resolved returns true so that
  	 * it is refused.
  	 */
  	private boolean isInsideAppDataDir(String path) {
  		if (path == null)
  			return false;
  		try {
  			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
  			String target = new File(path).getCanonicalPath();
  			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
  		} catch (IOException e) {
  			return true;
  		}
  	}

  	/**
  	 * True only for ACTION_IMAGE_CAPTURE and ACTION_MAIN; the still-image action and the
  	 * photos-app action give false.
  	 */
  	private boolean isImageCaptureIntent() {
  		String action = getIntent().getAction();
  		return (MediaStore.ACTION_IMAGE_CAPTURE.equals(action) || Intent.ACTION_MAIN.equals(action));
  	}
  	

    //PREFS
    private void loadCameraPrefs()
    {
		// Private preferences store; facing defaults to back and flash to auto when nothing has
		// been saved.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_CAMERA, MODE_PRIVATE);
	    mCurrentCameraType = prefs.getInt(PREFERENCE_CAMERA_TYPE, Camera.CameraInfo.CAMERA_FACING_BACK);
	    setCameraTypeButtonIcon();
	    mCurrentFlashMode = prefs.getString(PREFERENCE_FLASH, FLASH_AUTO);
    }

    /**
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveCameraPrefs()
    {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_CAMERA, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(PREFERENCE_FLASH, mCurrentFlashMode);
		editor.putInt(PREFERENCE_CAMERA_TYPE, mCurrentCameraType);

		editor.commit();
    }

    
    //FLASH
  	private void initFlash() 
  	{
  		// A fresh list on each call, because the supported modes differ between front and back
  		// cameras.
  		mFlashModes = new LinkedList<String>();

  		List<String> supportedFlashModes = mCustomCamera.getSupportedFlashModes();
  		//CHECK BEFORE CRASH
  		if(supportedFlashModes == null || supportedFlashModes.isEmpty()){
  			mFlashButton.setVisibility(View.INVISIBLE);
  			mParameters.setFlashMode("");
  		} 
  		else
  		{
  			for (String flashMode : supportedFlashModes)
  			{
  				if (flashMode.equals("auto") || flashMode.equals("on") || flashMode.equals("off"))
  					mFlashModes.add(flashMode);
  			}
  				
  			mFlashButton.setVisibility(View.VISIBLE);
  			      
  			// Falls back to the camera's own current mode when the saved mode is not available.
  			// For example, a saved "on" with a front camera that lists only "off" gives the list
  			// [off], and the mode becomes whatever getFlashMode reports.
  			if (!mFlashModes.contains(mCurrentFlashMode))
  				mCurrentFlashMode = mParameters.getFlashMode();
  			
  			// Besides the icon, this writes the mode into mParameters, but only while the button
  			// is visible.
  			setFlashButtonIcon(mCurrentFlashMode);
  		}
  	}

  	
  	// flash buttons
    private Drawable getFlashButtonIcon(String flashMode)
    {
      Drawable flashButtonIcon = null;
      if(mCurrentRotation == 0){
        if (flashMode.equals(FLASH_OFF)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashoff_0);
        } else if (flashMode.equals(FLASH_ON)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashon_0);
        } else if (flashMode.equals(FLASH_AUTO)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashauto_0); }
      }
      else if (mCurrentRotation == 90)
      {
        if (flashMode.equals(FLASH_OFF)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashoff_90);
        } else if (flashMode.equals(FLASH_ON)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashon_90);
        } else if (flashMode.equals(FLASH_AUTO)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashauto_90); }      }
      else if (mCurrentRotation == 180)
      {
        if (flashMode.equals(FLASH_OFF)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashoff_180);
        } else if (flashMode.equals(FLASH_ON)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashon_180);
        } else if (flashMode.equals(FLASH_AUTO)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashauto_180); }      }
      else if (mCurrentRotation == 270)
      {
        if (flashMode.equals(FLASH_OFF)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashoff_270);
        } else if (flashMode.equals(FLASH_ON)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashon_270);
        } else if (flashMode.equals(FLASH_AUTO)) { flashButtonIcon = this.getResources().getDrawable(R.drawable.camera_functions_flashauto_270); }
      }     

      return flashButtonIcon;
    }
  	
    /**
     * Does nothing when the flash button is hidden, so a camera without flash never has a mode set
     * here.
     */
    private void setFlashButtonIcon(String flashMode)
    {
      if (mFlashButton.getVisibility() == View.VISIBLE)
      {
        Drawable flashButtonIcon = getFlashButtonIcon(flashMode);
        mParameters.setFlashMode(flashMode);
        mFlashButton.setBackgroundDrawable(flashButtonIcon);
      }
    }
    
    
    //button on camera preview
    private void setCameraTypeButtonIcon() {
    	// Leaves the icon unchanged if the facing value is neither front nor back, or the rotation
    	// is not one of the four quarter turns.
    	if (mCurrentRotation == 0) {
    		if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) mCameraTypeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_front_0));
    		else if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) mCameraTypeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_rear_0));
    	}
    	else if (mCurrentRotation == 90)
    	{
    		if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) mCameraTypeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_front_90));
    		else if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) mCameraTypeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_rear_90));
    	}
    	else if (mCurrentRotation == 180)
    	{
    		if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) mCameraTypeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_front_180));
    		else if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) mCameraTypeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_rear_180));
    	}
    	else if (mCurrentRotation == 270)
    	{
    		if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT) mCameraTypeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_front_270));
    		else if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_BACK) mCameraTypeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_rear_270));
    	}
    }
    
        
    private void setShootModeButtonIcon()
    {
      if (mCurrentRotation == 0)
      {
        if (mShootMode == SHOOT_MODE_SINGLESHOT) mShootModeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_singleshot_0));
        else if (mShootMode == SHOOT_MODE_MULTISHOT) mShootModeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_multishot_0));
      }
      else if (mCurrentRotation == 90)
      {
        if (mShootMode == SHOOT_MODE_SINGLESHOT) mShootModeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_singleshot_90));
        else if (mShootMode == SHOOT_MODE_MULTISHOT) mShootModeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_multishot_90));
      }
      else if (mCurrentRotation == 180)
      {
        if (mShootMode == SHOOT_MODE_SINGLESHOT) mShootModeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_singleshot_180));
        else if (mShootMode == SHOOT_MODE_MULTISHOT) mShootModeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_multishot_180));
      }
      else if (mCurrentRotation == 270)
      {
        if (mShootMode == SHOOT_MODE_SINGLESHOT) mShootModeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_singleshot_270));
        else if (mShootMode == SHOOT_MODE_MULTISHOT) mShootModeButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.camera_functions_multishot_270));
      }
    }
    
    private void setCameraRollButtonIcon()
    {
    	if (mCurrentRotation == 0) mCameraRollButton.setBackgroundResource(R.drawable.camera_button_cameraroll_0);
    	else if (mCurrentRotation == 90) mCameraRollButton.setBackgroundResource(R.drawable.camera_button_cameraroll_90);
    	else if (mCurrentRotation == 180) mCameraRollButton.setBackgroundResource(R.drawable.camera_button_cameraroll_180);
    	else if (mCurrentRotation == 270) mCameraRollButton.setBackgroundResource(R.drawable.camera_button_cameraroll_270);
    }
    
    /**
     * Treats a null list as supporting nothing.
     */
    private boolean isSupported(String value, List<String> supported)
    {
        return supported == null ? false : supported.contains(value);
    }
    
    /**
     * Returns the entry after the current one and wraps at the end. With [auto, on, off], "on"
     * gives "off" and "off" gives "auto". A mode not in the list is returned unchanged.
     */
    private String getNextFlashMode(String currentFlashMode) 
    {
    	String nextFlashMode = currentFlashMode;
    	for (int i = 0; i < mFlashModes.size(); i++)
    	{
    		String flashMode = mFlashModes.get(i);
    		if (flashMode.equals(currentFlashMode))
    		{
    			if (i == mFlashModes.size()-1) nextFlashMode = mFlashModes.get(0);
    			else nextFlashMode = mFlashModes.get(i+1);
    			break;
    		}
    	}
    	return nextFlashMode;
    }
   
    
    //TAKE A PHOTO
    private void doAttach(byte[] pictureData)
    {
		//process pictureData
		//if it is shooting and singleshot -- start filter page
		//if it is shooting and multishot -- start updating gallery
		//if it is external shoot intent, write to that path
		
		if(mIntentMode == IntentMode.FromExternalIntentWithoutPath)
			mSaveUri = getTempJpegPath();
		
		// The caller's path is checked again right before the write, since a link put in it after
		// onResume's check would lead the write into this app's data directory.
		if (mIntentMode == IntentMode.FromExternalIntentWithPath && isInsideAppDataDir(mSaveUri))
		{
			Log.w(TAG, "Rejected output path: " + mSaveUri);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// written becomes true only after both the write and the close succeed; the close in
		// finally handles the failure path, and a second close there is harmless.
		OutputStream os = null;
		boolean written = false;
		try {
			try {
				os = new FileOutputStream(new File(mSaveUri));
				os.write(pictureData);
				os.close();
				written = true;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		} 
		finally {
			if (os != null)
			{
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// A failed write ends the shot. The re-enable is posted because this method runs on a
		// background thread and views must be changed on the UI thread.
		if (!written)
		{
			mShootButton.post(new Runnable() {
				@Override
				public void run() {
					mIsShooting = false;
					mShootButton.setEnabled(true);
				}
			});
			return;
		}
		
		//Conditional to determine what we do
		if(mShootMode == SHOOT_MODE_SINGLESHOT)
			startFilterActivity();
		else
		{
			//create camera roll photo
			sendToCameraRoll(mSaveUri);

			// A new file name is generated so the next multi-shot photo does not overwrite this
			// one.
			mSaveUri = FileUtil.generateUniqueOriginalFilename();
			
			setResult(Activity.RESULT_OK);
			final Runnable shootCompleteRunnable = new Runnable() {
				@Override
				public void run() {
					mIsShooting = false;
					mShootButton.setEnabled(true);
				}
			};
			mShootButton.post(shootCompleteRunnable);
		}
    }  
  	
    
    /**
     * Decodes a copy of the photo scaled to about 1024 by 1024 and rotates it by its EXIF
     * orientation. It saves that copy as JPEG quality 85 in the temp photo directory under the
     * original file name, then records the photo for the logged-in user in the app database. The
     * work finishes in the callback, after this method returns.
     */
    private void sendToCameraRoll(final String originalPath)
	{
		final File originalFile = new File(originalPath);
		
		sBitmapProvider.decodeApproxResizedFile(originalFile.getAbsolutePath(), 1024, 1024, new BitmapProvider.OnBitmapReadyCallback(5) {
			@Override
			public void onBitmapReady(Bitmap b, int resultCode)				
			{
				String tempFilePath = null;
				boolean success = false;
				
				try
				{
					// compress and store the new bitmap
					String fileName = originalFile.getName();	
					tempFilePath = FileUtil.PHOTO_TEMP_DIRECTORY + fileName;
					
					FileOutputStream fos = new FileOutputStream(tempFilePath);
					
					int degree = CameraUtils.getExifOrientation(originalPath);
					
					b = CameraUtils.rotate(b, degree);
					try {
						success = b.compress(Bitmap.CompressFormat.JPEG, 85, fos);
						fos.flush();
					} finally {
						fos.close();
					}
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// The bitmap is recycled whether or not compression worked, because nothing
					// uses it after the file is written.
					if(b != null)
						b.recycle();
				}
			
				// A photo is only added to the database when its scaled copy was written, so a
				// failed copy leaves no record.
				if (success)
				{
					Photo picture = Photo.processPhoto(originalFile.getAbsolutePath(), tempFilePath);
					
					User loggedInUser = mApplication.getLoggedInUser();
					picture.username = loggedInUser.username;
					picture.sourceUsername = loggedInUser.username;
					picture.sourcePhotoUrl= loggedInUser.photoUrl;
					picture.type = 1;
					picture.placeId = null;
					picture.status = 8;
					picture.filterType = 0;
					
					mApplication.photoDB.insertPhoto(picture);					
					mApplication.resetUserPhotos();
				}
			}
		});
	} 
  	
  	/**
  	 * The bytes are written to a temporary file only so their EXIF orientation can be read, and
  	 * the file is deleted afterwards. If the write fails, no rotation is applied.
  	 */
  	private Bitmap createCaptureBitmap(byte[] data) {
		String path = getTempJpegPath();
		  int degree = 0;
		  if (saveDataToFile(path, data)) {
		    degree = getExifOrientation(path);
		    new File(path).delete();
		  }
		  Bitmap bitmap = CameraUtils.makeBitmap(data, 50 * 1024);
		  return CameraUtils.rotate(bitmap, degree);
	}

	/**
	 * Returns the same fixed file path on every call, so there is only ever one temporary file at
	 * a time.
	 */
	public static String getTempJpegPath() {
		return Environment.getExternalStorageDirectory().toString()
	          + "/DCIM/" + ".tempjpeg";
	}

	/**
	 * Maps the three rotate tags to 90, 180 and 270 degrees. Any other tag value, a missing tag or
	 * a file that cannot be opened gives 0.
	 */
	public static int getExifOrientation(String filepath) {
	  int degree = 0;
	  ExifInterface exif = null;
	  try {
	    exif = new ExifInterface(filepath);
	  } catch (IOException ex) {
	    ex.printStackTrace();
	  }
	  if (exif != null) {
	    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	    if (orientation != -1) {
	      // We only recognize a subset of orientation tag values.
	      switch (orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_90:
	          degree = 90;
	          break;

	        case ExifInterface.ORIENTATION_ROTATE_180:
	          degree = 180;
	          break;

	        case ExifInterface.ORIENTATION_ROTATE_270:
	          degree = 270;
	          break;
	      }

	    }
	  }
	  return degree;
	}

	/**
	 * Returns false only if opening or writing fails; an error on close is printed but still
	 * counts as success.
	 */
	private boolean saveDataToFile(String path, byte[] data) {
	  FileOutputStream f = null;
	  try {
	    f = new FileOutputStream(path);
	    f.write(data);
	  } catch (IOException e) {
	    return false;
	  } finally {
	    if (f != null) {
	    	try {
	    		f.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	  }
	  return true;
	}

  	/**
  	 * The title comes from the current time through createName. Returns the orientation found by
  	 * addImage, or 0 if anything throws.
  	 */
  	private int storeImage(byte[] data, Location loc) 
  	{
  		int degree = 0;
        try {
            long dateTaken = System.currentTimeMillis();
            String title = createName(dateTaken);
            String filename = title + ".jpg";
            int[] degreeArray = new int[1];
            addImage(mContentResolver,
                    title, dateTaken, loc, CAMERA_IMAGE_BUCKET_NAME, filename, null, data, degreeArray);
            degree = degreeArray[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Writes either a bitmap (JPEG quality 75, orientation 0) or the raw JPEG bytes (orientation
     * read from their EXIF) to dirPath/filename, creating the directory if needed. It then inserts
     * a media store row and returns its URI. If the file cannot be written, it returns null and
     * inserts nothing.
     */
    public static Uri addImage(ContentResolver resolver, String title, long date,
            Location location, String dirPath, String filename, Bitmap source, byte[] jpegData,
            int[] degreeArray) {
        String filePath = dirPath + "/" + filename;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dirPath, filename);
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            if (source != null) {
            	source.compress(Bitmap.CompressFormat.JPEG, 75, os);
                degreeArray[0] = 0;
            } else {
                os.write(jpegData);
                degreeArray[0] = getExifOrientation(filePath);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
        	CameraUtils.closeSilently(os);
        }

        long size = new File(dirPath, filename).length();

        // A capacity of 9 covers the seven fixed columns plus latitude and longitude.
        ContentValues values = new ContentValues(9);
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, date);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION,  degreeArray[0]);
        values.put(MediaStore.Images.ImageColumns.DATA, filePath);
        values.put(MediaStore.Images.ImageColumns.SIZE, size);

        // Add GPS
        if (location != null) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, location.getLongitude());
        }

        return resolver.insert(STORAGE_URI, values);
    }  

    /**
     * Used as the action of the result Intent that carries the inline bitmap.
     */
    private static final String INLINE_DATA = "inline-data";
    
    

	/**
	 * The pattern comes from a string resource, so the file name format can change without code
	 * changes.
	 */
	private String createName(long time) {
    	Date date = new Date(time);
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.image_file_name_format));
        return dateFormat.format(date);
    }

    /**
     * Passes the saved file path as "original" and forwards this activity's action. Request code 4
     * sends the result back to onActivityResult.
     */
    private void startFilterActivity() {
    	Intent intent = new Intent(this, Filter.class);

        intent.putExtra("original", mSaveUri);    

        intent.setAction(getIntent().getAction());

        startActivityForResult(intent, 4);
    }
    
    
    /*******************************************************************
     ** ROTATION
     *******************************************************************/
	private int mCurrentRotation = 0;
	
    /**
     * Can be called from the orientation listener's callback, so the icon updates are posted to
     * mHandler to run on the UI thread.
     */
    private void onNewRotation(int rotation) 
    {
    	mCurrentRotation = rotation;
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				setFlashButtonIcon(mCurrentFlashMode);
				setCameraTypeButtonIcon();
				setShootModeButtonIcon();
				setCameraRollButtonIcon();
			}
		});
    }

    /**
     * Called from the UI thread in onResume and on a camera switch. The old
     * listener is disabled through mHandler so that happens on the UI thread.
     */
    private void initOrientationListener() 
    {
    	//show proper icons
    	onNewRotation(mCurrentRotation);

    	// Sets the picture rotation now, so a shot taken before the first sensor event still gets
    	// the right rotation.
    	int outRotation = mCustomCamera.getRotation(mCurrentRotation);
    	mParameters.setRotation(outRotation);

  		if (mOrientationListener != null) 
  		{
  		    final OrientationEventListener oldOrientationListener = mOrientationListener; 
  		    mOrientationListener = null;
  		    mHandler.post(new Runnable() {
  				@Override
  				public void run() {
  					oldOrientationListener.disable();
  				}
  			});
  		}
  	
  		mOrientationListener = new OrientationEventListener(TakePhoto.this.getApplicationContext()) 
  		{
  			@Override
  			public void onOrientationChanged(int orientation) {
  			    // Sensor readings are unknown when the device lies flat; the last rotation is
  			    // kept.
  			    if (orientation == ORIENTATION_UNKNOWN) {
  			      return;
  			    }
  			    orientation %= 360;
  			    int rotation = 0;
  			    // Snaps the angle to the nearest quarter turn. For example, 10 or 350 gives 0, 100
  			    // gives 90, 200 gives 180 and 300 gives 270.
  			    if (!(orientation <= 45 || orientation > 315)) {
  			      if (orientation > 45 && orientation <= 135) {
  			        rotation = 90;
  			      } else if (orientation > 135 && orientation <= 225) {
  			        rotation = 180;
  			      } else if (orientation > 225 && orientation <= 315) {
  			        rotation = 270;
  			      }
  			    }
  			    
  			    //add the current rotation of the display
    			rotation += getNaturalOrientation();
    			rotation = rotation % 360;
  			    
  			    // Icons are redrawn only when the rotation changes, but the picture rotation is
  			    // written to mParameters on every event.
  			    if(mCurrentRotation != rotation)
  					onNewRotation(rotation);
  			    
  			    int outRotation = mCustomCamera.getRotation(rotation);
  			    mParameters.setRotation(outRotation);
  			}
  		};
  		mOrientationListener.enable();
    }
  
  	/**
  	 * Set once a focus-key autofocus finishes and cleared on key release, so holding the key does
  	 * not start a new autofocus after the first one completes.
  	 */
  	private boolean mFocusedByKey = false;

  	
  	//SHOOTING
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// Swallows focus-key releases while a camera is open, so the system does not handle them
		// as well.
		if (keyCode == KeyEvent.KEYCODE_FOCUS && mCamera != null) 
		{
			mFocusedByKey = false; 
			return true;
		}
		else return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The shoot button's enabled state doubles as the busy flag here. Unlike shoot(), the
		// camera and D-pad keys take the picture without autofocusing first.
		if (mShootButton.isEnabled())
		{	
			//only raise flag if we are shooting
			if ((keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) )
			{				
				mIsShooting = true;
				mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
				mCamera.setParameters(mParameters);
				mShootButton.setEnabled(false);	
				mCamera.takePicture(mShutterCallback, null, mPictureCallback);
				return true;
			}
			else if (keyCode == KeyEvent.KEYCODE_FOCUS && mCamera != null && !mFocusedByKey) {
	
				mCamera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						mFocusedByKey = true; 
					}
				});
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Platform levels above 7 use getRotation and older ones use getOrientation. The Surface
	 * constant is mapped to degrees, and any other value gives 0.
	 */
	private int getNaturalOrientation() {
		int orientation = 0;
		if(android.os.Build.VERSION.SDK_INT > 7)
			orientation = getWindowManager().getDefaultDisplay().getRotation();
		else
			orientation = getWindowManager().getDefaultDisplay().getOrientation();

		switch(orientation)
		{
			case Surface.ROTATION_0:
				return 0;
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
		}
		return 0;
	}
	
	/**
	 * Pushes the pending flash and rotation settings before focusing. The picture is taken once
	 * autofocus reports back, whether or not focus succeeded.
	 */
	private void shoot(){
		mIsShooting = true;
		mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		mShootButton.setEnabled(false);
		mCamera.setParameters(mParameters);
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				camera.takePicture(mShutterCallback, null, mPictureCallback);
			}
		});
	}
	
	/**
	 * Leaves the field set; each caller assigns a newly opened camera straight afterwards.
	 */
	private void releaseCamera(){
		if(mCamera != null)
			mCamera.release();
	}

	@Override
	public void onClick(View view) {
		// Every button is ignored while a shot is in progress.
		if(!mIsShooting)
		{
			final int idsb = mShootButton.getId();
			final int idcb = mCameraTypeButton.getId();
			final int idfb = mFlashButton.getId();
			final int idsmb = mShootModeButton.getId();
			final int idcrb = mCameraRollButton.getId();
	
			int currentbtn = view.getId();
			if (currentbtn == idsb)
			{
				shoot();
			}
			else if (currentbtn == idcb)
			{
				// Switches to the other facing. If that camera will not open, the current facing
				// is reopened; if that also fails, the activity closes.
				if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					releaseCamera();
					mCamera = mCustomCamera.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
				}
				else if (mCurrentCameraType == Camera.CameraInfo.CAMERA_FACING_FRONT)
				{
					releaseCamera();
					mCamera = mCustomCamera.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
				}
				
				if (mCamera == null)
					mCamera = mCustomCamera.openCamera(mCurrentCameraType);
				if (mCamera == null)
				{
					finish();
					return;
				}
				
				// Takes the facing from the wrapper, so the saved preference matches the camera
				// that actually opened.
				mCurrentCameraType = mCustomCamera.getCameraType();
				setCameraTypeButtonIcon();
				
				// Repeats the setup order of onResume for the newly opened camera.
				mPreview.setCamera(mCamera);
				mParameters = mCamera.getParameters();
				initFlash();
				initOrientationListener();
				mCamera.startPreview();
			}
			else if (currentbtn == idfb)
			{
				mCurrentFlashMode = getNextFlashMode(mCurrentFlashMode);
				// Rebuilds the mode list and applies the new mode to the parameters and icon.
				initFlash();
				
				// setFlashButtonIcon already updates the camera parameters
				mFlashButton.setImageDrawable(null);
			}
			else if (currentbtn == idsmb)
			{
				if (mShootMode == SHOOT_MODE_SINGLESHOT)
				{
					mShootMode = SHOOT_MODE_MULTISHOT;
					setShootModeButtonIcon();
				}
				else
				{
					mShootMode = SHOOT_MODE_SINGLESHOT;
					setShootModeButtonIcon();
				}
				
			}
			else if (currentbtn == idcrb)
			{
				// When started from the photos app, this closes with result 9 if no photo was kept
				// and 8 otherwise; in other modes it starts LoginOrRegister with a flag to open
				// the camera roll.
				if (mIntentMode == IntentMode.FromPhotosApp)
				{
					if(mNoPhotosTaken)
						setResult(9);
					else
						setResult(8);
					finish();
				}
				else
	            {
	        		Intent intent = new Intent(TakePhoto.this, LoginOrRegister.class);
	        		intent.putExtra("com.velvevex.android.photos.StartCameraRoll", true);
	        		startActivity(intent);
	            }
			}

		}
	}

	
  	//TOUCH
  	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Returning false lets each touch continue to the normal click handling that calls
		// onClick.
		return false;
	}
}
