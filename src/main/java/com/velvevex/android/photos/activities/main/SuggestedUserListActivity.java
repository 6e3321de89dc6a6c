/*
 * Shows a list of suggested users. Each time the screen resumes it sets the heading, shows the
 * progress bar and starts an asynchronous suggested-users operation, with this activity as the
 * listener. The operation then calls back one of two methods, and both hide the progress bar.
 * onSuccess replaces the user list inherited from the base activity and refreshes its adapter.
 * onFailure logs the exception and shows a short error toast.
 */
package com.velvevex.android.photos.activities.main;

import android.view.View;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.RetrieveSuggestedUsersOperation;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.util.List;

/**
 * This activity lists the users suggested to the current user.
 */
public class SuggestedUserListActivity
    extends AbstractUserListActivity
    implements OperationListener<User> {

    //******************************************************************************************************
    // Member Variables 
    //******************************************************************************************************
    private static final String TAG = "SuggestedUserListActivity";
    //******************************************************************************************************
    // API: Activity Methods 
    //******************************************************************************************************
    
    //////////////////////////////////////////////////////////////////////////
    // Method: onResume()
    //////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {
        // Android requires the superclass call. The fetch below is restarted on every resume, so
        // returning to this screen reloads the list.
        super.onResume();
        mCategoryTextView.setText(getString(R.string.find_friends_suggested));
        mProgressBar.setVisibility(View.VISIBLE);
        RetrieveSuggestedUsersOperation.create().executeAsync(this);
    }
    
    /**
     * Put the suggested user list into the list display.
     */
    @Override
    public void onSuccess(Operation<User> operation, final List<User> resultList) {
        // The empty view and its text are attached only once a result has arrived. An empty result
        // then shows the "no suggestions" text instead of a blank list.
        mEmptyListView.setText(getString(R.string.find_friends_suggested_empty));
        mUserListView.setEmptyView(mEmptyListView);
        // Clearing before adding means a second resume replaces the users rather than appending
        // duplicates. The adapter only redraws after notifyDataSetChanged.
        mUserList.clear();
        mUserList.addAll(resultList);
        mUserAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Deal with a failed attempt to retrieve suggested users.
     */
    @Override
    public void onFailure(Operation<User> operation, Exception exception) {
        // The progress bar is hidden on failure as well, so it never keeps spinning after a failed
        // request. The list keeps whatever it showed before.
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
