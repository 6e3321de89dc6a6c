/*
 * Shows suggested users after signup, each with a checkbox that starts checked, and follows the
 * chosen ones in one request before moving on to ProfilePhotoActivity. onCreate loads the
 * suggestions asynchronously, using the Facebook token from the intent when one is present. The
 * activity itself listens for that load, while MultiFollowListener handles the follow request. The
 * adapter holds one checked flag per row, matched to mUserList by position. Across recreation
 * those flags are saved as a boolean array, together with the follow operation's id, so a running
 * follow can be reattached.
 */
package com.velvevex.android.photos.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.AbstractUserListActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.MultiFollowOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveSignupSuggestedUsers;
import com.velvevex.android.photos.utils.ResUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.webservices.processors.GenerationException;
import com.velvevex.android.photos.webservices.processors.JacksonProcessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SignupSuggestedUserListActivity extends AbstractUserListActivity
        implements OperationListener<User> {
    private static final String TAG = "SignupSuggestedUserListActivity";
    
    /**
     * Whether this extra is present decides between the Facebook and plain suggestion queries, and
     * also changes getName.
     */
    public static final String FACEBOOK_TOKEN_KEY = 
        "com.velvevex.android.photos.activities.SignupSuggestedUserListActivity.FACEBOOK_TOKEN";
    
    private static final String CHECKED_STATES_KEY =
        "com.velvevex.android.photos.activities.SignupSuggestedUserListActivity.checkedStates";
    private static final String LAST_OPERATION_KEY = 
        "com.velvevex.android.photos.activities.SignupSuggestedUserListActivity.LAST_OPERATION";
    
    /**
     * Kept separate because the activity's own onSuccess and onFailure handle the suggestion load,
     * not the follow request.
     */
    private OperationListener<User> mMultiFollowListener;
    
    /**
     * Set only after a follow operation starts, and saved so a follow still running after
     * recreation can be reattached.
     */
    private String mLastOperationId = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Customize the UI from AbstractUserListActivity
        mCategoryTextView.setText(getString(R.string.signup_suggested_users_title));
        // Stays visible until the suggestion load's onSuccess or onFailure hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        
        ViewGroup parent = (ViewGroup) findViewById(R.id.userListLayout);
        LayoutInflater inflater = LayoutInflater.from(this);
        View footerView = inflater.inflate(R.layout.signup_suggested_users_button_bar, null);
        parent.addView(footerView);
        
        CheckBox cb = (CheckBox) findViewById(R.id.checkBoxAll);
        cb.setVisibility(View.VISIBLE);
        // Checked before the listener is attached, so this initial state does not fire
        // onCheckedChanged against an empty list.
        cb.setChecked(true); // By default, checks all
        cb.setOnCheckedChangeListener(this);
        
        // Customize the appearance of the textViewCategory
        TextView textViewCategory = (TextView) findViewById(R.id.textViewCategory);
        textViewCategory.setCompoundDrawables(null, null, null, null);
        textViewCategory.setClickable(false);
        
        // padding with 12 dp
        textViewCategory.setPadding(ResUtils.dpToPx(12), 0, 0, 0);
        
        if (isFacebookSignup()) {
            RetrieveSignupSuggestedUsers.create(getFacebookToken()).executeAsync(this);
        } else {
            RetrieveSignupSuggestedUsers.create().executeAsync(this);
        }
        // onRestoreInstanceState runs after onCreate, so this listener already exists when
        // reattachIfRunning needs it.
        mMultiFollowListener = new MultiFollowListener(this);
    }
    
    @Override
    protected BaseAdapter createAdapter() {
        return new SignupSuggestedUserListAdapter(this);
    }
    
    // Be sure to save state when rotating screen, etc.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A Bundle stores primitive boolean arrays, so the adapter's Boolean list is converted
        // both ways.
        boolean[] checkedArray = toArray(((SignupSuggestedUserListAdapter) mUserAdapter).getChecked());
        outState.putBooleanArray(CHECKED_STATES_KEY, checkedArray);
        outState.putString(LAST_OPERATION_KEY, mLastOperationId);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        boolean[] checkedArray = savedInstanceState.getBooleanArray(CHECKED_STATES_KEY);
        // The restored list replaces the adapter's list object itself. A later onSuccess from the
        // suggestion load resets every entry to checked.
        if (checkedArray != null) {
            ((SignupSuggestedUserListAdapter) mUserAdapter).setChecked(toList(checkedArray));
        }
        
        mLastOperationId = savedInstanceState.getString(LAST_OPERATION_KEY);
        if (mLastOperationId != null) {
            MultiFollowOperation.reattachIfRunning(mLastOperationId, mMultiFollowListener);
        }
    }
    
    private boolean[] toArray(List<Boolean> booleans) {
        boolean[] result = new boolean[booleans.size()];
        int i = 0;
        for (Boolean b : booleans) {
            result[i++] = b.booleanValue();
        }
        return result;
    }
    
    private ArrayList<Boolean> toList(boolean[] booleansArray) {
        ArrayList<Boolean> result = new ArrayList<Boolean>(booleansArray.length);
        for (boolean b : booleansArray) {
            result.add(Boolean.valueOf(b));
        }
        return result;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((SignupSuggestedUserListAdapter) mUserAdapter).setCheckedForAll(isChecked);
        mUserAdapter.notifyDataSetChanged();
    }
    
    public void onClickSkip(View v) {
        startActivity(new Intent(this, ProfilePhotoActivity.class));
        finish();
    }
    
    /**
     * Selected ids are turned into a single string by JacksonProcessor and sent as one
     * MultiFollowOperation for CurrentUser.
     */
    public void onClickFollowSelected(View v) {
        SignupSuggestedUserListAdapter adapter = (SignupSuggestedUserListAdapter) mUserAdapter;
        List<String> selectedIds = adapter.getSelectedUserList();
        
        if (selectedIds.size() > 0) {
            // Progress dialog while following the selected users
            showDialog(DIALOG_WAITING_ID);
            
            JacksonProcessor<List<String>> processor = new JacksonProcessor<List<String>>();
            try {
                String usersJsonStr = processor.generate(selectedIds, null);
                Operation<User> operation = MultiFollowOperation.create(CurrentUser.get(), usersJsonStr);
                operation.executeAsync(mMultiFollowListener);
                // Recorded after the operation starts, so onSaveInstanceState persists the running
                // operation's id.
                mLastOperationId = operation.getId();
            } catch (GenerationException e) {
                // When serialisation fails, the error is only tracked, with the id list attached
                // as extra data.
                HashMap<String, String> extra = new HashMap<String, String>();
                extra.put("LIST", selectedIds.toString());
                TrackHelper.trackException(TAG, e, extra);
            }
        } else {
            // Act like there was a successful followset
            onMultiFollowSuccess();
        }
    }
    
    @Override
    public void onSuccess(Operation<User> operation, List<User> result) {
        // The empty-list text is attached only now, so "no suggestions" never appears while the
        // load is still running.
        mEmptyListView.setText(getString(R.string.signup_suggested_users_empty));
        mUserListView.setEmptyView(mEmptyListView);
        mUserList.clear();
        mUserList.addAll(result);
        
        ((SignupSuggestedUserListAdapter) mUserAdapter).setCheckedForAll(true);
        mUserAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onFailure(Operation<User> operation, Exception e) {
        mProgressBar.setVisibility(View.INVISIBLE);
        Toast.makeText(this, R.string.error_unknown, Toast.LENGTH_SHORT).show();
    }
    
    private void onMultiFollowSuccess() {
        removeDialog(DIALOG_WAITING_ID);
        
        startActivity(new Intent(this, ProfilePhotoActivity.class));
        finish();
    }
    
    private void onMultiFollowFailure() {
        removeDialog(DIALOG_WAITING_ID);
        
        Toast.makeText(this, R.string.signup_suggested_users_follow_failed, Toast.LENGTH_SHORT).show();
    }
    
    protected class SignupSuggestedUserListAdapter extends AbstractUserListActivity.UserListAdapter
            implements CompoundButton.OnCheckedChangeListener {
        /**
         * Indexed like mUserList. getView reads the flag at each position, so there must be at
         * least getCount() entries.
         */
        private ArrayList<Boolean> mCheckedStates = new ArrayList<Boolean>();
        
        public SignupSuggestedUserListAdapter(Context context) {
            super(context);
        }
        
        public void setCheckedForAll(boolean checked) {
            mCheckedStates.clear();
            for (int i = 0; i < getCount(); i++) {
                mCheckedStates.add(Boolean.valueOf(checked));
            }
        }
        
        /**
         * Keeps the given list object rather than a copy.
         */
        public void setChecked(ArrayList<Boolean> mCheckedStates) {
            this.mCheckedStates = mCheckedStates;
        }
        
        public ArrayList<Boolean> getChecked() {
            return mCheckedStates;
        }
        
        /**
         * Returns ids in row order. It walks only positions present in both mCheckedStates and
         * mUserList.
         */
        public ArrayList<String> getSelectedUserList() {
            ArrayList<String> ids = new ArrayList<String>(mUserList.size());
            // Stops at the shorter of the two lists. Example: flags [true, false, true] with 4
            // users yields the ids of rows 0 and 2.
            for (int i = 0; i < mCheckedStates.size() && i < mUserList.size(); i++) {
                if (mCheckedStates.get(i).booleanValue()) {
                    ids.add(mUserList.get(i).getId());
                }
            }
            return ids;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Replaces the follow button with a checkbox
            ViewGroup view = (ViewGroup) super.getView(position, convertView, parent);
            View followBtn = view.findViewById(R.id.btnFollowing);
            // A recycled row already has its checkbox instead of btnFollowing, so only a freshly
            // built row gets the swap.
            if (followBtn != null) {
                view.removeView(followBtn);
                CheckBox checkBox = new CheckBox(view.getContext());
                checkBox.setId(R.id.checkBox);
                checkBox.setFocusable(false);
                checkBox.setOnCheckedChangeListener(this);
                view.addView(checkBox);
            }

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            // The tag must be updated before setChecked. Otherwise a recycled box would fire
            // onCheckedChanged with its old tag and overwrite the previous row's flag.
            checkBox.setTag(Integer.valueOf(position));
            checkBox.setChecked(mCheckedStates.get(position).booleanValue());
            return view;
        }

        // Sets the follow checkbox
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Untagged boxes are ignored. The remove followed by an add at the same index replaces
            // one row's flag in place.
            if (buttonView.getTag() != null) {
                int position = ((Integer) buttonView.getTag()).intValue();
                mCheckedStates.remove(position);
                mCheckedStates.add(position, isChecked);
            }
        }
    }
    
    /**
     * Holds the activity through a WeakReference, so a pending follow does not keep it alive.
     * Callbacks that arrive after it is collected do nothing.
     */
    private static class MultiFollowListener implements OperationListener<User> {
        private WeakReference<SignupSuggestedUserListActivity> mActivity;
        
        public MultiFollowListener(SignupSuggestedUserListActivity activity) {
            mActivity = new WeakReference<SignupSuggestedUserListActivity>(activity);
        }

        @Override
        public void onSuccess(Operation<User> operation, List<User> result) {
            SignupSuggestedUserListActivity activity = mActivity.get();
            if (activity != null) {
                activity.onMultiFollowSuccess();
            }
        }

        @Override
        public void onFailure(Operation<User> operation, Exception e) {
            SignupSuggestedUserListActivity activity = mActivity.get();
            if (activity != null) {
                activity.onMultiFollowFailure();
            }
        }
    }
    
    @Override
    public String getName() {
        // The Facebook flow reports a separate name, so the two paths can be told apart.
        return isFacebookSignup() ?
                "FacebookSignupSuggestedUserListActivity" : TAG;
    }
    
    private boolean isFacebookSignup() {
        return getIntent().hasExtra(FACEBOOK_TOKEN_KEY);
    }
    
    private String getFacebookToken() {
        return (getIntent().getStringExtra(FACEBOOK_TOKEN_KEY));
    }
}
