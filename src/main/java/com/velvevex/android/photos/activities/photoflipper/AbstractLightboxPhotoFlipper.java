/*
 * Adds a comments and likes drawer to the base photo flipper: for the current photo it shows a
 * comment list, a box for posting a new comment, view, like and comment counts, and a horizontal
 * strip of likers. setupBottomPanel resets the drawer whenever the photo changes, and
 * onDrawerOpened starts async retrieval of comments and likers; posting, removing, liking and
 * unliking also run as async operations. Each result goes to a static listener that holds the
 * activity only through a WeakReference and checks the photo is still current before touching
 * mComments, mLikers or the views. Both adapters read those lists straight from the activity, so
 * each change is followed by notifyDataSetChanged.
 */
package com.velvevex.android.photos.activities.photoflipper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.main.WallPhotosActivity;
import com.velvevex.android.photos.adapters.ScrollAwareAdapter;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.Comment;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.network.NetworkUtils;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.BlockOperation;
import com.velvevex.android.photos.operations.lightbox.CommentOperation;
import com.velvevex.android.photos.operations.lightbox.LikeOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveCommentsOperation;
import com.velvevex.android.photos.operations.lightbox.RetrievePhotoLikersOperation;
import com.velvevex.android.photos.operations.lightbox.UncommentOperation;
import com.velvevex.android.photos.operations.lightbox.UnlikeOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.HorizontalListView;
import com.velvevex.android.photos.views.RemoteGridImageView;
import com.velvevex.android.photos.views.RemoteThumbImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base photo flipper for lightbox photos, with comments, likes and likers.
 */
public abstract class AbstractLightboxPhotoFlipper extends AbstractPhotoFlipperActivity
	implements TextWatcher, AdapterView.OnItemClickListener, HorizontalListView.OnScrollListener {
	private static final String TAG = "AbstractLightboxPhotoFlipper";
	
	private EditText mCommentEditText;
	private ViewSwitcher mNewCommentViewSwitcher;
	private Button mPostCommentButton;
	
	/**
	 * Read by CommentsListAdapter on every call; created here and only cleared, refilled or
	 * appended afterwards, so it is never null in this class.
	 */
	private List<Comment> mComments = new ArrayList<Comment>();
	
	private BusySpinner mBusyGettingComments;
	/**
	 * The latest listener of each kind is kept in a field, so a strong reference to it outlives
	 * the call that started its operation.
	 */
	private CommentsListAdapter mCommentsListAdapter = null;
	private RetrieveCommentsOperationListener mRetrieveCommentsOperationListener = null;
	private CommentOperationListener mCommentOperationListener = null;
	private LikeUnlikeOperationListener mLikeUnlikeOperationListener = null;
	private RetrieveLikersOperationListener mRetrieveLikersOperationListener = null;
	private UncommentOperationListener mUncommentOperationListener = null;

	// likers list
	private List<User> mLikers;
	/**
	 * Both stay null until setLikers receives a non-empty list, which is why setupBottomPanel
	 * checks mLikers for null before clearing it.
	 */
	private LikersListAdapter mLikersListAdapter;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mCommentsListView is used right after this call, so it must already be set when
		// super.onCreate returns.
		super.onCreate(savedInstanceState);

		// comments list
		mCommentsListAdapter = new CommentsListAdapter(this);
		mCommentsListView.setAdapter(mCommentsListAdapter);
		mCommentsListView.setOnItemClickListener(this);

		mCommentEditText = (EditText) findViewById(R.id.editTextComment);
		// The IME Send action reaches onEditorAction, which posts the same way the Post button
		// does.
		mCommentEditText.setOnEditorActionListener(this);
		mCommentEditText.addTextChangedListener(this);
		// Logged-out users get an explanatory hint and a disabled box, so they can't start a
		// CommentOperation from here.
		if (!CurrentUser.isLoggedIn()) {
			mCommentEditText.setHint(R.string.photo_comment_hint_not_logged_in);
			mCommentEditText.setEnabled(false);
		} else {
			mCommentEditText.setHint(R.string.photo_comment_hint);
			mCommentEditText.setEnabled(true);
		}

		mPostCommentButton = (Button) findViewById(R.id.btnPostComment);
		// Starts disabled; the TextWatcher callbacks enable it once the box holds at least one
		// character.
		mPostCommentButton.setEnabled(false);
		
		mBusyGettingComments = (BusySpinner) findViewById(R.id.progressBarBusyGettingComments);
		// Shown from the start and hidden by removeBusyGettingCommentsSpinner once comments
		// arrive, fail to load or a new comment is added.
		mBusyGettingComments.setVisibility(View.VISIBLE);

		mNewCommentViewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcherNewComment);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!CurrentUser.isLoggedIn()) {
			showDialog(DIALOG_ID_NOT_LOGGED_IN);
			// The listener is detached while unchecking, so setChecked(false) doesn't call back
			// into this method and show the dialog a second time.
			buttonView.setOnCheckedChangeListener(null);
			buttonView.setChecked(false);
			buttonView.setOnCheckedChangeListener(this);
		} else {
			int id = buttonView.getId();
			switch (id) {
			case R.id.btnLike:
				if (isChecked) {
					// The photo is captured now, so on success the like flag is set on that photo
					// even if the user has flipped to another one.
					mLikeUnlikeOperationListener = new LikeUnlikeOperationListener(this, mCurrentPhoto, true);
					LikeOperation.create(mCurrentPhoto).executeAsync(mLikeUnlikeOperationListener);
				} else {
					mLikeUnlikeOperationListener = new LikeUnlikeOperationListener(this, mCurrentPhoto, false);
					UnlikeOperation.create(mCurrentPhoto).executeAsync(mLikeUnlikeOperationListener);
				}
				break;
			// Other compound buttons are ignored.
			default:
			}
		}
	}
	
	@Override
	protected void setupBottomPanel() {
		// The photo is taken from mPhotoList at mCurrentPosition instead of from mCurrentPhoto.
		AbstractPhoto photo = mPhotoList.get(mCurrentPosition);
		
		// title, description, source link
		setTitleDescriptionSourceVisiblity(photo);
		
		// comments
		mCommentEditText.getText().clear();
		// Child 0 is the entry row; postComment switches to child 1 while a post is in flight, and
		// this resets it for the new photo.
		mNewCommentViewSwitcher.setDisplayedChild(0);
		// Comments of the previous photo are dropped at once; in this class the new ones are only
		// fetched from onDrawerOpened.
		if (mComments != null) {
			mComments.clear();
			mCommentsListAdapter.notifyDataSetChanged();
		}
		mBusyGettingComments.setVisibility(View.VISIBLE);
		
		// stats bar
		TextView viewCount = (TextView) findViewById(R.id.textViewViewCount);
		// Each count is formatted into its string resource, e.g. a view count of 12 becomes the
		// photo_view_count text with 12 filled in.
		viewCount.setText(getString(R.string.photo_view_count, photo.getViewCount()));

		TextView likeCount = (TextView) findViewById(R.id.textViewLikeCount);
		likeCount.setText(getString(R.string.photo_like_count, photo.getLikeCount()));

		TextView commentCount = (TextView) findViewById(R.id.textViewCommentCount);
		commentCount.setText(getString(R.string.photo_comment_count, photo.getCommentCount()));

		// likers bar
		if (mLikers != null) {
			// mLikers is the list setLikers received, so this clears that result list in place.
			mLikers.clear();
			mLikersListAdapter.notifyDataSetChanged();
		}
		// The strip is only ever made visible here, never hidden; the likersLayout is hidden a few
		// lines down until setLikers gets a non-empty list.
		if (photo.getLikeCount() > 0) {
			mLikersList.setVisibility(View.VISIBLE);
		}
		mStatsBar.setVisibility(View.VISIBLE);
		findViewById(R.id.likersLayout).setVisibility(View.GONE);
	}
	
	@Override
	public void onDrawerClosed() {
		
		// fade in the title panel
		AlphaAnimation inAnimation = new AlphaAnimation(0.0f, 1f);
		// 350 ms, the same as the fade-out in onDrawerOpened.
		inAnimation.setDuration(350);
		inAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Made visible when the fade ends so the panel stays shown once the animation is
				// gone.
				mTitlePanel.setVisibility(View.VISIBLE);
			}
			
		});
		mTitlePanel.setAnimation(inAnimation);
		inAnimation.startNow();

		// hide the keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed with the comment box's window token, because that box is the one
		// that took input.
		imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
	}
	
	@Override
	public void onDrawerOpened() {
		
		// fade out the title panel
		AlphaAnimation outAnimation = new AlphaAnimation(1f, 0.0f);
		outAnimation.setDuration(350);
		outAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				// INVISIBLE rather than GONE, so the panel keeps its layout space while the fade
				// is drawn.
				mTitlePanel.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Retrieval waits until the fade has finished. Each listener captures the photo
				// current at that moment, so results for a photo the user has already left are
				// dropped by their identity check.
				if (mCurrentPhoto != null) {
					mRetrieveCommentsOperationListener = new RetrieveCommentsOperationListener(AbstractLightboxPhotoFlipper.this, mCurrentPhoto);
					RetrieveCommentsOperation.create(mCurrentPhoto).executeAsync(mRetrieveCommentsOperationListener);

					mRetrieveLikersOperationListener = new RetrieveLikersOperationListener(AbstractLightboxPhotoFlipper.this, mCurrentPhoto);
					RetrievePhotoLikersOperation.create(mCurrentPhoto).executeAsync(mRetrieveLikersOperationListener);
				}
				// Runs even with no current photo, so the list redraws from whatever mComments
				// holds.
				mCommentsListAdapter.notifyDataSetChanged();
			}
			
		});
		mTitlePanel.setAnimation(outAnimation);
		outAnimation.startNow();
		
		// Reports the drawer opening to TrackHelper as the "Comments" page.
		TrackHelper.trackPage("Comments");
	}
	
	/**
	 * INVISIBLE keeps the list and entry row in the layout, so hiding them doesn't shift the
	 * drawer contents.
	 */
	protected void setCommentingEnabled(boolean enabled) {
		if (enabled) {
			findViewById(R.id.listParent).setVisibility(View.VISIBLE);
			findViewById(R.id.viewSwitcherNewComment).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.listParent).setVisibility(View.INVISIBLE);
			findViewById(R.id.viewSwitcherNewComment).setVisibility(View.INVISIBLE);
		}
	}
	
	// click handler for post comment button
	public void onClickPost(View v) {
		// Same path as the IME Send action in onEditorAction.
		postComment();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only Send posts; false is returned in every case, so the event is not consumed and the
		// editor's default handling still runs.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			postComment();
		}
		return false;
	}
	
	private void postComment() {
		// create the comment and post it
		String commentText = mCommentEditText.getText().toString();
		// Only empty text is skipped; whitespace-only text such as "  " has length 2 and is posted
		// as is.
		if (commentText.length() > 0) {
			Comment comment = new Comment();
			comment.setPhoto(mCurrentPhoto);
			comment.setUser(CurrentUser.get());
			comment.setText(commentText);
			
			// The text is not cleared here; CommentOperationListener clears it on success, so a
			// failed post leaves the user's text in place for a retry.
			mNewCommentViewSwitcher.setDisplayedChild(1);

			mCommentOperationListener = new CommentOperationListener(this, mCurrentPhoto);
			CommentOperation.create(comment).executeAsync(mCommentOperationListener);
			
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
		}
	}
	
	public void onClickPlace(View v) {
		// A Place is preferred; otherwise a UserPhoto's own coordinates are used, and only when
		// neither is NaN. With neither, the click does nothing.
		if (mCurrentPhoto != null) {
			Place place = mCurrentPhoto.getPlace();
			if (place != null) {
				Intent intent = IntentUtils.buildMapIntent(this, place);
				startActivity(intent);
			} else if (mCurrentPhoto instanceof UserPhoto) {
				UserPhoto userPhoto = (UserPhoto) mCurrentPhoto;
				double longitude = userPhoto.getLongitude();
				double latitude = userPhoto.getLatitude();
				if (!Double.isNaN(longitude) && !Double.isNaN(latitude)) {
					Intent intent = IntentUtils.buildMapIntent(this, longitude, latitude, "");
					startActivity(intent);
				}
			}
		}
	}
	
	public void onClickRemoveComment(View v) {
		// getView sets the CommentViewHolder tag on the row's root view, so the remove button must
		// sit directly under that root for this lookup to find it.
		Object tag = ((View) v.getParent()).getTag();
		if (tag != null && tag instanceof CommentViewHolder) {
			Comment comment = ((CommentViewHolder) tag).comment;
			// Only strings go into the fragment, so it can be rebuilt from its arguments bundle;
			// the comment text becomes the dialog message.
			RemoveCommentConfirmDialogFragment.newInstance(comment.getText(), comment.getId(), mCurrentPhoto.getId(), comment.getUser().getId()).show(
					getSupportFragmentManager(), "RemoveCommentConfirmDialogFragment");
		}
	}
	
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	User user = null;
    	if (parent == mCommentsListView) {
    		// Header views count as positions in the comments list, e.g. with one header a click
    		// at position 3 maps to mComments index 2.
    		user = ((Comment) mCommentsListAdapter.getItem(position - mCommentsListView.getHeaderViewsCount())).getUser();
    	} else if (parent == mLikersList) {
    		// The likers strip has no headers, so its position is used directly.
    		user = (User) mLikersListAdapter.getItem(position);
    	}
    	// Clicks from any other parent leave user null and start nothing.
    	if (user != null) {
			Intent intent = new Intent(this, WallPhotosActivity.class);
			intent.putExtra("userId", user.getId());
			startActivity(intent);
		}
	}

	private void setLikers(List<User> likers) {
		// An empty result only hides the layout; mLikers keeps the list setupBottomPanel already
		// cleared.
		if (likers.isEmpty()) {
			findViewById(R.id.likersLayout).setVisibility(View.GONE);
		} else {
			// The result list is stored, not copied, and a new adapter is created on each
			// non-empty call.
			mLikers = likers;
			mLikersListAdapter = new LikersListAdapter(this);
			mLikersList.setAdapter(mLikersListAdapter);
	    	mLikersList.setOnItemClickListener(this);
			findViewById(R.id.likersLayout).setVisibility(View.VISIBLE);
			mLikersList.setVisibility(View.VISIBLE);
			mLikersList.setOnScrollListener(this);
		}
	}
	
	@Override
	public void onScrollStateChanged(HorizontalListView view, int scrollState) {
		// Stored first so rows bound later by getView pick the right loading mode; the loop below
		// only reaches rows already attached.
		mLikersListAdapter.setScrollState(scrollState);
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = view.getChildAt(i);
			LikersListAdapter.LikerViewHolder holder = (LikersListAdapter.LikerViewHolder) v.getTag();
			if (holder != null) {
				// scroll state 2: fling
				if (scrollState == 2) {
					holder.cancelLoading();
				} else {
					holder.resumeLoading();
				}
				holder.clearTouchState();
			}
		}
	}
	
	private void setComments(List<Comment> comments) {
		// Copied into the activity's own list, so the adapter never reads the operation's result
		// list.
		mComments.clear();
		mComments.addAll(comments);
		
		// refresh the comments list
		mCommentsListAdapter.notifyDataSetChanged();
		removeBusyGettingCommentsSpinner();
	}
	
	private void addComment(Comment comment) {
		// Appended at the end, so a new comment appears below the retrieved ones; the spinner is
		// also hidden in case retrieval hasn't finished yet.
		mComments.add(comment);
		
		// refresh the comments list
		mCommentsListAdapter.notifyDataSetChanged();
		removeBusyGettingCommentsSpinner();
	}
	
	private void removeComment(Comment comment) {
		// List.remove matches with Comment.equals; the Comment passed in from the dialog is a new
		// object carrying only an id and a photo, so a match depends on how Comment.equals
		// compares.
		mComments.remove(comment);
		
		// refresh the comments list
		mCommentsListAdapter.notifyDataSetChanged();
	}
	
	private void removeBusyGettingCommentsSpinner() {
		// Visibility becomes GONE as soon as the fade starts, so this check stops later calls,
		// such as addComment after setComments, from starting a second fade.
		if (mBusyGettingComments.getVisibility() != View.GONE) {
			AlphaAnimation outAnim = new AlphaAnimation(1.0f, 0.0f);
			outAnim.setDuration(500);
			outAnim.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {
					mBusyGettingComments.setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
				}

			});
			mBusyGettingComments.setAnimation(outAnim);
			outAnim.startNow();
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// The button follows the text length: typing one character gives 1 and enables it, and
		// clearing after a successful post gives 0 and disables it.
		mPostCommentButton.setEnabled(s.length() > 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// This callback sees the text before the edit; onTextChanged and afterTextChanged run
		// later for the same edit and set the state again from the new text.
		mPostCommentButton.setEnabled(s.length() > 0);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mPostCommentButton.setEnabled(s.length() > 0);
	}

	/**
	 * Static, with a weak activity reference, so a pending like or unlike doesn't hold the
	 * activity; mLike records which state the operation sets.
	 */
	private static class LikeUnlikeOperationListener implements OperationListener<Void> {

		private WeakReference<AbstractLightboxPhotoFlipper> mActivityRef;
		private AbstractPhoto mPhoto;
		private boolean mLike;

		public LikeUnlikeOperationListener(AbstractLightboxPhotoFlipper activity, AbstractPhoto photo, boolean like) {
			mActivityRef = new WeakReference<AbstractLightboxPhotoFlipper>(activity);
			mPhoto = photo;
			mLike = like;
		}

		@Override
		public void onSuccess(Operation<Void> operation, List<Void> result) {
			// Runs without checking the activity or the current photo, so the captured photo's
			// flag is updated even after the activity is gone or the user has flipped away.
			mPhoto.setLike(mLike);
		}

		@Override
		public void onFailure(Operation<Void> operation, Exception e) {
			// Failures show a toast only; network exceptions and all other errors get different
			// messages.
			Activity activity = (Activity) mActivityRef.get();
			if (activity != null) {
				if (NetworkUtils.isNetworkException(e)) {
					// network error
					Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
				} else {
					// not sure what happened
					Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * Reports the result of posting a comment; the photo is captured at post time so the result
	 * can be matched to what is on screen.
	 */
	private static class CommentOperationListener implements OperationListener<Comment> {

		private WeakReference<AbstractLightboxPhotoFlipper> mActivityRef;
		private AbstractPhoto mPhoto;

		public CommentOperationListener(AbstractLightboxPhotoFlipper activity, AbstractPhoto photo) {
			mActivityRef = new WeakReference<AbstractLightboxPhotoFlipper>(activity);
			mPhoto = photo;
		}

		@Override
		public void onSuccess(Operation<Comment> operation, List<Comment> result) {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			// This uses equals() rather than identity. If the user has flipped to another photo,
			// the new comment is not shown and the switcher is not touched here. setupBottomPanel has
			// already cleared the text box and reset the switcher for the new photo.
			if (activity != null && activity.mCurrentPhoto.equals(mPhoto)) {
				// The first element of the result is taken as the posted comment and appended to
				// the list; the box is then cleared and the entry row restored.
				activity.addComment(result.get(0));
				activity.mCommentEditText.getText().clear();
				activity.mNewCommentViewSwitcher.setDisplayedChild(0);
			}
		}

		@Override
		public void onFailure(Operation<Comment> operation, Exception e) {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			if (activity != null && activity.mCurrentPhoto.equals(mPhoto)) {
				// On failure the entry row comes back but the text is kept, so the user can send
				// it again.
				activity.mNewCommentViewSwitcher.setDisplayedChild(0);
				Toast.makeText(activity, activity.getText(R.string.photo_comment_failed), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Reports a comment removal started from RemoveCommentConfirmDialogFragment; the held Comment
	 * carries only the comment id and its photo.
	 */
	private static class UncommentOperationListener implements OperationListener<Void> {

		private WeakReference<AbstractLightboxPhotoFlipper> mWeakActivity;
		private Comment mComment;
		
		public UncommentOperationListener(AbstractLightboxPhotoFlipper activity, Comment comment) {
			mWeakActivity = new WeakReference<AbstractLightboxPhotoFlipper>(activity);
			mComment = comment;
		}
		
		@Override
		public void onSuccess(Operation<Void> operation, List<Void> result) {
			AbstractLightboxPhotoFlipper activity = mWeakActivity.get();
			if (activity != null) {
				// The toast is shown whichever photo is current.
				Toast.makeText(activity, R.string.photo_comment_removed, Toast.LENGTH_SHORT).show();
				
				// don't remove the comment from the UI if we've switched to a different photo
				if (activity.mCurrentPhoto.getId().equals(mComment.getPhotoId())) {
					activity.removeComment(mComment);
				}
			}
		}

		@Override
		public void onFailure(Operation<Void> operation, Exception e) {
			AbstractLightboxPhotoFlipper activity = mWeakActivity.get();
			if (activity != null) {
				Toast.makeText(activity, R.string.photo_comment_remove_failed, Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	/**
	 * Public and static, so the framework can recreate it; all its state is kept in the arguments
	 * bundle under the four keys below.
	 */
	public static class RemoveCommentConfirmDialogFragment extends DialogFragment {
		
		private static final String MESSAGE = "message";
		private static final String COMMENT_ID = "commentId";
		private static final String USER_ID = "userId";
		private static final String PHOTO_ID = "photoId";
		
		/**
		 * Only the four strings are stored, so the dialog is rebuilt entirely from them in
		 * onCreateDialog.
		 */
		public static RemoveCommentConfirmDialogFragment newInstance(String message, String commentId, String photoId, String userId) {
			RemoveCommentConfirmDialogFragment fragment = new RemoveCommentConfirmDialogFragment();
			
			Bundle args = new Bundle();
			args.putString(MESSAGE, message);
			args.putString(COMMENT_ID, commentId);
			args.putString(PHOTO_ID, photoId);
			args.putString(USER_ID, userId);
			fragment.setArguments(args);
			
			return fragment;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle bundle = getArguments();
			String message = bundle.getString(MESSAGE);
			final String commentId = bundle.getString(COMMENT_ID);
			final String photoId = bundle.getString(PHOTO_ID);
			final String userId = bundle.getString(USER_ID);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(true)
				.setTitle(R.string.photo_comment_remove_confirmation_dialog)
				.setMessage(message)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.photo_comment_remove_confirmation_dialog_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeComment(photoId, commentId);
					}
				});
			// The block option is offered only when the comment's author is not the current user,
			// who may also be the photo's owner.
			if (!CurrentUser.getUserId().equals(userId)) {
				builder.setNeutralButton(R.string.photo_comment_remove_block_confirmation_dialog_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						User user = new User(userId);
			        	// The block runs with a null listener, so its outcome is never reported;
			        	// the comment removal starts at once without waiting for it.
			        	BlockOperation.create(user).executeAsync(null);
			        	removeComment(photoId, commentId);
					}
				});
			}
			return builder.create();
		}

		/**
		 * Builds a Comment from the two ids alone; the host activity must be an
		 * AbstractLightboxPhotoFlipper, since getActivity() is cast to it.
		 */
		private void removeComment(String photoId, String commentId) {
			Comment comment = new Comment();
			Photo photo = new Photo();
			photo.setId(photoId);
			comment.setId(commentId);
			comment.setPhoto(photo);
			
			AbstractLightboxPhotoFlipper activity = (AbstractLightboxPhotoFlipper) getActivity();
			activity.mUncommentOperationListener = new UncommentOperationListener(activity, comment);
			UncommentOperation.create(comment).executeAsync(activity.mUncommentOperationListener);
		}
	}

	/**
	 * Matches by identity (==) against mCurrentPhoto, so results for any other photo object, even
	 * an equal one, are dropped.
	 */
	private static class RetrieveCommentsOperationListener implements OperationListener<Comment> {

		private WeakReference<AbstractLightboxPhotoFlipper> mActivityRef;
		private AbstractPhoto mPhoto;

		public RetrieveCommentsOperationListener(AbstractLightboxPhotoFlipper activity, AbstractPhoto photo) {
			mActivityRef = new WeakReference<AbstractLightboxPhotoFlipper>(activity);
			mPhoto = photo;
		}

		@Override
		public void onSuccess(Operation<Comment> operation, List<Comment> result) {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			if (activity != null && mPhoto == activity.mCurrentPhoto) {
				activity.setComments(result);
			}
		}

		@Override
		public void onFailure(Operation<Comment> operation, Exception e) {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			if (activity != null && mPhoto == activity.mCurrentPhoto) {
				// On failure the spinner is still hidden so it doesn't spin forever, and the list
				// keeps whatever it already held.
				activity.removeBusyGettingCommentsSpinner();
				if (NetworkUtils.isNetworkException(e)) {
					Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, R.string.error_unknown, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Failures are ignored, so the likersLayout stays hidden as setupBottomPanel left it.
	 */
	private static class RetrieveLikersOperationListener implements OperationListener<User> {

		private WeakReference<AbstractLightboxPhotoFlipper> mActivityRef;
		private AbstractPhoto mPhoto;
		
		public RetrieveLikersOperationListener(AbstractLightboxPhotoFlipper activity, AbstractPhoto photo) {
			mActivityRef = new WeakReference<AbstractLightboxPhotoFlipper>(activity);
			mPhoto = photo;
		}

		@Override
		public void onSuccess(Operation<User> operation, List<User> result) {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			if (activity != null && mPhoto == activity.mCurrentPhoto) {
				activity.setLikers(result);
			}
		}

		@Override
		public void onFailure(Operation<User> operation, Exception e) {
		}
	}

	/**
	 * comment is rebound on every getView, so onClickRemoveComment finds the comment the recycled
	 * row currently shows.
	 */
	private static class CommentViewHolder {
		RemoteThumbImageView imageView;
		TextView displayNameTextView;
		TextView commentTextView;
		View removeCommentButton;
		Comment comment;
		
		public CommentViewHolder(RemoteThumbImageView imageView,
				TextView displayNameTextView, TextView commentTextView, View removeCommentButton, Comment comment) {
			this.imageView = imageView;
			this.displayNameTextView = displayNameTextView;
			this.commentTextView = commentTextView;
			this.removeCommentButton = removeCommentButton;
			this.comment = comment;
		}
	}
	
	/**
	 * Holds no data of its own: count and items come from the activity's mComments, and the count
	 * is 0 once the activity is gone.
	 */
	private static class CommentsListAdapter extends BaseAdapter {

		private WeakReference<AbstractLightboxPhotoFlipper> mActivityRef;
		private LayoutInflater mInflater;

		public CommentsListAdapter(AbstractLightboxPhotoFlipper activity) {
			mActivityRef = new WeakReference<AbstractLightboxPhotoFlipper>(activity);
			mInflater = LayoutInflater.from(activity);
		}
		
		public AbstractPhoto getCurrentPhoto() {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			return activity != null ? activity.mCurrentPhoto : null;
		}

		@Override
		public int getCount() {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			return activity != null ? activity.mComments.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			return activity != null ? activity.mComments.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id, so ids are not stable when comments are added
			// or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = (LinearLayout) convertView;
			Comment comment = (Comment) getItem(position);

			RemoteThumbImageView imageView;
			TextView displayNameTextView;
			TextView commentTextView;
			View removeCommentButton;
			CommentViewHolder holder;
			if (view == null) {
				view = mInflater.inflate(R.layout.comment_list_item, null);
				imageView = (RemoteThumbImageView) view.findViewById(R.id.imageViewProfile);
				displayNameTextView = (TextView) view.findViewById(R.id.textViewDisplayName);
				commentTextView = (TextView) view.findViewById(R.id.textViewComment);
				removeCommentButton = view.findViewById(R.id.removeCommentButton);
				
				holder = new CommentViewHolder(imageView, displayNameTextView, commentTextView, removeCommentButton, comment);
				view.setTag(holder);
			} else {
				holder = (CommentViewHolder) view.getTag();
				imageView = holder.imageView;
				displayNameTextView = holder.displayNameTextView;
				commentTextView = holder.commentTextView;
				removeCommentButton = holder.removeCommentButton;
			}
			// Set for both new and recycled rows, so a reused row never points at the comment it
			// showed before.
			holder.comment = comment;

			imageView.resetIfWrongSource(comment.getUser());
			imageView.startLoading(comment.getUser());
			
			displayNameTextView.setText(comment.getUser().getDisplayname());
			commentTextView.setText(comment.getText());
			AbstractPhoto photo = getCurrentPhoto();
			String currentUserId = CurrentUser.getUserId();
			// the comment's author and the photo's owner may remove the comment
			if (comment.getUser().getId().equals(currentUserId) || photo.getUser().getId().equals(currentUserId)) {
				removeCommentButton.setVisibility(View.VISIBLE);	
			} else {
				removeCommentButton.setVisibility(View.GONE);	
			}

			return view;
		}
	}

	/**
	 * Adapter for the likers strip; reads mLikers from the activity and keeps the last scroll
	 * state so it can choose how to load images.
	 */
	private static class LikersListAdapter extends BaseAdapter implements ScrollAwareAdapter {

		private WeakReference<AbstractLightboxPhotoFlipper> mActivityRef;
		private LayoutInflater mInflater;
		/**
		 * Starts at 0, so images load normally until onScrollStateChanged reports another state.
		 */
		private int mScrollState = 0;
		
		public LikersListAdapter(AbstractLightboxPhotoFlipper activity) {
			mActivityRef = new WeakReference<AbstractLightboxPhotoFlipper>(activity);
			mInflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			return activity != null ? activity.mLikers.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			AbstractLightboxPhotoFlipper activity = mActivityRef.get();
			return activity != null ? activity.mLikers.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			RemoteGridImageView imageView;
			TextView displayNameTextView;
			if (view == null) {
				view = mInflater.inflate(R.layout.liker_list_item, null);
				imageView = (RemoteGridImageView) view.findViewById(R.id.imageViewProfile);
				displayNameTextView = (TextView) view.findViewById(R.id.textViewDisplayName);
				
				LikerViewHolder holder = new LikerViewHolder(imageView, displayNameTextView);
				view.setTag(holder);
			} else {
				LikerViewHolder holder = (LikerViewHolder) view.getTag();
				imageView = holder.imageView;
				displayNameTextView = holder.displayNameTextView;
			}
			
			// The item is read after the view is set up, from the activity's mLikers.
			User liker = (User) getItem(position);
			imageView.resetIfWrongSource(liker);
			// while flinging, only show images already in memory
			if (mScrollState == 2) {
				imageView.loadOnlyIfInMemCache(liker, 0);
			} else {
				imageView.startLoading(liker);
			}

			displayNameTextView.setText(liker.getDisplayname());

			return view;
		}

		/**
		 * Thin wrapper whose three methods forward to the row's image view; onScrollStateChanged
		 * calls them for each attached row.
		 */
		public static class LikerViewHolder {
			RemoteGridImageView imageView;
			TextView displayNameTextView;
			
			public LikerViewHolder(RemoteGridImageView imageView,
					TextView displayNameTextView) {
				this.imageView = imageView;
				this.displayNameTextView = displayNameTextView;
			}
			public void resumeLoading() {
				imageView.resumeLoading();
			}
			public void cancelLoading() {
				imageView.cancelLoading();
			}
			public void clearTouchState() {
				imageView.clearTouchState();
			}
		}

		@Override
		public void setScrollState(int scrollState) {
			// Set from onScrollStateChanged and read in getView, so the fling check applies to
			// rows bound during a fling.
			mScrollState = scrollState;
		}
		
		@Override
		public int getScrollState() {
			return mScrollState;
		}
	}
}
