package com.velvevex.android.photos.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.utils.IntentUtils;

import java.io.File;
import java.util.List;

/**
 * This activity starts the system take photo intent and runs after it finishes
 * the take photo activity. After the user took the photo it starts the edit
 * photo activity.
 * 
 */
public class TakePhotoActivity extends AbstractActivity {

    @Override
    public String getName() {
        return "TakePhotoActivity";
    }

    private static final String TAG = "TakePhotoActivity";

    /**
     * These request codes tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 0;
    private static final int REQUEST_CODE_EDIT_PHOTO = 1;
    private static final String SAVED_STATE_ORIGINAL_FILE_NAME = "OriginalFileName";

    private String mOriginalFileName;
    private boolean mTakePhotoStarted = false;
    private boolean mIsReceivingResult = false;
    private Dialog mChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.take_photo);

        // Restoring the saved name keeps the camera writing to the same file that the edit step
        // later reads, even if the activity is recreated while the camera app is in front.
        if (savedInstanceState != null) {
            mOriginalFileName = savedInstanceState.getString(SAVED_STATE_ORIGINAL_FILE_NAME);
        } else {
            mOriginalFileName = UserPhoto.createOriginalFileNameWithTime();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without this, a recreated activity would make a new time-based name and lose track of
        // the photo already being taken.
        outState.putString(SAVED_STATE_ORIGINAL_FILE_NAME, mOriginalFileName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume when a launched activity returns. This flag stops
        // that resume from starting the camera again. It is cleared here so a later, normal resume
        // still starts it.
        if (!mIsReceivingResult) {
            startTakePhoto();
        } else {
            mIsReceivingResult = false;
        }
    }

    @Override
    protected void onDestroy() {
        if (mChooser != null && mChooser.isShowing()) {
            mChooser.dismiss();
        }
        mChooser = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every result, because onResume follows each one.
        mIsReceivingResult = true;
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // Cleared so a cancel from the edit screen can start the camera again through
                // startTakePhoto.
                mTakePhotoStarted = false;
                startEditPhoto();
            } else if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
                // User canceled taking the photo. Not going back to edit.
                // Close Activity.
                finish();
            }
        } else if (requestCode == REQUEST_CODE_EDIT_PHOTO) {
            // Cancelling the edit goes back to the camera with the same file name, overwriting the
            // earlier shot.
            if (resultCode == RESULT_CANCELED) {
                // back to take photo
                startTakePhoto();
            } else {
                // Didn't cancel. Close Activity.
                setResult(resultCode);
                // The edit screen's result code is passed on to whoever started this activity.
                finish();
            }
        }
    }

    /**
     * If not already started, yet, take photo into a temporary location using
     * the stored {@link #mOriginalFileName}.
     */
    private void startTakePhoto() {
        // mTakePhotoStarted is set even when only the chooser dialog is shown. This keeps a resume
        // behind the dialog from opening a second one. isFinishing() skips the launch after
        // finish() was already called, for example when no camera app exists.
        if (!mTakePhotoStarted && !isFinishing()) {
            File originalFile = new File(UserPhoto.TEMP_ORIGINAL_DIRECTORY + mOriginalFileName);
            // The camera app writes to this path, so the temp directory must exist first. The
            // mkdirs result is not checked.
            originalFile.getParentFile().mkdirs();
            Intent takePhotoIntent = IntentUtils.buildTakePhotoIntent(originalFile);
            selectCameraApp(takePhotoIntent);
            mTakePhotoStarted = true;
        }
    }

    /**
     * Call edit photo activity using the stored {@link #mOriginalFileName}.
     */
    private void startEditPhoto() {
        Intent intentEditPhoto = new Intent(this, EditPhotoActivity.class);
        if (IntentUtils.isTakePhotoIntent(getIntent())) {
            // pass extras from TAKE_PHOTO intent
            intentEditPhoto.putExtras(getIntent());
        }
        // pass the original file name to the edit photo activity
        intentEditPhoto.putExtra("com.velvevex.android.photos.activities.EditPhotoActivity.originalFileName",
                mOriginalFileName);
        startActivityForResult(intentEditPhoto, REQUEST_CODE_EDIT_PHOTO);
    }

    //////////////////////////////////////
    // Selecting the camera app to use. //
    //////////////////////////////////////

    /**
     * Start the selected camera app.
     * 
     * @param packageName The package name of the camera app.
     * @param activityName The activity name of the camera app.
     * @param takePhotoIntent The take photo intent to pass to the camera app.
     */
    private void launchApp(String packageName, String activityName, Intent takePhotoIntent) {
        // This sets the component on the caller's intent itself, not on a copy.
        takePhotoIntent.setComponent(new ComponentName(packageName, activityName));
        startActivityForResult(takePhotoIntent, REQUEST_CODE_TAKE_PHOTO);
    }

    /**
     * Tries to launch from default camera app.
     * 
     * @return True, if it launched from default. False if no default has been
     *         set or if that default could not be resolved to an app. In the
     *         later case the default is also cleared.
     */
    private boolean tryToLaunchDefault(Intent takePhotoIntent) {
        boolean launched = false;
        String packageName = CurrentUser.getDefaultCameraAppPackageName();
        String activityName = CurrentUser.getDefaultCameraAppActivityName();
        // Empty strings mean no default is stored. Both parts are needed to build a component.
        if (packageName.length() != 0 && activityName.length() != 0) {
            // Probe a copy so that a stale default does not leave a component set on
            // takePhotoIntent for the chooser path.
            Intent tmpIntent = new Intent(takePhotoIntent);
            tmpIntent.setComponent(new ComponentName(packageName, activityName));
            if (IntentUtils.canResolveIntent(this, tmpIntent)) {
                launchApp(packageName, activityName, takePhotoIntent);
                launched = true;
            } else {
                // The stored app is gone or can no longer handle the intent. Clearing it makes the
                // chooser appear next time.
                CurrentUser.clearDefaultCameraApp();
            }
        }
        return launched;
    }

    /**
     * Shows the camera app chooser dialog and asks the user what app to use for
     * the current {@code takePhotoIntent} using {@link AppListAdapter}.
     * 
     * @param takePhotoIntent
     */
    private void selectCameraApp(final Intent takePhotoIntent) {
        // in case the user already choose a default use that
        if (!tryToLaunchDefault(takePhotoIntent)) {

            // list holding the camera applications
            final List<ResolveInfo> appList = IntentUtils.getAppListWithoutLightbox(this,
                    takePhotoIntent);

            // With no camera app, no result can ever arrive, so the activity closes.
            if (appList.isEmpty()) {
                finish();
            } else if (appList.size() == 1) {
                // in case there is only one just start it
                ResolveInfo info = appList.get(0);
                launchApp(info.activityInfo.packageName, info.activityInfo.name, takePhotoIntent);
            } else {
                // show dialog to user for selection
                final Dialog chooser = new Dialog(this);
                mChooser = chooser;
                chooser.setTitle(R.string.camera_chooser_title);
                chooser.setContentView(R.layout.camera_apps_chooser);

                // The hint is shown only while "always use" is checked.
                final CheckBox alwaysUse = (CheckBox) chooser.findViewById(R.id.alwaysUse);
                alwaysUse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            chooser.findViewById(R.id.clearDefaultHint).setVisibility(View.VISIBLE);
                        } else {
                            chooser.findViewById(R.id.clearDefaultHint).setVisibility(View.GONE);
                        }
                    }
                });

                ListView appListView = (ListView) chooser.findViewById(R.id.lst_view_apps);
                appListView.setAdapter(new AppListAdapter(appList, this));

                appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position,
                            long id) {
                        // The position indexes appList directly, which is the same list and order
                        // the adapter shows.
                        ResolveInfo info = appList.get(position);
                        // The default is saved only if the box is checked at the moment of the
                        // click.
                        if (alwaysUse.isChecked()) {
                            CurrentUser.setDefaultCameraApp(info.activityInfo.packageName,
                                    info.activityInfo.name);
                        }
                        launchApp(info.activityInfo.packageName, info.activityInfo.name,
                                takePhotoIntent);
                        // Dismissed after the launch; the dialog is only a picker.
                        chooser.dismiss();
                    }
                });

                // if the user cancel the chooser don't forget to end the
                // activity because there's a result missing
                chooser.setCancelable(true);
                chooser.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                chooser.show();
            }
        }
    }

    /**
     * A simple adapter that lists the camera apps and resolves their labels
     * and icons.
     */
    private class AppListAdapter extends BaseAdapter {

        private List<ResolveInfo> mInfoList = null;
        private PackageManager mPackageManager = null;
        private LayoutInflater mInflater = null;

        public AppListAdapter(List<ResolveInfo> infoList, Context context) {
            mInfoList = infoList;
            // The package manager comes from the enclosing activity, not from the context
            // argument.
            mPackageManager = getPackageManager();
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mInfoList.size();
        }

        public Object getItem(int position) {
            return mInfoList.get(position);
        }

        public long getItemId(int position) {
            // The row position serves as the id, since the list has no other stable key.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LinearLayout listItem;

            TextView text;
            ImageView icon;

            // Recycled rows are reused as they are. Both branches look up the same child views.
            if (convertView != null) {
                listItem = (LinearLayout) convertView;
                text = (TextView) listItem.findViewById(R.id.txt_view_name);
                icon = (ImageView) listItem.findViewById(R.id.img_view_icon);
            } else {
                listItem = (LinearLayout) mInflater.inflate(R.layout.camera_app_list_item, null);
                text = (TextView) listItem.findViewById(R.id.txt_view_name);
                icon = (ImageView) listItem.findViewById(R.id.img_view_icon);
            }

            // get activity info
            ResolveInfo info = (ResolveInfo) getItem(position);

            // load label
            String label = info.loadLabel(mPackageManager).toString();

            // rename if it's Lightbox
            if (label.equals(getString(R.string.app_name))) {
                // The match is on the label text. Any app whose label equals this app's name gets
                // the camera label and icon.
                label = getString(R.string.camera_launcher);
                icon.setImageResource(R.drawable.ic_launcher_camera);
            } else {
                icon.setImageDrawable(info.loadIcon(mPackageManager));
            }

            text.setText(label);

            return listItem;
        }

    }
}
