/*
 * Base activity that pages full-screen through a list of photos, with a top panel chosen by a
 * subclass and a bottom sliding drawer holding a comments list whose header shows the title,
 * description and a source button. onResume fills the shared photo list from a JSON intent extra
 * or through a PhotosLoader. onPhotoListUpdated then looks for the requested id, hands the list
 * and start index to the flipper, and asks for more pages until the id turns up. Page changes from
 * the flipper update the current position and photo and call the subclass hooks setupTopPanel and
 * setupBottomPanel. Single taps toggle both panels with slide-and-fade animations, busy changes
 * fade a spinner, and sharing falls back to loading the large bitmap when no share intent can be
 * built at first.
 */
package com.velvevex.android.photos.activities.photoflipper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.AbstractActivity;
import com.velvevex.android.photos.activities.PhotosLoader;
import com.velvevex.android.photos.bitmap.BitmapLoader;
import com.velvevex.android.photos.bitmap.BitmapLoaderListener;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.HorizontalListView;
import com.velvevex.android.photos.views.photoflipper.PhotoFlipper;
import com.velvevex.android.photos.webservices.processors.JacksonProcessor;
import com.velvevex.android.photos.webservices.responses.lightbox.PhotoListResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class AbstractPhotoFlipperActivity extends AbstractActivity implements PhotosLoader.Listener<AbstractPhoto>, PhotoFlipper.OnPageChangeListener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, View.OnClickListener, OperationListener<UserPhoto>, PhotoFlipper.OnBusyChangeListener, BitmapLoaderListener, PhotoFlipper.OnSingleTapListener {

	/**
	 * Sentinel meaning no photo has been matched yet; onResume and onPhotoListUpdated both test it
	 * to decide whether to load more photos.
	 */
	private static final int INVALID_POSITION = -1;

	private static final String TAG = "AbstractPhotoFlipperActivity";

	/**
	 * Intent extra naming the photo to open; it is compared against each photo's id, short id, or
	 * a user photo's local id.
	 */
	public static final String PHOTO_ID_KEY = "com.velvevex.android.photos.activities.slideshow.AbstractPhotoFlipperActivity.photoId";

	/**
	 * Optional intent extra with a JSON photo list body; when present and the list is still empty,
	 * it is used instead of the loader's first fetch.
	 */
	public static final String JSON_KEY = "com.velvevex.android.photos.activities.slideshow.AbstractPhotoFlipperActivity.json";

	/**
	 * Bundle key; the id rather than the index is saved so the photo can be found again after the
	 * list is rebuilt.
	 */
	public static final String SAVE_STATE_CURRENT_PHOTO_ID = "currentPhotoId";

	protected PhotoFlipper mPhotoFlipper;

	protected ListView mCommentsListView;

	protected SlidingDrawer mSlidingDrawer;

	protected PhotosLoader<AbstractPhoto> mPhotosLoader;

	protected View mCommentsHeader;

	protected BusySpinner mBusySpinner;

	protected BusySpinner mWaitSpinner;

	protected ProgressDialog mProgressDialog;

	/**
	 * Id of the photo to open; it comes from saved state when restored, otherwise onResume reads
	 * it from the intent.
	 */
	protected String mPhotoId = null;

	/**
	 * Shared list returned by getPhotoList; the JSON path appends to it, and the flipper is handed
	 * this same reference.
	 */
	protected List<AbstractPhoto> mPhotoList = new ArrayList<AbstractPhoto>();

	/**
	 * Index into mPhotoList of the shown photo, or INVALID_POSITION until the requested id has
	 * been found.
	 */
	protected int mCurrentPosition = INVALID_POSITION;
	
	protected boolean mIsBusy = false;

	protected AbstractPhoto mCurrentPhoto;

	protected TextView mTitle;

	protected View mStatsBar = null;

	protected View mWallPhotoTopPanel;

	protected View mUserPhotoTopPanel;
	
	protected View mFacebookPhotoTopPanel;
	
	protected View mTwitterPhotoTopPanel;

	protected TextView mTitlePanel;
	
	protected HorizontalListView mLikersList;
	
	/**
	 * Panel animations are built on first request and then reused for every later show or hide.
	 */
	private AnimationSet	mShowTopPanelAnimation;

	private AnimationSet	mHideTopPanelAnimation;

	private AnimationSet	mShowBottomPanelAnimation;

	private AnimationSet	mHideBottomPanelAnimation;

	/**
	 * True when the display was wider than tall at creation; in landscape the panels start hidden
	 * and are not re-shown on page changes.
	 */
	private boolean			mIsLandscape;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On one device model the theme is switched to no title bar; setTheme has to run before
		// setContentView for it to take effect.
		if(Build.MODEL != null && Build.MODEL.equals("Kindle Fire")) {
			setTheme(android.R.style.Theme_NoTitleBar);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_flipper);

		// setup the loaders/spinners
		mWaitSpinner = (BusySpinner) findViewById(R.id.busySpinnerWait);
		// Stays visible until a photo is matched in onPhotoListUpdated or a page change arrives,
		// both of which hide it.
		mWaitSpinner.setVisibility(View.VISIBLE);

		mPhotoFlipper = (PhotoFlipper) findViewById(R.id.photoFlipper);
		mPhotoFlipper.setOnPageChangeListener(this);
		mPhotoFlipper.setOnBusyChangeListener(this);
		mPhotoFlipper.setOnSingleTapListener(this);

		// Wall photo top panel
		mWallPhotoTopPanel = findViewById(R.id.wallPhotoTopPanel); 
		// All four top panels start gone; getTopPanel in the subclass decides which one the tap
		// and animation code acts on.
		mWallPhotoTopPanel.setVisibility(View.GONE);

		// User photo top panel
		mUserPhotoTopPanel = findViewById(R.id.userPhotoTopPanel);
		mUserPhotoTopPanel.setVisibility(View.GONE);
		
		// Facebook photo top panel
		mFacebookPhotoTopPanel = findViewById(R.id.facebookPhotoTopPanel);
		mFacebookPhotoTopPanel.setVisibility(View.GONE);
		
		// Twitter photo top panel
		mTwitterPhotoTopPanel = findViewById(R.id.twitterPhotoTopPanel);
		mTwitterPhotoTopPanel.setVisibility(View.GONE);
		
		//Sliding drawer
		mSlidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
		mSlidingDrawer.setOnDrawerOpenListener(this);
		mSlidingDrawer.setOnDrawerCloseListener(this);

		mTitlePanel = (TextView) findViewById(R.id.textViewTitlePanel); 

		//Stats bar
		mStatsBar = findViewById(R.id.statsBar);
		mStatsBar.setVisibility(View.GONE);

		mCommentsListView = (ListView) findViewById(R.id.listViewComments); 

		// The header is added as a non-selectable list header, so title and description scroll
		// together with the comments.
		mCommentsHeader = getLayoutInflater().inflate(R.layout.comments_header, null);
		mCommentsHeader.findViewById(R.id.btnReadInBrowser).setVisibility(View.GONE);
		mTitle = (TextView)mCommentsHeader.findViewById(R.id.textViewTitle);

		mCommentsListView.addHeaderView(mCommentsHeader,null,false);

		Display display = getWindowManager().getDefaultDisplay();
		// Orientation is judged once from the display size; for example 1280 by 800 gives
		// landscape and 800 by 1280 portrait.
		mIsLandscape = ( display.getWidth() ) > ( display.getHeight()) ? true : false;

		if (mIsLandscape) {
			hidePanels();
		} else {
			showPanels();
		}

		// Animations
		mShowBottomPanelAnimation = null;
		mHideBottomPanelAnimation = null;
		mShowTopPanelAnimation = null;
		mHideTopPanelAnimation = null;

		// Likers list
		mLikersList = (HorizontalListView)findViewById(R.id.galleryLikers);
		mLikersList.setVisibility(View.GONE);
		findViewById(R.id.likersLayout).setVisibility(View.GONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved until a photo is current; then a restore yields a null mPhotoId, and
		// onResume falls back to the intent extra.
		if (mCurrentPhoto != null) {
			// save the photo id rather than the position
			outState.putString(SAVE_STATE_CURRENT_PHOTO_ID, mCurrentPhoto.getId());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The restored id wins over the intent extra because onResume reads the extra only while
		// mPhotoId is null.
		mPhotoId = savedInstanceState.getString(SAVE_STATE_CURRENT_PHOTO_ID);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// The flipper is released on every pause, after any open progress dialog is closed.
		mPhotoFlipper.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mPhotoId == null) {
			mPhotoId = getIntent().getStringExtra(PHOTO_ID_KEY);
		}
		String json = getIntent().getStringExtra(JSON_KEY); 
		List<Photo> photoListFromJson = null;
		// A parse failure is only logged, leaving photoListFromJson null so the loader path below
		// is taken instead.
		if (json != null) {
			try {
				JacksonProcessor<PhotoListResponse.PhotoListBody> processor = new JacksonProcessor<PhotoListResponse.PhotoListBody>();
				Class<PhotoListResponse.PhotoListBody> klass = PhotoListResponse.PhotoListBody.class;
				PhotoListResponse.PhotoListBody plb = processor.parse(klass, IOUtils.toInputStream(json));
				photoListFromJson = plb.getPhotos();
			} catch (Exception e) {
				Log.w(TAG,e);
			}
		}
		// A new loader is created on each resume. The JSON list is used only if the shared list is
		// still empty; otherwise the loader runs only while no position has been matched, so
		// resuming with a photo already shown loads nothing.
		mPhotosLoader = new PhotosLoader<AbstractPhoto>(this);
		if (photoListFromJson != null && getPhotoList().isEmpty()) {
			getPhotoList().addAll(photoListFromJson);
			onPhotoListUpdated();	
		} else if (mCurrentPosition == INVALID_POSITION){
			mPhotosLoader.load();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only a closed drawer lets the activity finish.
		if (mSlidingDrawer.isOpened()) {
			mSlidingDrawer.animateClose();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onSingleTap() {
		// The top panel's visibility decides the toggle, and the drawer follows the same state.
		if (this.getTopPanel().getVisibility() == View.VISIBLE) {
			hidePanels();
		} else {
			showPanels();
		}
	}

	protected void showPanels() {
		showTopPanel();
		showSlidingDrawer();
	}

	protected void hidePanels() {
		hideTopPanel();
		hideSlidingDrawer();
	}

	private AnimationSet getShowTopPanelAnimation() {
		if (mShowTopPanelAnimation == null) {
			// Slides in from half the panel's own height above while fading in over 300 ms with a
			// shared decelerating interpolator; visibility becomes VISIBLE only when the animation
			// ends.
			TranslateAnimation tAnim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -0.5f,
					Animation.RELATIVE_TO_SELF, 0);
			tAnim.setDuration(300);

			AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
			alphaAnim.setDuration(300);

			mShowTopPanelAnimation = new AnimationSet(true);
			mShowTopPanelAnimation.setInterpolator(new DecelerateInterpolator());
			mShowTopPanelAnimation.addAnimation(tAnim);
			mShowTopPanelAnimation.addAnimation(alphaAnim);
			mShowTopPanelAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					getTopPanel().setVisibility(View.VISIBLE);
				}
			});
		}
		return mShowTopPanelAnimation;
	}

	private AnimationSet getHideTopPanelAnimation() {
		if (mHideTopPanelAnimation == null) {
			// Moves up by half the panel's height in pixels, taken when first built, while fading
			// out; for a 120 px panel the end offset is -60 px. The panel is set GONE at the end.
			TranslateAnimation tAnim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.ABSOLUTE, -(getTopPanel().getHeight()/2));
			tAnim.setDuration(300);

			AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
			alphaAnim.setDuration(300);

			mHideTopPanelAnimation = new AnimationSet(true);
			mHideTopPanelAnimation.setInterpolator(new AccelerateInterpolator());
			mHideTopPanelAnimation.addAnimation(tAnim);
			mHideTopPanelAnimation.addAnimation(alphaAnim);
			mHideTopPanelAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					getTopPanel().setVisibility(View.GONE);
				}
			});
		}
		return mHideTopPanelAnimation;
	}

	private AnimationSet getShowBottomPanelAnimation() {
		if (mShowBottomPanelAnimation == null) {
			// Starts half the drawer handle's height below its place and rises while fading in; an
			// 80 px handle gives a 40 px start offset.
			TranslateAnimation tAnim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.ABSOLUTE, mSlidingDrawer.findViewById(R.id.handle).getHeight()/2,
					Animation.RELATIVE_TO_SELF, 0);
			tAnim.setDuration(300);

			AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
			alphaAnim.setDuration(300);

			mShowBottomPanelAnimation = new AnimationSet(true);
			mShowBottomPanelAnimation.setInterpolator(new DecelerateInterpolator());
			mShowBottomPanelAnimation.addAnimation(tAnim);
			mShowBottomPanelAnimation.addAnimation(alphaAnim);
			mShowBottomPanelAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					mSlidingDrawer.setVisibility(View.VISIBLE);
				}
			});
		}
		return mShowBottomPanelAnimation;
	}

	private AnimationSet getHideBottomPanelAnimation() {
		if (mHideBottomPanelAnimation == null) {
			// Mirrors the show animation downward by half the handle height, then sets the drawer
			// GONE when it ends.
			TranslateAnimation tAnim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.ABSOLUTE, mSlidingDrawer.findViewById(R.id.handle).getHeight()/2);
			tAnim.setDuration(300);

			AlphaAnimation alphaAnim = new AlphaAnimation(1f, 0f);
			alphaAnim.setDuration(300);

			mHideBottomPanelAnimation = new AnimationSet(true);
			mHideBottomPanelAnimation.setInterpolator(new AccelerateInterpolator());
			mHideBottomPanelAnimation.addAnimation(tAnim);
			mHideBottomPanelAnimation.addAnimation(alphaAnim);
			mHideBottomPanelAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					mSlidingDrawer.setVisibility(View.GONE);
				}
			});
		}
		return mHideBottomPanelAnimation;
	}

	/**
	 * Panel that taps and the top animations act on; it must be non-null from onCreate on, since
	 * hidePanels or showPanels already uses it there.
	 */
	abstract public View getTopPanel();

	private void showTopPanel() {
		// Visibility changes only at the end of an animation, so a second call while a show is
		// still running passes this check and restarts it.
		if (getTopPanel().getVisibility() != View.VISIBLE) {
			getTopPanel().startAnimation(getShowTopPanelAnimation());
		}
	}

	private void hideTopPanel() {
		if (getTopPanel().getVisibility() != View.GONE) {
			getTopPanel().startAnimation(getHideTopPanelAnimation());
		}
	}

	private void showSlidingDrawer() {
		if (mSlidingDrawer.getVisibility() != View.VISIBLE) {
			mSlidingDrawer.startAnimation(getShowBottomPanelAnimation());
		}
	}

	private void hideSlidingDrawer() {
		if (mSlidingDrawer.getVisibility() != View.GONE) {
			mSlidingDrawer.startAnimation(getHideBottomPanelAnimation());
		}
	}

	@Override
	public void displayError(Exception e) {
		// Errors passed here are only written to the debug log.
		DebugLog.d(TAG, e.toString());
	}

	@Override
	public void onPageChanged(int newPosition) {
		mCurrentPosition = newPosition;
		// The flipper's position indexes mPhotoList directly and must lie within its bounds.
		mCurrentPhoto = mPhotoList.get(mCurrentPosition);
		mWaitSpinner.setVisibility(View.GONE);
		setupTopPanel();
		setupBottomPanel();
		// In portrait every page change re-shows the panels; in landscape they stay as the user
		// left them.
		setPanelVisibility();
		TrackHelper.trackPage(this);
	}

	private void setPanelVisibility() {
		if (!mIsLandscape) {
			showPanels();
		}
	}

	@Override
	public List<AbstractPhoto> getPhotoList() {
		return mPhotoList;
	}
	
	protected abstract void setupTopPanel();
	
	protected abstract void setupBottomPanel();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		case R.id.share:
			sharePhoto();
			returnValue = true;
			break;
			default:
				returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	protected void sharePhotoLink() {
		if (mCurrentPhoto != null) {
			// The link uses the short id when present, otherwise the full id, and carries the
			// photo title.
			Intent intent = IntentUtils.buildShareUrlIntent("http://photos.example/" + (mCurrentPhoto.getShortId() != null ? mCurrentPhoto.getShortId() : mCurrentPhoto.getId()), mCurrentPhoto.getTitle());
			startActivity(Intent.createChooser(intent,getString(R.string.share_chooser_title)));
		}
	}

	protected void sharePhoto() {
		if (mCurrentPhoto != null) {
			// If no share intent can be built, the large bitmap is loaded in RGB_565 without
			// caching, and onLoaded retries the share. The cancelable dialog shows while it loads.
			boolean success = tryToSharePhoto();
			if (!success) {
				BitmapLoader bitmapLoader = new BitmapLoader();
				bitmapLoader.loadAsync(mCurrentPhoto, BitmapSource.Type.LRG, Bitmap.Config.RGB_565, BitmapLoader.Volatility.DO_NOT_CACHE, this);
				mProgressDialog = ProgressDialog.show(this, "", getString(R.string.photo_loading), true);
				mProgressDialog.setCancelable(true);
			}
		}
	}

	/**
	 * Opens a share chooser for the current photo if a share intent can be built for it.
	 * @return true if the chooser was started.
	 */
	private boolean tryToSharePhoto() {

		Intent intent = IntentUtils.buildSharePhotoIntent(mCurrentPhoto);
		boolean result;
		if (intent != null) {
			result = true;
			startActivity(Intent.createChooser(intent,getString(R.string.share_chooser_title)));
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void onLoaded(Bitmap bitmap, BitmapSource.Type type, boolean fromMemCache) {
		// When the bitmap arrives, the dialog is closed and the share is tried again; if there is
		// still no intent, onFailure(Exception) shows a loading-failed toast.
		mProgressDialog.cancel();
		boolean result = tryToSharePhoto();
		if (!result) {
			onFailure(new IllegalStateException("Image not available"));
		}
	}

	@Override
	public void onSuccess(Operation<UserPhoto> operation, List<UserPhoto> entities) {
		// Operation callbacks for user photos only close the progress dialog, adding a toast on
		// failure.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onFailure(Operation<UserPhoto> operation, Exception exception) {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		Log.w(TAG, exception);
		Toast.makeText(this, R.string.photo_saving_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFailure(Exception exception) {
		// Bitmap load failure from sharePhoto: the dialog is cancelled and the user is told
		// loading failed.
		mProgressDialog.cancel();
		Toast.makeText(this, R.string.photo_loading_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPhotoListUpdated() {
		if (mCurrentPosition == INVALID_POSITION) {
			// The first photo whose id, short id, or user photo local id equals mPhotoId wins; for
			// example mPhotoId "abc" matching the short id of the photo at index 3 sets position
			// 3. Each photo's getId must be non-null.
			int i = 0;
			Iterator<AbstractPhoto> iterator = mPhotoList.iterator();
			while (iterator.hasNext()) {
				AbstractPhoto photo = iterator.next();
				UserPhoto userPhoto = (photo instanceof UserPhoto)?(UserPhoto)photo:null;
				if (photo.getId().equals(mPhotoId) || (photo.getShortId() != null && photo.getShortId().equals(mPhotoId)) || (userPhoto != null && userPhoto.getLocalId() != null && userPhoto.getLocalId().equals(mPhotoId))) {
					mCurrentPosition = i;
					// The flipper receives the list and start index only here, so it shows nothing
					// until a match is found.
					mPhotoFlipper.setPhotoList(mPhotoList, mCurrentPosition);
					mCurrentPhoto = mPhotoList.get(mCurrentPosition);
					mWaitSpinner.setVisibility(View.GONE);
					setupTopPanel();
					setupBottomPanel();
					break;
				}
				i++;
			}
		}
		// While unmatched, more pages are requested, and each update reruns this search. A null
		// mPhotoId never matches, so loading continues as long as the loader allows.
		if (mCurrentPosition == INVALID_POSITION) {
			mPhotosLoader.loadMoreIfPossible();
		}
	}

	/**
	 * Animate the spinner into view, but only if it isn't already visible.
	 */
	protected void showBusySpinner() {
		// Visibility is switched when a fade starts, so a spinner already fading out reads
		// INVISIBLE and takes the else branch below.
		if (mBusySpinner!=null) {
			if (mBusySpinner.getVisibility() == View.VISIBLE) {
				if (mOutAnim != null && mOutAnim != null) {
					if (Build.VERSION.SDK_INT > 7) {
						mOutAnim.cancel();
					}
					else {
						// if we don't cancel the animation, set its listener to null to prevent from changing the visibility after its end
						mOutAnim.setAnimationListener(null);
					}
				}
			}
			else {
				// Built once; its listener makes the spinner visible as soon as the fade-in
				// starts, so later calls see VISIBLE during the fade.
				if (mInAnim == null) {
					mInAnim = new AlphaAnimation(0, 1);
					mInAnim.setDuration(150);
					mInAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							mBusySpinner.setVisibility(View.VISIBLE);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {}
					});
				}
				mBusySpinner.setAnimation(mInAnim);
				mBusySpinner.startAnimation(mInAnim);
			}
		}
	}

	/**
	 * Animate the spinner out of view, but only if it isn't already invisible.
	 */
	protected void hideBusySpinner() {
		if (mBusySpinner!=null) {
			// An already invisible spinner may still be fading in, so that fade-in is stopped here
			// instead of starting a fade-out.
			if (mBusySpinner.getVisibility() == View.INVISIBLE) {
				if (mInAnim != null) {
					if (Build.VERSION.SDK_INT > 7) {
						mInAnim.cancel();
					}
					else {
						// if we don't cancel the animation, set its listener to null to prevent from changing the visibility after its end
						mInAnim.setAnimationListener(null);
					}
				}
			}
			else {
				// Built once; the spinner is marked INVISIBLE as soon as the fade-out starts,
				// which is what the check in showBusySpinner relies on.
				if (mOutAnim == null) {
					mOutAnim = new AlphaAnimation(1, 0);
					mOutAnim.setDuration(150);
					mOutAnim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							mBusySpinner.setVisibility(View.INVISIBLE);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {}
					});

				}
				mBusySpinner.setAnimation(mOutAnim);
				mBusySpinner.startAnimation(mOutAnim);
			}
		}
	}

	/**
	 * Spinner fade animations, created on first use and shared by showBusySpinner and
	 * hideBusySpinner.
	 */
	private AlphaAnimation mInAnim = null;
	private AlphaAnimation mOutAnim = null;

	@Override
	public void onBusyChange(boolean isBusy) {
		// The flipper reports busy changes here; the flag is kept and the spinner fades to match.
		mIsBusy = isBusy;
		if (isBusy) {
			showBusySpinner();
		} else {
			hideBusySpinner();
		}
	}
	
	/**
	 * These callbacks are intentionally no-ops in the base class.
	 */
	@Override
	public void initializeTopPanelFromContext() {
		// nothing for now
	}
	
	@Override
	public void showLoading() {
		
	}
	
	@Override
	public void hideLoading() {
		
	}
	/**
	 * When any of title, source or description is valid, the header is shown with each part
	 * toggled on its own; for a photo with only a source, title and description are hidden, while
	 * the button, divider and header are visible.
	 */
	public void setTitleDescriptionSourceVisiblity(AbstractPhoto photo) {
		if (photo.hasValidTitle() || photo.hasValidSource() || photo.hasValidDescription()) {
			if (photo.hasValidTitle()) {
				String imageTitle = photo.getTitle(); 
				mTitlePanel.setText(imageTitle);
				mTitle.setText(imageTitle);
				mTitle.setVisibility(View.VISIBLE);
			} else {
				mTitlePanel.setText("");		
				mTitle.setText("");
				mTitle.setVisibility(View.GONE);
			}
			TextView descriptionTextView = (TextView)mCommentsHeader.findViewById(R.id.textViewDescription);
			if (photo.hasValidDescription()) {
				String imageDescription = photo.getDescription(); 
				descriptionTextView.setText(imageDescription);
				descriptionTextView.setVisibility(View.VISIBLE);
			} else {
				descriptionTextView.setText("");
				descriptionTextView.setVisibility(View.GONE);
			}
			Button readInBrowserButton = (Button)mCommentsHeader.findViewById(R.id.btnReadInBrowser);
			readInBrowserButton.setVisibility(photo.hasValidSource() ? View.VISIBLE : View.GONE);
			mCommentsHeader.findViewById(R.id.bottomDivider).setVisibility(View.VISIBLE);
			mCommentsHeader.setVisibility(View.VISIBLE);
		} else {
			// With nothing valid, the whole header and title panel are hidden; mTitle keeps its
			// old text, but it is not visible.
			mTitlePanel.setText(""); 
			mTitle.setVisibility(View.GONE);
			mCommentsHeader.findViewById(R.id.textViewDescription).setVisibility(View.GONE);
			mCommentsHeader.findViewById(R.id.btnReadInBrowser).setVisibility(View.GONE);
			mCommentsHeader.findViewById(R.id.bottomDivider).setVisibility(View.GONE);
			mCommentsHeader.setVisibility(View.GONE);
		}
	}
}
