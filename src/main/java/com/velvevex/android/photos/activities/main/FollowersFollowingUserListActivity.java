/*
 * Lists either the followers of a user or the users that user follows, chosen by a boolean intent
 * extra. Each resume reads the required user id, sets the heading and spinner, and starts a
 * follows/followers operation. When results arrive, onSuccess uses the operation's user context to
 * pick the empty-list wording, then replaces the shared user list.
 */
package com.velvevex.android.photos.activities.main;

import android.widget.ProgressBar;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.FollowsFollowersOperation;
import com.velvevex.android.photos.webservices.responses.lightbox.UserListResponse;

import java.util.List;

public class FollowersFollowingUserListActivity extends AbstractUserListActivity implements OperationListener<User> {

    public static final String INTENT_USER_ID_KEY = "com.velvevex.android.photos.activities.main.FollowersFollowingUserListActivity.INTENT_USER_ID";
    public static final String INTENT_GET_FOLLOWERS_FLAG_KEY = "com.velvevex.android.photos.activities.main.FollowersFollowingUserListActivity.INTENT_FOLLOWERS_FLAG_KEY";

    private static final String TAG = FollowersFollowingUserListActivity.class.getSimpleName();

    private boolean mGetFollowers;

    @Override
    protected void onResume() {
        super.onResume();
        // The user id extra is required; without it the activity throws on every resume.
        String singleUserId = getIntent().getStringExtra(INTENT_USER_ID_KEY);
        if (singleUserId == null) {
            throw new RuntimeException("userId should be passed in as an intent extra");
        }

        // The flag defaults to false, so a missing extra shows the users being followed rather
        // than the followers.
        mGetFollowers = getIntent().getBooleanExtra(INTENT_GET_FOLLOWERS_FLAG_KEY, false);
        if (mGetFollowers) {
             mCategoryTextView.setText(R.string.followers_label);
        } else {
             mCategoryTextView.setText(R.string.following_label);
        }
        mProgressBar.setVisibility(ProgressBar.VISIBLE);
        // Only the id is filled into the User passed to the operation, together with the followers
        // flag.
        FollowsFollowersOperation op = FollowsFollowersOperation.create(new User(singleUserId), mGetFollowers);
        op.executeAsync(this);
    }

    @Override
    public void onSuccess(Operation<User> operation, List<User> result) {
        // The operation's context is cast to the response's user context, and the empty message is
        // set only when that context and its user are both present.
        UserListResponse.UserContext userContext = (UserListResponse.UserContext) operation.getContext();
        if (userContext != null) {
            User contextUser = userContext.getContextUser();
            if (contextUser != null) {
                String emptyText;
                // The "you" wording is used when the listed user equals the current user;
                // otherwise the wording includes the other user's display name.
                if (contextUser.equals(CurrentUser.get())) {
                    if (mGetFollowers) {
                        emptyText = getString(R.string.no_followers_you_label);
                    } else {
                        emptyText = getString(R.string.no_following_you_label);
                    }
                } else {
                    if (mGetFollowers) {
                        emptyText = getString(R.string.no_followers_other_label, contextUser.getDisplayname());
                    } else {
                        emptyText = getString(R.string.no_following_other_label, contextUser.getDisplayname());
                    }
                }
                mEmptyListView.setText(emptyText);
                mUserListView.setEmptyView(mEmptyListView);
            }
        }
        // The list is replaced whether or not an empty message could be built.
        mUserList.clear();
        mUserList.addAll(result);
        mUserAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    @Override
    public void onFailure(Operation<User> operation, Exception ex) {
        mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        // The toast shows the exception's own message rather than a fixed error string.
        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public String getName() {
        return TAG;
    }
}
