/*
 * Lets the user replace their profile photo by taking a picture, or by importing one and editing
 * it, and then uploads it. It first fetches the current user's info asynchronously. It then shows
 * either a pending local photo at TEMP_PATH or the user's server thumbnail. The camera and edit
 * activities write their output to TEMP_PATH. An imported image is first copied to TEMP_ORI_PATH,
 * and its file name is passed to the edit activity. Done uploads TEMP_PATH only if that file
 * exists; on success it copies the file over the cached thumbnail and deletes both temporary
 * files. Operation callbacks go through static listeners that hold weak references to the
 * activity, and errors are shown in ProfilePhotoChangeFailedDialogFragment.
 */
package com.velvevex.android.photos.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapLoader;
import com.velvevex.android.photos.bitmap.BitmapLoaderListener;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.bitmap.BitmapUtils;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.network.NetworkUtils;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.RetrieveUserInfoOperation;
import com.velvevex.android.photos.operations.lightbox.UploadUserProfilePhotoOperation;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.RandomAccessFileUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.webservices.responses.ApiException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ProfilePhotoActivity extends AbstractActivity implements BitmapLoaderListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "ProfileActivity";
    private static final String TEMP_FILENAME = "temp_profile.jpg";

    /**
     * Both temporary files share one name in two directories; only that bare name is handed to the
     * edit activity.
     */
    private static final String TEMP_ORI_PATH = UserPhoto.TEMP_ORIGINAL_DIRECTORY + TEMP_FILENAME;
    private static final String TEMP_PATH = UserPhoto.CACHE_DIRECTORY + TEMP_FILENAME;

    /**
     * Request codes matched in onActivityResult; any other code, or a result that is not OK, goes
     * to the superclass.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_IMPORT_PHOTO = 2;
    private static final int REQUEST_CODE_EDIT_PHOTO = 3;

    /**
     * One loader is reused for every thumbnail load; initialisePhoto cancels any earlier load
     * before starting a new one.
     */
    private BitmapLoader mBitmapLoader = new BitmapLoader();
    private BusySpinner mBusySpinner;
    private ImageView mProfileImageView;
    /**
     * Kept in a field so the activity holds a strong reference to the listener, which itself holds
     * only a weak reference back to the activity.
     */
    private RetrieveUserInfoOperationListener mRetrieveUserInfoOperationListener = null;
    /**
     * Null until user info arrives; the upload success path checks it before copying over the
     * cached thumbnail.
     */
    private User mCurrentUser = null;
    private UploadUserProfilePhotoOperationListener mUploadUserProfilePhotoOperationListener = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_photo_layout);

        mProfileImageView = (ImageView) findViewById(R.id.imageViewProfile);
        mBusySpinner = (BusySpinner) findViewById(R.id.busySpinner);

        if (!AndroidUtils.hasCamera(this)) {
            // remove take photo button if device has no camera
            findViewById(R.id.btnTakePhoto).setVisibility(View.GONE);
        }

        // The view's size is known only after layout, so squaring it waits for the first global
        // layout callback.
        mProfileImageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // get user info and display photo
        mRetrieveUserInfoOperationListener = new RetrieveUserInfoOperationListener(this);
        RetrieveUserInfoOperation.create(CurrentUser.getUserId()).executeAsync(mRetrieveUserInfoOperationListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
            // The camera and the editor both write to TEMP_PATH, so the same loader shows either
            // result.
            loadProfilePhoto();
        } else if (requestCode == REQUEST_CODE_IMPORT_PHOTO && resultCode == RESULT_OK) {
            copyImportedPhoto(data.getData());
            // The copy deletes TEMP_ORI_PATH when it fails, so this existence check is what skips
            // the editor after a failed import.
            if (new File(TEMP_ORI_PATH).exists()) {
                startEditPhotoIntent();
            }
        } else if (requestCode == REQUEST_CODE_EDIT_PHOTO && resultCode == RESULT_OK) {
            loadProfilePhoto();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The temporary files are deleted on back so that a discarded change does not reappear,
        // since initialisePhoto prefers an existing TEMP_PATH over the server thumbnail.
        super.onBackPressed();

        File file = new File(TEMP_PATH);
        if (file.exists()) {
            FileUtils.deleteQuietly(file);
        }

        File oriFile = new File(TEMP_ORI_PATH);
        if (oriFile.exists()) {
            FileUtils.deleteQuietly(oriFile);
        }
    }

    public void onClickImportPhoto(final View v) {
        Intent intent = IntentUtils.buildPickPhotoIntent();
        startActivityForResult(intent, REQUEST_CODE_IMPORT_PHOTO);
    }

    public void onClickTakePhoto(final View v) {
        Intent intent = new Intent(this, TakePhotoActivity.class);
        intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

        File tempFile = new File(TEMP_PATH);
        // Creates the cache directory before its file URI is handed to the camera activity as
        // EXTRA_OUTPUT.
        tempFile.getParentFile().mkdirs();

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));

        startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
    }

    public void onClickDone(final View v) {
        File file = new File(TEMP_PATH);
        // The existence of TEMP_PATH is the only sign that a new photo is pending upload.
        if (file.exists()) {
            // Disabling the buttons while busy keeps a second upload or a new capture from
            // starting until the listener calls setBusy(false).
            setBusy(true);

            mUploadUserProfilePhotoOperationListener = new UploadUserProfilePhotoOperationListener(this);
            UploadUserProfilePhotoOperation.create(TEMP_PATH).executeAsync(mUploadUserProfilePhotoOperationListener);
        } else {
            // there is no change, update not required
            finish();
        }
    }

    /**
     * Starts edit photo activity.
     */
    private void startEditPhotoIntent() {
        Intent intent = new Intent(this, EditPhotoActivity.class);
        intent.setAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

        File tempFile = new File(TEMP_PATH);
        tempFile.getParentFile().mkdirs();

        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        // Passes the shared file name rather than a path; the original photo was copied to
        // TEMP_ORI_PATH under this name.
        intent.putExtra("com.velvevex.android.photos.activities.EditPhotoActivity.originalFileName", TEMP_FILENAME);

        startActivityForResult(intent, REQUEST_CODE_EDIT_PHOTO);
    }

    private void loadProfilePhoto() {
        Bitmap bitmap = BitmapUtils.decodeFile(TEMP_PATH, 256, 256);
        mProfileImageView.setImageBitmap(bitmap);

        mBusySpinner.setVisibility(View.GONE);
    }

    private void initialisePhoto() {
        // check if we have a local image of the profile picture we can use
        File file = new File(TEMP_PATH);
        // A temporary file left by an earlier take or edit takes priority over the server
        // thumbnail.
        if (file.exists()) {
            loadProfilePhoto();

        } else {
            // use the thumbnail we cached from server first
            // use Config.RGB_565 to optimise for memory used
            mBitmapLoader.cancel();
            // RGB_565 stores 2 bytes per pixel instead of 4, so a 256 by 256 bitmap takes 128 KB
            // rather than 256 KB. The result arrives in onLoaded or onFailure.
            mBitmapLoader.loadAsync(mCurrentUser, BitmapSource.Type.THM, Bitmap.Config.RGB_565,
                    BitmapLoader.Volatility.DO_NOT_CACHE, this);
        }
    }

    /**
     * Make the height of image view same as width.
     */
    private void makeProfileImageViewSquare() {
        int width = mProfileImageView.getWidth();
        int height = mProfileImageView.getHeight();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mProfileImageView.getLayoutParams();
        // The square side is the smaller dimension; for example, a 480 by 300 view gets 300 by 300
        // params.
        params.width = height < width ? height : width;
        params.height = params.width;
    }

    /**
     * Toggles the spinner and all three buttons together, so the enabled state always matches the
     * spinner.
     */
    private void setBusy(final boolean busy) {
        mBusySpinner.setVisibility(busy ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnDone).setEnabled(!busy);
        findViewById(R.id.btnTakePhoto).setEnabled(!busy);
        findViewById(R.id.btnImportPhoto).setEnabled(!busy);
    }

    /**
     * Copy the imported photo to the temporary original photo location.
     */
    protected void copyImportedPhoto(final Uri uri) {
        InputStream input = null;
        OutputStream output = null;
        try {
            // The directory must exist before FileOutputStream can create the file in it.
            new File(TEMP_ORI_PATH).getParentFile().mkdirs();

            input = getContentResolver().openInputStream(uri);
            output = new FileOutputStream(TEMP_ORI_PATH);

            IOUtils.copy(input, output);
        } catch (final IOException e) {
            TrackHelper.trackException(TAG, e);

            Toast.makeText(this, R.string.photo_loading_failed, Toast.LENGTH_SHORT).show();
            // Removes the partial copy so that onActivityResult does not open the editor on it.
            FileUtils.deleteQuietly(new File(TEMP_ORI_PATH));
        } finally {
            // Runs on both success and failure, and closeQuietly skips a stream that was never
            // opened.
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
        }
    }

    @Override
    public void onLoaded(final Bitmap bitmap, final BitmapSource.Type type,
            final boolean isFromMemCache) {
        mProfileImageView.setImageBitmap(bitmap);
        mBusySpinner.setVisibility(View.GONE);
    }

    @Override
    public void onFailure(final Exception e) {
        TrackHelper.trackException(TAG, e);

        try {
            // Passing true makes the dialog's OK button finish the activity. If the fragment can't
            // be shown (for example, after state was saved), only a toast is shown and the
            // activity stays open.
            DialogFragment newFragment = ProfilePhotoChangeFailedDialogFragment.newInstance(
                    R.string.profile_bitmap_error, true);
            newFragment.show(getSupportFragmentManager(), "UploadFailedDialog");
        } catch (IllegalStateException e1) {
            Toast.makeText(this, R.string.profile_bitmap_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Removed at once so the square sizing runs only on the first layout pass and changing the
        // params does not trigger it again.
        mProfileImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        makeProfileImageViewSquare();
    }

    @Override
    public String getName() {
        return TAG;
    }

    /** Callback object when user info is retrieved */
    private static class RetrieveUserInfoOperationListener implements OperationListener<User> {
        /**
         * A weak reference lets a finished activity be collected while the operation is pending;
         * callbacks that find it gone do nothing.
         */
        private WeakReference<ProfilePhotoActivity> mActivityRef = null;

        public RetrieveUserInfoOperationListener(final ProfilePhotoActivity activity) {
            mActivityRef = new WeakReference<ProfilePhotoActivity>(activity);
        }

        @Override
        public void onSuccess(final Operation<User> operation, final List<User> data) {
            ProfilePhotoActivity activity = mActivityRef.get();
            if (activity != null) {
                // update UI
                activity.mCurrentUser = data.get(0);

                // Only the first user returned is used, and mCurrentUser must be set before
                // initialisePhoto, because the thumbnail load reads it.
                activity.initialisePhoto();
            }
        }

        @Override
        public void onFailure(final Operation<User> operation, final Exception exception) {
            ProfilePhotoActivity activity = mActivityRef.get();
            if (activity != null) {
                try {
                    DialogFragment newFragment = ProfilePhotoChangeFailedDialogFragment.newInstance(
                            R.string.profile_user_info_error, true);
                    newFragment.show(activity.getSupportFragmentManager(), "UploadFailedDialog");
                } catch (IllegalStateException e1) {
                    // Falls back to a toast when the dialog can't be shown and then finishes,
                    // because the screen is unusable without user info.
                    Toast.makeText(activity, R.string.profile_user_info_error, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        }
    }

    /** Callback object when photo upload is completed */
    private static class UploadUserProfilePhotoOperationListener implements OperationListener<Void> {
        private WeakReference<ProfilePhotoActivity> mActivityRef = null;

        public UploadUserProfilePhotoOperationListener(final ProfilePhotoActivity activity) {
            mActivityRef = new WeakReference<ProfilePhotoActivity>(activity);
        }

        @Override
        public void onSuccess(final Operation<Void> operation, final List<Void> data) {
            ProfilePhotoActivity activity = mActivityRef.get();
            if (activity != null) {
                // update local profile photo and delete the temporary file,
                // and delete photo in temp_ori folder
                try {
                    File src = new File(TEMP_PATH);
                    if (activity.mCurrentUser != null) {
                        // Overwrites the cached thumbnail file with the uploaded photo so the new
                        // image shows locally without being downloaded again.
                        RandomAccessFileUtils.copyFile(src, new File(
                                activity.mCurrentUser
                                .getAbsoluteFileName(BitmapSource.Type.THM)), true);
                    }
                    // The temporary photo is deleted even when the copy was skipped because
                    // mCurrentUser was null.
                    FileUtils.deleteQuietly(src);

                    // delete original file
                    File oriFile = new File(TEMP_ORI_PATH);
                    if (oriFile.exists()) {
                        FileUtils.deleteQuietly(oriFile);
                    }
                } catch (IOException e) {
                    // An IOException is only logged; the activity still stops being busy and
                    // closes, because the upload itself succeeded.
                    Log.w(TAG, e);
                }

                // close activity
                activity.setBusy(false);
                activity.finish();
            }
        }

        @Override
        public void onFailure(Operation<Void> operation, Exception exception) {
            ProfilePhotoActivity activity = mActivityRef.get();
            if (activity != null) {
                BusySpinner busySpinner = (BusySpinner) activity.findViewById(R.id.busySpinner);
                busySpinner.setVisibility(View.GONE);

                DialogFragment newFragment = null;

                // Determine what error message to use
                if (exception instanceof ApiException) {
                    // An API error shows the server's message through a format string, a network
                    // error gets generic network text, and anything else gets an unknown-error
                    // message. Passing false keeps the activity open so the user can retry.
                    newFragment = ProfilePhotoChangeFailedDialogFragment.newInstance
                            (activity.getString(R.string.profile_api_error_format, exception.getMessage()), false);

                } else if (NetworkUtils.isNetworkException(exception)) {
                    newFragment = ProfilePhotoChangeFailedDialogFragment.newInstance(
                            R.string.error_network, false);

                } else {
                    newFragment = ProfilePhotoChangeFailedDialogFragment.newInstance(
                            R.string.profile_unknown_error, false);
                }

                newFragment.show(activity.getSupportFragmentManager(), "UploadFailedDialog");

                activity.setBusy(false);
            }
        }
    }

    /** Display dialog on profile photo edit failure */
    public static class ProfilePhotoChangeFailedDialogFragment extends DialogFragment {
        /**
         * Argument keys; MESSAGE holds either a string resource id or a String, depending on which
         * newInstance built the fragment.
         */
        private static final String MESSAGE = "message";
        private static final String FINISH_ACTIVITY = "finishActivity";
        /**
         * Also stored in the arguments and read back in onCreateDialog, because a fragment the
         * framework recreates through the no-argument constructor would otherwise lose it.
         */
        private boolean mFinishActivity = false;

        /**
         * The framework needs a public no-argument constructor to recreate the fragment after a
         * configuration change.
         */
        public ProfilePhotoChangeFailedDialogFragment() {
        }

        public ProfilePhotoChangeFailedDialogFragment(final boolean finishActivity) {
            mFinishActivity = finishActivity;
        }

        public static ProfilePhotoChangeFailedDialogFragment newInstance(
                final int message, final boolean finishActivity) {
            ProfilePhotoChangeFailedDialogFragment fragment =
                    new ProfilePhotoChangeFailedDialogFragment(finishActivity);

            // Supply input
            Bundle args = new Bundle();
            args.putInt(MESSAGE, message);
            args.putBoolean(FINISH_ACTIVITY, finishActivity);
            fragment.setArguments(args);

            return fragment;
        }

        public static ProfilePhotoChangeFailedDialogFragment newInstance(
                final String message, final boolean finishActivity) {
            ProfilePhotoChangeFailedDialogFragment fragment =
                    new ProfilePhotoChangeFailedDialogFragment(finishActivity);

            // Supply input
            Bundle args = new Bundle();
            args.putString(MESSAGE, message);
            args.putBoolean(FINISH_ACTIVITY, finishActivity);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // getString returns null when MESSAGE holds an int, which is how the two newInstance
            // forms are told apart and the resource id is resolved.
            String message = getArguments().getString(MESSAGE);
            mFinishActivity = getArguments().getBoolean(FINISH_ACTIVITY, mFinishActivity);

            if (message == null) {
                int id = getArguments().getInt(MESSAGE);
                message = getActivity().getString(id);
            }

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dismiss();
                            // When flagged, closing the dialog also finishes the hosting activity,
                            // as for the user-info and thumbnail errors.
                            if (mFinishActivity) {
                                getActivity().finish();
                            }
                        }
                    })
                    .setCancelable(true)
                    .create();
        }
    }
}
