/*
 * Lets the logged-in user link or unlink the account from four social networks, one checkbox each.
 * onResume sets each checkbox's text and checked state from the user's stored ids. Checking a box
 * opens ConnectWeb for that network. Unchecking a box asks for confirmation, then uploads a
 * disconnect Change on a worker thread and clears the id if the upload succeeds. The Done button
 * either moves a sign-up flow on to ProfilePhoto and then starts the sync service, or returns
 * RESULT_OK to the caller.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Change;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.services.PhotoSync;

public class Connect extends Activity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Intent action that marks the sign-up flow; it changes what the Done button does.
     */
    public static final String ACTION_SIGNUP = "com.velvevex.android.photos.ACTION_SIGNUP";
    
    /**
     * Network keys passed to Change.disconnectFromSocialNetwork; disconnect also uses them to
     * choose the message and the user field to clear.
     */
    private static final String FACEBOOK_ID = "facebook";
    private static final String TWITTER_ID = "twitter";
    private static final String TUMBLR_ID = "tumblr";
    private static final String FOURSQUARE_ID = "foursquare";
    
    /**
     * Relative Uris given to ConnectWeb as its data, each naming a site key and its display name.
     */
    private static final String CONNECT_WEB_URI_FACEBOOK = "?site=facebook&name=Facebook";
    private static final String CONNECT_WEB_URI_TWITTER = "?site=twitter&name=Twitter";
    private static final String CONNECT_WEB_URI_TUMBLR = "?site=tumblr&name=Tumblr";
    private static final String CONNECT_WEB_URI_FOURSQUARE = "?site=foursquare&name=Foursquare";
    
    /**
     * Request code for ProfilePhoto; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_PROFILE = 2;
    
    private LightboxPhotos mApplication;

    private CheckBox mFacebookCheckBox;
    private CheckBox mTwitterCheckBox;
    private CheckBox mTumblrCheckBox;
    private CheckBox mFoursquareCheckBox;

    private Button mDoneButton;
 
    /**
     * A new dialog is created for each confirmed disconnect; onPause cancels it if it is showing.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Logged-in user read in onResume; if it is null, the checkboxes keep the labels and states
     * set in onCreate. disconnect reads and updates this object.
     */
    private User mUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_layout);

        mApplication = (LightboxPhotos) getApplication();
              
        mFacebookCheckBox = (CheckBox) findViewById(R.id.btn_facebook);
        // Initial labels; onResume replaces them once a user is logged in.
        mFacebookCheckBox.setText(R.string.connect_to_facebook);
        
        mTwitterCheckBox = (CheckBox) findViewById(R.id.btn_twitter);
        mTwitterCheckBox.setText(R.string.connect_to_twitter);
        
        mTumblrCheckBox = (CheckBox) findViewById(R.id.btn_tumblr);
        mTumblrCheckBox.setText(R.string.connect_to_tumblr);
        
        mFoursquareCheckBox = (CheckBox) findViewById(R.id.btn_foursquare);
        mFoursquareCheckBox.setText(R.string.connect_to_foursquare);
        
        mDoneButton = (Button) findViewById(R.id.btn_done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	String action = getIntent().getAction();
            	
                // A null action, or any action other than sign-up, takes the else branch.
                if (action != null && action.equals(ACTION_SIGNUP)) {
                	// advance to profile photo capture
            		Intent profile = new Intent(Connect.this, ProfilePhoto.class);
            		// The sign-up flow waits for ProfilePhoto's result before this screen
            		// finishes.
            		startActivityForResult(profile, REQUEST_CODE_PROFILE);
                } else {
                    // done, let the parent handle navigation
                    setResult(RESULT_OK);
                    finish();                    
                }
            }
        });
      
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code from ProfilePhoto, including a cancel, starts the sync and closes this
        // screen.
        if(requestCode == REQUEST_CODE_PROFILE) 
        {
        	// (re)start sync service
            startSync(6);

            finish();
        } else {
       		super.onActivityResult(requestCode, resultCode, data);
       	}
    }
    
    /**
     * Starts PhotoSync with the given integer under the "mode" extra; if the service is already
     * running, it receives the new intent.
     */
    private void startSync(int mode) {
    	// start a new service to communicate with APIs
    	Intent intent = new Intent(this, PhotoSync.class);
    	intent.putExtra("mode", mode);
    	startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // dismiss progress dialog, if showing
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            // Cancels the disconnect progress dialog so it does not stay up while the activity is
            // paused.
            mProgressDialog.cancel();
        }        
    }

    @Override
    public void onResume() {
        super.onResume();
                
        mUser = mApplication.getLoggedInUser();
        if(mUser != null)
        {
        	// make sure to temporarily turn the listeners off
	        mFacebookCheckBox.setOnCheckedChangeListener(null);
	        mTwitterCheckBox.setOnCheckedChangeListener(null);
	        mTumblrCheckBox.setOnCheckedChangeListener(null);
	        mFoursquareCheckBox.setOnCheckedChangeListener(null);  
            
	        // Without the listeners removed above, the setChecked calls here would fire
	        // onCheckedChanged and start a connect or disconnect for the state just read. A
	        // non-empty id counts as connected.
	        if(mUser.facebookId.length() > 0) {
	        	mFacebookCheckBox.setText(R.string.connected_to_facebook);
	            mFacebookCheckBox.setChecked(true);
	        } else {
	        	mFacebookCheckBox.setText(R.string.connect_to_facebook);
	            mFacebookCheckBox.setChecked(false);
	        }
	        
	        if(mUser.twitterId.length() > 0) {
	        	mTwitterCheckBox.setText(R.string.connected_to_twitter);
	            mTwitterCheckBox.setChecked(true);
	        } else {
	            mTwitterCheckBox.setText(R.string.connect_to_twitter);
	            mTwitterCheckBox.setChecked(false);
	        }
	        
	        if(mUser.tumblrId.length() > 0) {
	         	mTumblrCheckBox.setText(R.string.connected_to_tumblr);
	         	mTumblrCheckBox.setChecked(true);
	        } else {
	            mTumblrCheckBox.setText(R.string.connect_to_tumblr);
	            mTumblrCheckBox.setChecked(false);
	        }
	        
	        if(mUser.foursquareId.length() > 0) {
	        	mFoursquareCheckBox.setText(R.string.connected_to_foursquare);
	        	mFoursquareCheckBox.setChecked(true);
	        } else {
	            mFoursquareCheckBox.setText(R.string.connect_to_foursquare);
	            mFoursquareCheckBox.setChecked(false);
	        }  
	        
	        // (re)enable listeners
	        mFacebookCheckBox.setOnCheckedChangeListener(this);
	        mTwitterCheckBox.setOnCheckedChangeListener(this);
	        mTumblrCheckBox.setOnCheckedChangeListener(this);
	        mFoursquareCheckBox.setOnCheckedChangeListener(this);  	        
        }
    }

    /**
     * Routes by view id: a checked box opens ConnectWeb with that network's Uri, and an unchecked
     * box goes to disconnect. Only user taps reach this method, because each setChecked call in
     * this class runs with the listener detached.
     */
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
    	
    	int id = buttonView.getId();
    	
    	if(id == mFacebookCheckBox.getId()) {
            if(isChecked) {
    			Intent intent = new Intent(this, ConnectWeb.class);
    			intent.setData(Uri.parse(CONNECT_WEB_URI_FACEBOOK));
    	        // ConnectWeb is started without a result; the checkbox is next refreshed from the
    	        // user in onResume.
    	        startActivity(intent);
            } else {
            	disconnect(FACEBOOK_ID, mFacebookCheckBox);
            }
    	} else if(id == mTwitterCheckBox.getId()) {
    		if(isChecked) {            	
    			Intent intent = new Intent(this, ConnectWeb.class);
    			intent.setData(Uri.parse(CONNECT_WEB_URI_TWITTER));
    	        startActivity(intent);
    		} else {
    			disconnect(TWITTER_ID, mTwitterCheckBox);
    		}
    	} else if(id == mTumblrCheckBox.getId()) {
    		if(isChecked) {            	
    			Intent intent = new Intent(this, ConnectWeb.class);
    		    intent.setData(Uri.parse(CONNECT_WEB_URI_TUMBLR));
    		    startActivity(intent);
    		} else {
    			disconnect(TUMBLR_ID, mTumblrCheckBox);
    		}
    	} else if(id == mFoursquareCheckBox.getId()) {
    		if(isChecked) {        	
                Intent intent = new Intent(this, ConnectWeb.class);
    			intent.setData(Uri.parse(CONNECT_WEB_URI_FOURSQUARE));
    	        startActivity(intent);
    		} else {
    			disconnect(FOURSQUARE_ID, mFoursquareCheckBox);
    		}
    	}
    }
    
    /**
     * Confirms the unlink, and the checkbox is already unchecked when this runs. Yes uploads the
     * change; No puts the box back to checked.
     */
    private final void disconnect(final String targetId, final CheckBox checkbox) {
    	
    	AlertDialog.Builder disconnectDialog = new AlertDialog.Builder(this);
    	if(targetId.equals(FACEBOOK_ID)) {
    		// The resource string is a format pattern that takes the network's display name as its
    		// argument.
    		String text = String.format(getResources().getString(R.string.alert_dialog_disconnect), "Facebook");
    		disconnectDialog.setMessage(text);
    	} else if(targetId.equals(TWITTER_ID)) {
    		String text = String.format(getResources().getString(R.string.alert_dialog_disconnect), "Twitter");
    		disconnectDialog.setMessage(text);
    	} else if(targetId.equals(TUMBLR_ID)) {
    		String text = String.format(getResources().getString(R.string.alert_dialog_disconnect), "Tumblr");
    		disconnectDialog.setMessage(text);
    	} else if(targetId.equals(FOURSQUARE_ID)) {
    		String text = String.format(getResources().getString(R.string.alert_dialog_disconnect), "Foursquare");
    		disconnectDialog.setMessage(text);
    	}
    	
    	disconnectDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

    		public void onClick(final DialogInterface dialog, int which) {
    			dialog.dismiss();
	
    			// The dialog is shown only while the activity is not finishing, because a dialog
    			// needs a live window.
    			mProgressDialog = new ProgressDialog(Connect.this);
    			mProgressDialog.setMessage(getString(R.string.dialog_disconnect));
    			if(!isFinishing()) {
    				mProgressDialog.show();
    			}
    			
    			Thread thread = new Thread(new Runnable() {
    	    		public void run() {
    	    			// The upload runs on a plain thread, and apiUploadChange reports whether
    	    			// it succeeded.
    	    			Change change = Change.disconnectFromSocialNetwork(mUser.username, targetId);    				
    	    			boolean success = Change.apiUploadChange(mApplication, change);
    	    			// On failure nothing changes: the box stays unchecked while the id is
    	    			// kept, until onResume sets the box from the user again.
    	    			if (success) {
    	    				// Posting runs the UI and user updates on the checkbox's thread.
    	    				// Clearing the id and calling setUser store the unlinked state. The
    	    				// box is unchecked with its listener detached, so no second disconnect
    	    				// starts.
    	    				checkbox.post(new Runnable() {
    	    					public void run() {             	
    	    						if (targetId.equals(FACEBOOK_ID)) {
    	    							mUser.facebookId = "";
    	    							checkbox.setText(R.string.connect_to_facebook);
    	    						} else if (targetId.equals(TWITTER_ID)) {
    	    							mUser.twitterId = "";
    	    							checkbox.setText(R.string.connect_to_twitter);
    	    						} else if (targetId.equals(TUMBLR_ID)) {
    	    							mUser.tumblrId = "";
    	    							checkbox.setText(R.string.connect_to_tumblr);
    	    						} else if (targetId.equals(FOURSQUARE_ID)) {
    	    							mUser.foursquareId = "";
    	    							checkbox.setText(R.string.connect_to_foursquare);
    	    						}                    			
    	    						mApplication.setUser(mUser);
    	    						checkbox.setOnCheckedChangeListener(null);
    	    						checkbox.setChecked(false);
    	    						checkbox.setOnCheckedChangeListener(Connect.this);    	        	
    	    					}
    	    				});
    					} 
    	    			mProgressDialog.dismiss();
    	    		}  
    			});
    			thread.start();  
    		}
    	});
    	
    	disconnectDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {   	
    		public void onClick(DialogInterface dialog, int which) {
    			// catch user cancel
    			checkbox.setOnCheckedChangeListener(null);
    			// Re-checking with the listener detached keeps onCheckedChanged from opening
    			// ConnectWeb.
    			checkbox.setChecked(true);
    			checkbox.setOnCheckedChangeListener(Connect.this);
    			dialog.dismiss();   		
    		}
    	});

    	// The dialog is skipped while finishing, so no dialog is attached to a closing activity.
    	if(!isFinishing()) {
    		disconnectDialog.show();
    	}
    }
    
}
