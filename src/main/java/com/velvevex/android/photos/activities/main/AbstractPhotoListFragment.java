/*
 * Shows a paged photo grid fed by a PhotosLoader, with an optional header for the wall owner
 * (follow toggle and counts) and a toolbar for sharing one selected photo. onCreate builds the
 * loader with this fragment as its listener, and onResume calls load on every resume; the loader
 * then reports progress, errors, list changes and its context back through the Listener methods.
 * mProgressBar and mPhotosAdapter are set only by initBaseViews and setAdapter, so both must run
 * before any loading or list callback. Sharing first tries an intent built from the selected
 * photo; if that fails it loads the bitmap asynchronously and retries in onLoaded. Follow and
 * unfollow run as async operations whose static listeners hold the fragment weakly and restore the
 * checkbox when the operation fails.
 */
package com.velvevex.android.photos.activities.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.PhotosLoader;
import com.velvevex.android.photos.adapters.PhotoGridAdapter;
import com.velvevex.android.photos.adapters.ScrollAwareAdapter;
import com.velvevex.android.photos.bitmap.BitmapLoader;
import com.velvevex.android.photos.bitmap.BitmapLoaderListener;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.FollowOperation;
import com.velvevex.android.photos.operations.lightbox.UnfollowOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.RemoteImageView;
import com.velvevex.android.photos.views.RemoteThumbImageView;
import com.velvevex.android.photos.views.ToolBar;
import com.velvevex.android.photos.views.ToolBarItem;
import com.velvevex.android.photos.webservices.responses.lightbox.PhotoListResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class that encapsulates the gridview mechanism.
 * <p>
 * Does all the event handling logic.
 * 
 * @param <TPhoto>
 *            the type of photo.
 */
public abstract class AbstractPhotoListFragment<TPhoto extends AbstractPhoto>
        extends Fragment implements PhotosLoader.Listener<TPhoto>, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        ToolBar.OnToolBarItemClickListener, AbsListView.OnScrollListener,
        CompoundButton.OnCheckedChangeListener,
        BitmapLoaderListener {
    /**
     * Log tag passed to DebugLog for errors and top panel initialization.
     */
    private static final String TAG = "AbstractPhotoListFragment";

    /**
     * The photos adapter.
     */
    private BaseAdapter mPhotosAdapter;

    /**
     * The list of photos.
     */
    private List<AbstractPhoto> mPhotoList = new ArrayList<AbstractPhoto>();

    /**
     * The top toolbar.
     */
    private ToolBar mToolBar;

    /**
     * The photo loader.
     */
    private PhotosLoader<TPhoto> mPhotosLoader;

    /**
     * The progress bar.
     */
    private BusySpinner mProgressBar;

    /**
     * The top panel.
     */
    private View mTopPanel;

    /**
     * The counts panel.
     */
    private View mCountsPanel;

    /**
     * Is this fragment a popular photos tab.
     */
    private boolean mIsPopular;

    /**
     * The user id.
     */
    private String mUserId;

    /**
     * The user object, set when the top panel is loaded thanks to a context
     * object.
     */
    private User mUser;

    /**
     * The selected photo.
     */
    private AbstractPhoto mSelectedPhoto;

    /**
     * A dialog with some indeterminate progress used when loading the photo
     * that will be used for sharing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The follow button.
     */
    private CheckBox mFollowBtn;

    /**
     * User's wall url with http://
     */
    private String mWallUrl = null;
    
    /**
     * Each toggle of the follow box overwrites the matching field with a new listener.
     */
    private FollowOperationListener mFollowOperationListener;
    private UnfollowOperationListener mUnfollowOperationListener;
    
    /**
     * Kept in a field so onPause can dismiss the not-logged-in dialog if it is still showing.
     */
    AlertDialog mNotLoggedInDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is created before any view exists and lives for the whole fragment, so its
        // state survives view recreation and clearList can reset it.
        mPhotosLoader = new PhotosLoader<TPhoto>(this);
    }
      
    /**
     * Looks up the shared views in the inflated layout. The toolbar holds only the share item and
     * starts hidden; onItemLongClick toggles it. This must run before onViewCreated, because
     * showLoading and hideLoading use mProgressBar.
     */
    protected void initBaseViews(View v) {
        mProgressBar = (BusySpinner) v.findViewById(R.id.progressBar);
        mToolBar = (ToolBar) v.findViewById(R.id.toolBar);
        // Share
        mToolBar.addItem(ToolBarItem.Predefined.SHARE);
        mToolBar.setOnToolBarItemClickListener(this);
        mToolBar.setVisibility(View.GONE);
        
        mTopPanel = v.findViewById(R.id.topPanel);
        mCountsPanel = v.findViewById(R.id.topCountsPanel);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // On a fresh view with an empty list, the full-screen spinner is shown. If the list
        // already holds photos, as when the view is recreated and the fragment kept its list, the
        // spinner is hidden at once.
        if (mPhotoList == null || mPhotoList.isEmpty()) {
            showLoading();
        } else {
            hideLoading();
        }
        
        // A popular tab with no user id has no wall owner, so its header and counts are hidden.
        if (getUserId() == null && isPopular()) {
        	hideTopPanel();
        }
    }
        
    @Override
    public void onPause() {
    	super.onPause();
        // The dialog is dismissed here so it is not left showing while the fragment is paused.
        if (mNotLoggedInDialog != null && mNotLoggedInDialog.isShowing()) {
	        mNotLoggedInDialog.dismiss();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // load runs on every resume; the loader decides what, if anything, to fetch.
        load();
    }

    /**
     * Sets the photos adapter.
     */
    protected void setAdapter(BaseAdapter photoAdapter) {
        mPhotosAdapter = photoAdapter;
    }
    
    /**
     * Resets both the fragment's list and the loader's state, then refreshes the adapter. An
     * adapter must already have been set.
     */
    public void clearList() {
        mPhotoList.clear();
        mPhotosLoader.clear();
        notifyDataSetChanged();
    }
    
    @Override
    public List<AbstractPhoto> getPhotoList() {
        // Returns the live list, not a copy. The loader reaches it through the Listener interface,
        // and positions from the grid index it directly.
        return mPhotoList;
    }
    
    protected ToolBar getToolBar() {
        return mToolBar;
    }
    
    protected View getTopPanel() {
        return mTopPanel;
    }
    
    protected AbstractPhoto getSelectedPhoto() {
        return mSelectedPhoto;
    }
    
    protected void setIsPopular(boolean isPopular) {
        mIsPopular = isPopular;
    }
    
    protected boolean isPopular() {
        return mIsPopular;
    }
    
    protected void setUserId(String userId) {
        mUserId = userId;
    }
    
    protected String getUserId() {
        return mUserId;
    }
    
    protected void setUser(User user) {
        mUser = user;
    }
    
    protected User getUser() {
        return mUser;
    }
      
    /**
     * Fills the header from the given user and attaches this fragment as the click listener for
     * the profile image, username and count buttons. It also sets mWallUrl, without which onClick
     * ignores those wall clicks.
     */
    protected void loadTopPanel(User user) {
        RemoteThumbImageView profileImageView =
                (RemoteThumbImageView) getTopPanel().findViewById(
                        R.id.imageViewProfile);
        profileImageView.startLoading(user);
        profileImageView.setOnClickListener(this);
        
        TextView displayNameTextView = (TextView) getTopPanel().findViewById(
                R.id.textViewDisplayName);
        displayNameTextView.setText(user.getDisplayname());
        
        TextView descriptionTextView =
                (TextView) getTopPanel().findViewById(R.id.textViewDescription);
        if (user.getDescription() != null && user.getDescription().length() > 0) {
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(user.getDescription());
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
                
        TextView usernameTextView =
                (TextView) getTopPanel().findViewById(R.id.textViewUsername);
        usernameTextView.setText(getString(R.string.wall_url, user.getUsername()));
        usernameTextView.setOnClickListener(this);
        mWallUrl = "http://" + getString(R.string.wall_url, user.getUsername());
        
        mFollowBtn =
                (CheckBox) getTopPanel().findViewById(R.id.btnFollow);
        // If logged out, the box is shown unchecked. If logged in and viewing someone else, it is
        // shown and checked when already following. If logged in and viewing one's own wall, it is
        // hidden.
        if (!CurrentUser.isLoggedIn()
                || !user.getId().equals(CurrentUser.get().getId())) {
            mFollowBtn.setVisibility(View.VISIBLE);
            if (CurrentUser.isLoggedIn()) {
            	// On the first call the checked state is set before this method attaches the
            	// listener, so setting it here does not start a follow operation.
            	mFollowBtn.setChecked(user.getFollowing());
            } else {
            	mFollowBtn.setChecked(false);
            }
            mFollowBtn.setOnCheckedChangeListener(this);
            mFollowBtn.setText(user.getFollowing() ? R.string.btn_following
                    : R.string.btn_follow);
        } else {
            mFollowBtn.setVisibility(View.GONE);
        }
        
        Button photoCountButton = 
            (Button) mCountsPanel.findViewById(R.id.btnPhotoCount);
        Button followingCountButton = 
            (Button) mCountsPanel.findViewById(R.id.btnFollowingCount);        
        Button followersCountButton = 
            (Button) mCountsPanel.findViewById(R.id.btnFollowersCount);
        
        // A count of zero disables its button, so no empty following or followers list can be
        // opened. For example, 0 followers gives a disabled followers button.
        int count = user.getPublicPhotosCount();
        photoCountButton.setText(
                getString(R.string.photos_count, count));
        photoCountButton.setEnabled(count > 0);
        count = user.getFollowingCount();
        followingCountButton.setText(
                getString(R.string.following_count, count));
        followingCountButton.setEnabled(count > 0);
        count = user.getFollowersCount();
        followersCountButton.setText(
                getString(R.string.followers_count, count));
        followersCountButton.setEnabled(count > 0);
        
        photoCountButton.setOnClickListener(this);
        followingCountButton.setOnClickListener(this);
        followersCountButton.setOnClickListener(this);
    }
    
    protected void hideTopPanel() {
    	// Each panel is checked for null because this runs from onViewCreated and may be called
    	// when the layout lacks a panel or initBaseViews has not found it.
    	if (mTopPanel != null) {
        	mTopPanel.setVisibility(View.GONE);
    	}
    	if (mCountsPanel != null) {
            mCountsPanel.setVisibility(View.GONE);
    	}
    }
    
    protected void load() {
        mPhotosLoader.load();
    }
    
    /**
     * Notifies the adapter that the photo list changed.
     */
    protected void notifyDataSetChanged() {
        // Needs the adapter from setAdapter; the loader calls this through onPhotoListUpdated.
        mPhotosAdapter.notifyDataSetChanged();
    }
    
    /**
     * Shows the loading view.
     */
    @Override
    public void showLoading() {
        // If photos are already shown, the indicator is the subclass's item at the bottom of the
        // grid. Only an empty list gets the full-screen spinner.
        if (mPhotoList != null && !mPhotoList.isEmpty()) {
            showBottomLoading();
        } else {
        	mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the loading view.
     */
    @Override
    public void hideLoading() {
    	// Both indicators are hidden, since either one may be showing.
    	mProgressBar.setVisibility(View.GONE);
        hideBottomLoading();
    }

    /**
     * Subclasses show and hide the loading indicator at the end of the grid, used while more
     * photos are fetched.
     */
    abstract protected void hideBottomLoading();
    abstract protected void showBottomLoading();

    /**
     * Logs the error.
     */
    @Override
    public void displayError(Exception e) {
    	// Errors are only logged; no message is shown to the user here.
    	DebugLog.d(TAG, e.toString());
    }

    /**
     * Called by the PhotosLoader when its list of photos is updated.
     * <p>
     * Passes the notification to the PhotosAdapter.
     */
    @Override
    public void onPhotoListUpdated() {
        notifyDataSetChanged();
    }
    
    /**
     * Initializes the top panel with the user found in the loader context.
     */
    @Override
    public void initializeTopPanelFromContext() {
        // The context comes from the loader's responses and may be null if none has carried one. A
        // context with no user leaves the header untouched.
        PhotoListResponse.PhotoContext ctx = mPhotosLoader.getContext();
        if (ctx != null) {
            User ownerOfWall = ctx.getContextUser();
            if (ownerOfWall != null) {
                setUser(ownerOfWall);
                loadTopPanel(ownerOfWall);
                DebugLog.d(TAG, "Initializing top panel");
            }
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // lastVisibleItem is one past the last visible index. Example: first=13, visible=8,
        // total=24 gives last=21 and limit=24-8/2=20, so more photos are requested. With first=10,
        // last=18 is under 20, so nothing is requested.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
                
        // Integer division rounds down, so 7 visible items give a margin of 3. With an empty grid,
        // 0>=0 still calls loadMoreIfPossible.
        int needToLoadMoreLimit =
                totalItemCount - visibleItemCount / 2;
        if (lastVisibleItem >= needToLoadMoreLimit) {
           mPhotosLoader.loadMoreIfPossible();
        }
        
        // The loader's error is reset only once at least a full screen of items lies below the
        // view. Example: total=24, visible=8 resets when last<=16. An empty grid also resets it,
        // since 0<=0.
        int resetErrorLimit = totalItemCount - visibleItemCount;
        if (lastVisibleItem <= resetErrorLimit) {
        	mPhotosLoader.resetError();
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pause image loading while flinging, resume otherwise.
        ScrollAwareAdapter adapter = (ScrollAwareAdapter) view.getAdapter();
        // The cast needs the grid's adapter to implement ScrollAwareAdapter, and each child's tag
        // must be a RemoteImageViewHolder or null.
        adapter.setScrollState(scrollState);
        int count = view.getChildCount();
        // Only the visible cells are visited: a fling cancels their pending image loads, any other
        // state resumes them, and touch state is cleared either way.
        for (int i = 0; i < count; i++) {
            View v = view.getChildAt(i);
            RemoteImageView.RemoteImageViewHolder holder =
                    (RemoteImageView.RemoteImageViewHolder) v.getTag();
            if (holder != null) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    holder.cancelLoading();
                } else {
                    holder.resumeLoading();
                }
                holder.clearTouchState();
            }
        }
    }

    /**
     * Enter the selection mode on Long click on the gridView item.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        boolean handled;
        Adapter adapter = parent.getAdapter();
        // Do we have a progress item
        if (adapter instanceof PhotoGridAdapter
                && ((PhotoGridAdapter) adapter).isBottomProgress(position)) {
            // The bottom progress cell has no photo behind it. Returning false leaves the long
            // click unhandled instead of indexing past the end of the list.
            handled = false;
        } else {
            // Toggle the toolbar for this photo
            boolean selected = mToolBar.toggle();
            if (selected) {
                // Remember the selected photo
                AbstractPhoto photo = getPhotoList().get(position);
                mSelectedPhoto = photo;
            } else {
                // Hiding the toolbar drops the selection, so share is only reachable while a photo
                // is selected.
                mSelectedPhoto = null;
            }
            handled = true;
        }        
        return handled;
    }
    
    /**
     * Shares the selected photo.
     */    
    @Override
    public void onToolBarItemClick(int id) {
        switch (id) {
            // Share is the only item added in initBaseViews; other ids are ignored.
            case R.id.toolBarItemShare:
                sharePhoto();
                break;
            default:
                // Do nothing.
        }
    }
    
    /**
     * Called when the user clicks on the top panel or one of the count buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The photo count, username and profile image all open the wall page in a browser intent,
        // and only once loadTopPanel has set mWallUrl.
        if (id == R.id.btnPhotoCount
        		|| id == R.id.textViewUsername
        		|| id == R.id.imageViewProfile) {
        	if (mWallUrl != null) {
        	    Intent intent = IntentUtils.buildWebIntent(
        	            getActivity(), mWallUrl);
        	    startActivity(intent);
        	}
        } else if (id == R.id.btnFollowingCount) {
            // These use mUserId from setUserId, not the id of mUser.
            Intent followingIntent = IntentUtils.buildFollowingIntent(
                    getActivity(), getUserId());
            startActivity(followingIntent);
        } else if (id == R.id.btnFollowersCount) {
            Intent followersIntent = IntentUtils.buildFollowersIntent(
                    getActivity(), getUserId());
            startActivity(followersIntent);
        }
    }
    
    /**
     * Loads the photo to start the native sharing chooser to send the photo.
     */
    private void sharePhoto() {
        // buildSharePhotoIntent returning null makes tryToSharePhoto fail. The large image is then
        // loaded in RGB_565 with this fragment as the listener, and onLoaded or onFailure closes
        // the cancelable progress dialog.
        boolean success = tryToSharePhoto();
        if (!success) {
            // The image not available in the cache.
            // Need to load as an async task.
            BitmapLoader loader = new BitmapLoader();
            loader.loadAsync(getSelectedPhoto(), BitmapSource.Type.LRG,
                    Bitmap.Config.RGB_565,
                    BitmapLoader.Volatility.DO_NOT_CACHE, this);
            mProgressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.photo_loading),
                    true);
            mProgressDialog.setCancelable(true);
        }
    }
    
    /**
     * Returns true if the share chooser could be started.
     */
    private boolean tryToSharePhoto() {
        boolean success;
        // Builds the intent from mSelectedPhoto, not from a loaded bitmap, so the retry in
        // onLoaded depends on the photo now being available to IntentUtils.
        Intent shareIntent = IntentUtils.buildSharePhotoIntent(
                mSelectedPhoto);
        // The share chooser starts only when an intent could be built, and that is what success
        // reports.
        if (shareIntent != null) {
            startActivity(Intent.createChooser(shareIntent,
                    getString(R.string.share_chooser_title)));
            success = true;
        } else {
            success = false;
        }
        return success;
    }
    
    @Override
    public void onLoaded(Bitmap bitmap, BitmapSource.Type type, boolean isFromMemCache) {
        // The image is now in the cache.
        mProgressDialog.cancel();
        // The user may have left the screen while the image loaded.
        if (!isAdded()) {
            return;
        }
        // The dialog is cancelled before the isAdded check so it closes even if the user has left.
        // The bitmap argument is unused; the share is rebuilt from the selected photo, and if that
        // still fails onFailure shows the error toast.
        boolean sent = tryToSharePhoto();
        if (!sent) {
            // That should not happen theoretically.
            // Just to be safe.
            onFailure(new IllegalStateException("Image not available"));
        }
    }

    @Override
    public void onFailure(Exception e) {
        // The toast needs an attached activity, so it is skipped once the fragment is detached.
        mProgressDialog.cancel();
        if (!isAdded()) {
            return;
        }
        Toast.makeText(getActivity(), R.string.photo_loading_failed,
                Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
    		boolean isChecked) {
    	// For a logged-out user the box is put back to unchecked with the listener removed, so the
    	// revert does not re-enter this method, and the listener is then reattached.
    	if (!CurrentUser.isLoggedIn()) {
    		mNotLoggedInDialog = CurrentUser.createNotLoggedInDialog(getActivity());
    		mNotLoggedInDialog.show();
    		buttonView.setOnCheckedChangeListener(null);
    		buttonView.setChecked(false);
    		buttonView.setOnCheckedChangeListener(this);
    	} else if  (buttonView.getId() == R.id.btnFollow) {
    		if (isChecked) {
    			// The box stays disabled until the operation's listener re-enables it, so no
    			// second request can start while one is pending. The label changes only when the
    			// operation finishes.
    			mFollowBtn.setEnabled(false);
    			mFollowOperationListener = new FollowOperationListener(this);
    			// The operation targets mUser, which is set through setUser, for example from
    			// initializeTopPanelFromContext.
    			FollowOperation.create(mUser).executeAsync(mFollowOperationListener);
			} else{
				mFollowBtn.setEnabled(false);
				mUnfollowOperationListener = new UnfollowOperationListener(this);
				UnfollowOperation.create(mUser).executeAsync(mUnfollowOperationListener);
    		} 
    	}
    }
    
    /**
     * Holds the fragment weakly, so a pending unfollow does not keep the fragment alive. If the
     * fragment is gone, the result is ignored. A failure restores the "following" label and box.
     */
    private static class UnfollowOperationListener implements OperationListener<User> {
    	private WeakReference<AbstractPhotoListFragment<?>> mFragmentRef;
		public UnfollowOperationListener(AbstractPhotoListFragment<?> fragment) {
			mFragmentRef = new WeakReference<AbstractPhotoListFragment<?>>(fragment);
		}

		@Override
		public void onSuccess(Operation<User> operation, List<User> result) {
            // A cleared reference means the fragment was collected; the result is then dropped.
            AbstractPhotoListFragment<?> fragment = mFragmentRef.get();
            if (fragment != null) {
				// On success the box is already unchecked by the user, so only the label changes.
				fragment.mFollowBtn.setText(
						R.string.btn_follow);    			
				fragment.mFollowBtn.setEnabled(true);    							
            }
		}

		@Override
		public void onFailure(Operation<User> operation, Exception e) {
            AbstractPhotoListFragment<?> fragment = mFragmentRef.get();
            if (fragment != null) {
				fragment.mFollowBtn.setText(
						R.string.btn_following);    			
				// The listener is detached while the box is re-checked; otherwise the restore
				// would start a follow operation.
				fragment.mFollowBtn.setOnCheckedChangeListener(null);
				fragment.mFollowBtn.setChecked(true);
				fragment.mFollowBtn.setOnCheckedChangeListener(fragment);
				fragment.mFollowBtn.setEnabled(true);
    		}			
		}   	
    }
    
    /**
     * Mirrors UnfollowOperationListener: it holds the fragment weakly, sets the "following" label
     * on success, and on failure unchecks the box and restores the "follow" label.
     */
    private static class FollowOperationListener implements OperationListener<User> {
    	private WeakReference<AbstractPhotoListFragment<?>> mFragmentRef;
		public FollowOperationListener(AbstractPhotoListFragment<?> fragment) {
			mFragmentRef = new WeakReference<AbstractPhotoListFragment<?>>(fragment);
		}

		@Override
		public void onSuccess(Operation<User> operation, List<User> result) {
            AbstractPhotoListFragment<?> fragment = mFragmentRef.get();
            if (fragment != null) {
				// The box was already checked by the user, so only the label and the enabled state
				// change.
				fragment.mFollowBtn.setText(
						R.string.btn_following);    			
				fragment.mFollowBtn.setEnabled(true);    							
            }
		}

		@Override
		public void onFailure(Operation<User> operation, Exception e) {
            AbstractPhotoListFragment<?> fragment = mFragmentRef.get();
            if (fragment != null) {
				fragment.mFollowBtn.setText(
						R.string.btn_follow);    			
				// Detaching the listener stops the uncheck from starting an unfollow operation.
				fragment.mFollowBtn.setOnCheckedChangeListener(null);
				fragment.mFollowBtn.setChecked(false);
				fragment.mFollowBtn.setOnCheckedChangeListener(fragment);
				fragment.mFollowBtn.setEnabled(true);
    		}			
		}   	
    }
}
