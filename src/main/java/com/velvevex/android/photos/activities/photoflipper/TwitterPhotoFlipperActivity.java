/*
 * Shows a swipeable photo flipper for social-feed photos tied to the current user's Twitter
 * account, built on the shared flipper base activity. The photos come from the social feed
 * operation that getPhotoOperation returns, and each one is a SocialPhoto. The top panel shows the
 * poster's thumbnail, display name and source site. The bottom panel shows view, like and comment
 * counts. The comment-entry controls and the flag menu item are hidden, and retweeting goes
 * through a confirmation dialog whose positive button starts an asynchronous retweet of the
 * current photo's post.
 */
package com.velvevex.android.photos.activities.photoflipper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.SocialPhoto;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.lightbox.RetrieveSocialFeedOperation;
import com.velvevex.android.photos.operations.lightbox.RetweetOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.RemoteThumbImageView;

public class TwitterPhotoFlipperActivity extends AbstractPhotoFlipperActivity {

    private static final String TAG = "TwitterPhotoFlipperActivity";
    /**
     * The id is the hash code of the fully qualified class name, so it is fixed for this class;
     * onClick passes it to showDialog and onCreateDialog matches it.
     */
    private static final int DIALOG_ID_CONFRIM_RETWEET = TwitterPhotoFlipperActivity.class
            .getName().hashCode();

    private Button mRetweetButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Detaching the adapter leaves the comments list empty, since this screen never loads
        // comments.
        mCommentsListView.setAdapter(null);

        // setup progress spinner
        mBusySpinner = (BusySpinner) mTwitterPhotoTopPanel.findViewById(R.id.progressSpinner);
        mBusySpinner.setVisibility(View.INVISIBLE);

        // get retweet button
        mRetweetButton = (Button) mTwitterPhotoTopPanel.findViewById(R.id.btnRetweet);
        // The activity handles clicks itself; onClick routes btnRetweet to the confirmation
        // dialog.
        mRetweetButton.setOnClickListener(this);

        // hide comments add controls
        findViewById(R.id.editTextComment).setVisibility(View.GONE);
        findViewById(R.id.progressBarBusyGettingComments).setVisibility(View.GONE);
        findViewById(R.id.viewSwitcherNewComment).setVisibility(View.GONE);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        // Only the retweet confirmation is built here; every other id is left to the base class.
        if (id == DIALOG_ID_CONFRIM_RETWEET) {
            // create retweet confirmation dialog
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog can be cancelled, the negative button just dismisses it, and the positive
            // button reuses the title string as its label.
            builder.setCancelable(true).setTitle(R.string.photo_retweet_confirmation_dialog_title)
                    .setMessage(R.string.photo_retweet_confirmation_dialog_message)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.photo_retweet_confirmation_dialog_title,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    retweet();
                                }
                            });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // create menu from xml
        getMenuInflater().inflate(R.menu.photo_menu, menu);

        // find flag item and hide it
        final MenuItem flagItem = menu.findItem(R.id.flag);
        if (flagItem != null) {
            flagItem.setVisible(false);
        }

        return true;
    }

    @Override
    public View getTopPanel() {
        return mTwitterPhotoTopPanel;
    }

    private void retweet() {
        // The cast assumes the current photo is a SocialPhoto; any other subtype throws
        // ClassCastException here and in onClickTwitter and setupTopPanel.
        RetweetOperation.create(CurrentUser.getTwitter(),
                ((SocialPhoto) mCurrentPhoto).getPost().getId()).executeAsync(null);
    }

    @Override
    public Operation<AbstractPhoto> getPhotoOperation(final AbstractPhoto startPhoto) {
        // startPhoto is ignored; the whole feed for the current Twitter account is always
        // requested, and the result is cast unchecked to an AbstractPhoto operation.
        final Operation<?> op = RetrieveSocialFeedOperation.create(
                CurrentUser.getTwitter(), true);
        return (Operation<AbstractPhoto>) op;
    }

    @Override
    public void onDrawerOpened() {
        // The title panel fades out over 350 ms and is set to GONE only when the fade ends, so it
        // stays visible during the animation and stops taking layout space afterwards.
        final AlphaAnimation outAnimation = new AlphaAnimation(1F, 0F);
        outAnimation.setDuration(350);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                mTitlePanel.setVisibility(View.GONE);
            }
        });
        mTitlePanel.setAnimation(outAnimation);
        outAnimation.startNow();
    }

    @Override
    public void onDrawerClosed() {
        // This reverses onDrawerOpened: the panel becomes VISIBLE at animation start so the 350 ms
        // fade-in can be seen.
        final AlphaAnimation inAnimation = new AlphaAnimation(0F, 1F);
        inAnimation.setDuration(350);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                mTitlePanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
            }
        });
        mTitlePanel.setAnimation(inAnimation);
        inAnimation.startNow();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Do nothing
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        switch (id) {
            // A click only opens the confirmation, so no retweet is sent until the user accepts
            // the dialog.
            case R.id.btnRetweet:
                showDialog(DIALOG_ID_CONFRIM_RETWEET);
                break;
            default:
                break;
        }
    }

    public void onClickTwitter(final View v) {
        // Opens the photo's source URL through a web intent built from the application context.
        final Intent i = IntentUtils.buildWebIntent(getApplicationContext(),
                ((SocialPhoto) mCurrentPhoto).getSource().getUrl());
        startActivity(i);
    }

    @Override
    protected void setupTopPanel() {
        final User user = mCurrentPhoto.getUser();

        // With a null user only a warning is logged, and the thumbnail, name and source views keep
        // whatever they showed before.
        if (user != null) {
            final RemoteThumbImageView imageView = (RemoteThumbImageView) mTwitterPhotoTopPanel
                    .findViewById(R.id.imageViewProfile);
            DebugLog.d(TAG, "user url:" + user.getUri(BitmapSource.Type.THM));
            imageView.startLoading(user);

            // set up display name
            final TextView name = (TextView) mTwitterPhotoTopPanel
                    .findViewById(R.id.textViewDisplayName);

            name.setText(user.getDisplayname());

            // set up source
            final TextView source = (TextView) mTwitterPhotoTopPanel
                    .findViewById(R.id.textViewSource);

            // The source site is inserted into the photo_twitter format string, for example as the
            // "from" part of the label.
            source.setText(getString(R.string.photo_twitter,
                    ((SocialPhoto) mCurrentPhoto).getSource().getSite()));
        } else {
            Log.w(TAG, "Unable to setup user in top pannel: user is null");
        }

        // setup progress spinner
        mBusySpinner = (BusySpinner) mTwitterPhotoTopPanel.findViewById(R.id.progressSpinner);
        mBusySpinner.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setupBottomPanel() {
        // Reads from mPhotoList at mCurrentPosition rather than from mCurrentPhoto, so both must
        // point at the same photo when this runs.
        final AbstractPhoto photo = mPhotoList.get(mCurrentPosition);

        setTitleDescriptionSourceVisiblity(photo);

        // set up view count
        final TextView viewCount = (TextView) findViewById(R.id.textViewViewCount);
        // Each count is formatted into its own string resource, so a count of 0 still shows a
        // label.
        viewCount.setText(getString(R.string.photo_view_count, photo.getViewCount()));

        // set up like count
        final TextView likeCount = (TextView) findViewById(R.id.textViewLikeCount);
        likeCount.setText(getString(R.string.photo_like_count, photo.getLikeCount()));

        // set up comment count
        final TextView commentCount = (TextView) findViewById(R.id.textViewCommentCount);
        commentCount.setText(getString(R.string.photo_comment_count, photo.getCommentCount()));
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Do nothing
        return false;
    }

    @Override
    public String getName() {
        return TAG;
    }

}
