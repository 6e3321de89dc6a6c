/*
 * Adapts the Facebook dialog callbacks for an activity. A successful login goes to
 * onFbConnectComplete with the access token taken from the result bundle, and a cancel goes to
 * onFbConnectCancel. Both error callbacks show a toast instead. The activity is held weakly so a
 * pending dialog does not keep it alive; once it has been collected, the toast is skipped.
 */
package com.velvevex.android.photos.utils;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.lang.ref.WeakReference;

public abstract class FacebookDialogListener<T extends Activity> implements Facebook.DialogListener {

    private static final String TAG = "FacebookDialogListener";

    protected WeakReference<T> activityRef;

    public FacebookDialogListener(T mainActivity) {
        activityRef = new WeakReference<T>(mainActivity);
    }

    @Override
    public void onComplete(Bundle values) {
        // only the keys are logged, the values hold the access token
        DebugLog.d(TAG, "Facebook onComplete: %s", values.keySet());
        // Bundle.getString returns null when the key is absent, so subclasses may receive a null
        // token.
        onFbConnectComplete(values.getString("access_token"), values);
    }

    public abstract void onFbConnectComplete(String accessToken, Bundle values);

    @Override
    public void onFacebookError(FacebookError e) {
        DebugLog.d(TAG, "Facebook onFacebookError: %s", e.getMessage());
        showToast(R.string.fb_general_error, e.getMessage());
    }

    @Override
    public void onError(DialogError e) {
        DebugLog.d(TAG, "Facebook onError: %s", e.getMessage());
        // With a single argument Java picks the fixed-arity overload over the varargs one, so this
        // message is shown unformatted.
        showToast(R.string.fb_connection_error);
    }

    @Override
    public void onCancel() {
        DebugLog.d(TAG, "Facebook onCancel");
        onFbConnectCancel();
    }

    public abstract void onFbConnectCancel();

    private void showToast(int stringResourceId) {
        T activity = activityRef.get();

        if (activity != null) {
            Toast.makeText(activity, stringResourceId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The args fill the format placeholders of the string resource, for example the error message
     * passed for fb_general_error.
     */
    private void showToast(int stringResourceId, Object... args) {
        T activity = activityRef.get();

        if (activity != null) {
            String formatted = activity.getString(stringResourceId, args);
            Toast.makeText(activity, formatted, Toast.LENGTH_SHORT).show();
        }
    }

}
