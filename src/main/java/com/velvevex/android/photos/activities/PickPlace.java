/*
 * Lets the user choose from a list of nearby places held by the application object, refreshed
 * either by a text search or by a new location fix. Both paths show a progress dialog and run the
 * update on a background thread through mApplication. They then post back to the UI thread via
 * mHandler, reload mLocationText and the list from mApplication, and dismiss the dialog. A static
 * ACTIVE_INSTANCE, set in onCreate and cleared in onDestroy, lets those posted callbacks skip
 * their work once the activity is gone. When the launching Uri carries return_selected_place=true,
 * tapping a place finishes with RESULT_OK and the place's Uri as the result data.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Place;
import com.velvevex.android.photos.beta.util.MyLocation;

import java.util.ArrayList;

public class PickPlace extends Activity {

    /**
     * Managed dialog ids: DIALOG_SEARCH is used for a location refresh and DIALOG_SEARCH_QUERY for
     * a text search; onPrepareDialog sets their messages.
     */
    private static final int DIALOG_SEARCH = 0;
    private static final int DIALOG_SEARCH_QUERY = 1;
    
    /**
     * Static reference to the live activity; background callbacks check it for null so they do not
     * refresh or dismiss dialogs on a destroyed screen.
     */
    private static PickPlace ACTIVE_INSTANCE = null;
    
    private LightboxPhotos mApplication;
    private EditText mSearchQuery;
    private ImageButton mSearchButton;
    private ImageButton mUpdateLocButton;
    private TextView mLocationText;
    private ListView mPlaceList;
    
    /**
     * Replaced by mApplication.getNearbyPlaces() on each refresh; both the adapter and the click
     * handler read it directly.
     */
    private ArrayList<Place> mNearbyPlaces = null;
    /**
     * Held in a field so that both the background thread and the "Searching for: " dialog message
     * use the query captured when the search started.
     */
    private String mCurrentSearchQuery;
    /**
     * Defaults to false and stays false when the launching intent has no data Uri or no such
     * parameter.
     */
    private boolean mReturnSelectedPlace;
    
    private Handler mHandler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ACTIVE_INSTANCE = this;
        setContentView(R.layout.pick_place_layout);
        mApplication = (LightboxPhotos) getApplication();

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A null Uri throws here and is caught below, leaving the flag false; parseBoolean returns
        // true only for "true" in any case, so a null or any other value gives false.
        try {
            mReturnSelectedPlace = Boolean.parseBoolean(uri.getQueryParameter(
                "return_selected_place"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        mPlaceList = (ListView) findViewById(R.id.list_places);
        mPlaceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Place place = mNearbyPlaces.get(position);
                // if the parent activity requested that we return the selected
                // place then pass it in the result Intent
                if (mReturnSelectedPlace) {
                    Intent resultIntent = new Intent();
                    resultIntent.setData(place.toUri());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        mSearchQuery = (EditText) findViewById(R.id.edt_txt_search_query);
        mSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean consumed = false;
                // if the action is the search action, perform the search
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    consumed = true;
                }
                return consumed;
            }
        });
        
        mSearchButton = (ImageButton) findViewById(R.id.btn_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        
        mUpdateLocButton = (ImageButton) findViewById(R.id.btn_update_location);
        mUpdateLocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Clearing the query keeps the box in step with the location update, which reloads
                // places with an empty query.
                mSearchQuery.setText("");
                requestLocationUpdate();
            }
        });
        
        mLocationText = (TextView) findViewById(R.id.txt_location);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each resume so the location text and the list match what mApplication
        // currently holds.
        refreshResults();
    }
    
    private void hideKeyboard() {
        InputMethodManager imm = 
            (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
    }
    
    private void refreshResults() {
        // refresh the location text and the place list
        mLocationText.setText(mApplication.locStr);
        updatePlaceList();
    }
    
    private void search() {
        hideKeyboard();
        // Captured before the dialog is shown, because onPrepareDialog reads it to build the
        // message.
        mCurrentSearchQuery = mSearchQuery.getText().toString();
        showDialog(DIALOG_SEARCH_QUERY);
        Thread t = new Thread(new Runnable() {
            public void run() {
                mApplication.updatePlaces(mCurrentSearchQuery);
                mHandler.post(new Runnable() {
                    public void run() {
                        // If the activity was destroyed while updatePlaces ran, the result is
                        // dropped and the dialog is left alone.
                        if (ACTIVE_INSTANCE == null) {
                            return;
                        }
                        refreshResults();
                        ACTIVE_INSTANCE.dismissDialog(DIALOG_SEARCH_QUERY);
                    }
                });
            }
        });
        t.start();
    }
    
    private void requestLocationUpdate() {
        showDialog(DIALOG_SEARCH);
        // The location arrives asynchronously through gotLocation; the dialog stays up until the
        // posted runnable dismisses it.
        MyLocation myLoc = new MyLocation(this);
        myLoc.requestCurrentLocation(new MyLocation.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Stores the new location first, then reloads places with an empty query,
                        // so the list is built from the new fix.
                        mApplication.updateWithNewLocation(location);
                        mApplication.updatePlaces("");
                        mHandler.post(new Runnable() {
                            public void run() {
                                if (ACTIVE_INSTANCE == null) {
                                    return;
                                }
                                refreshResults();
                                ACTIVE_INSTANCE.dismissDialog(DIALOG_SEARCH);
                            }
                        });
                    }
                });
                t.start();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ACTIVE_INSTANCE = null;
    }

    /**
     * Reads mNearbyPlaces directly; updatePlaceList builds a new adapter on each refresh rather
     * than changing an existing one.
     */
    private class PlaceAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        
        public PlaceAdapter() {
            mInflater = LayoutInflater.from(PickPlace.this);
        }
        
        @Override
        public int getCount() {
            return mNearbyPlaces.size();
        }
        
        @Override
        public Object getItem(int position) {
            return mNearbyPlaces.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // List positions also serve as item ids.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row view when one is given and inflates a new row only otherwise.
            if (v == null) {
                v = mInflater.inflate(R.layout.pick_place_list_item, null);
            }
            Place place = mNearbyPlaces.get(position);
            if (place != null) {
                TextView name = (TextView) v.findViewById(R.id.txt_place_name);
                TextView detail = (TextView) v.findViewById(R.id.txt_place_detail);
                
                if ((name != null)) {
                    name.setText(place.name);
                }
                if ((detail != null)) {
                    String details = "";
                    // The address prefix is added only when addr is not empty: addr "1 Main St"
                    // with distance 120 gives "1 Main St - 120m", and an empty addr gives "120m".
                    if (!"".equals(place.addr)) {
                        details = place.addr + " - ";
                    }
                    details += place.distance + "m";
                    detail.setText(details);
                }
            }
            return v;
        }
        
    }

    private void updatePlaceList() {
        mNearbyPlaces = mApplication.getNearbyPlaces();
        PlaceAdapter pla = new PlaceAdapter();
        // Goes through ACTIVE_INSTANCE; the posted callbacks call this only after checking that it
        // is not null.
        ACTIVE_INSTANCE.mPlaceList.setAdapter(pla);
        pla.notifyDataSetChanged();
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        // Both ids get a plain ProgressDialog, because onCreateDialog runs once per id; the
        // message differs and is set in onPrepareDialog each time the dialog is shown.
        switch(id) {
        case DIALOG_SEARCH:
            dialog = new ProgressDialog(this);
            break;
        case DIALOG_SEARCH_QUERY:
            dialog = new ProgressDialog(this);
            break;
        default:
            // Any other id falls back to the platform's default dialog handling.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        if (id == DIALOG_SEARCH) {
            ((ProgressDialog) dialog).setMessage("Searching...");
        } else if (id == DIALOG_SEARCH_QUERY) {
            String message = "Searching for: " + mCurrentSearchQuery;
            ((ProgressDialog) dialog).setMessage(message);
        }
    }
    
}
