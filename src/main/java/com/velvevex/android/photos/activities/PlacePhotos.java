/*
 * Shows one place, given by the intent's data URI, as its name, address and a map centred on a
 * marker, and loads the place's photos into a GL grid. A background thread fetches the photos with
 * Photo.apiPlacePhotos, stores them on the application object, and posts two runnables to the main
 * thread: the first attaches the grid and wires item taps to PhotoFlipper, the second dismisses
 * the progress dialog. Thumbnails that are missing locally are downloaded, or made by scaling down
 * the large photo, and each finished thumbnail refreshes the grid. onPause and onResume pass
 * through to the grid view.
 */
package com.velvevex.android.photos.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.velvevex.android.bitmapprovider.BitmapProvider;
import com.velvevex.android.lib.downloadmanager.DownloadManager;
import com.velvevex.android.lib.glgridview.GLGridItem;
import com.velvevex.android.lib.glgridview.GLGridView;
import com.velvevex.android.photos.migration.GLPhoto;
import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.Place;
import com.velvevex.android.photos.migration.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity for viewing places.
 * 
 */
public class PlacePhotos extends MapActivity {
	private static final String TAG = "PlacePhotos";

	/**
	 * Together with HTTPS_PREFIX this decides whether a thumbnail URL is remote and can be
	 * downloaded; any other value is treated as a local path.
	 */
	private static final String HTTP_PREFIX = "http://";
	
	private static final String HTTPS_PREFIX = "https://";

	/**
	 * The background thread in onCreate writes lastViewedPlacePhotos and lastViewedPlace on this
	 * object.
	 */
	private LightboxPhotos mApplication;
	private List<Overlay> mMapOverlays;
	private PlaceOverlay mPlaceOverlay;
	/**
	 * The grid view is added to this switcher at index 0 only after the photos arrive.
	 */
	private ViewSwitcher mGridSpace;
	/**
	 * Created on the main thread before the loader thread starts, so onPause, onResume and
	 * download callbacks can reach it before it has a grid source.
	 */
	private GLGridView mGridView;
	private Place mPlace;
	/**
	 * Assigned on the loader thread.
	 */
	private ArrayList<Photo> mPhotos;
	private ProgressDialog mDialog;
	/**
	 * Built during field initialisation on the main thread, so runnables posted to it run on the
	 * main thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_photos_layout);

		Intent intent = getIntent();
		Uri intentUri = intent.getData();
		// The same place is turned back into a URI with toUri when a grid item opens PhotoFlipper.
		mPlace = new Place(intentUri);
		mApplication = (LightboxPhotos) getApplication();
		TextView placeName = (TextView)findViewById(R.id.text_place_name);
		placeName.setText(mPlace.name);
		TextView placeAddr = (TextView)findViewById(R.id.text_place_address);
		placeAddr.setText(mPlace.addr);
		
		MapView mapView = (MapView) findViewById(R.id.map_view);
		mapView.displayZoomControls(false);
		MapController mapController = mapView.getController();
		mapController.setZoom(17);
		
		// convert double to int for geo point
		Double latE6 = mPlace.lat * 1E6;
		// GeoPoint takes integer microdegrees; for example, a latitude of 48.8584 gives
		// 48858400.0, and intValue truncates it toward zero to 48858400.
		Double lngE6 = mPlace.lng * 1E6;
		GeoPoint placePoint = new GeoPoint(latE6.intValue(), lngE6.intValue());
		mapController.setCenter(placePoint);
		
		// Add map overlay item with place icon
		mMapOverlays = mapView.getOverlays();
		mPlaceOverlay = new PlaceOverlay(getResources().getDrawable(R.drawable.small_marker));
		OverlayItem overlayItem = new OverlayItem(placePoint, "", "");
		mPlaceOverlay.addOverlay(overlayItem);
		mMapOverlays.add(mPlaceOverlay);
		
		// Tapping on map launches native/installed map app
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
					.parse("geo:" + "0,0?q=" + mPlace.lat + "," + mPlace.lng + " (" + mPlace.name + ")"));
					startActivity(intent);				
				}
				return false;
			}	
		});

		mGridSpace = (ViewSwitcher) findViewById(R.id.grid_space);
		
		/* Show progress dialog while photos are downloading */
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.dialog_message_loading_photos));
		mDialog.show();
		
		/* Download the photos off the main thread */
		mGridView = new GLGridView(getApplicationContext(), false);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Network fetch, kept off the main thread.
				mPhotos = Photo.apiPlacePhotos(mApplication, mPlace);
				mApplication.lastViewedPlacePhotos = mPhotos;
				mApplication.lastViewedPlace = mPlace;

				// The grid takes a list of grids; only one is added here, so index 0 is the only
				// grid that setCurrentGrid can select.
				final ArrayList<ArrayList<GLPhoto>> gridSources = new ArrayList<ArrayList<GLPhoto>>();
				final ArrayList<GLPhoto> thumbPaths = extractThumbSources(mPhotos);
				gridSources.add(thumbPaths);
				
				// Views may only be touched on the main thread, so all grid setup is posted
				// through the handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mGridView.setGridSource(gridSources, false);
						mGridSpace.addView(mGridView, 0);
						mGridView.refreshAll();

						mGridView.setOnItemClickListener(new GLGridView.OnItemClickListener() {
							@Override
							public void onItemClick(GLGridItem item, int position,
									int gridId) {
								Intent intent = new Intent(PlacePhotos.this,
										PhotoFlipper.class);
								intent.putExtra("PhotoSource", 5);
								// The position indexes thumbPaths, which keeps the order of
								// mPhotos.
								intent.putExtra("StartPosition", position);
								intent.setData(mPlace.toUri());
								PlacePhotos.this.startActivity(intent);
							}
						});
						
						mGridView.setCurrentGrid(0);
					}
				});
				
				// Posted after the grid runnable, so the dialog closes only once the grid has been
				// attached.
				mHandler.post(new Runnable() {
					public void run() {
						mDialog.dismiss();
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * No route is displayed on this map.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Overlay for displaying marker on map.
	 * 
	 */
	private class PlaceOverlay extends ItemizedOverlay {

		/**
		 * Backing list read by createItem and size.
		 */
		private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

		public PlaceOverlay(Drawable defaultMarker) {
			// boundCenterBottom sets the marker's bounds so that its bottom centre sits on the
			// point.
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			overlays.add(overlay);
			// populate has to follow each add so that ItemizedOverlay reads size and createItem
			// again.
			populate();
		}

		@Override
		protected OverlayItem createItem(int index) {
			return overlays.get(index);
		}

		@Override
		public int size() {
			return overlays.size();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}
		if (mGridView != null) {
			mGridView.onPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mGridView != null) {
			mGridView.onResume();
		}
	}
	
	/**
	 * Extracts the thumbnail source file for each photo, downloading or
	 * creating missing thumbnails.
	 * @param photos the photos of the place
	 * @return the thumbnail sources for the grid
	 */
	private ArrayList<GLPhoto> extractThumbSources(final ArrayList<Photo> photos) {
		ArrayList<GLPhoto> thumbSources = new ArrayList<GLPhoto>();
		// For each photo whose thumbnail file is missing, a remote thmUrl is downloaded
		// asynchronously; otherwise the large photo is scaled down if it exists locally. The photo
		// is added to the result either way, so its grid cell fills in once the thumbnail file
		// appears.
		for (int i = 0; i < photos.size(); i++) {
			try {
				final Photo photo = photos.get(i);
				// thmPath can be a local url if it came (directly) from the
				// device's local storage
				final String filename = FileUtil.generateFileName(photo.thmUrl);
				final String largeFileName = FileUtil.generateFileName(photo.lrgUrl);
				if (!FileUtil.fileExists(filename)) {
					if (photo.thmUrl.startsWith(HTTP_PREFIX) || photo.thmUrl.startsWith(HTTPS_PREFIX)) {
						DownloadManager.downloadFile(photo.thmUrl, filename, new DownloadManager.OnFileDownloadedCallback() {
							@Override
							public void onFileDownloadedCallback(String url, String savePath, boolean success) {
								// if thumbnail download fails try scaling down the large photo
								if (!FileUtil.fileExists(savePath) && FileUtil.fileExists(largeFileName)) { 
									makeThumbFromLarge(largeFileName, filename);
								} else {
									if (mGridView != null) {
										mGridView.refreshCurrent();
									}
								}
							}
							});
					} else {
						// try scaling down the large photo
						if (FileUtil.fileExists(largeFileName)) {
							// A local thmUrl cannot be downloaded, so scaling the large file is
							// the only source.
							makeThumbFromLarge(largeFileName, filename);
						}
					}
				}
				// The Photo itself is stored as the grid item.
				thumbSources.add(photo);

			} catch (IndexOutOfBoundsException e) {
				break;
			}
		}
		return thumbSources;
	}

	
	/*
	 * Creates a thumbnail from local larger source image.
	 */
	private void makeThumbFromLarge(final String largeFileName, final String saveFileName) {
		final BitmapProvider bmProvider = BitmapProvider.getIntance();
		// The decode is approximate, about 128x128. The file is written only for RESULT_CODE_OK;
		// other result codes are ignored.
		bmProvider.decodeApproxResizedFile(largeFileName, 128, 128,
				new BitmapProvider.OnBitmapReadyCallback(3) {
			@Override
			public void onBitmapReady(Bitmap bitmap, int resultCode) {
				if(resultCode != BitmapProvider.RESULT_CODE_OK) {
					return;
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(saveFileName);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
					fos.flush();
					// Called after flush so that the file is complete when the grid reads it.
					mGridView.refreshCurrent();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(bitmap != null) {
						bitmap.recycle();
					}
				}
			}
		});
	}
}
