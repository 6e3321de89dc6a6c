/*
 * Lets the user choose a nearby place and hands it back to the calling activity as its result.
 * Coordinates come from the launching intent, or from LocationHelper when either extra is missing.
 * Once a location is known, a Foursquare places query runs asynchronously with that location and
 * the search box text, and its results come back through onSuccess or onFailure. Results are
 * copied into mPlaces, which PlaceAdapter renders, with the last place picked (held in a static
 * field) moved to the top. Location and query failures hide the spinner and show a toast.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.location.LocationHelper;
import com.velvevex.android.photos.location.LocationListener;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.foursquare.RetrieveFoursquarePlacesOperation;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.views.BusySpinner;

import java.util.ArrayList;
import java.util.List;

public class PickPlaceActivity extends AbstractActivity implements LocationListener,
        OperationListener<Place>, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {
    private static final String TAG = "PickPlaceActivity";

    /**
     * Intent extras holding the coordinates as doubles; if either one is absent, the device
     * location is looked up instead.
     */
    public static final String EXTRA_LATITUDE = "Latitude";
    public static final String EXTRA_LONGITUDE = "Longitude";
    /**
     * Extra key under which the chosen Place is put in the result intent.
     */
    public static final String PLACE_KEY = "com.velvevex.android.photos.activities.PickPlaceActivity.place";

    private ListView mListView;
    private ArrayAdapter<Place> mAdapter;
    /**
     * Backing list shared with mAdapter; onSuccess clears and refills it in place so the adapter,
     * which holds this same list, shows the new rows.
     */
    private List<Place> mPlaces = new ArrayList<Place>();
    private LocationHelper mLocationHelper;
    /**
     * Stays null until coordinates come from the intent or from onFoundLocation, and
     * retrievePlaces passes it along as it stands.
     */
    private android.location.Location mLocation = null;

    private BusySpinner mProgressBar;
    private EditText mEditText;
    private TextView mTextViewCurrentLocation;

    /**
     * Static, so the last choice outlives this activity instance and is merged into the results of
     * later instances.
     */
    private static Place sLastPickedPlace = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_place_layout);

        mAdapter = new PlaceAdapter(this, mPlaces);

        mListView = (ListView) findViewById(R.id.listViewPlaces);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        mEditText = (EditText) findViewById(R.id.editTextSearchQuery);
        mEditText.setOnEditorActionListener(this);

        mTextViewCurrentLocation = (TextView) findViewById(R.id.textViewLocation);

        mProgressBar = (BusySpinner) findViewById(R.id.progressBar);
        mLocationHelper = new LocationHelper(this, this);

        retrieveLocation();
    }

    /**
     * Called when user clicked on "Search" button.
     */
    public void onClickSearch(final View v) {
        retrievePlaces();
    }

    /**
     * Called when user clicked on the refresh button.
     */
    public void onClickRefresh(final View v) {
        retrieveLocation();
    }

    /**
     * Called when user clicked on "Search" on the keyboard.
     */
    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Only the IME search action is consumed; any other action returns false so the editor's
        // default handling still runs.
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            retrievePlaces();

            handled = true;
        }
        return handled;
    }

    /**
     * Called when a place is selected from the list.
     * Returns with result code OK and pass the selected place.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View v,
            final int position, final long id) {
        // The position indexes mPlaces directly because the adapter is backed by the same list.
        Place place = mPlaces.get(position);

        sLastPickedPlace = place;

        Intent resultIntent = new Intent();
        resultIntent.putExtra(PLACE_KEY, place);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void showLoading() {
        // Every load, including one started from the keyboard's search action, also dismisses the
        // soft keyboard.
        AndroidUtils.hideKeyboard(this, mEditText);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    private void retrieveLocation() {
        showLoading();

        Intent intent = getIntent();

        // NaN is the default so that a missing extra can be told apart from a real 0.0 coordinate.
        double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, Double.NaN);
        double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, Double.NaN);

        if (Double.isNaN(longitude) || Double.isNaN(latitude)) {
            mLocationHelper.startRetrievingLocation();

        } else {
            // A Location is built by hand from the extras; the provider name only labels it, since
            // no fix is requested.
            mLocation = new android.location.Location(LocationManager.GPS_PROVIDER);
            mLocation.setLongitude(longitude);
            mLocation.setLatitude(latitude);

            retrievePlaces();
        }
    }

    /**
     * Retrieve places nearby.
     */
    private void retrievePlaces() {
        showLoading();

        // The query text is read at call time, so each search uses whatever is in the box now; the
        // result arrives in onSuccess or onFailure.
        RetrieveFoursquarePlacesOperation.create(
                mLocation,
                mEditText.getText().toString()).executeAsync(this);
    }

    /**
     * Called when location is found.
     */
    @Override
    public void onFoundLocation(final android.location.Location location) {
        hideLoading();

        // The address label is updated before mLocation is replaced, and retrievePlaces then
        // queries with the new fix and shows the spinner again.
        String address = LocationHelper.getReverseGeocodedAddress(this, location);
        mTextViewCurrentLocation.setText(address);

        mLocation = location;
        retrievePlaces();
    }

    @Override
    public void onUnableToFindLocation(final Exception exception) {
        hideLoading();

        Toast.makeText(this, R.string.places_location_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(final Operation<Place> operation, final List<Place> data) {
        hideLoading();

        // add last place picked to the top of the list
        mergeResultsWithLastPlace(data);

        // fill listview
        mPlaces.clear();
        // Copying into mPlaces rather than swapping the reference keeps the adapter bound to the
        // list it was built with.
        mPlaces.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(final Operation<Place> operation, final Exception exception) {
        hideLoading();

        Toast.makeText(this, R.string.places_loading_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds the last picked place to the list of place.
     * If it is already in, move it to the top.
     */
    private void mergeResultsWithLastPlace(final List<Place> places) {
        // Removing before inserting at index 0 leaves the place in the list once, at the top. For
        // example, results [A, B, C] with last pick B become [B, A, C], and with last pick D they
        // become [D, A, B, C].
        if (sLastPickedPlace != null) {
            places.remove(sLastPickedPlace);
            places.add(0, sLastPickedPlace);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    /** Place adapter */
    private static class PlaceAdapter extends ArrayAdapter<Place> {
        public PlaceAdapter(final Context context, final List<Place> places) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default one.
            super(context, 0, places);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused when the list supplies one; a new row is inflated only when
            // it doesn't.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.pick_place_list_item, null);
            }

            Place place = getItem(position);
            if (place != null) {
                ((TextView)v.findViewById(R.id.textViewName)).setText(
                        place.getName());
                StringBuilder strBuilderDetails = new StringBuilder();
                // The address is optional, so the detail line reads "addr - 85m" when an address
                // is present and just "85m" when it is null.
                if (place.getAddr() != null) {
                    strBuilderDetails.append(place.getAddr());
                    strBuilderDetails.append(" - ");
                }
                strBuilderDetails.append(place.getDistance());
                strBuilderDetails.append("m");
                ((TextView)v.findViewById(R.id.textViewDetail)).setText(
                                strBuilderDetails.toString());
            }
            return v;
        }
    }
}
