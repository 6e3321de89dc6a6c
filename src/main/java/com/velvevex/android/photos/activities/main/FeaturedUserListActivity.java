/*
 * Shows the users of one featured category. On each resume it reads the category id from the
 * launching intent and fetches all featured categories, then onSuccess picks the matching category
 * and fills the shared user list and heading. An unknown id is routed to onFailure.
 */
package com.velvevex.android.photos.activities.main;

import android.view.View;
import android.widget.ProgressBar;

import com.velvevex.android.photos.model.Category;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.RetrieveFeaturedUsersOperation;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.util.List;

public class FeaturedUserListActivity extends AbstractUserListActivity implements OperationListener<Category> {
    private static final String TAG = FeaturedUserListActivity.class.getSimpleName();

    private String mCategoryId;

    @Override
    public void onResume() {
        super.onResume();
        // If the extra is missing, mCategoryId is null, no category id equals it, and onSuccess
        // falls through to onFailure.
        mCategoryId = getIntent().getStringExtra("com.velvevex.android.photos.activities.main.UserListActivity.categoryId");
        Operation<Category> op = RetrieveFeaturedUsersOperation.create();
        op.executeAsync(this);
    }

    @Override
    public void onClickBack(View view) {
        finish();
    }

    @Override
    public void onSuccess(Operation<Category> operation, List<Category> result) {
        // The spinner is hidden before the search, so it ends up hidden on both the found and the
        // not-found paths.
        mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        Category category = null;
        // This is a linear search by id, and the first category whose id matches wins.
        for (Category cat : result) {
            if (cat.getId().equals(mCategoryId)) {
                category = cat;
                break;
            }
        }

        if (category == null) {
            // The not-found case reuses onFailure, which only hides the spinner and logs, so the
            // list and heading keep their previous contents.
            onFailure(operation, new IllegalArgumentException("Category id not found " + mCategoryId));
        } else {
            mUserList.clear();
            mUserList.addAll(category.getUsers());
            mUserAdapter.notifyDataSetChanged();

            mCategoryTextView.setText(category.getTitle());
        }
    }

    @Override
    public void onFailure(Operation<Category> operation, Exception ex) {
        mProgressBar.setVisibility(ProgressBar.INVISIBLE);
        DebugLog.d(TAG, ex.toString());
    }

    @Override
    public String getName() {
        return TAG;
    }
}
