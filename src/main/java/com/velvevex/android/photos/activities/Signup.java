/*
 * Signs a new user up: the click handler checks the five form fields on the UI thread, then a
 * background task sends the sign-up request with a device string built from the telephony device
 * id. On success the returned user is stored on the application and Connect is started with a
 * sign-up action. On failure an alert shows either a generic server error or the exception's
 * message. The progress dialog is created once in onCreate and shared by the task's pre- and
 * post-execute steps, and the email field is prefilled from the first Google account found.
 */
package com.velvevex.android.photos.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.ApiException;
import com.velvevex.android.photos.beta.model.User;

public class Signup extends Activity {
	private static final String TAG = "Signup";
	
	private LightboxPhotos mApplication;
	
	private ProgressDialog mDialog;
	
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private EditText mPasswordReenterEdit;
	private EditText mNameEdit;
	private EditText mEmailEdit;
	private Button mSignupButton;
	private TextView mLegalText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_layout);
		
		mApplication = (LightboxPhotos)getApplication();
		mDialog = new ProgressDialog(this);
		
		mUsernameEdit = (EditText)findViewById(R.id.edt_txt_username);
        mPasswordEdit = (EditText)findViewById(R.id.edt_txt_password);
        mPasswordEdit.setTypeface(Typeface.DEFAULT);
        mPasswordReenterEdit = (EditText)findViewById(R.id.edt_txt_password_reenter);
        mPasswordReenterEdit.setTypeface(Typeface.DEFAULT);
        mNameEdit = (EditText)findViewById(R.id.edt_txt_name);
        mEmailEdit = (EditText)findViewById(R.id.edt_txt_email);
        
        mLegalText = (TextView)findViewById(R.id.txt_legal);
        // The legal string is parsed as HTML, and LinkMovementMethod makes any links in it respond
        // to taps.
        mLegalText.setText(Html.fromHtml(getString(R.string.txt_legal)));
        mLegalText.setMovementMethod(LinkMovementMethod.getInstance());
        
        mSignupButton = (Button)findViewById(R.id.btn_signup);
        mSignupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String username = mUsernameEdit.getText().toString();
				String password = mPasswordEdit.getText().toString();
				String passwordReenter = mPasswordReenterEdit.getText().toString();
				String name = mNameEdit.getText().toString();
				String email = mEmailEdit.getText().toString();
				
				// The empty-field check comes first, so a blank form always shows the
				// fill-all-fields message. Among filled forms, a mismatch is reported before
				// length: "abc" against "abd" gives the mismatch message, not too-short. A
				// matching "12345" (5 characters) is rejected and "123456" passes.
				if (username.length() > 0 && password.length() > 0 && passwordReenter.length() > 0 && name.length() > 0 && email.length() > 0) {
					if (!password.equals(passwordReenter)) {
						alert(getString(R.string.dialog_message_passwords_dont_match));
					} else if (password.length() < 6) {
						alert(getString(R.string.dialog_message_password_too_short));
					} else {
						SignupTask signup = new SignupTask();
						
						// The order must match the indices read in doInBackground (0 username, 1
						// password, 2 name, 3 email). The re-entered password is not sent.
						signup.execute(new String[] {username, password, name, email});
					}
				} else {
					alert(getString(R.string.dialog_message_fill_all_fields));
				}
			}
        });
        
        // Only the first Google account's name is used. With no such account the email field keeps
        // whatever the layout gave it.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        
        if (accounts.length > 0) {
        	String accountName = accounts[0].name;
        	mEmailEdit.setText(accountName);
        }
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside taps, only by its OK button.
	 */
	private void alert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.ok,
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns SIGNUP_SUCCESS (0) or SIGNUP_FAIL (1). The result starts at SIGNUP_FAIL, so any
	 * path that does not reach setUser reports failure.
	 */
	private class SignupTask extends AsyncTask<String, Integer, Integer> {
		private static final int SIGNUP_SUCCESS = 0;
		private static final int SIGNUP_FAIL = 1;
		
		/**
		 * Stays empty on success and is filled on each failure path in doInBackground, so
		 * onPostExecute can show it.
		 */
		private String message = ""; // Message used by the onPostExecute function for display
		
		protected void onPreExecute() {
			mDialog.setMessage(getString(R.string.dialog_message_signing_up));
			mDialog.show();
		}

		/**
		 * Runs off the UI thread and expects exactly the four strings passed by the click handler.
		 */
		protected Integer doInBackground(String... strings) {
			String username = strings[0];
			String password = strings[1];
			String name = strings[2];
			String email = strings[3];
			
			Integer result = SIGNUP_FAIL;
			
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String device = "android:" + telephonyManager.getDeviceId();
			
			try {
				User user = User.apiSignup(mApplication, device, username, password, name, email);
				
				// A null user and a thrown ApiException both leave the result at SIGNUP_FAIL,
				// differing only in which message is shown.
				if (user != null) {
					mApplication.setUser(user);
					result = SIGNUP_SUCCESS;
				} else {
					message = getString(R.string.alert_message_server_error);
				}
			} catch (ApiException e) {
				message = e.getMessage();
			}
			
			return result;
		}
		
		protected void onPostExecute(Integer result) {
			// The isShowing check keeps dismiss from running on a dialog that is already closed.
			if(mDialog.isShowing())
				mDialog.dismiss();
			
			// finish() after starting Connect removes the form from the back stack, so back does
			// not return to it.
			if(result == SIGNUP_SUCCESS) {
				Intent intent = new Intent(Signup.this, Connect.class);
				intent.setAction("com.velvevex.android.photos.ACTION_SIGNUP");
				
				startActivity(intent);
				finish();
			} else {
				alert(message);
			}
		}
	}
}
