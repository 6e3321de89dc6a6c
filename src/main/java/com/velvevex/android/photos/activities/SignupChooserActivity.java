/*
 * Lets a new user pick plain signup, Facebook signup or login, and for Facebook gathers the
 * profile data that SignupActivity needs. A Facebook click authorizes through the SDK. The result
 * arrives in onActivityResult, goes through authorizeCallback, and reaches the shared
 * FacebookSignupListener's onFbConnectComplete. That calls retrieveUserInfoFromFacebook, which
 * shows a waiting dialog and runs an async profile query. When the query succeeds, the listener
 * writes the token, name, username and id back into the activity through the setters and starts
 * SignupActivity with them as extras. These fields and the pending query token go through the
 * instance-state bundle, so a query running during recreation is handed the new listener.
 */
package com.velvevex.android.photos.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.facebook.FacebookRetrieveMyInfo;
import com.velvevex.android.photos.utils.FacebookConnectHelper;
import com.velvevex.android.photos.utils.FacebookDialogListener;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.util.List;

import org.json.JSONObject;

public class SignupChooserActivity extends AbstractActivity {
    private static final String TAG = "SignupChooserActivity";
    
    /**
     * These four values are filled only by the listener's onSuccess. A non-null mFacebookToken
     * means the profile query has completed, so onFacebookSignupClick skips authorization.
     */
    private String mFacebookName;
    private String mFacebookUsername;
    private String mFacebookToken;
    private String mFacebookId;
    /** Token of the profile query started after authorization, kept until a result sets mFacebookToken. */
    private String mQueryFacebookToken;
    
    /**
     * Replaced on each retrieveUserInfoFromFacebook call and rebuilt on restore, so it always
     * refers to the latest query.
     */
    private Operation<JSONObject> mQueryFacebookOperation;
    private Facebook mFacebook;
    /**
     * One instance serves both as the Facebook authorize callback and as the profile query's
     * OperationListener.
     */
    private FacebookSignupListener mSignupListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_chooser);
        mFacebook = new Facebook(FacebookConnectHelper.getFacebookAppId());
        mSignupListener = new FacebookSignupListener(this);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // The keys read here must match those written in onSaveInstanceState character for
        // character, or the value comes back null.
        if (savedInstanceState != null) {
            // Retrieve Facebook signup info
            mFacebookName = savedInstanceState.getString(
                    "com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_NAME");
            mFacebookUsername = savedInstanceState.getString(
                    "com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_USERNAMEE");
            mFacebookToken = savedInstanceState.getString(
                    "com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_TOKEN");
            mFacebookId = savedInstanceState.getString(
                    "com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_ID");
            mQueryFacebookToken = savedInstanceState.getString(
                    "com.velvevex.android.photos.activities.SignupChooserActivity.QUERY_FACEBOOK_TOKEN");
            
            // A completed token takes priority over a pending one. Example: the screen rotates
            // mid-query, so mFacebookToken is null and mQueryFacebookToken is set. The operation
            // is rebuilt with the pending token, and the new listener is passed to
            // reattachIfRunning so the result reaches this activity.
            String queryToken = mFacebookToken != null ? mFacebookToken : mQueryFacebookToken;
            if (queryToken != null) {
                // We have a token
                mQueryFacebookOperation = new FacebookRetrieveMyInfo(JSONObject.class, queryToken);
                mQueryFacebookOperation.reattachIfRunning(mSignupListener);
            }
        }
    }
    
    /**
     * The plain signup path starts SignupActivity with this intent and no extras.
     */
    private Intent buildSignupNextStepIntent() {
        return new Intent(this, SignupActivity.class);
    }
    
    /**
     * The extra keys match the ones saved in onSaveInstanceState. The boolean flag is what
     * separates this from the plain signup intent.
     */
    public Intent buildSignupWithFacebookIntent() {
        Intent intent = buildSignupNextStepIntent();
        intent.putExtra("com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_KEY", true);
        intent.putExtra("com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_NAME",
                mFacebookName);
        intent.putExtra("com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_USERNAMEE",
                mFacebookUsername);
        intent.putExtra("com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_TOKEN",
                mFacebookToken);
        intent.putExtra("com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_ID",
                mFacebookId);
        return intent;
    }
    
    /**
     * finish() removes the chooser, so Back from the signup form does not return here.
     */
    public void onLightboxSignupClick(View v) {
        startActivity(buildSignupNextStepIntent());
        finish();
    }
    
    /**
     * Without a token, control returns later through onActivityResult and the listener. With a
     * token, signup starts directly and this activity stays open, unlike the onSuccess path.
     */
    public void onFacebookSignupClick(View v) {
        if (mFacebookToken == null) {
            String[] permissions = FacebookConnectHelper.FB_PERMISSIONS_ALL;
            mFacebook.authorize(this, permissions, mSignupListener);
        } else {
            startActivity(buildSignupWithFacebookIntent());
        }
    }
    
    /**
     * The DIALOG_WAITING_ID dialog stays up until the listener's onSuccess or onFailure removes
     * it. Both must use this same id.
     */
    public void retrieveUserInfoFromFacebook(String facebookToken) {
        // Progress dialog while retrieving the Facebook user info
        showDialog(DIALOG_WAITING_ID);
        
        // Stored before the query starts so onSaveInstanceState can persist it while the query is
        // still running.
        mQueryFacebookToken = facebookToken;
        mQueryFacebookOperation = new FacebookRetrieveMyInfo(JSONObject.class, facebookToken);
        mQueryFacebookOperation.executeAsync(mSignupListener);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putString("com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_NAME",
                mFacebookName);
        outState.putString("com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_USERNAMEE",
                mFacebookUsername);
        outState.putString("com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_TOKEN",
                mFacebookToken);
        outState.putString("com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_ID",
                mFacebookId);
        outState.putString("com.velvevex.android.photos.activities.SignupChooserActivity.QUERY_FACEBOOK_TOKEN",
                mQueryFacebookToken);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // authorizeCallback is how the SDK delivers the authorization outcome to mSignupListener.
        // Skipping it for the auth request code would leave onFbConnectComplete uncalled.
        super.onActivityResult(requestCode, resultCode, data);
        
        // Result of the Facebook authorization activity
        if (requestCode == FacebookConnectHelper.DEFAULT_AUTH_ACTIVITY_CODE) {
            mFacebook.authorizeCallback(requestCode, resultCode, data);
        }
    }
    
    public void onClickLogin(View v) {
        startActivity(IntentUtils.buildLoginIntent(this));
        finish();
    }
    
    /**
     * The listener reaches the activity only through activityRef.get() and does nothing when that
     * returns null.
     */
    private static class FacebookSignupListener extends FacebookDialogListener<SignupChooserActivity> implements OperationListener<JSONObject>{

        public FacebookSignupListener(SignupChooserActivity activity) {
            super(activity);
        }

        @Override
        public void onSuccess(Operation<JSONObject> operation, List<JSONObject> result) {
            // The cast below depends on this check. Any other operation type is only reported.
            if (operation instanceof FacebookRetrieveMyInfo) {
                FacebookRetrieveMyInfo infoOperation = (FacebookRetrieveMyInfo) operation;
                final SignupChooserActivity parent = activityRef.get();
                
                if (parent != null) {
                    // Store any relevant info
                    JSONObject response = result.get(0);
                    // The token comes from the finished operation, not from mQueryFacebookToken.
                    parent.setFacebookToken(infoOperation.getFacebookToken());
                    parent.setFacebookName(response.optString("name"));
                    parent.setFacebookUsername(response.optString("username"));
                    parent.setFacebookId(response.optString("id"));
                    
                    // Launch the Facebook signup screen
                    parent.removeDialog(DIALOG_WAITING_ID);
                    parent.startActivity(parent.buildSignupWithFacebookIntent());
                    parent.finish();
                }
            } else {
                // Report a logic error!
                TrackHelper.trackException(TAG, new IllegalStateException("This method should only be called with a " +
                        "FacebookRetrieveMyInfo operation"));
            }
        }

        @Override
        public void onFailure(Operation<JSONObject> operation, Exception e) {
            final SignupChooserActivity parent = activityRef.get();
            // On failure the dialog is dismissed and a toast shows the exception message.
            // mFacebookToken stays null, so the next click authorizes again.
            if (parent != null) {
                parent.removeDialog(DIALOG_WAITING_ID);
                Toast.makeText(parent, parent.getString(R.string.fb_general_error, e.getMessage()),
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFbConnectComplete(String accessToken, Bundle values) {
            final SignupChooserActivity parent = activityRef.get();
            if (parent != null) {
                // Authorization succeeded, so the profile query starts with the new access token.
                parent.retrieveUserInfoFromFacebook(accessToken);
            }
        }
        
        /**
         * Cancelling leaves the chooser as it was. No waiting dialog is shown before authorization
         * completes.
         */
        @Override
        public void onFbConnectCancel() {}
    }

    public void setFacebookName(String facebookName) {
        mFacebookName = facebookName;
    }

    public void setFacebookUsername(String facebookUserName) {
        mFacebookUsername = facebookUserName;
    }

    public void setFacebookToken(String facebookToken) {
        // Only whether a token is present is logged, never its value.
        DebugLog.d(TAG, "Setting facebookToken (present: " + (facebookToken != null) + ")");
        mFacebookToken = facebookToken;
    }

    public void setFacebookId(String facebookId) {
        mFacebookId = facebookId;
    }

    @Override
    public String getName() {
        return TAG;
    }
    
    /**
     * Reads its message from the arguments, so instances must come from newInstance or
     * getArguments() returns null. Only the OK button closes it.
     */
    public static class AlertDialogFragment extends DialogFragment {
        
        public static AlertDialogFragment newInstance(String message) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString("message");
            // Blocks Back and outside taps at the fragment level. The builder flag below does the
            // same for the dialog itself.
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .create();
        }
        
    }
}
