/*
 * An abstract activity that lists users, each row showing a name, an optional description, a
 * profile thumbnail and a follow checkbox. Tapping a row opens WallPhotosActivity for that user.
 * Toggling a checkbox starts an async follow or unfollow operation. The listener for that
 * operation, kept in mOperationListeners, later writes the API's returned user back into mUserList
 * and resets the checkbox. Both getView and the listeners detach the checkbox listener before
 * calling setChecked, so changing the box from code never starts another operation.
 */
package com.velvevex.android.photos.activities.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.AbstractActivity;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.FollowOperation;
import com.velvevex.android.photos.operations.lightbox.UnfollowOperation;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.RemoteThumbImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class AbstractUserListActivity extends AbstractActivity implements OnItemClickListener, OnCheckedChangeListener {

	public static final String CATEGORY_ID_KEY = "com.velvevex.android.photos.activities.main.UserListActivity.categoryId";
	
	private static final String TAG = "BaseUserListActivity";
		
	protected TextView mCategoryTextView;
	protected ListView mUserListView;
	protected TextView mEmptyListView;
	protected BaseAdapter mUserAdapter;
	protected BusySpinner mProgressBar;
	/**
	 * Shared by position with the adapter and onItemClick. Index i here is row i in the list.
	 */
	protected List<User> mUserList = new ArrayList<User>();
	/**
	 * Holds each pending follow or unfollow listener until updateButtonState removes it. Removal
	 * happens only while both the activity and the checkbox are still reachable.
	 */
	protected HashSet<OperationListener<User>> mOperationListeners = new HashSet<OperationListener<User>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_list_layout);
		
		mCategoryTextView = (TextView) findViewById(R.id.textViewCategory);
		mUserListView = (ListView) findViewById(R.id.listViewUsers);
		mProgressBar = (BusySpinner) findViewById(R.id.progressBarUsers);
        
		// Subclasses may override createAdapter to supply a different adapter. It must exist
		// before it is set on the list.
		mUserAdapter = createAdapter();
        mUserListView.setAdapter(mUserAdapter);
        mUserListView.setOnItemClickListener(this);
        mEmptyListView = (TextView) findViewById(R.id.userListEmptyView);
	}
	
	protected BaseAdapter createAdapter() {
		return new UserListAdapter(this);
	}

	/**
	 * The position indexes mUserList directly, and the user's id is passed under the extra
	 * "userId".
	 */
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		Intent intent = new Intent(this, WallPhotosActivity.class);
		intent.putExtra("userId", mUserList.get(position).getId());
        startActivity(intent);
	}

	public void onClickBack(View v) {
        finish();
    }
	
	/**
	 * This runs for every row's checkbox because getView sets the activity as its listener.
	 */
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (!CurrentUser.isLoggedIn()) {
			showDialog(DIALOG_ID_NOT_LOGGED_IN);

			// otherwise the event triggers two times, so remove the
			// listener, reset the checked, and add the listener again.
			button.setOnCheckedChangeListener(null);
			button.setChecked(false);
			button.setOnCheckedChangeListener(this);
		} else {
			// The tag is the User that getView bound to this row.
			User user = (User) button.getTag();
			if (isChecked) {
				// Disabling the box blocks a second request for this row while one is pending.
				// updateButtonState enables it again.
				button.setEnabled(false);
				OperationListener<User> listener = new FollowOperationListener(this, (CheckBox)button);
				mOperationListeners.add(listener);
				FollowOperation.create(user).executeAsync(listener);
			} else {
				button.setEnabled(false);
				OperationListener<User> listener = new UnfollowOperationListener(this, (CheckBox)button);
				mOperationListeners.add(listener);
				UnfollowOperation.create(user).executeAsync(listener);
			}
		}
	}
	
	/**
	 * Item ids are simply positions, and every count and item comes from mUserList.
	 */
	protected class UserListAdapter extends BaseAdapter {

		protected LayoutInflater mInflater;
		
		public UserListAdapter(final Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mUserList.size();
		}

		public Object getItem(int index) {
			return mUserList.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View view, ViewGroup parent) {
			UserListHolder holder;
			TextView displayNameTextView;
			TextView descriptionTextView;
			RemoteThumbImageView profilePhotoImageView;
			CheckBox followingButton;
			
			// A fresh row is inflated and its child views are cached in a holder. A recycled row
			// reuses the cached views instead of looking them up again.
			if (view == null) {
				view = mInflater.inflate(R.layout.user_list_item, null);
				
				displayNameTextView = (TextView) view.findViewById(R.id.textViewDisplayName);
				descriptionTextView = (TextView) view.findViewById(R.id.textViewDescription);
				profilePhotoImageView = (RemoteThumbImageView) view.findViewById(R.id.imageViewProfilePhoto);
				followingButton = (CheckBox) view.findViewById(R.id.btnFollowing);
				
				holder = new UserListHolder(displayNameTextView, descriptionTextView, profilePhotoImageView, followingButton);		
				view.setTag(holder);
			} else {
				holder = (UserListHolder) view.getTag();
				displayNameTextView = holder.displayNameTextView;
				descriptionTextView = holder.descriptionTextView;
				profilePhotoImageView = holder.profilePhotoImageView;
				followingButton = holder.followingButton;
			}
			
			User user = (User)getItem(index);
			
			displayNameTextView.setText(user.getDisplayname());
			// The description is hidden (GONE) when it is null or empty, so the row collapses to
			// the name.
			if (user.getDescription() != null && user.getDescription().length() > 0) {
				descriptionTextView.setVisibility(View.VISIBLE);
				descriptionTextView.setText(user.getDescription());
			} else {
				descriptionTextView.setVisibility(View.GONE);
			}
			profilePhotoImageView.startLoading(user);
		
			// A recycled row may still carry a listener and a disabled state from a pending
			// operation on another user. Detaching first means the setChecked below cannot start
			// an operation.
			followingButton.setOnCheckedChangeListener(null);
			followingButton.setEnabled(true);
			// When logged out, every row shows unchecked with the follow label, whatever
			// getFollowing returns.
			if (CurrentUser.isLoggedIn() && user.getFollowing()) {
				followingButton.setChecked(true);
				followingButton.setText(R.string.btn_following);
			} else {
				followingButton.setChecked(false);
				followingButton.setText(R.string.btn_follow);
			}
			// The tag records which user the box now belongs to. Listeners compare it with their
			// own user to tell whether the row was recycled.
			followingButton.setTag(user);
			// The inflater comes from the context given to the constructor, so the listener is
			// attached only when that context handles check changes.
			if(view.getContext() instanceof OnCheckedChangeListener){
				followingButton.setOnCheckedChangeListener((OnCheckedChangeListener) view.getContext());
			}
			
			// The current user's own row hides the box. INVISIBLE keeps its space so rows stay
			// aligned.
			if(user.equals(CurrentUser.get())){
				followingButton.setVisibility(View.INVISIBLE);
			}else{
				followingButton.setVisibility(View.VISIBLE);	
			}
			
			return view;
		}		
	}
	
	private class UserListHolder {

		TextView displayNameTextView;
		TextView descriptionTextView;
		RemoteThumbImageView profilePhotoImageView;
		CheckBox followingButton;
		
		public UserListHolder(TextView displayNameTextView, TextView descriptionTextView, RemoteThumbImageView profilePhotoImageView, CheckBox followingButton) {
			this.displayNameTextView = displayNameTextView;
			this.descriptionTextView = descriptionTextView;
			this.profilePhotoImageView = profilePhotoImageView;
			this.followingButton = followingButton;
		}
	}
	
	/**
	 * The activity and the box are held weakly, so a pending operation does not keep them alive.
	 * The user is captured from the tag when the toggle happens.
	 */
	protected static class AbstractFollowUnfollowListener {

		protected WeakReference<AbstractUserListActivity> mActivityRef;
		protected WeakReference<CheckBox> mButtonRef;
		protected User mUser;
		
		public AbstractFollowUnfollowListener(AbstractUserListActivity activity, CheckBox button) {
			mActivityRef = new WeakReference<AbstractUserListActivity>(activity);
			mButtonRef = new WeakReference<CheckBox>(button);
			mUser = (User) button.getTag();
		}
		
		/**
		 * The first result replaces the equal entry in mUserList. For example, if result[0] equals
		 * mUserList[3], index 3 is overwritten. A null result, an empty result, or a user not in
		 * the list leaves the list unchanged.
		 */
		protected void updateUser(List<User> apiResult) {
			AbstractUserListActivity activity = mActivityRef.get();
			if (activity != null) {
				if (apiResult != null && apiResult.size() > 0) {
					User apiUser = apiResult.get(0);
					// Replace the listed user with the one returned by the API
					int index = activity.mUserList.indexOf(apiUser);
					if(index != -1){
						activity.mUserList.set(index, apiUser);
					}
				}
			}
		}
		/**
		 * If the row's tag no longer equals mUser, the row was recycled for another user. The
		 * listener is then dropped without touching the box. If the activity or box has been
		 * collected, nothing happens.
		 */
		protected void updateButtonState(boolean following) {
			AbstractUserListActivity activity = mActivityRef.get();
			CheckBox followingButon = mButtonRef.get();
			if (activity != null && followingButon != null && mUser != null && !mUser.equals(followingButon.getTag())) {
				// The row now shows another user; leave its state alone.
				activity.mOperationListeners.remove(this);
				return;
			}
			if (activity != null && followingButon != null) {
				if (following) {
					followingButon.setText(R.string.btn_following);
				} else {
					followingButon.setText(R.string.btn_follow);
				}
				// The listener is detached around setChecked so this change from code does not
				// call onCheckedChanged and start a new operation.
				followingButon.setOnCheckedChangeListener(null);
				followingButon.setChecked(following);
				followingButon.setOnCheckedChangeListener(activity);
				followingButon.setEnabled(true);
				activity.mOperationListeners.remove(this);
			}
		}
	}
	
	/**
	 * Success leaves the box checked; failure returns it to unchecked, the state before the
	 * toggle.
	 */
	protected static class FollowOperationListener extends AbstractFollowUnfollowListener implements OperationListener<User> {

		public FollowOperationListener(AbstractUserListActivity activity, CheckBox button) {
			super(activity, button);
		}
		
		public void onSuccess(Operation<User> op, List<User> result) {
			DebugLog.d(TAG, "follow success");
			// The list is updated before the box so a later rebind of this row reads the API's
			// user.
			updateUser(result);
			updateButtonState(true);			
		}

		public void onFailure(Operation<User> op, Exception ex) {
			DebugLog.d(TAG, "follow failed");
			// On failure the label and box show the state before the toggle.
			updateButtonState(false);
		}
	}
	
	/**
	 * This mirrors the follow listener: success leaves the box unchecked, and failure checks it
	 * again.
	 */
	protected static class UnfollowOperationListener extends AbstractFollowUnfollowListener implements OperationListener<User> {

		public UnfollowOperationListener(AbstractUserListActivity activity, CheckBox button) {
			super(activity, button);
		}
		
		public void onSuccess(Operation<User> op, List<User> result) {
			DebugLog.d(TAG, "unfollow success");
			updateUser(result);
			updateButtonState(false);
		}


		public void onFailure(Operation<User> op, Exception ex) {
			DebugLog.d(TAG, "unfollow failed");
			// The box returns to checked, the state before the toggle.
			updateButtonState(true);
		}
	}
}
