package com.velvevex.android.photos;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.velvevex.android.photos.beta.model.ChangeDBAdapter;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.PhotoDBAdapter;
import com.velvevex.android.photos.beta.model.Place;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.migration.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class LightboxPhotos extends Application {
	public static GoogleAnalyticsTracker mTracker;

	public static boolean ENABLE_DEV_FEATURES = false;

	private static final String TAG = "LightboxPhotos";
    private static final String PREFS_NAME = "PrefsFile";
    private static final String PREFS_DELETE_TEMPS_FLAG = "ShouldDeleteTemps";
    
	// db adapters
	public PhotoDBAdapter photoDB;
	public ChangeDBAdapter changeDB;

	// user models
	public Place lastPlaceSelection = new Place();
	public char lastShareSelection = '\u0001';
	public double lat=0, lng=0;
	public String locStr = "";
	public void updateWithNewLocation(Location loc) {
		String locStr;
		if (loc != null) {
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();

			String addrStr = "";

			// convert lat/lng to string
			Geocoder geocoder = new Geocoder(this, Locale.getDefault());

			try {
				List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
				StringBuilder sb = new StringBuilder();
				if (addresses.size() > 0) {
					Address addr = addresses.get(0);
					for (int i=0; i<=addr.getMaxAddressLineIndex() && i<1; i++)
						sb.append(( addr.getAddressLine(i) ) + " ");
					addrStr = sb.toString();
				}
			} catch (IOException e) {
			}
			locStr = addrStr;
			this.lat = lat;
			this.lng = lng;
		} else {
			locStr = "Location not found";
			this.lat = 0;
			this.lng = 0;
		}

		this.locStr = locStr;
	}

	private ArrayList<Place> mNearbyPlaces = new ArrayList<Place>();
	private long mPlacesUpdateTime = 0;
	
	public Place lastViewedPlace = new Place();
	public ArrayList<Photo> lastViewedPlacePhotos = new ArrayList<Photo>();

	// last API response
	public String lastApiResponse = "Yay, no errors so far!";

	public static final String STRING_TRENDS = "trends";
	public static final String STRING_SYNC_FREQUENCY = "sync_frequency";
	private static final String STRING_SERVER = "server";
	private static final String STRING_API = "api.velvevex.com";


	@Override
	public final void onCreate() {
		super.onCreate();

		// analytics
		mTracker = GoogleAnalyticsTracker.getInstance();
		mTracker.start("UA-00000000-0", this);
		mTracker.setDryRun(true);
		mTracker.setProductVersion("Android SDK: " + Build.VERSION.SDK_INT + " version: " + Build.VERSION.RELEASE + " Manufacturer: " + Build.MANUFACTURER + " Model: " + Build.MODEL, "Lightbox Photos beta-2011-05-21");

		try{
			int appFlags = getPackageManager().getApplicationInfo("com.velvevex.android.photos", 0).flags;
			ENABLE_DEV_FEATURES = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
		}
		catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}


		if (ENABLE_DEV_FEATURES && android.os.Build.VERSION.SDK_INT >= 9) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
			   .detectAll()
			   .penaltyLog()
			   .build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
			   .detectAll()
			   .penaltyLog()
			   .build());
		}

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean shouldDeleteTemps = settings.getBoolean(PREFS_DELETE_TEMPS_FLAG, false);

		// If flagged, clean up the photo temp directory as soon as possible
		if (shouldDeleteTemps) {
			Thread deleteTempPhotosThread = new Thread(new Runnable() {
				@Override
				public void run() {
					FileUtil.deleteDirectory(FileUtil.PHOTO_TEMP_DIRECTORY);
					// recreate the temp directory
					File tempDir = new File(FileUtil.PHOTO_TEMP_DIRECTORY);
					tempDir.mkdirs();
				}
			});

			deleteTempPhotosThread.start();
		}

		FileUtil.createPhotoDirectory();

		photoDB = new PhotoDBAdapter(this);
		photoDB.open();

		changeDB = new ChangeDBAdapter(this);
		changeDB.open();
		
		// wait for external storage, then remove unreferenced cached photos
		Thread cleanupThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				doCleanup();
			}
		});

		cleanupThread.start();
	}

	public void setRemoveTempFilesOnNextStartupPrefFlag(boolean shouldRemove) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFS_DELETE_TEMPS_FLAG, shouldRemove);
		editor.commit();
	}
	
	private void doCleanup() {
		final HashSet<String> pathsToKeep = new HashSet<String>();
		
		// popular photos
		getPopularPhotos(true, new OnPhotosReadyCallback() {
			@Override
			public void onPhotosReadyCallback(ArrayList<Photo> popularPhotos) {
				for(int i=popularPhotos.size() - 1; i >= 0; --i) {
					Photo photo = popularPhotos.get(i);
					String filename = FileUtil.generateFileName(photo.lrgUrl);
					pathsToKeep.add(filename);
					
					filename = FileUtil.generateFileName(photo.thmUrl);
					pathsToKeep.add(filename);
				}
				
				// friends photos
				getFriendPhotos(true, new OnPhotosReadyCallback() {
					@Override
					public void onPhotosReadyCallback(ArrayList<Photo> friendsPhotos) {
						for(int i=friendsPhotos.size() - 1; i >= 0; --i) {
							Photo photo = friendsPhotos.get(i);
							String filename = FileUtil.generateFileName(photo.lrgUrl);
							pathsToKeep.add(filename);
							
							filename = FileUtil.generateFileName(photo.thmUrl);
							pathsToKeep.add(filename);
						}

						// user photos
						getUserPhotos(true, new OnPhotosReadyCallback() {
							@Override
							public void onPhotosReadyCallback(ArrayList<Photo> userPhotos) {
								for(int i=userPhotos.size() - 1; i >= 0; --i) {
									Photo photo = userPhotos.get(i);
									String filename = FileUtil.generateFileName(photo.lrgUrl);
									pathsToKeep.add(filename);
									
									filename = FileUtil.generateFileName(photo.thmUrl);
									pathsToKeep.add(filename);
								}

								// news photos
								getNewsPhotos(true, new OnPhotosReadyCallback() {
									@Override
									public void onPhotosReadyCallback(ArrayList<Photo> newsPhotos) {
										for(int i=newsPhotos.size() - 1; i >= 0; --i) {
											Photo photo = newsPhotos.get(i);
											String filename = FileUtil.generateFileName(photo.lrgUrl);
											pathsToKeep.add(filename);
											
											filename = FileUtil.generateFileName(photo.thmUrl);
											pathsToKeep.add(filename);
										}

										File cacheDir = new File(FileUtil.PHOTO_CACHE_DIRECTORY);
										File[] files = cacheDir.listFiles();
										if (files == null) {
											return;
										}
										
										for(int i=files.length - 1; i >= 0; --i) {
											String filename = files[i].getAbsolutePath();
											if (!pathsToKeep.contains(filename)) {
												FileUtil.deleteFile(filename);
											}
										}
									}
								});
							}
						});
					}
				});
			}
		});
	}

	// API authentication
	public String getClientId() { return PreferenceManager.getDefaultSharedPreferences(this).getString( "client_id", ""); }
	public String getClientSecret() { return PreferenceManager.getDefaultSharedPreferences(this).getString( "client_secret", ""); }

	public void setClient(String clientId, String clientSecret) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString( "client_id", clientId );
		editor.putString( "client_secret", clientSecret );

		editor.commit();
	}

	// user model
	public User getLoggedInUser() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		User user = new User(prefs);
		if (user.username.length()==0)
			user = null;

		return user;
	}

	// logged in yet?
	public boolean isUserLoggedIn() { User user = getLoggedInUser(); return (user!=null && user.username.length()>0); }

	// username
	public String getUsername() { User user = getLoggedInUser(); return (user!=null)? user.username : ""; }

	// get places
	public void updatePlaces(String queryString) {
		updatePlaces(true, queryString);
	}
	public void updatePlaces() {
		updatePlaces(false, "");
	}
	public void updatePlaces(boolean forceReload) {
		updatePlaces(forceReload, "");
	}
	
	public void updatePlaces(boolean forceReload, String queryString) {
		if (forceReload || queryString.length() > 0 || mNearbyPlaces.isEmpty() || System.currentTimeMillis()-mPlacesUpdateTime > 1000 * 60 * 15) {
			mNearbyPlaces = Place.apiNearbyPlaces(lat, lng, queryString);
			mPlacesUpdateTime = System.currentTimeMillis();
		}
	}
    public ArrayList<Place> getNearbyPlaces() {
    	return mNearbyPlaces;
    }
	
	// get user accounts
	public boolean isConnectedToFacebook() {
		final User user = getLoggedInUser();
		if (user == null) return false;

		return (isUserLoggedIn() && user.facebookId.length()>0);
	}
	public boolean isConnectedToTwitter() { 
		final User user = getLoggedInUser();
		if (user == null) return false;

		return (isUserLoggedIn() && user.twitterId.length()>0);
	}
	public boolean isConnectedToTumblr() { 
		final User user = getLoggedInUser();
		if (user == null) return false;

		return (isUserLoggedIn() && user.tumblrId.length()>0);
	}	
	public boolean isConnectedToFoursquare() { 
		final User user = getLoggedInUser();
		if (user == null) return false;

		return (isUserLoggedIn() && user.foursquareId.length()>0); 
	}

	// set user logged in
	public void setUser(User user) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();

		user.savePreferences(editor);
		editor.commit();
	}
	public void clearUser() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();

		User.clearPreferences(editor);
		editor.commit();

	}
	public void setLastApiResponse(String response) { lastApiResponse = response; }

	public String getTrends() { return PreferenceManager.getDefaultSharedPreferences(this).getString( STRING_TRENDS, ""); }
	public void setTrends(String value) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putString( STRING_TRENDS, value );
		editor.commit();
	}
	
	public boolean isAutoSyncEnabled() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("enable_autosync", true);
	}
	
	public int getHighestSyncFrequency() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt( prefs.getString(LightboxPhotos.STRING_SYNC_FREQUENCY, "60") );
	}
	
	public long getHighestSyncFrequencyInMilliseconds() {
		return (long)getHighestSyncFrequency() * 60 /*secs*/ * 1000 /*ms*/;
	}
	
	public boolean isDownloadWifiOnly() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("download_via_wifi_only", false);
	}
	
	public boolean isUploadWifiOnly() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("upload_via_wifi_only", false);
	}
	
	public String getServer() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(STRING_SERVER, STRING_API);
	}
	
	private void _logPhoto(Photo p) {
		Log.d("DB:", "id=" + p.id + " username=" + p.username +
			" placeId=" + p.placeId +
			" title=" + p.title +
			" lrgUrl=" + p.lrgUrl);
	}
	
	private ArrayList<Photo> mPopularPhotos = null;
	private ArrayList<Photo> mUserPhotos = null;
	private ArrayList<Photo> mFriendPhotos = null;
	private ArrayList<Photo> mNewsPhotos = null;
	
	public void clearCachedPhotoLists() {
		if (mPopularPhotos != null) {
			mPopularPhotos.clear();
			mPopularPhotos = null;
		}
		
		if (mUserPhotos != null) {
			mUserPhotos.clear();
			mUserPhotos = null;
		}
		
		if (mFriendPhotos != null) {
			mFriendPhotos.clear();
			mFriendPhotos = null;
		}
		
		if (mNewsPhotos != null) {
			mNewsPhotos.clear();
			mNewsPhotos = null;
		}
	}

	public void getPopularPhotos(boolean forceCacheReload, OnPhotosReadyCallback callback) {
		if (mPopularPhotos == null || forceCacheReload) {
			mPopularPhotos = photoDB.getPopularPhotos();
		}
		
		callback.onPhotosReadyCallback(mPopularPhotos);
	}
	
	public void getPopularPhotos(OnPhotosReadyCallback callback) {
		getPopularPhotos(false, callback);
	}
	
	public void getUserPhotos(boolean forceCacheReload, OnPhotosReadyCallback callback) {
		if (mUserPhotos == null || forceCacheReload) {
			mUserPhotos = photoDB.getUserPhotos(getUsername());
		}
		
		callback.onPhotosReadyCallback(mUserPhotos);
	}
	
	public void getUserPhotos(OnPhotosReadyCallback callback) {
		getUserPhotos(false, callback);
	}
	
	public void getFriendPhotos(boolean forceCacheReload, OnPhotosReadyCallback callback) {
		if (mFriendPhotos == null || forceCacheReload) {
			mFriendPhotos = photoDB.getFriendPhotos(getUsername());
		}
		
		callback.onPhotosReadyCallback(mFriendPhotos);
	}
	
	public void getFriendPhotos(OnPhotosReadyCallback callback) {
		getFriendPhotos(false, callback);
	}
	
	public void getNewsPhotos(boolean forceCacheReload, OnPhotosReadyCallback callback) {
		if (mNewsPhotos == null || forceCacheReload) {
			mNewsPhotos = photoDB.getNewsPhotos();
		}
		
		callback.onPhotosReadyCallback(mNewsPhotos);
	}
	
	public void getNewsPhotos(OnPhotosReadyCallback callback) {
		getNewsPhotos(false, callback);
	}

	public void resetUserPhotos() {
	}

    public interface OnPhotosReadyCallback {
    	public void onPhotosReadyCallback(ArrayList<Photo> photos);
    }
    

}
