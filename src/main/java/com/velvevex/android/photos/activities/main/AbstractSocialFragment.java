package com.velvevex.android.photos.activities.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.cache.ApiCache;
import com.velvevex.android.photos.model.SocialPhoto;
import com.velvevex.android.photos.model.credentials.SocialNetwork;

/**
 * Base grid fragment for the social photos list, with a connect view shown
 * when the social network is not connected.
 */
public abstract class AbstractSocialFragment
    extends AbstractGridFragment<SocialPhoto> {
    private static final String TAG = "AbstractSocialFragment";

    /**
     * The button shown only when no account is connected.
     */
    protected Button mConnectButton;

    /**
     * The connect view shown only when the users isnt connected to his accounts
     */
    protected View mConnectView;

    /**
     * Description title.
     */
    protected TextView mTitleTextView;

    /**
     * Description text.
     */
    protected TextView mDescriptionTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the refresh menu item to reach onOptionsItemSelected().
        setHasOptionsMenu(true);
    }  

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean consumed;
        if (item.getItemId() == R.id.refresh) {
            // Clears the list, then the whole API cache, before reloading, so the reload cannot be
            // answered from entries cached before the refresh.
            clearList();
            ApiCache.getInstance().clear();
            load();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Enrich the view with some other controls for the connecting part.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup parentView =
            (ViewGroup) super.onCreateView(inflater, container,
                    savedInstanceState);
        // Inflating with parentView as root attaches the connect layout to it and returns
        // parentView. Lookups below therefore search the whole hierarchy, and the grid's views
        // stay included.
        View v = inflater.inflate(R.layout.not_connected_tab, parentView);
        mConnectView = v.findViewById(R.id.connect);

        View bottomPanel = v.findViewById(R.id.tabBtnBar);
        mConnectButton = (Button)bottomPanel.findViewById(R.id.btnRight);
        mTitleTextView = (TextView)v.findViewById(R.id.tabHeaderTextView);
        mDescriptionTextView = (TextView)v.findViewById(R.id.tabDescriptionTextView);

        return v;
    }

    /**
     * Does nothing, so no more photos are loaded on scroll.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    /**
     * Hide the connect view and show the gridView.
     */
    protected void showConnectedScreen() {
        getGridView().setVisibility(View.VISIBLE);
        mConnectView.setVisibility(View.GONE);
    }

    /**
     * Show the connect view and hide the gridView.
     */
    protected void showNotConnectedScreen() {
        getGridView().setVisibility(View.GONE);
        mConnectView.setVisibility(View.VISIBLE);
        // No photo load will finish on this screen, so any spinner is hidden here.
        hideLoading();
    }

    /**
     * Initialize the UI of the tab.
     *  
     * @param network The social network.
     */
    protected void initializeTabForSocialNetwork(SocialNetwork network) {
        String snName = network.getName();

        mTitleTextView.setText(getString(R.string.tab_socialnetwork_title, snName));
        // The network name fills two placeholders in the description string.
        mDescriptionTextView.setText(getString(R.string.tab_socialnetwork_description, snName, snName));
        // The connect button reuses the title string.
        mConnectButton.setText(getString(R.string.tab_socialnetwork_title, snName));
    }
}
