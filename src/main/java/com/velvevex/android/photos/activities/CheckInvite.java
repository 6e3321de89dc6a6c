/*
 * Lets a user enter an invite code, checks it with the server off the UI thread, and hands a valid
 * code back to the calling activity. The submit button starts a CheckInviteTask, which shows the
 * shared progress dialog and calls User.apiCheckInvite in the background. On success the task
 * returns the code as result data and finishes the activity; on failure it shows an alert and the
 * screen stays open. A second button opens the invite request page in a browser.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.ApiException;
import com.velvevex.android.photos.beta.model.User;

public class CheckInvite extends Activity {
	
	private LightboxPhotos app;
	
	/**
	 * Created once in onCreate and reused by every CheckInviteTask, which shows it before the
	 * check and dismisses it afterwards.
	 */
	private ProgressDialog dialog;
	
	private EditText inviteCodeEdit;
	private Button submitButton;
	private Button requestButton;
	
	private static final String INVITE_URL = "http://www.photoshare.example/beta";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.check_invite_layout);
		app = (LightboxPhotos) getApplication();
        
        dialog = new ProgressDialog(this);
        
        inviteCodeEdit = (EditText) findViewById(R.id.inviteCodeEdit);
        
        submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
            	String inviteCode = inviteCodeEdit.getText().toString();
            	// An empty field starts no task and shows no message.
            	if(inviteCode.length() > 0 ) {
            		// Each tap with text starts a new task, so the network call never runs on the
            		// UI thread.
            		new CheckInviteTask().execute(inviteCode);
            	}
            }
        });
        
        requestButton = (Button) findViewById(R.id.requestButton);
        requestButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(INVITE_URL));
    			startActivity(intent); 
            }
        });
        
      
	}
	
	
    /**
     * setCancelable(false) means only the OK button closes this alert, and the activity stays open
     * behind it.
     */
    private void alert(String message) {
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
	
	
	/* AsyncTasks */
    private class CheckInviteTask extends AsyncTask<String, Integer, Integer> {
        
    	private static final int INVITE_SUCCESS = 0;
    	private static final int INVITE_FAIL = 1;
    	
    	/**
    	 * inviteCode keeps the code for onPostExecute to return; message is set only when the API
    	 * call throws, and it is the text the failure alert shows.
    	 */
    	private String inviteCode = "";
    	private String message = "";
    	
		protected void onPreExecute() {        	
			dialog.setMessage(getString(R.string.dialog_message_checking_code));
			dialog.show();
		}
    	
		/**
		 * Runs on a background thread; both branches and the catch assign result, so it is always
		 * INVITE_SUCCESS or INVITE_FAIL.
		 */
		protected Integer doInBackground(final String... params) {
			
            Integer result = null;
            
    		inviteCode = params[0];
    		
        	try {
    			if(User.apiCheckInvite(app, inviteCode)) {
    				result = INVITE_SUCCESS;
    			} else {
        			result = INVITE_FAIL;
    			}
        	} catch(ApiException e) {
        		message = e.getMessage();
        		result = INVITE_FAIL;
        	}
        	
        	return result;
        	
    	}

		protected void onPostExecute(Integer result) {
			
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			switch(result) {
			case INVITE_SUCCESS:
				// return the invite query param value to the caller
				Intent intent = new Intent();
				// The result is a bare query string with the code percent-encoded; for the code
				// "ab c" it becomes "?invite_code=ab%20c".
				intent.setData(Uri.parse("?invite_code=" + Uri.encode(inviteCode)));
				setResult(RESULT_OK, intent);	
				finish();
				break;
			case INVITE_FAIL:
				// display alert, stay here
				alert(message);
				break;
			default:
				break;
			}
		}
    }
    
    
}
