/*
 * Shows the signed-in user's own photos in the lightbox flipper and adds controls for privacy,
 * liking, commenting, sync state, sharing, editing and deletion. The superclass drives paging, and
 * this class supplies the retrieval operation and redraws the top panel for each photo in
 * setupTopPanel. A privacy change updates the photo's album, then runs a SaveUserPhotoOperation
 * with this activity as listener; onSuccess redraws the privacy icon. Deletion goes from the menu
 * through a confirmation dialog to DeleteUserPhotoOperation, whose id is kept so onResume can
 * reattach a weakly held listener. The unsynced button opens UnsyncedDialogFragment, which can
 * clear a failed status and start a manual sync.
 */
package com.velvevex.android.photos.activities.photoflipper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.TagPhotoActivity;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.DeleteUserPhotoOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveUserPhotosOperation;
import com.velvevex.android.photos.operations.lightbox.SaveUserPhotoOperation;
import com.velvevex.android.photos.sync.SyncManager;
import com.velvevex.android.photos.views.BusySpinner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class UserPhotoFlipperActivity extends AbstractLightboxPhotoFlipper {
    
    @SuppressWarnings("unused")
    private static final String TAG = "UserPhotoFlipperActivity";

    /**
     * Derived from the class name's hash so it is a fixed int; onCreateDialog builds the delete
     * confirmation only for this id and hands every other id to the superclass.
     */
    private static final int DIALOG_ID_CONFRIM_DELETE = UserPhotoFlipperActivity.class.getName().hashCode();

    /**
     * Kept in a field only so onPause can close it; onClick builds a new dialog on every tap.
     */
    private AlertDialog mPrivacyAlertDialog;

    private CheckBox mLikeButton;
    
    /**
     * Recreated by deletePhoto and onResume; it holds the activity only weakly.
     */
    private DeletePhotoOperationListener mDeleteOperationListener = null;
    /**
     * Set by deletePhoto just before the operation starts, and read in onResume to find that same
     * operation again.
     */
    private String mDeleteOperationId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner starts hidden; setupTopPanel looks it up and hides it again each time a
        // photo is shown.
        mBusySpinner = (BusySpinner) mUserPhotoTopPanel.findViewById(R.id.progressSpinner);
        mBusySpinner.setVisibility(View.INVISIBLE);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Closing the dialog on pause keeps it from staying attached to an activity that may not
        // come back.
        if (mPrivacyAlertDialog != null && mPrivacyAlertDialog.isShowing()) {
            mPrivacyAlertDialog.dismiss();
        }
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        
        // If a delete started earlier is still running, the progress dialog is shown again and a
        // new listener bound to this instance is attached, so the finish or error toast still
        // reaches the visible activity.
        if (DeleteUserPhotoOperation.isRunning(mDeleteOperationId)) {
            // We're waiting for a delete operation
            mProgressDialog = ProgressDialog.show(
                    this, 
                    "", 
                    this.getString(R.string.photo_deleting), 
                    true);
            mProgressDialog.setCancelable(true);
            
            mDeleteOperationListener = new DeletePhotoOperationListener(this);
            DeleteUserPhotoOperation.reattachIfRunning(mDeleteOperationId, mDeleteOperationListener);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // "No" has no listener and only closes the dialog; "Yes" starts the delete.
        if (id == DIALOG_ID_CONFRIM_DELETE) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true)
                .setTitle(R.string.photo_deleting_confirmation_dialog_title)
                .setMessage(R.string.photo_deleting_confirmation_dialog_message)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, 
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePhoto();
                            }
                        });
            
            dialog = builder.create();            
        } else {
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }

    @Override
    public View getTopPanel() {
        return mUserPhotoTopPanel;
    }

    @Override
    public Operation<AbstractPhoto> getPhotoOperation(AbstractPhoto startPhoto) {
        // The start photo must be a UserPhoto or the cast throws ClassCastException; the result is
        // then cast unchecked to the element type the superclass works with.
        Operation<?> operation = RetrieveUserPhotosOperation.create(
                (UserPhoto) startPhoto, true);
        return (Operation<AbstractPhoto>) operation;
    }

    
    @Override
    public void onPhotoListUpdated() {
        super.onPhotoListUpdated();
        
        // Reattach to a save operation that is still in progress
        if (SaveUserPhotoOperation.create((UserPhoto) mCurrentPhoto).reattachIfRunning(this)) {
            mProgressDialog = ProgressDialog.show(
                    this,
                    "", 
                    this.getString(R.string.photo_changing_privacy),
                    true);
            mProgressDialog.setCancelable(true);
        }    
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        
        // Each known album value offers the other two as buttons: private offers public (positive)
        // or unlisted (negative), public offers private or unlisted, and unlisted offers public or
        // private. Any other value returns without showing a dialog.
        if (id == R.id.btnPrivacy) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String message;
            String positiveButtonText;
            String negativeButtonText;
    
            UserPhoto photo = (UserPhoto) mCurrentPhoto;
            // Captured as final so both button listeners act on the album as it was when the
            // dialog was built.
            final String album = photo.getAlbum();
            
            // Update the message dialog
            if (album.equals("private")) {
    
                message = getString(R.string.photo_privacy_alert_message_private);
                positiveButtonText = getString(R.string.photo_privacy_alert_button_make_public);
                negativeButtonText = getString(R.string.photo_privacy_alert_button_make_unlisted);
                
            } else if (album.equals("public")) {
            
                // Only the public message is formatted, with the owner's username inserted.
                message = getString(R.string.photo_privacy_alert_message_public,
                        photo.getUser().getUsername());
                positiveButtonText = getString(R.string.photo_privacy_alert_button_make_private);
                negativeButtonText = getString(R.string.photo_privacy_alert_button_make_unlisted);
                
            } else if (album.equals("unlisted")) {
            
                message = getString(R.string.photo_privacy_alert_message_unlisted);
                positiveButtonText = getString(R.string.photo_privacy_alert_button_make_public);
                negativeButtonText = getString(R.string.photo_privacy_alert_button_make_private);
                
            } else {
                // Invalid value, just return
                return;
            }
            
            builder.setMessage(message)
                   .setCancelable(true)
                   .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
    
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Repeats the branch above so the positive button chooses the matching
                            // target state.
                            if (album.equals("private")) {
                                changePhotoPrivacy("public");
                            } else if (album.equals("public")) {
                                changePhotoPrivacy("private");
                            } else if (album.equals("unlisted")) {
                                changePhotoPrivacy("public");
                            }
                        }
                    })
                    .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            if (album.equals("private")) {
                                changePhotoPrivacy("unlisted");
                            } else if (album.equals("public")) {
                                changePhotoPrivacy("unlisted");
                            } else if (album.equals("unlisted")) {
                                changePhotoPrivacy("private");
                            }
                        }
                    });
            mPrivacyAlertDialog = builder.create();
    
            mPrivacyAlertDialog.show();
        } else if (id == R.id.btnUnsynced) {
            // Logged-in users get a dialog that carries the photo id and can trigger a sync.
            // Logged-out users get a message only, with a null id.
            final DialogFragment newFragment;

            if (CurrentUser.isLoggedIn()) {
                newFragment = UnsyncedDialogFragment.newInstance(
                        UnsyncedDialogFragment.TYPE_LOGGED_IN,
                        R.string.photo_unsync_logged_in_dialog_message, mCurrentPhoto.getId());
            } else {
                newFragment = UnsyncedDialogFragment.newInstance(
                        UnsyncedDialogFragment.TYPE_LOGGED_OUT,
                        R.string.photo_unsync_logged_out_dialog_message, null);
            }

            newFragment.show(getSupportFragmentManager(), "UnsyncedPhotoDialog");
        }
    }

    /**
     * Does nothing unless the current photo is a UserPhoto. The album is changed on the object
     * first, and then the save runs asynchronously with this activity as listener.
     */
    private void changePhotoPrivacy(final String newPrivacy) {
        if (mCurrentPhoto instanceof UserPhoto) {
            UserPhoto photo = (UserPhoto) mCurrentPhoto;
            photo.updateAlbum(newPrivacy);

            mProgressDialog = ProgressDialog.show(
                    this,
                    "",
                    this.getString(R.string.photo_changing_privacy),
                    true);
            mProgressDialog.setCancelable(true);

            SaveUserPhotoOperation.create(photo).executeAsync(this);
        }
    }
    
    @Override
    public void onSuccess(
            Operation<UserPhoto> operation, 
            List<UserPhoto> result) {
        
        super.onSuccess(operation, result);
        // The icon follows the first returned photo, so an empty result list would throw
        // IndexOutOfBoundsException here.
        setupPrivacyButton(result.get(0));
    }
      
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_photo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled below go to the superclass, and its answer is returned.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share :
                sharePhoto();
                break;
            case R.id.edit : 
                Intent editIntent = new Intent(this, TagPhotoActivity.class);
                // The edit screen reads the photo id from this extra key.
                editIntent.putExtra("com.velvevex.android.photos.activities.TagPhotoActivity.photoId",
                        mCurrentPhoto.getId());
                startActivity(editIntent);
                break;
            case R.id.delete :
                showDialog(DIALOG_ID_CONFRIM_DELETE);
                break;
            default :
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @SuppressWarnings("deprecation")
    private void deletePhoto() {
        // A fresh weakly referencing listener is made for each delete, so a finished activity is
        // not kept alive by the running operation.
        mDeleteOperationListener = new DeletePhotoOperationListener(this);
        
        mProgressDialog = ProgressDialog.show(
                this, 
                "", 
                this.getString(R.string.photo_deleting), 
                true);
        mProgressDialog.setCancelable(true);
        
        final Operation<UserPhoto> operation = DeleteUserPhotoOperation.create((UserPhoto) mCurrentPhoto);
        // The id is stored before execution starts, so onResume can find the operation even if it
        // finishes quickly.
        mDeleteOperationId = operation.getId();
        operation.executeAsync(mDeleteOperationListener);
    }

    @Override
    protected void setupTopPanel() {
        final User user = mCurrentPhoto.getUser();
        // Writes the current photo object back into the list at its position, so the list holds
        // the instance being displayed.
        mPhotoList.set(mCurrentPosition, mCurrentPhoto);

        if (user != null) {

            TextView timeTextView = (TextView) findViewById(R.id.textViewTime);
            // Stored in seconds; utcToLocal multiplies it by 1000 before formatting.
            final long utc = mCurrentPhoto.getCreatedTime(); // UTC

            // Set Timetext: Local time.
            String timeString = utcToLocal(utc);
            String oldText = timeTextView.getText().toString();
            // The text is only set when the formatted date has changed.
            if (!timeString.equals(oldText)) {
                timeTextView.setText(timeString);
            }

            // Set locationName
            TextView location = (TextView) findViewById(R.id.textViewPlace);
            
            Place place = mCurrentPhoto.getPlace();
            // A named place is shown first, then the approximate geocoded place, and the field is
            // hidden when both are missing or empty; the place name must not be null.
            if (place != null && place.getName().length() > 0) {
                location.setText(place.getName());
                location.setVisibility(View.VISIBLE);
            } else {
                // Check for an approx geocoded place
                String approxLocation = ((UserPhoto) mCurrentPhoto).getApproxGeocodedPlace();
                if (approxLocation != null && approxLocation.length() > 0) {
                    location.setText(approxLocation);
                    location.setVisibility(View.VISIBLE);
                } else {
                    // No place and no approx place - don't display
                    location.setVisibility(View.GONE);
                }
            }

        } else {
            Log.w(TAG, "Unable to setup user in top pannel: user is null");
        }
                
        UserPhoto photo = (UserPhoto) mCurrentPhoto;
        Button unsyncedButton = (Button) findViewById(R.id.btnUnsynced);
        // An uploaded photo shows the unsynced button and separator only when it has locally
        // updated fields. Every other status always shows them, so unuploaded photos can always be
        // synced by hand.
        if (photo. getStatus().equals(UserPhoto.Status.UPLOADED)) {
            boolean isModified = (photo.getLocallyUpdatedFields() != null && !
                    photo.getLocallyUpdatedFields().isEmpty());
            if (isModified) {
                unsyncedButton.setVisibility(View.VISIBLE);
                findViewById(R.id.seperator).setVisibility(View.VISIBLE);
            } else {
                unsyncedButton.setVisibility(View.GONE);
                findViewById(R.id.seperator).setVisibility(View.GONE);
            }
        } else {
            unsyncedButton.setVisibility(View.VISIBLE);
            findViewById(R.id.seperator).setVisibility(View.VISIBLE);
        }
        unsyncedButton.setOnClickListener(this);

        // Setup the privacy button
        setupPrivacyButton(photo);
        
        // Liking and commenting are only offered for uploaded photos.
        if (photo.getStatus().equals(UserPhoto.Status.UPLOADED)) {
            // If the photo has been uploaded, setup the like button and the commenting control.
            initialiseLikeButton(true);
            setCommentingEnabled(true);
        } else {
            // If the photo hasn't been uploaded, disable liking and commenting.
            initialiseLikeButton(false);
            setCommentingEnabled(false);
        }
        
        mBusySpinner = (BusySpinner) mUserPhotoTopPanel.findViewById(R.id.progressSpinner);
        mBusySpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Looks up the like button again on every call, then shows or hides it together with its
     * separator.
     */
    private void initialiseLikeButton(boolean isVisible) {
        mLikeButton = (CheckBox) mUserPhotoTopPanel.findViewById(R.id.btnLike);
        View seperator = mUserPhotoTopPanel.findViewById(R.id.seperator2);
        
        if (isVisible) {
            // Registers the like button with the current photo
            boolean isLiked = mCurrentPhoto.getLike();
            // The listener is removed before setChecked, so loading the saved like state does not
            // fire the change callback as if the user had tapped it.
            mLikeButton.setOnCheckedChangeListener(null);
            mLikeButton.setChecked(isLiked);
            mLikeButton.setOnCheckedChangeListener(this);
            
            mLikeButton.setVisibility(View.VISIBLE);
            seperator.setVisibility(View.VISIBLE);
        } else {
            mLikeButton.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        }
    }

    /**
     * Turns seconds into milliseconds and formats them in the device's default zone and locale.
     * For example, utc = 0 gives "Jan 01, 1970" in zones at or ahead of UTC and "Dec 31, 1969" in
     * zones behind it.
     */
    private String utcToLocal(final long utc) {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(utc * 1000);

        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy"); //$NON-NLS-1$
        return formatter.format(cal.getTime());
    }

    /**
     * Chooses the icon from the album value and hides the button for any unknown value. The click
     * listener is set in every case.
     */
    private void setupPrivacyButton(UserPhoto photo) {
        ImageButton privacyButton = (ImageButton) mUserPhotoTopPanel.findViewById(R.id.btnPrivacy);
        String album = photo.getAlbum();
        
        privacyButton.setVisibility(View.VISIBLE);
        if (album.equals("private")) {
            privacyButton.setImageResource(R.drawable.icon_privacy_private);
        } else if (album.equals("public")) {
            privacyButton.setImageResource(R.drawable.icon_privacy_public);
        } else if (album.equals("unlisted")) {
            privacyButton.setImageResource(R.drawable.icon_privacy_unlisted);
        } else {
            privacyButton.setVisibility(View.GONE);
        }
        privacyButton.setOnClickListener(this);
    }

    @Override
    public String getName() {
        // The log tag doubles as this screen's name.
        return TAG;
    }
    
    /**
     * Static so that it holds no hidden reference to the activity. If the activity has already
     * been collected when the operation ends, both callbacks do nothing.
     */
    private static class DeletePhotoOperationListener implements OperationListener<UserPhoto> {

        private WeakReference<UserPhotoFlipperActivity> mActivityRef = null;

        public DeletePhotoOperationListener(UserPhotoFlipperActivity activity) {
            mActivityRef = new WeakReference<UserPhotoFlipperActivity>(activity);
        }

        @Override
        public void onSuccess(Operation<UserPhoto> operation,
                List<UserPhoto> result) {
            
            UserPhotoFlipperActivity activity = mActivityRef.get();
            if (activity != null) {
                // After a successful delete, the activity closes, since the photo it showed no
                // longer exists.
                activity.mProgressDialog.dismiss();
                activity.finish();
            }
        }
        
        @Override
        public void onFailure(Operation<UserPhoto> operation, Exception e) {
            UserPhotoFlipperActivity activity = mActivityRef.get();
            if (activity != null) {
                // After a failed delete, the activity stays open and a short toast reports the
                // error.
                activity.mProgressDialog.dismiss();
                
                Toast.makeText(activity, activity.getText(R.string.photo_deleting_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Its state lives only in the arguments bundle, so the fragment manager can rebuild it from
     * the public no-argument constructor.
     */
    public static class UnsyncedDialogFragment extends android.support.v4.app.DialogFragment {

        private static final String MESSAGE = "message";
        private static final String TYPE = "type";
        private static final String PHOTO_ID = "photoId";

        /**
         * Any type other than TYPE_LOGGED_OUT gets the sync-and-cancel dialog.
         */
        private static final int TYPE_LOGGED_IN = 1;
        private static final int TYPE_LOGGED_OUT = 2;

         /**
          * Create a new instance of UnsyncedDialogFragment with the given arguments.
          *
          * @param  type int type of dialog fragment
          * @param  message int string resource id of the message to display
          * @param photoID String id of the photo, may be null
          */
        public static UnsyncedDialogFragment newInstance(final int type, final int message,
                final String photoID) {
            UnsyncedDialogFragment f = new UnsyncedDialogFragment();

            // Supply the inputs as arguments.
            Bundle args = new Bundle();
            args.putInt(MESSAGE, message);
            args.putInt(TYPE, type);
            args.putString(PHOTO_ID, photoID);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle bundle = getArguments();
            // newInstance stores the message as an int, so this string lookup returns null and the
            // resource id branch loads the text.
            String message = bundle.getString(MESSAGE);
            if (message == null) {
                int messageId = getArguments().getInt(MESSAGE);
                message = getActivity().getString(messageId);
            }
            final int type = bundle.getInt(TYPE);
            final String photoId = bundle.getString(PHOTO_ID);

            Dialog resultDialog;

            // Logged-out users only get an OK button, which closes the dialog.
            if (type == TYPE_LOGGED_OUT) {
                resultDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dismiss();
                    }
                }).setCancelable(true).create();
            } else {
                resultDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                .setPositiveButton(R.string.photo_unsync_logged_in_btn_sync,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        // The failed status is cleared before the manual sync starts, so the photo
                        // is no longer marked as failed when syncing begins.
                        unMarkPhotoAsFailedIfNeeded(photoId);

                        SyncManager.getInstance()
                                .startManualSync(getActivity().getApplicationContext());
                        dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i) {
                        dismiss();
                    }
                }).setCancelable(true).create();
            }

            return resultDialog;
        }

        /**
         * With a null id this does nothing. FILTERING_FAILED becomes UNFILTERED. SYNCING_FAILED
         * becomes FILTERED when the upload file still exists on disk, or UNFILTERED when it does
         * not. Other statuses are left as they are and not written back. Database errors are
         * logged and not rethrown.
         */
        private static void unMarkPhotoAsFailedIfNeeded(final String photoId) {
            try {
                if (photoId != null) {
                    UserPhoto userPhoto = UserPhoto.findInDatabase(photoId);

                    if (userPhoto.getStatus() == UserPhoto.Status.FILTERING_FAILED) {
                        userPhoto.setStatus(UserPhoto.Status.UNFILTERED);
                        Data.getDao(UserPhoto.class).update(userPhoto);
                    } else if (userPhoto.getStatus() == UserPhoto.Status.SYNCING_FAILED) {

                        // Whether the upload file exists decides whether the photo can go straight
                        // to upload or must be filtered again.
                        File uploadFile = new File(userPhoto.getUploadAbsoluteFileName());
                        if (!uploadFile.exists()) {
                            userPhoto.setStatus(UserPhoto.Status.UNFILTERED);
                        } else {
                            userPhoto.setStatus(UserPhoto.Status.FILTERED);
                        }

                        Data.getDao(UserPhoto.class).update(userPhoto);
                    }
                }
            } catch (SQLException e) {
                Log.w(TAG, e);
            }
        }
    }

}
