/*
 * Lists the users returned by a Twitter friends operation. On each resume it sets a heading
 * formatted with the Twitter network name, shows the progress bar and runs the operation
 * asynchronously, with this activity as the listener. onSuccess replaces the user list inherited
 * from the base activity and refreshes its adapter. onFailure logs the exception and shows a short
 * error toast. Both callbacks hide the progress bar.
 */
package com.velvevex.android.photos.activities.main;

import android.view.View;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.TwitterFriendsOperation;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.util.List;

/**
 * This activity lists twitter friends that have registered in Lightbox
 */
public class TwitterFriendsUserListActivity
    extends AbstractUserListActivity
    implements OperationListener<User>{

    //******************************************************************************************************
    // Member Variables 
    //******************************************************************************************************
    private static final String TAG = "TwitterFriendsUserListActivity";
    //******************************************************************************************************
    // API: Activity Methods 
    //******************************************************************************************************
    
    //////////////////////////////////////////////////////////////////////////
    // Method: onResume()
    //////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {
        // Android requires the superclass call. The friends fetch restarts on every resume, so
        // coming back reloads the list.
        super.onResume();
        // The heading string takes the network's display name as its format argument.
        mCategoryTextView.setText(getString(R.string.find_friends_explorer, SocialNetwork.TWITTER.getName()));
        mProgressBar.setVisibility(View.VISIBLE);
        TwitterFriendsOperation.create().executeAsync(this);
    }

    /**
     * Display the list of twitter friends that are on lightbox.
     */
    @Override
    public void onSuccess(Operation<User> operation, final List<User> resultList) {
        // The empty view is attached only after a result arrives, so an empty friends list shows
        // its message rather than a blank list. That message is also formatted with the network
        // name.
        mEmptyListView.setText(getString(R.string.find_friends_empty, SocialNetwork.TWITTER.getName()));
        mUserListView.setEmptyView(mEmptyListView);
        // Clearing first means repeated resumes replace the users instead of duplicating them.
        // notifyDataSetChanged then makes the adapter redraw.
        mUserList.clear();
        mUserList.addAll(resultList);
        mUserAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Something went wrong.
     */
    @Override
    public void onFailure(Operation<User> operation, Exception exception) {
        // The progress bar is hidden here as well so it does not stay visible after an error. The
        // previous list contents are kept.
        mProgressBar.setVisibility(View.INVISIBLE);
        DebugLog.d(TAG, exception.toString());
        Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getName() {
        // The tag constant doubles as this screen's name.
        return TAG;
    }
}
