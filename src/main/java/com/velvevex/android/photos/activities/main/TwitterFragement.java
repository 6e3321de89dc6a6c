/*
 * Fragment tab that shows the current user's Twitter photo feed. onResume picks the connected or
 * not-connected screen from CurrentUser before the superclass resumes. getPhotoOperation returns a
 * feed operation only while connected and null otherwise, and the refresh menu check relies on
 * that null. The connect button opens a connect screen for a result. A 412 API error clears the
 * stored Twitter credentials and falls back to the not-connected screen. Tapping a photo opens a
 * flipper positioned on that photo's id.
 */
package com.velvevex.android.photos.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.adapters.PhotoGridAdapter;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.SocialPhoto;
import com.velvevex.android.photos.model.credentials.CredentialsManager;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.lightbox.RetrieveSocialFeedOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.RemoteImageView;
import com.velvevex.android.photos.webservices.responses.ApiException;

/**
 * This fragment lists twitter photos and provides a twitter sign in button if the user has not yet signed in to a twitter account.
 */
public class TwitterFragement extends AbstractSocialFragment {

    //******************************************************************************************************
    // Constants
    //******************************************************************************************************
    private static final String TAG = "TwitterFragement";

    /**
     * Request code passed to startActivityForResult when the Twitter connect screen is opened.
     */
    private static final int REQUEST_CONNECT_WEB = 1;
    
    //******************************************************************************************************
    // Member Variables 
    //******************************************************************************************************
    private View mGridHeaderButtons;

    //******************************************************************************************************
    // API: Static Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: newInstance()
    //////////////////////////////////////////////////////////////////////////
    public static TwitterFragement newInstance() {
        // Created with no arguments. What the fragment shows is read from CurrentUser rather than
        // from a bundle.
        TwitterFragement twitterFragement = new TwitterFragement();
        return twitterFragement;
    }

    //******************************************************************************************************
    // API: Fragment Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: onCreateView()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        DebugLog.d(TAG, "onCreateView");
        // The superclass builds the view first; the lines below only adjust the parts it already
        // holds.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Binds the inherited tab to Twitter before the connect button is wired up.
        initializeTabForSocialNetwork(SocialNetwork.TWITTER);
        // The fragment itself handles the click; onClick below filters by view id.
        mConnectButton.setOnClickListener(this);
        // The top panel, the connect view and the grid header buttons all start hidden. onResume
        // then calls showConnectedScreen or showNotConnectedScreen to decide what appears.
        getTopPanel().setVisibility(View.GONE);
        mConnectView.setVisibility(View.GONE);
        // The header buttons are looked up in the view returned by the superclass and kept in a
        // field.
        mGridHeaderButtons = view.findViewById(R.id.gridHeaderButtons);
        mGridHeaderButtons.setVisibility(View.GONE);


        return view;
    }
    
    //******************************************************************************************************
    // API: Activity Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: onOptionsItemSelected()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onActivityResult()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////////////////////////////////////
    // Method: onPrepareOptionsMenu()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Refresh is disabled while the feed operation is running. If the user is not connected,
        // getPhotoOperation returns null and the item's state is left untouched. A menu without a
        // refresh item is tolerated as well.
        final MenuItem refreshItem = menu.findItem(R.id.refresh);
        final Operation<SocialPhoto> operation = getPhotoOperation(null);
        if (refreshItem != null && operation != null) {
            refreshItem.setEnabled(!operation.isRunning());
        }
    }

    /**
     * Opens the Twitter connect screen when the right button is clicked.
     */
    @Override
    public void onClick(View view) {
        // The superclass handles the click first, so shared buttons keep working; only btnRight is
        // handled here.
        super.onClick(view);
        if (view.getId() == R.id.btnRight) {
            // The connect screen is started for a result tagged REQUEST_CONNECT_WEB.
            // onActivityResult passes every result on to the superclass unchanged.
            Intent twitterConnectIntent = IntentUtils.buildConnectIntent(getActivity(), SocialNetwork.TWITTER);
            startActivityForResult(twitterConnectIntent, REQUEST_CONNECT_WEB);
        }
    }
    
    //******************************************************************************************************
    // API: AbstractSocialFragment Methods 
    //******************************************************************************************************

    //////////////////////////////////////////////////////////////////////////
    // Method: onResume()
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onResume() {
        // The connection state is re-read on every resume, so connecting or disconnecting on
        // another screen shows up on return.
        DebugLog.d(TAG, "onResume");

        // The screen is chosen before super.onResume runs, so the superclass resumes with the
        // matching views already in place.
        if (CurrentUser.isConnectedTo(SocialNetwork.TWITTER)) {
            showConnectedScreen();
        } 
        else {
            showNotConnectedScreen();
        }

        super.onResume();
    }

    /**
     * On a 412 (precondition failed) API error, clear the Twitter credentials and show the not connected screen.
     */
    @Override
    public void displayError(Exception exception) {
        // Any exception that is not an ApiException goes straight to the generic error display
        // below.
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;

            // Only code 412 takes this path. The Twitter credentials are cleared, the
            // not-connected screen is shown, and the generic error display is skipped. Any other
            // code falls through to the superclass.
            if (apiException.getCode() == 412) {
                CredentialsManager.clearSharedPreferences(SocialNetwork.TWITTER);
                showNotConnectedScreen();
                return;
            }
        }
        super.displayError(exception);
    }

    /**
     * See utils.IntentUtils.buildTwitterPhotoFlipperIntent
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The cast assumes the grid is backed by a PhotoGridAdapter.
        final PhotoGridAdapter photoGridAdapter = (PhotoGridAdapter) parent.getAdapter();

        // Ignore clicks on the bottom progress item.
        if (!photoGridAdapter.isBottomProgress(position)) {
            // Once the progress item is ruled out, position is used directly as the index into
            // getPhotoList to pick the photo id.
            final Intent intent = IntentUtils.buildTwitterPhotoFlipperIntent(getActivity(), getPhotoList().get(position).getId());
            // The clicked cell's tag holds its RemoteImageViewHolder.
            final RemoteImageView.RemoteImageViewHolder holder = (RemoteImageView.RemoteImageViewHolder) view.getTag();

            // Make sure we clear the state of the RemoteImageView when navigating to another
            // activity.
            holder.clearTouchState();

            // Starts the flipper only after the touch state is cleared.
            startActivity(intent);
        }
    }

    /**
     * Returns the operation retrieving the Twitter feed.
     * If the user is not connected, return null.
     */
    @Override
    public Operation<SocialPhoto> getPhotoOperation(AbstractPhoto startPhoto) {
        // Returns null when Twitter is not connected. startPhoto is ignored, so each call builds a
        // feed operation without a starting photo.
        return CurrentUser.isConnectedTo(SocialNetwork.TWITTER) ? RetrieveSocialFeedOperation.create(CurrentUser.getTwitter()) : null;
    }
}
