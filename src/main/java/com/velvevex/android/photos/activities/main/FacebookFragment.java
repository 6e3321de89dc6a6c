/*
 * Shows the Facebook feed tab on top of AbstractSocialFragment, hiding its top panel, connect view
 * and grid header buttons. On each resume it shows the connected or not-connected screen according
 * to CurrentUser's Facebook state. getPhotoOperation yields a feed operation only while connected,
 * and null otherwise. An ApiException with code 412 clears the stored Facebook credentials and
 * returns to the not-connected screen.
 */
package com.velvevex.android.photos.activities.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.adapters.PhotoGridAdapter;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.SocialPhoto;
import com.velvevex.android.photos.model.credentials.CredentialsManager;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.lightbox.RetrieveSocialFeedOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.RemoteImageView;
import com.velvevex.android.photos.webservices.responses.ApiException;

public class FacebookFragment extends AbstractSocialFragment
implements View.OnClickListener {
	private static final String TAG = "FacebookFragment";
	
	private View mGridHeaderButtons;

	/**
	 * Takes no arguments; it returns a new instance with an empty argument bundle.
	 */
	public static FacebookFragment newInstance() {
		FacebookFragment fragment = new FacebookFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// Runs after super.onCreateView, since it sets up mConnectButton and the other views the
		// superclass provides.
		initializeTabForSocialNetwork(SocialNetwork.FACEBOOK);
		mConnectButton.setOnClickListener(this);
		getTopPanel().setVisibility(View.GONE);
		mConnectView.setVisibility(View.GONE);
		
		mGridHeaderButtons = v.findViewById(R.id.gridHeaderButtons);
		mGridHeaderButtons.setVisibility(View.GONE);
		
		return v;
	}

	@Override
	public void onResume() {
		DebugLog.d(TAG, "onResume");

		// The screen is chosen before super.onResume() runs.
		if (CurrentUser.isConnectedTo(SocialNetwork.FACEBOOK)) {
			showConnectedScreen();
		}
		else {
			showNotConnectedScreen();
		}

		super.onResume();
	}
	
	@Override
	public void displayError(Exception e) {
		// Only code 412 from the API resets the connection; every other error goes to the
		// superclass display.
		if (e instanceof ApiException && ((ApiException)e).getCode() == 412) {
			CredentialsManager.clearSharedPreferences(SocialNetwork.FACEBOOK);
			showNotConnectedScreen();
		}
		else {
			super.displayError(e);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PhotoGridAdapter adapter = (PhotoGridAdapter)parent.getAdapter();
		
		// The bottom progress row has no photo behind it, so clicks on it are ignored; for other
		// rows the position indexes getPhotoList() directly.
		if (!adapter.isBottomProgress(position)) {
    		Intent intent = IntentUtils.buildFacebookPhotoFlipperIntent(getActivity(), getPhotoList().get(position).getId());
    		((RemoteImageView.RemoteImageViewHolder)view.getTag()).clearTouchState();
    		startActivity(intent);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The superclass handles its own buttons first; btnRight then asks MainActivity for feed
		// permissions, and does nothing under any other host activity.
		super.onClick(v);

		if (v.getId() == R.id.btnRight) {
			FragmentActivity parent = getActivity();
			if (parent instanceof MainActivity) {
				((MainActivity)parent).askFeedPermissions();
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.refresh);
		Operation<SocialPhoto> operation = getPhotoOperation(null);

		// When not connected the operation is null, and the refresh item keeps its current enabled
		// state.
		if (item != null && operation != null) {
			item.setEnabled(!operation.isRunning());
		}
	}

	@Override
	public Operation<SocialPhoto> getPhotoOperation(AbstractPhoto startPhoto) {
		return CurrentUser.isConnectedTo(SocialNetwork.FACEBOOK) ? 
				RetrieveSocialFeedOperation.create(CurrentUser.getFacebook()) : null;
	}
}
