/*
 * Shows the current user's Facebook friends. Each resume sets the heading and spinner and starts a
 * friends operation with the Facebook basic-permissions token, and the operation reports back
 * through onSuccess or onFailure on this activity.
 */
package com.velvevex.android.photos.activities.main;

import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.FacebookFriendsOperation;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.util.List;

public class FacebookFriendsUserListActivity extends AbstractUserListActivity implements OperationListener<User> {

    private static final String TAG = FacebookFriendsUserListActivity.class.getSimpleName();

    @Override
    protected void onResume() {
        super.onResume();
        mCategoryTextView.setText(getString(R.string.find_friends_explorer, SocialNetwork.FACEBOOK.getName()));
        mProgressBar.setVisibility(ProgressBar.VISIBLE);

        DebugLog.d(TAG, "Using facebook token");

        // This runs on every resume, so the friend list is fetched again each time the screen
        // returns to the foreground.
        FacebookFriendsOperation op = FacebookFriendsOperation.create(CurrentUser.getFacebookBasicPermissionsToken());
        op.executeAsync(this);
    }

    @Override
    public void onSuccess(Operation<User> operation, List<User> result) {
        // The empty-list view is attached only once results arrive, so the empty message cannot
        // show while the request is still in flight.
        mEmptyListView.setText(getString(R.string.find_friends_empty, SocialNetwork.FACEBOOK.getName()));
        mUserListView.setEmptyView(mEmptyListView);
        // Clearing before adding replaces the shared list that backs the adapter instead of
        // appending duplicates on a repeated resume.
        mUserList.clear();
        mUserList.addAll(result);
        mUserAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    @Override
    public void onFailure(Operation<User> operation, Exception ex) {
        // On failure the previous list is left as it was; only the spinner is hidden and a generic
        // error toast is shown.
        mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        DebugLog.d(TAG, ex.toString());
        Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getName() {
        return TAG;
    }
}
