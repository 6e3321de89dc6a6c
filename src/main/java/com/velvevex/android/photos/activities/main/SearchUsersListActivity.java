/*
 * Searches users by a typed query and shows the results in the list inherited from
 * AbstractUserListActivity. A search starts from the search button, the keyboard's search action,
 * or on resume when the field already holds text. Each search hides the keyboard, shows the
 * progress bar and runs SearchUsersOperation asynchronously, with this activity as the listener.
 */
package com.velvevex.android.photos.activities.main;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.SearchUsersOperation;
import com.velvevex.android.photos.utils.AndroidUtils;

import java.util.List;

public class SearchUsersListActivity extends AbstractUserListActivity implements OperationListener<User>,
                                                                                 TextView.OnEditorActionListener{    
    
    private static final String TAG = "SearchUsersListActivity";
        
    private EditText mEditTextQuery;
    
   
    /**
     * Sets up the header and search bar, and runs the query again if the field still holds text
     * when the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mCategoryTextView.setText(R.string.main_explore_search_users);
        mProgressBar.setVisibility(View.INVISIBLE);
        findViewById(R.id.searchBar).setVisibility(View.VISIBLE);
        mEditTextQuery = (EditText) findViewById(R.id.editTextSearchQuery);
        mEditTextQuery.setOnEditorActionListener(this);
        if (mEditTextQuery.getText().length() > 0){
        	search();
        }
    }
    

    public void onClickSearch(View v){
        search();
    }
    
    
    

    /**
     * Only the keyboard's search action is consumed; returning false leaves other actions to their
     * default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      boolean handled = false;
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          search();
          handled = true;
      }       
      return handled;
    }
    
    private void search(){
    	AndroidUtils.hideKeyboard(this, mEditTextQuery);
    	
        mProgressBar.setVisibility(View.VISIBLE);

        // The query is sent exactly as typed, without trimming.
        String query = mEditTextQuery.getText().toString();
        SearchUsersOperation.create(query).executeAsync(this);
    }
    

    @Override
    public void onSuccess(Operation<User> operation, List<User> result) {
        // The empty view is attached here, so the no-user message can appear only after a search
        // has returned; results replace the previous list.
        mEmptyListView.setText(R.string.search_no_user_found);
        mUserListView.setEmptyView(mEmptyListView);
        mUserList.clear();
        mUserList.addAll(result);
        mUserAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
    }


    @Override
    public void onFailure(Operation<User> operation, Exception e) {
    	 // The progress bar is hidden, the previous results stay, and the exception message is
    	 // shown.
    	 mProgressBar.setVisibility(View.INVISIBLE);
         Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public String getName() {
        return TAG;
    }
}
