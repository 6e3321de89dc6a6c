/*
 * Grid of the current user's own photos, built on the shared grid fragment. onCreateView adds a
 * login overlay layout into the base view and puts delete and set-album items on the toolbar.
 * updateViews runs on resume and after every photo-list update. It shows or hides the login view,
 * grid, bottom bar, grid header buttons and a promo footer, based on the list size and the login
 * state. While resumed, the fragment listens to SyncManager and reloads when a sync finishes;
 * onPause removes the listener. Toolbar clicks either delete the selected photo or flip its album
 * between public and private and save it.
 */
package com.velvevex.android.photos.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.adapters.PhotoGridAdapter;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.lightbox.DeleteUserPhotoOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveUserPhotosOperation;
import com.velvevex.android.photos.operations.lightbox.SaveUserPhotoOperation;
import com.velvevex.android.photos.sync.SyncListener;
import com.velvevex.android.photos.sync.SyncManager;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.views.RemoteImageView;
import com.velvevex.android.photos.views.ToolBarItem;

/**
 * This fragment displays all photos owned by the current user.  It extends the AbstractGridFragment.
 */
public class UserPhotosGridFragment
    extends AbstractGridFragment<UserPhoto>  
    implements SyncListener {

    //******************************************************************************************************
    // Member Variables 
    //******************************************************************************************************
    private View mLoginView;
    /**
     * The base view's button bar. setupBottomBar shows it only to logged-out users whose list is
     * not empty.
     */
    private View mBottomBar;
    /**
     * Header buttons from the added login layout, shown only while a user is logged in.
     */
    private View mGridHeaderButtons;

    //******************************************************************************************************
    // API: Fragment Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: onCreateView()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The superclass builds the grid view; this fragment only adds to it and hides parts of
        // it.
        View baseView = super.onCreateView(inflater, container, savedInstanceState);

        getTopPanel().setVisibility(View.GONE);


        // Looked up in the base view before the overlay is added.
        mBottomBar = baseView.findViewById(R.id.btnBar);

        // Inflating with a root attaches the layout to baseView and returns that root, so
        // loginView is baseView itself. The lookups below therefore search the whole combined
        // tree.
        final View loginView = inflater.inflate(R.layout.not_logged_in_my_photos, (ViewGroup) baseView);

        mLoginView = loginView.findViewById(R.id.login);
        mGridHeaderButtons = loginView.findViewById(R.id.gridHeaderButtons);

        // Clicks on these items arrive in onToolBarItemClick as R.id.toolBarItemDelete and
        // R.id.toolBarItemSetAlbum.
        getToolBar().addItem(ToolBarItem.Predefined.DELETE);
        getToolBar().addItem(ToolBarItem.Predefined.SET_ALBUM);

        return loginView;
    }

    //******************************************************************************************************
    // API: AbstractGridFragment Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: onPhotoListUpdated()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onPhotoListUpdated() {
        // The update can arrive while the fragment is detached. updateViews calls getString, which
        // needs an attached fragment, so it is skipped in that case.
        super.onPhotoListUpdated();

        if (isAdded()) {
            updateViews();
        }
    }
    
    //******************************************************************************************************
    // Implementation 
    //******************************************************************************************************
    
    //////////////////////////////////////////////////////////////////////////
    // Method: updateViews()
    //////////////////////////////////////////////////////////////////////////
    private void updateViews() {
        // If the photo list is empty, show the login view and hide the photo grid and the bottom bar.
        if (getPhotoList().isEmpty()) {
            // An empty list is handled the same way whether or not the user is logged in: the
            // login view is shown and both the grid and the bottom bar are hidden.
            mLoginView.setVisibility(View.VISIBLE);
            getGridView().setVisibility(View.GONE);
            mBottomBar.setVisibility(View.GONE);
        } else {
            // Otherwise hide the login view, show the photo grid and set up the bottom bar.
            mLoginView.setVisibility(View.GONE);
            getGridView().setVisibility(View.VISIBLE);
            // The bottom bar's visibility then depends on the login state.
            setupBottomBar();
        }

        // The header buttons, the login view's own button bar and the promo footer depend only on
        // the login state and the list size.
        if (CurrentUser.isLoggedIn()) {
            // Show the grid header buttons.
            mGridHeaderButtons.setVisibility(View.VISIBLE);
            // The button bar inside the login view is made invisible rather than gone while logged
            // in, so it keeps its layout space.
            mLoginView.findViewById(R.id.btnBar).setVisibility(View.INVISIBLE);

            // The footer appears only for 1 to 12 photos. For example, 5 photos shows it, while 0
            // or 13 hides it.
            if (getPhotoList().size() > 0 && getPhotoList().size() <= 12) {
                // Show a promo footer linking to the user's web page when there are only a few photos.
                mPromoFooter.setVisibility(View.VISIBLE);
                // mPromoFooter comes from the superclass. The button text includes the current
                // user name.
                final Button promoButton = (Button) mPromoFooter.findViewById(R.id.btnPromoFooter);
                promoButton.setText(getString(R.string.my_photos_promo_button, CurrentUser.getUserName()));
                // The listener is set again on every update and reads the user name at click time.
                promoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a web page whose host name begins with the current user name.
                        Intent intent = IntentUtils.buildWebIntent(getActivity(),
                            "http://" + CurrentUser.getUserName() + ".photos.example");
                        startActivity(intent);
                    }
                });
            } else {
                mPromoFooter.setVisibility(View.GONE);
            }

        } else {
            // Hide the grid header buttons.
            mGridHeaderButtons.setVisibility(View.GONE);
            // Logged out, so the login view's button bar is shown for signing in.
            mLoginView.findViewById(R.id.btnBar).setVisibility(View.VISIBLE);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: setupBottomBar()
    //////////////////////////////////////////////////////////////////////////
    private void setupBottomBar() {
        // Only reached when the list is not empty. The bar is hidden for logged-in users and shown
        // for logged-out ones.
        if (CurrentUser.isLoggedIn()) {
            mBottomBar.setVisibility(View.GONE);
        } else {
            mBottomBar.setVisibility(View.VISIBLE);
        }
    }

    //******************************************************************************************************
    // API: Activity Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: onResume()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        // Only the first photo is checked. If its user id differs from the current user's, the
        // cached list belongs to another account and is cleared, so that account's photos are not
        // shown after a switch.
        if (!getPhotoList().isEmpty() 
            && !getPhotoList().get(0).getUserId().equals(CurrentUser.getUserId())) {
            clearList();
        }
        // Runs before the superclass resumes, so the views already match the possibly cleared
        // list.
        updateViews();
        // Added here and removed in onPause, so sync callbacks only reach a resumed fragment.
        SyncManager.getInstance().addSyncListener(this);
        super.onResume();
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onPause()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onPause() {
        super.onPause();
        SyncManager.getInstance().removeSyncListener(this);
    }

    //******************************************************************************************************
    // API: SyncListener Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: onSyncStarted()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onSyncStarted() {
        // No-op.
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onSyncFinished()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onSyncFinished() {
        // Reloads the grid after each finished sync so synced photos appear.
        load();
    }

    //******************************************************************************************************
    // API: AbstractGridFragment Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: getPhotoOperation()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public Operation<UserPhoto> getPhotoOperation(AbstractPhoto startPhoto) {
        // A null startPhoto passes through the cast unchanged.
        return RetrieveUserPhotosOperation.create((UserPhoto) startPhoto);
    }

    /**
     * Tapping on a grid item will take you to the view of that photo.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The cast assumes the grid is backed by a PhotoGridAdapter.
        final PhotoGridAdapter photoGridAdapter = (PhotoGridAdapter) parent.getAdapter();

        // Ignore clicks on the bottom progress item.
        if (!photoGridAdapter.isBottomProgress(position)) {
            // Once the progress item is ruled out, position indexes getPhotoList directly.
            final Intent intent = IntentUtils.buildUserPhotoFlipperIntent(getActivity(), getPhotoList().get(position).getId());
            final RemoteImageView.RemoteImageViewHolder holder = (RemoteImageView.RemoteImageViewHolder) view.getTag();

            // Make sure we clear the state of the RemoteImageView when navigating to another
            // activity.
            holder.clearTouchState();

            startActivity(intent);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onToolBarItemClick()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onToolBarItemClick(int resourceId) {
        // The superclass handles the click first; the selected photo is then read and changed
        // here.
        super.onToolBarItemClick(resourceId);

        UserPhoto userPhoto = (UserPhoto) getSelectedPhoto();

        switch (resourceId) {
        case R.id.toolBarItemDelete:
            // The photo is removed from the list and the grid redrawn before the delete request is
            // sent, so it disappears at once. No listener is passed, so this code gets no result
            // or error back.
            getPhotoList().remove(userPhoto);
            notifyDataSetChanged();
            DeleteUserPhotoOperation.create(userPhoto).executeAsync(null);
            break;
        case R.id.toolBarItemSetAlbum:

            // The album toggles. "public" becomes "private", and any other value, including
            // "private", becomes "public".
            if (userPhoto.getAlbum().equals("public")) {
                userPhoto.updateAlbum("private");
            }
            else {
                userPhoto.updateAlbum("public");
            }


            // The changed photo is saved with no listener attached. The album was already updated
            // locally above.
            SaveUserPhotoOperation.create(userPhoto).executeAsync(null);
        }
    }
}
