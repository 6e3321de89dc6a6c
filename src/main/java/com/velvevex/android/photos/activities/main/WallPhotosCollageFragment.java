/*
 * Shows a photo collage for either one user's wall or the popular feed, chosen from the arguments
 * read in onCreate. When a username argument is given, onCreateView looks that user up
 * asynchronously. onSuccess then stores the first match as the user and user id and loads, because
 * the wall feed needs a user id. An options-menu item lets a logged-in viewer block the owner of
 * another wall after a confirmation dialog. The dialog survives a configuration change through a
 * saved flag. Tapping a photo opens a flipper for the popular or the wall feed.
 */
package com.velvevex.android.photos.activities.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.BlockOperation;
import com.velvevex.android.photos.operations.lightbox.FeaturedPhotosOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveUserByUsernameOperation;
import com.velvevex.android.photos.operations.lightbox.WallPhotosOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.views.RemoteImageView;

import java.util.List;

/**
 * The fragment is its own listener for the username lookup; block results go to the separate
 * BlockUserListener.
 */
public class WallPhotosCollageFragment
    extends AbstractCollageFragment<Photo>
    implements OperationListener<User> {

    //////////////////////////////////////////////////////////////////////////
    // Member Variables 
    //////////////////////////////////////////////////////////////////////////
    private BlockUserListener mBlockUserListener;
    /**
     * Saved-state key that records the confirmation dialog was open when the state was saved.
     */
    private static final String BLOCK_CONFIRMATION_DIALOG_SHOWN = "com.velvevex.android.photos.activities.main.blockConfirmationDIalogShown";
    /**
     * Kept so onSaveInstanceState can check whether the dialog is showing and dismiss it.
     */
    private AlertDialog mBlockConfirmationDialog;
    /**
     * Set when the dialog was dismissed during saving. onStart reopens the dialog once and clears
     * the flag.
     */
    private boolean mReshowBlockConfirmationDialog;
    /**
     * Username from the arguments; it is null when the wall is given by user id or the popular
     * feed is shown.
     */
    private String mUsername;

    //////////////////////////////////////////////////////////////////////////
    // Static Methods 
    //////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////
    // Method: newInstance()
    //////////////////////////////////////////////////////////////////////////
    public static WallPhotosCollageFragment newInstance(Bundle extras) {
        WallPhotosCollageFragment fragment = new WallPhotosCollageFragment();
        // The arguments are read back later: "userId" and "isPopular" in onCreate, and "username"
        // in onCreateView.
        fragment.setArguments(extras);
        return fragment;
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onCreate()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments there is no user id and the collage is not in popular mode.
        setUserId(getArguments() != null ? getArguments().getString("userId") : null);
        setIsPopular(getArguments() != null ? getArguments().getBoolean("isPopular") : false);
        // Needed so that the block item from wall_menu is added to the options menu.
        setHasOptionsMenu(true);
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onCreateView()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Read in onCreateView, so the lookup runs again whenever the view is recreated.
        mUsername = (getArguments() != null ? getArguments().getString("username") : null);
        if (mUsername != null) {
            // This fragment receives the result in onSuccess, which sets the user and starts
            // loading.
            RetrieveUserByUsernameOperation.create(mUsername).executeAsync(this);
        }

        if (savedInstanceState != null) {
            // After the fragment is recreated, the saved flag reopens the confirmation dialog
            // here.
            if (savedInstanceState.getBoolean(BLOCK_CONFIRMATION_DIALOG_SHOWN)) {
                showBlockConfirmationDialog();
            }
        }
        return view;
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onSaveInstanceState()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The open dialog is dismissed before the state is saved so it is not left attached to the
        // old activity. The flag lets onCreateView, or onStart when not recreated, show a new one.
        if (mBlockConfirmationDialog != null && mBlockConfirmationDialog.isShowing()) {
            mBlockConfirmationDialog.dismiss();
            outState.putBoolean(BLOCK_CONFIRMATION_DIALOG_SHOWN, true);
            mReshowBlockConfirmationDialog = true;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onStart()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onStart() {
        super.onStart();
        // Covers the case where state was saved but the fragment was not recreated, so
        // onCreateView did not see the flag.
        if (mReshowBlockConfirmationDialog) {
            mReshowBlockConfirmationDialog = false;
            showBlockConfirmationDialog();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onCreateOptionsMenu()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The wall menu is inflated before the superclass adds its own items.
        inflater.inflate(R.menu.wall_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onPrepareOptionsMenu()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Visible only to a logged-in viewer looking at someone else's wall. On one's own wall the
        // ids match and the item is hidden.
        menu.findItem(R.id.block).setVisible(CurrentUser.isLoggedIn() && !CurrentUser.getUserId().equals(getUserId()));
        // Enabled only once the user object is known, set by the username lookup, and while no
        // block of that user is running.
        menu.findItem(R.id.block).setEnabled(getUser() != null && !BlockOperation.create(getUser()).isRunning());
        super.onPrepareOptionsMenu(menu);
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onOptionsItemSelected()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The block item only opens the confirmation dialog; blocking itself happens from the
        // dialog's positive button.
        if (item.getItemId() == R.id.block) {
            showBlockConfirmationDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: showBlockConfirmationDialog()
    //////////////////////////////////////////////////////////////////////////
    private void showBlockConfirmationDialog() {
        // Cancel has no listener, so it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true)
               .setMessage(R.string.wall_block_confirmation_dialog_message)
               .setNegativeButton(R.string.cancel, null)
               .setPositiveButton(R.string.wall_block_user, new DialogInterface.OnClickListener () {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       blockUser();   
                   }
               });
        // Stored so onSaveInstanceState can find the dialog and dismiss it.
        mBlockConfirmationDialog = builder.create();
        mBlockConfirmationDialog.show();
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: blockUser()
    //////////////////////////////////////////////////////////////////////////
    private void blockUser() {
        // The listener keeps its own reference to the user, so the toast can name them. Being a
        // static nested class, it holds no reference to this fragment.
        mBlockUserListener = new BlockUserListener(getUser());
        BlockOperation.create(getUser()).executeAsync(mBlockUserListener);
    }

    //******************************************************************************************************
    // API: AbstractCollageFragment Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: getPhotoOperation()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public Operation<Photo> getPhotoOperation(AbstractPhoto startPhoto) {
        // Popular mode wins: with isPopular true, the featured operation is returned whatever the
        // user id is. Otherwise a wall operation is built for the user id. If no id is known yet,
        // for example before the username lookup returns, the result is null.
        return isPopular() ? 
            FeaturedPhotosOperation.create((Photo) startPhoto)
          : getUserId() != null ? WallPhotosOperation.create(new User(getUserId()), startPhoto) 
                                : null;
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Method: onItemClick()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int index, final long id) {
        FragmentActivity activity = getActivity();
        String ownerId = getUserId();

        // index is used directly as the position in getPhotoList.
        String photoId = getPhotoList().get(index).getId();
        // The owner id is passed in both modes; only the intent builder changes with popular mode.
        Intent intent = isPopular() ? IntentUtils.buildPopularPhotoFlipperIntent(activity, photoId, ownerId) 
                                    : IntentUtils.buildWallPhotoFlipperIntent(activity, photoId, ownerId);

        // The holder is the tag of the clicked view's parent, not of the view itself, and it may
        // be missing, hence the null check.
        final RemoteImageView.RemoteImageViewHolder holder = (RemoteImageView.RemoteImageViewHolder) ((View) view.getParent()).getTag();
        if (holder != null) {
            holder.clearTouchState();
        }
        startActivity(intent);
    }

    //******************************************************************************************************
    // API: Operation Listener Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: onSuccess()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onSuccess(Operation<User> operation, List<User> result) {
        // Only the first match is used. An empty result leaves the user unset and loads nothing.
        if (result.size() > 0) {
            User user = result.get(0);
            setUser(user);
            setUserId(user.getId());
            // Loading starts only after the user id is set, because getPhotoOperation needs it to
            // build the wall operation.
            load();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onFailure()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onFailure(Operation<User> operation, Exception e) {
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: BlockUserListener class
    //////////////////////////////////////////////////////////////////////////
    private static class BlockUserListener 
        implements OperationListener<Void>{

        /**
         * The user being blocked; its display name appears in the success toast.
         */
        private User mUser;

        //////////////////////////////////////////////////////////////////////////
        // Method: BlockUserListener()
        //////////////////////////////////////////////////////////////////////////
        public BlockUserListener(User user) {
            mUser = user;
        }


        //////////////////////////////////////////////////////////////////////////
        // Method: onSuccess()
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onSuccess(Operation<Void> operation, List<Void> result) {
            // The application context is used because this listener holds no fragment or activity,
            // and the toast may show after they are gone.
            Context ctx = LightboxPhotosApplication.getGlobalApplicationContext();
            Toast.makeText(ctx, ctx.getString(R.string.wall_user_blocked, mUser.getDisplayname()), Toast.LENGTH_SHORT).show();
        }

        //////////////////////////////////////////////////////////////////////////
        // Method: onFailure()
        //////////////////////////////////////////////////////////////////////////
        @Override
        public void onFailure(Operation<Void> operation, Exception e) {
            // Failure shows a fixed message and does not name the user.
            Toast.makeText(LightboxPhotosApplication.getGlobalApplicationContext(), R.string.wall_unable_to_block_user, Toast.LENGTH_SHORT).show();
        }
    }
}
