/*
 * Signs a user in, either with a username or email plus password or with a Facebook token, and
 * closes the screen once sign-in succeeds. Each path first builds an Operation through
 * CurrentUser.createLoginOperation, records which login type is in use, and then starts the
 * operation asynchronously with this activity as its listener while a cancellable progress dialog
 * is shown. The login type and the Facebook token are saved in the instance state. After the
 * activity is recreated, onRestoreInstanceState rebuilds the same operation and reattaches to it
 * if it is still running. A success starts a sync and finishes the screen; a failure shows an
 * error dialog fragment whose text depends on the kind of exception.
 */
package com.velvevex.android.photos.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.facebook.android.Facebook;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.LightboxCredentials;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.network.NetworkUtils;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.sync.SyncManager;
import com.velvevex.android.photos.utils.FacebookConnectHelper;
import com.velvevex.android.photos.utils.FacebookDialogListener;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.webservices.responses.ApiException;

import java.util.List;
import java.util.regex.Pattern;

public class LoginActivity extends AbstractActivity implements OperationListener<LightboxCredentials>, 
    DialogInterface.OnCancelListener {
    private static final String TAG = "LoginActivity";
    /**
     * Matches only letters, digits and underscores; the pattern is compiled case-insensitive, so
     * "My_Name1" also matches despite the lowercase class.
     */
    private static final String USERNAME_REGEX = "^[a-z0-9_]*$";
    private static final String EMAIL_REGEX = "^[^@]+@[^@]+\\.[^@]{2,}$";
    private static final String FORGOT_PASSWORD_URL = "http://www.photoshare.example/password_reset";
    /**
     * The three keys below are written by onSaveInstanceState (the error key goes into the
     * fragment arguments instead) and read back on restore.
     */
    private static final String LAST_LOGIN_TYPE_KEY = "com.velvevex.android.photos.activities.LoginActivity.LOGIN_TYPE";
    private static final String FACEBOOK_TOKEN_KEY = "com.velvevex.android.photos.activities.LoginActivity.FACEBOOK_TOKEN_KEY";
    private static final String BUNDLE_ERROR_MESSAGE_KEY = "com.velvevex.android.photos.activities.LoginActivity.ERROR_MESSAGE_KEY";
    /**
     * Identifier passed to showDialog and removeDialog, mapped to the progress dialog in
     * onCreateDialog.
     */
    private static final int DIALOG_WAITING_ID = 101;
    /**
     * Non-null from the moment a login is set up; onSaveInstanceState writes state only when this
     * is set, so a restore with the key means a login had been started.
     */
    private LoginType mLastLoginType;
    private EditText mEditTextUserName;
    private EditText mEditTextPassword;
    private Facebook mFacebook;
    private FacebookLoginListener mFacebookLoginListener;
    /**
     * Cached after a Facebook authorization or a restore, so a later tap on the Facebook button
     * logs in again without a new authorization.
     */
    private String mFacebookToken;
    /**
     * Rebuilt by the init methods before every start or reattach; onCancel and
     * onRestoreInstanceState both use it.
     */
    private Operation<LightboxCredentials> mLoginOperation;

    public enum LoginType {
        FACEBOOK_LOGIN, EMAIL_LOGIN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d(TAG, "onCreate");
        setContentView(R.layout.login);
        mEditTextUserName = (EditText) findViewById(R.id.editTextUsername);
        mEditTextUserName.setTypeface(Typeface.DEFAULT);
        mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
        mEditTextPassword.setTypeface(Typeface.DEFAULT);
        mEditTextPassword.setTransformationMethod(new PasswordTransformationMethod());
        mFacebook = new Facebook(FacebookConnectHelper.getFacebookAppId());
        mFacebookLoginListener = new FacebookLoginListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        DebugLog.d(TAG, "onRestoreInstanceState");

        // The super call above has already restored the text fields, so the email branch rebuilds
        // the operation from the same username and password that were typed before recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey(LAST_LOGIN_TYPE_KEY)) {
            // Rebuild the login operation that was started before the state was saved
            mFacebookToken = savedInstanceState.getString(FACEBOOK_TOKEN_KEY);
            mLastLoginType = (LoginType) savedInstanceState.getSerializable(LAST_LOGIN_TYPE_KEY);
            DebugLog.d(TAG, "Login type found: " + mLastLoginType.toString());

            if (mLastLoginType == LoginType.FACEBOOK_LOGIN) {
                // Rebuilds the Facebook operation from the saved token without executing it;
                // reattachIfRunning below decides whether the existing run resumes reporting to
                // this instance.
                initLoginWithFacebook(mFacebookToken);
            } else if (mLastLoginType == LoginType.EMAIL_LOGIN) {
                DebugLog.d(TAG, "Email login was started");
                DebugLog.d(TAG, "Username textbox contains: " + mEditTextUserName.getText().toString());
                DebugLog.d(TAG, "Password textbox length: " + mEditTextPassword.getText().length());

                initLoginWithEmail();
            }

            // Attach to the existing operation if it is still running
            mLoginOperation.reattachIfRunning(this);
        }

        DebugLog.d(TAG, "Last login type: " + mLastLoginType);
        DebugLog.d(TAG, "Facebook token set: " + (mFacebookToken != null));
        DebugLog.d(TAG, "Operation: %s ", mLoginOperation);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the first login attempt; afterwards both values are written, and
        // the token may be null for an email login.
        if (mLastLoginType != null) {
            DebugLog.d(TAG, "Persisting instance state: " + mLastLoginType.toString() + " fb token set: "
                + (mFacebookToken != null));
            outState.putSerializable(LAST_LOGIN_TYPE_KEY, mLastLoginType);
            outState.putString(FACEBOOK_TOKEN_KEY, mFacebookToken);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_WAITING_ID: {
                // Shown with an empty title, an indeterminate spinner and cancelable set to true,
                // so the back key fires onCancel.
                ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.login_dialog),
                    true, true);

                dialog = progressDialog;
                progressDialog.setOnCancelListener(this);

                break;
            }

            default:
                // Defer to the superclass
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling removes the dialog so a later showDialog creates a fresh one, and it cancels
        // the running operation so no success or failure is delivered.
        removeDialog(DIALOG_WAITING_ID);
        mLoginOperation.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code used by the Facebook authorization activity
        if (requestCode == FacebookConnectHelper.DEFAULT_AUTH_ACTIVITY_CODE) {
            // Lets the Facebook SDK finish its authorization, which then calls
            // FacebookLoginListener with the token.
            mFacebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true only for lengths 3 to 21 that match either pattern; with isFinal false, a null
     * or too-short name fails without an error, while a name over 21 characters or with bad
     * characters always sets one. For example "ab" fails silently when not final, and "my name"
     * fails the character check because of the space.
     */
    private boolean validateUsername(String username, boolean isFinal) {
        boolean result = false;

        if (username == null) {
            if (isFinal) {
                mEditTextUserName.setError(getString(R.string.signup_username_error_length));
            }
        } else if (username.length() > 21) {
            mEditTextUserName.setError(getString(R.string.signup_username_error_length));
        } else if (username.length() < 3) {
            if (isFinal) {
                mEditTextUserName.setError(getString(R.string.signup_username_error_length));
            }
        } else {
            Pattern alphaRegex = Pattern.compile(USERNAME_REGEX, Pattern.CASE_INSENSITIVE);
            Pattern emailRegex = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);

            if (alphaRegex.matcher(username).matches() || emailRegex.matcher(username).matches()) {
                result = true;
            } else {
                mEditTextUserName.setError(getString(R.string.signup_username_error_chars));
            }
        }

        return result;
    }

    public void onClickLogin(View v) {
        // The username is checked first, then the password; the login starts only when both pass,
        // and focus moves to the first failing field.
        if (!isUserNameValid(/* isFinal */true)) {
            mEditTextUserName.requestFocus();
        } else if (!isPasswordValid()) {
            mEditTextPassword.requestFocus();
            mEditTextPassword.setError(getString(R.string.login_invalid_password));

        } else {
            loginWithEmail();
        }
    }

    public void onClickForgotPassword(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PASSWORD_URL));
        startActivity(intent);
    }

    public void onClickFacebookLogin(View v) {
        // Without a cached token the SDK authorization flow runs first, and its listener calls
        // loginWithFacebook once a token arrives.
        if (mFacebookToken == null) {
            DebugLog.d(TAG, "No facebook token found, facebok auth needed");
            mFacebook.authorize(this, FacebookConnectHelper.FB_PERMISSIONS_ALL, mFacebookLoginListener);
        } else {
            DebugLog.d(TAG, "I had a facebook token, let me just login");
            loginWithFacebook(mFacebookToken);
        }
    }

    private void initLoginWithEmail() {
        // The username is trimmed but the password is passed exactly as typed.
        mLoginOperation = CurrentUser.createLoginOperation(mEditTextUserName.getText().toString().trim(),
            mEditTextPassword.getText().toString());
        mLastLoginType = LoginType.EMAIL_LOGIN;
    }

    private void initLoginWithFacebook(String facebookToken) {
        DebugLog.d(TAG, "Setting facebook token");
        mLastLoginType = LoginType.FACEBOOK_LOGIN;
        mFacebookToken = facebookToken;
        // The field is set to the token and the login type even when no operation is built.
        if (mFacebook != null) {
            mLoginOperation = CurrentUser.createLoginOperation(new FacebookCredential(mFacebookToken));
        }
    }

    public void loginWithFacebook(String facebookToken) {
        initLoginWithFacebook(facebookToken);
        startLoginOperation();
    }

    public void loginWithEmail() {
        initLoginWithEmail();
        startLoginOperation();
    }

    /**
     * The operation is started before the dialog is shown; the dialog's cancel listener is what
     * stops it.
     */
    private void startLoginOperation() {
        mLoginOperation.executeAsync(this);
        showDialog(DIALOG_WAITING_ID);
    }

    private boolean isUserNameValid(boolean isFinal) {
        String userName = mEditTextUserName.getText().toString();
        return validateUsername(userName, isFinal);
    }

    private boolean isPasswordValid() {
        String password = mEditTextPassword.getText().toString();
        // Any non-empty password passes; its length and content are checked only by the server.
        return password != null && password.length() > 0;
    }

    @Override
    public void onSuccess(Operation<LightboxCredentials> operation, List<LightboxCredentials> result) {
        // The sync starts before the dialog is removed and the activity finishes.
        SyncManager.getInstance().startSync(this);

        removeDialog(DIALOG_WAITING_ID);
        finish();
    }

    @Override
    public void onFailure(Operation<LightboxCredentials> operation, Exception e) {
        Bundle dialogArgs = new Bundle();
        if (e instanceof ApiException) {
            // A 400 response shows the server's message as is; any other API code is inserted into
            // a format string, network failures get a fixed network message, and anything else a
            // fixed unknown-error message.
            if (((ApiException) e).getCode() == 400) {
                dialogArgs.putString(BUNDLE_ERROR_MESSAGE_KEY, e.getMessage());
            } else {
                dialogArgs.putString(BUNDLE_ERROR_MESSAGE_KEY,
                    String.format(getString(R.string.login_api_error_format), e.getMessage()));
            }
        } else if (NetworkUtils.isNetworkException(e)) {
            dialogArgs.putString(BUNDLE_ERROR_MESSAGE_KEY, getString(R.string.login_network_error));
        } else {
            dialogArgs.putString(BUNDLE_ERROR_MESSAGE_KEY, getString(R.string.login_unknown_error));
        }

        removeDialog(DIALOG_WAITING_ID);
        // The message travels in the fragment arguments, so the fragment manager can recreate the
        // dialog with the same text.
        LoginErrorDialogFragment.newInstance(dialogArgs).show(getSupportFragmentManager(), "LoginErrorDialog");
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * A static nested class with a public factory, so the fragment manager can recreate it without
     * an outer activity instance.
     */
    public static class LoginErrorDialogFragment extends DialogFragment {
        public static LoginErrorDialogFragment newInstance(Bundle bundle) {
            LoginErrorDialogFragment frag = new LoginErrorDialogFragment();
            frag.setArguments(bundle);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString(BUNDLE_ERROR_MESSAGE_KEY);
            // The dialog cannot be cancelled by back or outside taps; only the OK button dismisses
            // it.
            setCancelable(false);

            return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        }
    }

    private static class FacebookLoginListener extends FacebookDialogListener<LoginActivity> {
        public FacebookLoginListener(LoginActivity activity) {
            super(activity);
        }

        @Override
        public void onFbConnectCancel() {
            // Nothing to do
        }

        @Override
        public void onFbConnectComplete(String token, Bundle values) {
            // If the activity is gone by the time authorization completes, the token is dropped
            // and no login starts.
            LoginActivity parent = activityRef.get();
            if (parent != null) {
                parent.loginWithFacebook(token);
            }
        }
    }
}
