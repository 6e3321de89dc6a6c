/*
 * Photo flipper screen for a social feed that adds a like box to the top panel and a comment
 * drawer with posting to the bottom panel. onCreate wires the comment adapter, the text box and
 * the spinners. setupTopPanel and setupBottomPanel reset that per-photo state each time a photo is
 * shown. Opening the drawer starts an async fetch whose listener fills the shared mComments list
 * through setComments. The like, comment and fetch listeners hold the activity weakly and compare
 * the photo they captured with mCurrentPhoto, so a late result never overwrites what is shown for
 * a different photo.
 */
package com.velvevex.android.photos.activities.photoflipper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.FacebookComment;
import com.velvevex.android.photos.model.SocialPhoto;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.network.NetworkUtils;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.facebook.FacebookCommentOperation;
import com.velvevex.android.photos.operations.facebook.FacebookLikeOperation;
import com.velvevex.android.photos.operations.facebook.RetrieveFacebookCommentsOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveSocialFeedOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.RemoteThumbImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FacebookPhotoFlipperActivity extends AbstractPhotoFlipperActivity 
	implements TextWatcher {
    private static final String TAG = "FacebookPhotoFlipperActivity";

    /**
     * The dialog id is the hash code of the class-name string, so it is a fixed int (possibly
     * negative) that onCreateDialog matches to build the like confirmation.
     */
    private static final int DIALOG_ID_CONFRIM_LIKE = ("com.velvevex.android.photos.activities.photoflipper.FacebookPhotoFlipperActivity").hashCode();
    
    private BusySpinner mBusyGettingComments;
    private CheckBox mLikeButton;

    // bottom panel
    private EditText mCommentEditText;
    /**
     * Holds the latest comments-fetch listener; each new fetch (drawer open or successful post)
     * replaces it.
     */
    private RetrieveFacebookCommentsOperationListener mRetrieveFacebookCommentsOperationListener;
    /**
     * Backing list read by CommentsListAdapter through the activity; it is only cleared and
     * refilled, and each change is followed by notifyDataSetChanged.
     */
    private List<FacebookComment> mComments = new ArrayList<FacebookComment>();
    private CommentsListAdapter mCommentsListAdapter = null;
    private ViewSwitcher mNewCommentViewSwitcher;
    private Button mPostCommentButton;
    
    // operations
    private CommentOperationListener mCommentOperationListener = null;
    private LikeUnlikeOperationListener mLikeUnlikeOperationListener = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter reads mComments through a weak reference, so it must exist before any
        // comments arrive.
        mCommentsListAdapter = new CommentsListAdapter(this);
        mCommentsListView.setAdapter(mCommentsListAdapter);
        
        mCommentEditText = (EditText) findViewById(R.id.editTextComment);
        mCommentEditText.setOnEditorActionListener(this);
        // The activity is both the editor-action listener (Send key) and the TextWatcher that
        // toggles the Post button.
        mCommentEditText.addTextChangedListener(this);
        
        mPostCommentButton = (Button) findViewById(R.id.btnPostComment);
        // Post starts disabled and is enabled only once the text watcher sees at least one
        // character.
        mPostCommentButton.setEnabled(false);
        
        mBusyGettingComments = (BusySpinner) findViewById(R.id.progressBarBusyGettingComments);
        // Starts visible and stays so until removeBusyGettingCommentsSpinner or the fetch failure
        // listener hides it.
        mBusyGettingComments.setVisibility(View.VISIBLE);

        mNewCommentViewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcherNewComment);
        
        // Looked up in the top panel and hidden; setupTopPanel repeats this for each photo.
        mBusySpinner = (BusySpinner) mFacebookPhotoTopPanel.findViewById(R.id.progressSpinner);
        mBusySpinner.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_menu, menu);
        
        // The shared photo menu contains a flag item that this screen hides whenever it is
        // present.
        MenuItem flagMenuItem = menu.findItem(R.id.flag);
        if (flagMenuItem != null) {
        	flagMenuItem.setVisible(false);
        }
        
        return true;
    }
    
	public Operation<AbstractPhoto> getPhotoOperation(AbstractPhoto startPhoto) {
		// startPhoto is ignored: the list is always the current user's Facebook social feed, and
		// the returned cast is unchecked.
		Operation<?> operation = RetrieveSocialFeedOperation.create(CurrentUser.getFacebook(), true);
		return (Operation<AbstractPhoto>) operation;
	}
    
    @Override
    public View getTopPanel() {
        return mFacebookPhotoTopPanel;
    }

	@Override
	public void onDrawerOpened() {
		// Fades the title panel out over 350 ms and only sets it GONE when the fade ends, so the
		// fade is seen.
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
            	mTitlePanel.setVisibility(View.GONE);
            }
        });     
        mTitlePanel.setAnimation(anim);
        anim.startNow();
		
		// Comments are fetched only when the drawer opens, not when a photo is shown; with no
		// current photo nothing is requested and the spinner stays up.
		if (mCurrentPhoto != null) {
			mRetrieveFacebookCommentsOperationListener = new RetrieveFacebookCommentsOperationListener(this);
			new RetrieveFacebookCommentsOperation(CurrentUser.getFacebook(), mCurrentPhoto.getId())
				.executeAsync(mRetrieveFacebookCommentsOperationListener);
		}
		
	}
	
	@Override
	public void onDrawerClosed() {
		// Fade-in counterpart: the panel is made VISIBLE on start, because a GONE view would not
		// show the fade.
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(350);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            	mTitlePanel.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {}
        });     
        mTitlePanel.setAnimation(anim);
        anim.startNow();
        
        // Closing the drawer also hides the keyboard that the comment box may have opened.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        // Cancel only dismisses; the positive button runs the like for whatever mCurrentPhoto is
        // at click time, not when the dialog was first shown.
        if (id == DIALOG_ID_CONFRIM_LIKE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true)                    
                    .setMessage(R.string.photo_facebook_like_confirmation_dialog_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.photo_facebook_like_confirmation_dialog_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	// like=true, so on success the photo model is marked liked and the box
                        	// is checked if that photo is still shown.
                        	mLikeUnlikeOperationListener = new LikeUnlikeOperationListener(FacebookPhotoFlipperActivity.this, mCurrentPhoto, true);
                    		FacebookLikeOperation likeOp = new FacebookLikeOperation(CurrentUser.getFacebook(), mCurrentPhoto.getId());
                    		likeOp.executeAsync(mLikeUnlikeOperationListener);
                        }
                    });
            dialog = builder.create();
        } else {
        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {        
        final int id = buttonView.getId();
        switch (id) {
        case R.id.btnLike:
        	// A fresh check is undone at once and turned into the confirmation dialog, so the box
        	// ends up checked only through LikeUnlikeOperationListener.onSuccess; unchecking
        	// reaches no branch and does nothing.
        	if (isChecked) {
        		// make sure to unregister checked listener so it doesn't fire 
        		// when we reset the button
        		buttonView.setOnCheckedChangeListener(null);
        		buttonView.setChecked(false);
        		showDialog(DIALOG_ID_CONFRIM_LIKE);
        		// Re-attached only after setChecked(false), so the reset does not re-enter this
        		// method.
        		buttonView.setOnCheckedChangeListener(this);
        	}
        	break;
        }
    }
	
    public void onClick(View view) {
    	// do nothing
    }     
	
    /**
     * Opens the photo's source URL via a web intent; mCurrentPhoto is cast to SocialPhoto.
     */
    public void onClickFacebook(View view) {
    	Intent intent = IntentUtils.buildWebIntent(getApplicationContext(), 
    			((SocialPhoto) mCurrentPhoto).getSource().getUrl());
    	startActivity(intent);
    }
    
    @Override
    protected void setupTopPanel() {
        // A photo with no user leaves the avatar and name as they were and only logs a warning.
        User user = mCurrentPhoto.getUser();
        if (user != null) {
            RemoteThumbImageView userThumbImageView = (RemoteThumbImageView) mFacebookPhotoTopPanel.findViewById(R.id.imageViewProfile);
            DebugLog.d(TAG, "user url:"  + user.getUri(BitmapSource.Type.THM));
            userThumbImageView.startLoading(user);
            
            TextView displayName = (TextView) mFacebookPhotoTopPanel.findViewById(R.id.textViewDisplayName);
            displayName.setText(user.getDisplayname());
        } else {
            Log.w(TAG, "Unable to setup user in top pannel: user is null");
        }
        
        mLikeButton = (CheckBox) mFacebookPhotoTopPanel.findViewById(R.id.btnLike);

    	// make sure to unregister checked listener so it doesn't fire
    	// when we reset the state
        mLikeButton.setOnCheckedChangeListener(null);
        
        mLikeButton.setChecked(false);
        
        mLikeButton.setOnCheckedChangeListener(this);
        
        mBusySpinner = (BusySpinner) mFacebookPhotoTopPanel.findViewById(R.id.progressSpinner);
        mBusySpinner.setVisibility(View.INVISIBLE);
    }
    
    @Override
    protected void setupBottomPanel() {
        // Reads the photo from mPhotoList at mCurrentPosition rather than from mCurrentPhoto.
        AbstractPhoto photo = mPhotoList.get(mCurrentPosition);
        setTitleDescriptionSourceVisiblity(photo);
        // Clearing the text also disables Post, through the TextWatcher callbacks.
        mCommentEditText.getText().clear();
        
        if (mComments != null) {
            mComments.clear();
            mCommentsListAdapter.notifyDataSetChanged();
        }
        
        // Re-shown for the new photo; it stays until the drawer is opened and the fetch returns.
        mBusyGettingComments.setVisibility(View.VISIBLE);

        TextView viewCount = (TextView) findViewById(R.id.textViewViewCount);
        // Each count is formatted into its own string resource, e.g. a view count of 12 fills the
        // placeholder in photo_view_count.
        viewCount.setText(getString(R.string.photo_view_count, photo.getViewCount()));
        
        TextView likeCount = (TextView) findViewById(R.id.textViewLikeCount);
        likeCount.setText(getString(R.string.photo_like_count, photo.getLikeCount()));
        
        TextView commentCount = (TextView) findViewById(R.id.textViewCommentCount);
        commentCount.setText(getString(R.string.photo_comment_count, photo.getCommentCount()));
    }
    
    public void onClickPost(View view) {
    	postComment();
    }
    
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
        	postComment();
        }
        // Returning false leaves the editor's default handling of the action in place.
        return false;
    }
    
    private void postComment() {
    	final String comment = mCommentEditText.getText().toString();
        // Empty text posts nothing, so Send with an empty box is a no-op.
        if (comment.length() > 0) {
        	// show spinner
        	mNewCommentViewSwitcher.setDisplayedChild(1);	
        	
        	// The listener captures mCurrentPhoto now, so its result is matched against the photo
        	// that was commented on.
        	mCommentOperationListener = new CommentOperationListener(this, mCurrentPhoto);
        	FacebookCommentOperation commentOp = new FacebookCommentOperation(CurrentUser.getFacebook(), mCurrentPhoto.getId(), comment);
        	commentOp.executeAsync(mCommentOperationListener);
            
            // hide the keyboard
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);        
        }
    }
    
    public void afterTextChanged(Editable s) {
        // All three callbacks apply the same rule: Post is enabled exactly when the text length is
        // above 0, e.g. "" gives disabled and "a" gives enabled.
        mPostCommentButton.setEnabled(s.length() > 0);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Here s is the text before the edit, so the state can briefly lag; the later callbacks
        // set the final value.
        mPostCommentButton.setEnabled(s.length() > 0);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mPostCommentButton.setEnabled(s.length() > 0);
    }
	
	public String getName() {
		return TAG;
	}

    /**
     * Copies the fetched comments into the shared list instead of keeping the passed list, then
     * refreshes the adapter and fades out the spinner.
     */
    private void setComments(List<FacebookComment> comments) {
        mComments.clear();
        mComments.addAll(comments);
        mCommentsListAdapter.notifyDataSetChanged();
        removeBusyGettingCommentsSpinner();
    }
    
    private void removeBusyGettingCommentsSpinner() {
        // The guard skips the fade when the spinner is already GONE, e.g. on the refetch after a
        // posted comment or after a failed fetch.
        if (mBusyGettingComments.getVisibility() != View.GONE) {
            AlphaAnimation outAnim = new AlphaAnimation(1f, 0f);
            outAnim.setDuration(500);
            outAnim.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationStart(Animation animation) {
                    // The spinner becomes GONE when the fade starts, not when it ends.
                    mBusyGettingComments.setVisibility(View.GONE);
                }
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {}
            });
            mBusyGettingComments.setAnimation(outAnim);
            outAnim.startNow();
        }
    }	
	
    /**
     * Reports a like result: the photo model is updated even if the activity is gone or shows
     * another photo, but the box is checked only when that same photo is still shown.
     */
    private static class LikeUnlikeOperationListener implements OperationListener<Void> {
    	private WeakReference<FacebookPhotoFlipperActivity> mActivityRef;
    	private AbstractPhoto mPhoto;
    	private boolean mLike;
    	
		public LikeUnlikeOperationListener(FacebookPhotoFlipperActivity activity, AbstractPhoto photo, boolean like) {
			// Weak reference, so a pending operation does not keep the activity alive through this
			// listener.
			mActivityRef = new WeakReference<FacebookPhotoFlipperActivity>(activity);
    		mPhoto = photo;
    		mLike = like;
		}

		@Override
		public void onSuccess(Operation<Void> operation, List<Void> list) {
			mPhoto.setLike(mLike);
			FacebookPhotoFlipperActivity activity = mActivityRef.get();
			if (activity != null && mPhoto.equals(activity.mCurrentPhoto)) {
	        	// make sure to unregister checked listener so it doesn't fire
	        	// when we reset the state
				activity.mLikeButton.setOnCheckedChangeListener(null);
				activity.mLikeButton.setChecked(true);
				activity.mLikeButton.setOnCheckedChangeListener(activity);
			}
		}

		@Override
		public void onFailure(Operation<Void> operation, Exception e) {
			FacebookPhotoFlipperActivity activity = mActivityRef.get();
			if (activity != null) {
	        	// make sure to unregister checked listener so it doesn't fire
	        	// when we reset the state
				activity.mLikeButton.setOnCheckedChangeListener(null);
				activity.mLikeButton.setChecked(false);
				activity.mLikeButton.setOnCheckedChangeListener(activity);
				if (NetworkUtils.isNetworkException(e)) {
					Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
		        } else {
		        	Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
		        }
			}
		}
    	
    }
	
    /**
     * Handles a posted comment: on success for the still-shown photo it clears the text and
     * refetches comments, whose listener then swaps the spinner back to the input.
     */
    private static class CommentOperationListener implements OperationListener<Void> {
    	private WeakReference<FacebookPhotoFlipperActivity> mActivityRef;
    	private AbstractPhoto mPhoto;
    	
		public CommentOperationListener(FacebookPhotoFlipperActivity activity, AbstractPhoto photo) {
			mActivityRef = new WeakReference<FacebookPhotoFlipperActivity>(activity);
    		mPhoto = photo;
		}

		@Override
		public void onSuccess(Operation<Void> operation, List<Void> list) {
			FacebookPhotoFlipperActivity activity = mActivityRef.get();
			// Acts only if the user is still on the photo that was commented on. Otherwise only
			// the input view is shown again.
			if (activity != null && activity.mCurrentPhoto.equals(mPhoto)) {
				activity.mCommentEditText.getText().clear();
				
				// Replaces the activity's fetch listener so the refreshed list replaces the one
				// shown.
				activity.mRetrieveFacebookCommentsOperationListener = new RetrieveFacebookCommentsOperationListener(activity);
	            new RetrieveFacebookCommentsOperation(CurrentUser.getFacebook(), activity.mCurrentPhoto.getId())
	            	.executeAsync(activity.mRetrieveFacebookCommentsOperationListener);
			} else if (activity != null) {
				// replace spinner with text view
				activity.mNewCommentViewSwitcher.setDisplayedChild(0);
			}
		}

		@Override
		public void onFailure(Operation<Void> operation, Exception e) {
			FacebookPhotoFlipperActivity activity = mActivityRef.get();
			// On failure the input view always comes back, but the toast appears only if the
			// commented photo is still current.
			if (activity != null) {
				// replace spinner with text view
				activity.mNewCommentViewSwitcher.setDisplayedChild(0);
			}
			if (activity != null && activity.mCurrentPhoto.equals(mPhoto)) {
				Toast.makeText(activity, 
						activity.getText(R.string.photo_comment_failed), 
						Toast.LENGTH_SHORT).show();
			}
		}

    }

    /**
     * Delivers fetched comments; the photo is captured when the listener is built, so results for
     * an older photo are dropped rather than shown.
     */
    private static class RetrieveFacebookCommentsOperationListener implements OperationListener<FacebookComment> {
    	private WeakReference<FacebookPhotoFlipperActivity> mActivityRef;
    	
		private AbstractPhoto mPhoto;

		public RetrieveFacebookCommentsOperationListener(FacebookPhotoFlipperActivity activity) {
			mActivityRef = new WeakReference<FacebookPhotoFlipperActivity>(activity);
			mPhoto = activity.mCurrentPhoto;
		}

		@Override
		public void onSuccess(Operation<FacebookComment> operation, List<FacebookComment> list) {
			FacebookPhotoFlipperActivity activity = mActivityRef.get();
			if (activity != null) {
		        // The switcher is reset to the input view in every case, which ends the posting
		        // spinner shown by postComment.
		        if (mPhoto.equals(activity.mCurrentPhoto)) {
		            activity.setComments(list);
		        }
		        // replace spinner with text view
		        activity.mNewCommentViewSwitcher.setDisplayedChild(0);
			}
		}

		@Override
		public void onFailure(Operation<FacebookComment> operation, Exception e) {
			FacebookPhotoFlipperActivity activity = mActivityRef.get();
			if (activity != null) {
	            // Hidden at once without a fade, and the comment list keeps whatever it held.
	            activity.mBusyGettingComments.setVisibility(View.GONE);
		        // replace spinner with text view
		        activity.mNewCommentViewSwitcher.setDisplayedChild(0);
			}
		}
    }
    
    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    private static class CommentViewHolder {
        RemoteThumbImageView imageView;
        TextView displayNameTextView;
        TextView commentTextView;
        
        public CommentViewHolder(RemoteThumbImageView imageView, TextView displayNameTextView, TextView commentTextView) {
            this.imageView = imageView;
            this.displayNameTextView = displayNameTextView;
            this.commentTextView = commentTextView;
        }
    }    
    
    /**
     * Reads mComments through a weak reference: with the activity gone the count is 0 and items
     * are null; item ids are simply positions.
     */
    private static class CommentsListAdapter extends BaseAdapter {
    	private WeakReference<FacebookPhotoFlipperActivity> mActivityRef;
        private LayoutInflater mInflater;
        
        public CommentsListAdapter(FacebookPhotoFlipperActivity activity) {
        	mActivityRef = new WeakReference<FacebookPhotoFlipperActivity>(activity);
        	mInflater = LayoutInflater.from(activity);
        }
        
        public int getCount() {
        	FacebookPhotoFlipperActivity activity = mActivityRef.get();
            return (activity != null) ? activity.mComments.size() : 0;
        }

        public Object getItem(int position) {
        	FacebookPhotoFlipperActivity activity = mActivityRef.get();
            return (activity != null) ? activity.mComments.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final CommentViewHolder holder;
            
            // Recycled rows are reused with their holder from the tag; new rows are inflated
            // without a parent and given a holder.
            View resultView = (LinearLayout) convertView;
            
            if (resultView == null) {
                resultView = mInflater.inflate(R.layout.comment_list_item, null);
                
                RemoteThumbImageView imageView = (RemoteThumbImageView) resultView.findViewById(R.id.imageViewProfile);
                TextView displayNameTextView = (TextView) resultView.findViewById(R.id.textViewDisplayName);
                TextView commentTextView = (TextView) resultView.findViewById(R.id.textViewComment);
                holder = new CommentViewHolder(imageView, displayNameTextView, commentTextView);
                resultView.setTag(holder);
            } else {
                holder = (CommentViewHolder) resultView.getTag();
            }
            
            FacebookComment comment = (FacebookComment)getItem(position);
            // Called on every bind, recycled rows included, before loading the commenter's picture
            // for this comment.
            holder.imageView.resetIfWrongSource(comment);
            holder.imageView.startLoading(comment);
            holder.displayNameTextView.setText(comment.getUsername());
            holder.commentTextView.setText(comment.getMessage());
            
            return resultView;
        }        
    }
}
