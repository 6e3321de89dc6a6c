/*
 * Login screen that prefills the stored user's name and sends the credentials through an AsyncTask
 * when the button or the keyboard's Go action is used. The task calls the login API with a device
 * id and stores the returned user. On success it starts the PhotoSync service and ends the
 * activity with RESULT_OK; otherwise it shows the failure message in an alert. A running task is
 * handed across configuration changes and re-pointed at the new instance. Settings and debug menu
 * entries appear only when developer features are enabled.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.ApiException;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.services.PhotoSync;

public class Login extends Activity {

    private static final int MENU_SETTINGS = Menu.FIRST;
    private static final int MENU_DEBUG    = Menu.FIRST + 1;

    private LightboxPhotos mApplication;
    
    private ProgressDialog mDialog;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private Button mLoginButton;
    private TextView mForgotTextView;
    private LoginTask mLoginTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);

        mApplication = (LightboxPhotos) getApplication();
        // Stays empty when no user is stored.
        String username = "";
        User user = mApplication.getLoggedInUser();
        if (user != null) {
            username = user.username;
        }

        mDialog = new ProgressDialog(this);
        // A login still running from before a configuration change reports to this instance.
        mLoginTask = (LoginTask) getLastNonConfigurationInstance();
        if (mLoginTask != null) {
            // The carried-over task now reports to this instance, and the dialog is shown again
            // because this instance has its own.
            mLoginTask.mActivity = this;
            mDialog.setMessage(getString(R.string.dialog_title_logging_in));
            mDialog.show();
        }
        
        mUsernameEdit = (EditText) findViewById(R.id.edt_txt_username);
        mUsernameEdit.setText(username);

        mPasswordEdit = (EditText) findViewById(R.id.edt_txt_password);
        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// Only Go submits; other actions return false and keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					submitLogin();
					handled = true;
				}

				return handled;
		    }
		});

        mLoginButton = (Button) findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });


        mForgotTextView = (TextView) findViewById(R.id.text_forgot);
        mForgotTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.photoapp.example/password_reset"));
				startActivity(i);
			}
		});

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only an unfinished task is carried over; a finished or absent one yields null, so the
        // new instance shows no dialog.
        if (mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            return mLoginTask;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog before the window it belongs to goes away.
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Both entries depend on the same flag; with it off the menu has no items of its own.
        if (LightboxPhotos.ENABLE_DEV_FEATURES) {
            MenuItem settings = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
            settings.setIcon(R.drawable.ic_menu_preferences);
            settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startActivity(new Intent(Login.this, Settings.class));
                    return true;
                }
            });
        }
        
        if (LightboxPhotos.ENABLE_DEV_FEATURES) {
            MenuItem debug = menu.add(Menu.NONE, MENU_DEBUG, Menu.NONE, R.string.debug);
            debug.setIcon(R.drawable.ic_menu_debug);
            debug.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    startActivity(new Intent(Login.this, Debug.class));
                    return true;
                }
            });
        }

        return true;
    }

    private void startSync() {
        Intent intent = new Intent(this, PhotoSync.class);
        intent.putExtra("mode", 6);
        startService(intent);

        // Reports success to the caller after starting the sync service.
        setResult(Activity.RESULT_OK);
        finish();
    }
    
	private void submitLogin() {
		String username = mUsernameEdit.getText().toString();
		String password = mPasswordEdit.getText().toString();
		
		// Submitting with either field empty does nothing and shows nothing.
		if (username.length() > 0 && password.length() > 0) {
			// A new task each time, since an AsyncTask instance can be executed only once.
			mLoginTask = new LoginTask();
			mLoginTask.execute(username, password);
		}
        
	}
	
    /**
     * Asynctask for logging in.
     *
     */
    private class LoginTask extends AsyncTask<String, Integer, Integer> {
        private static final int LOGIN_SUCCESS = 0;
        private static final int LOGIN_FAIL    = 1;

        /**
         * Set only on failure, from the server-error string or the exception's message.
         */
        private String message = "";
        /**
         * Starts as the creating instance; onCreate replaces it after a configuration change.
         */
        private Login mActivity = Login.this;

        @Override
        protected void onPreExecute() {
            mDialog.setMessage(getString(R.string.dialog_title_logging_in));
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(String... args) {

            String username = args[0];
            String password = args[1];

            Integer result = LOGIN_SUCCESS;

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // The platform device id, prefixed with "android:", is sent with the credentials.
            String deviceID = "android:" + telephonyManager.getDeviceId();

            try {
                User user = User.apiLogin(mApplication, deviceID, username, password);
                // A null user without an exception counts as a server error.
                if (user != null) {
                    Log.d("LightboxPhotos", "Login user.username=" + user.username);
                    mApplication.setUser(user);
                } else {
                    message = getString(R.string.alert_message_server_error);
                    result = LOGIN_FAIL;
                }
            } catch (ApiException e) {
                message = e.getMessage();
                result = LOGIN_FAIL;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Uses mActivity's dialog so that after a rotation the current instance's dialog is
            // closed, not the old one's.
            if (mActivity.mDialog.isShowing()) {
                mActivity.mDialog.dismiss();
            }

            if (result == LOGIN_SUCCESS) {
                mActivity.startSync();
            } else {
                mActivity.alert(message);
            }
        }
    }

    
    //TODO: move out to shared library file 
    private void alert(String message) {
        // Not cancelable, so only OK closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
