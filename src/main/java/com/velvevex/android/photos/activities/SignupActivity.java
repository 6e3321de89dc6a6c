/*
 * Collects username, password, display name and email for a new account, either by email or with
 * Facebook details passed in the launch intent. onClickSignup validates the fields and seeds a
 * CredentialsContainer with connected social networks. It then shows the waiting dialog and runs a
 * SignupOperation asynchronously with this activity as listener. onSuccess starts sync and opens
 * the suggested users list, while onFailure shows a SignupFailedDialogFragment. The operation id
 * survives recreation through the saved instance state and is reattached in onResume, while a text
 * watcher and a focus listener flag username problems as the user types.
 */
package com.velvevex.android.photos.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.login.SignupOperation;
import com.velvevex.android.photos.login.strategy.EmailSignupStrategy;
import com.velvevex.android.photos.login.strategy.FacebookSignupStrategy;
import com.velvevex.android.photos.model.LightboxCredentials;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.network.NetworkUtils;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.RetrieveSignupSuggestedUsers;
import com.velvevex.android.photos.sync.SyncManager;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.webservices.responses.ApiException;
import com.velvevex.android.photos.webservices.responses.lightbox.CredentialsContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends AbstractActivity implements OperationListener<LightboxCredentials>,
        TextWatcher, View.OnFocusChangeListener {

    private static final String EMAIL_REGEX = "^[^@]+@[^@]+\\.[^@]{2,}$";

    /**
     * An empty string matches, so validateUsername clears the error on an empty field; uppercase
     * letters fail here even though onClickSignup lowercases before sending.
     */
    private static final String USERNAME_REGEX = "^[a-z0-9_]*$";

    /**
     * Strips every whitespace run, not only the ends, from username and email.
     */
    private static final String WHITE_SPACES_REGEX = "\\s+";

    /**
     * Intent extra keys read by this activity; the Facebook name and username extras prefill the
     * form in initEditTextWidgets.
     */
    public static final String SIGNUP_WITH_FACEBOOK_KEY = "com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_KEY";

    public static final String SIGNUP_WITH_FACEBOOK_TOKEN = "com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_TOKEN";

    public static final String SIGNUP_WITH_FACEBOOK_ID = "com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_ID";

    public static final String SIGNUP_WITH_FACEBOOK_NAME = "com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_NAME";

    public static final String SIGNUP_WITH_FACEBOOK_USERNAME = "com.velvevex.android.photos.activities.SignupActivity.SIGNUP_WITH_FACEBOOK_USERNAMEE";

    /**
     * Bundle key carrying mLastOperationId across instance state save and restore.
     */
    public static final String KEY_LAST_OPERATION_ID = "com.velvevex.android.photos.activities.SignupActivity.KEY_LAST_OPERATION_ID";

    private static final String TAG = SignupActivity.class.getSimpleName();

    private TextView mTitleTextView;

    private AutoCompleteTextView mEmailEditText;

    private EditText mPasswordEditText;

    private EditText mDisplayNameEditText;

    private EditText mUsernameEditText;

    private LinearLayout mPasswordContainer;

    /**
     * Replaced on each signup attempt that passes validation.
     */
    private SignupOperation mSignupOperation = null;

    /**
     * Id of the latest signup operation, kept so onResume can hand a recreated instance back to an
     * operation still running.
     */
    private String mLastOperationId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.d(TAG, "onCreate Facebook token present: " + (getIntent().getStringExtra(SIGNUP_WITH_FACEBOOK_TOKEN) != null));

        setContentView(R.layout.signup);
        initEditTextWidgets();

        TextView legalTextView = (TextView) findViewById(R.id.textViewLegal);
        legalTextView.setText(Html.fromHtml(getString(R.string.signup_terms)));
        legalTextView.setMovementMethod(LinkMovementMethod.getInstance());

        if (isFacebookSignup()) {
            // Suggested users are requested ahead with a null listener, so nothing here handles
            // the result; the Facebook token is passed in Facebook mode.
            RetrieveSignupSuggestedUsers.create(getFacebookToken()).executeAsync(null);
        } else {
            RetrieveSignupSuggestedUsers.create().executeAsync(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Facebook mode hides the password container, and onClickSignup skips password validation
        // in that mode as well.
        if (isFacebookSignup()) {
            mTitleTextView.setText(R.string.signup_with_facebook);
            mPasswordContainer.setVisibility(View.GONE);
        }

        // 
        // Set any previous active operations back on this activity.
        //
        if (mLastOperationId != null) {
            // Passes this instance to the operation with the stored id if it is still running.
            SignupOperation.reattachIfRunning(mLastOperationId, this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored before onResume runs, which then uses it to reattach.
            mLastOperationId = savedInstanceState.getString(KEY_LAST_OPERATION_ID);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // 
        // Store active operation identifiers. 
        // 
        outState.putString(KEY_LAST_OPERATION_ID, mLastOperationId);
    }

    /**
     * Checks run in order: username, password (email mode only), display name, email. The first
     * failing field gets the error and nothing is sent.
     */
    public void onClickSignup(View v) {
        if (!isUsernameValid()) {
            mUsernameEditText.setError(getString(R.string.login_invalid_username));
            return;
        } else if (!isFacebookSignup() && !isPasswordValid()) {
            mPasswordEditText.setError(getString(R.string.login_invalid_password));
            return;
        } else if (!isDisplayNameValid()) {
            mDisplayNameEditText.setError(getString(R.string.signup_name_error));
            return;
        } else if (!isEmailAddressValid()) {
            mEmailEditText.setError(getString(R.string.signup_email_error));
            return;
        }
        
        // Username is forced to lowercase
        String username = getUsername().toLowerCase();
        String password = getPassword();
        String displayName = getDisplayName();
        String email = getEmailAddress();
        
        CredentialsContainer container = new CredentialsContainer();
        
        // Seed credentials container with social networks
        if (isFacebookSignup()) {
            // Facebook mode uses the token and id from the intent; otherwise an existing Facebook
            // connection on CurrentUser is reused.
            container.setFacebook(new FacebookCredential(getFacebookToken(), getFacebookId()));
        } else if (CurrentUser.isConnectedTo(SocialNetwork.FACEBOOK)) {
            container.setFacebook(CurrentUser.getFacebook());  
        }
        
        // Twitter is added in either mode when CurrentUser is connected to it.
        if (CurrentUser.isConnectedTo(SocialNetwork.TWITTER)) {
            container.setTwitter(CurrentUser.getTwitter());
        }
        
        // The Facebook strategy takes no password; the email strategy takes the one from the form.
        if (isFacebookSignup()) {
            mSignupOperation = new SignupOperation(new FacebookSignupStrategy(username, displayName, email,
                    container));
        } else {
            mSignupOperation = new SignupOperation(new EmailSignupStrategy(username, password, displayName,
                    email, container));
        }
        // The id is stored before executing, so a save during the request keeps it for
        // reattachment.
        mLastOperationId = mSignupOperation.getId();

        // Progress dialog
        showDialog(DIALOG_WAITING_ID);

        // DIALOG_WAITING_ID must match the removeDialog calls in onSuccess and onFailure.
        mSignupOperation.executeAsync(this);
    }

    /**
     * An absent extra means email signup.
     */
    private boolean isFacebookSignup() {
        return getIntent().getBooleanExtra(SIGNUP_WITH_FACEBOOK_KEY, false);
    }

    private String getFacebookToken() {
        return getIntent().getStringExtra(SIGNUP_WITH_FACEBOOK_TOKEN);
    }
    
    private String getFacebookId() {
        return getIntent().getStringExtra(SIGNUP_WITH_FACEBOOK_ID);
    }
    
    private boolean isUsernameValid() {
        String userName = getUsername();

        // Checks only that the username, with whitespace removed, is not empty. The character and
        // length errors from validateUsername do not block submission here.
        return userName != null && userName.length() > 0;
    }

    private String getUsername() {
        // Example: a field holding " jo hn " gives "john", which onClickSignup then lowercases.
        return mUsernameEditText.getText().toString().trim().replaceAll(WHITE_SPACES_REGEX, "");
    }

    private boolean isPasswordValid() {
        String password = mPasswordEditText.getText().toString();

        // Only an empty password fails.
        return password != null && password.length() > 0;
    }

    private String getPassword() {
        return mPasswordEditText.getText().toString();
    }

    private boolean isDisplayNameValid() {
        String displayName = mDisplayNameEditText.getText().toString();

        return displayName != null && displayName.length() > 0;
    }

    private String getDisplayName() {
        return mDisplayNameEditText.getText().toString();
    }

    private String getEmailAddress() {
        String email = mEmailEditText.getText().toString();
        return email.trim().toLowerCase().replaceAll(WHITE_SPACES_REGEX, "");
    }

    /**
     * Matches the normalised address from getEmailAddress, so spaces or uppercase typed in the
     * field do not cause a failure.
     */
    private boolean isEmailAddressValid() {
        String email = getEmailAddress();

        Pattern pattern = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private boolean isStringValid(String text) {
        // Null or empty Facebook extras leave the matching field untouched.
        return text != null && !text.equals("");
    }

    private void initEditTextWidgets() {
        mTitleTextView = (TextView) findViewById(R.id.signupTitle);
        mPasswordContainer = (LinearLayout) findViewById(R.id.signupPasswordContainer);
        mUsernameEditText = (EditText) findViewById(R.id.editTextUsername);
        mUsernameEditText.setTypeface(Typeface.DEFAULT);
        mUsernameEditText.addTextChangedListener(this);
        // The text watcher and focus listener are attached only to the username field, which
        // validateUsername and onFocusChange write errors to.
        mUsernameEditText.setOnFocusChangeListener(this);
        mPasswordEditText = (EditText) findViewById(R.id.editTextPassword);
        mPasswordEditText.setTypeface(Typeface.DEFAULT);

        //
        // Set the transformation method /after/ setting the typeface.
        //
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        mDisplayNameEditText = (EditText) findViewById(R.id.editTextName);
        mDisplayNameEditText.setTypeface(Typeface.DEFAULT);
        mEmailEditText = (AutoCompleteTextView) findViewById(R.id.editTextEmail);
        mEmailEditText.setTypeface(Typeface.DEFAULT);

        // Email is prefilled from device accounts first; the Facebook name and username then fill
        // display name and username only.
        setDefaultEmailAddress();

        String name = getIntent().getStringExtra(SIGNUP_WITH_FACEBOOK_NAME);
        String username = getIntent().getStringExtra(SIGNUP_WITH_FACEBOOK_USERNAME);

        if (isStringValid(name)) {
            mDisplayNameEditText.setText(name);
        }

        if (isStringValid(username)) {
            mUsernameEditText.setText(username);
        }
    }

    /**
     * Collects device account names that match the email pattern, prefills the first and offers
     * them all as autocomplete suggestions.
     */
    private void setDefaultEmailAddress() {
        final AccountManager manager = AccountManager.get(this);
        final Account[] accounts = manager.getAccounts();

        final ArrayList<String> addresses = new ArrayList<String>();
        for (Account account : accounts) {
            Pattern pattern = Pattern.compile(EMAIL_REGEX);

            Matcher matcher = pattern.matcher(account.name);

            if (matcher.matches()) {
                addresses.add(account.name);
            }
        }

        final String[] emailAddresses = addresses.toArray(new String[] {});

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                emailAddresses);

        // With no matching account the email field stays empty, though the adapter is still set.
        if (emailAddresses.length > 0) {
            mEmailEditText.setText(emailAddresses[0]);
        }

        mEmailEditText.setAdapter(adapter);
    }

    /**
     * Base intent to use. Templated methods will create the base intent and add on additional functionality
     * based on the context. 
     */
    public Intent buildNextStepIntent() {
        Intent intent = new Intent(this, SignupSuggestedUserListActivity.class);
        return intent;
    }

    public Intent buildNextStepIntent(String facebookToken) {
        Intent intent = buildNextStepIntent();
        // The extra key is written out literally, so the suggested user list screen has to read
        // the same string.
        intent.putExtra("com.velvevex.android.photos.activities.SignupSuggestedUserListActivity.FACEBOOK_TOKEN",
                facebookToken);
        return intent;
    }

    /**
     * Starts sync, closes the waiting dialog and opens the suggested users list, with the Facebook
     * token in Facebook mode. finish keeps back from returning to the form.
     */
    public void onSuccess(Operation<LightboxCredentials> operation, List<LightboxCredentials> result) {
        SyncManager.getInstance().startSync(this);
        removeDialog(DIALOG_WAITING_ID);
        startActivity(isFacebookSignup() ? buildNextStepIntent(getFacebookToken()) : buildNextStepIntent());        
        finish();
    }

    public void onFailure(Operation<LightboxCredentials> operation, Exception ex) {
        SignupFailedDialogFragment newFragment = null;

        // API errors show the exception message; network failures and everything else get fixed
        // string resources.
        if (ex instanceof ApiException) {
            newFragment = SignupFailedDialogFragment.newInstance(ex.getMessage());
        } else if (NetworkUtils.isNetworkException(ex)) {
            newFragment = SignupFailedDialogFragment.newInstance(R.string.login_network_error);
        } else {
            newFragment = SignupFailedDialogFragment.newInstance(R.string.login_unknown_error);
        }
        newFragment.show(getSupportFragmentManager(), "SignupFailedDialog");
        removeDialog(DIALOG_WAITING_ID);
    }

    public static class SignupFailedDialogFragment extends DialogFragment {
        /**
         * One bundle key holds either an int resource id or a String message, depending on which
         * factory built the fragment.
         */
        private static final String MESSAGE = "message";

        public static SignupFailedDialogFragment newInstance(int message) {
            SignupFailedDialogFragment frag = new SignupFailedDialogFragment();
            Bundle args = new Bundle();
            args.putInt(MESSAGE, message);
            frag.setArguments(args);
            return frag;
        }

        public static SignupFailedDialogFragment newInstance(String message) {
            SignupFailedDialogFragment frag = new SignupFailedDialogFragment();
            Bundle args = new Bundle();
            args.putString(MESSAGE, message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String message = getArguments().getString(MESSAGE);

            // A null here means the int form was stored, so the value is read again as a resource
            // id.
            if (message == null) {
                int messageId = getArguments().getInt(MESSAGE);
                message = getActivity().getString(messageId);
            }

            return new AlertDialog.Builder(getActivity()).setMessage(message)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dismiss();
                        }
                    }).setCancelable(true).create();
        }
    }

    /**
     * Validation runs from both afterTextChanged and onTextChanged, so each edit is checked twice
     * with the same result.
     */
    public void afterTextChanged(Editable s) {
        validateUsername(s.toString());
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        validateUsername(s.toString());
    }

    private void validateUsername(String username) {
        // Example: 22 characters gives the length error; "Bob" gives the character error; "bob_1"
        // clears the error. The three-character minimum is checked only when focus leaves the
        // field.
        if (username.length() > 21) {
            mUsernameEditText.setError(getString(R.string.signup_username_error_length));
        } else {
            Pattern pattern = Pattern.compile(USERNAME_REGEX);
            Matcher matcher = pattern.matcher(username);

            if (!matcher.matches()) {
                mUsernameEditText.setError(getString(R.string.signup_username_error_chars));
            } else {
                mUsernameEditText.setError(null);
            }
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (v.equals(mUsernameEditText)) {
            // Uses the raw text without whitespace stripping; example: "ab" gets the length error
            // when the field loses focus.
            if (!hasFocus && mUsernameEditText.getText().toString().length() < 3) {
                mUsernameEditText.setError(getString(R.string.signup_username_error_length));
            }
        }
    }

    @Override
    public String getName() {
        // Returns a different name for each signup mode.
        return (isFacebookSignup() ? "FacebookSignupActivity" : "SignupActivity");
    }
}
