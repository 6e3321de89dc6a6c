/*
 * Inflates the collage layout and makes this fragment the item-click and scroll listener of a
 * CollageView. It then fills the view through a CollageAdapter built from the base class's photo
 * list and the display width. The same adapter instance goes both to the base class and to the
 * view, so both work on one object. The bottom-loading hooks are left empty, so no bottom loading
 * indicator appears in the collage.
 */
package com.velvevex.android.photos.activities.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.adapters.CollageAdapter;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.utils.ResUtils;
import com.velvevex.android.photos.views.collageview.CollageView;

/**
 * Fragment that shows the photo list as a collage.
 * 
 */
abstract public class AbstractCollageFragment<TPhoto extends AbstractPhoto> extends
        AbstractPhotoListFragment<TPhoto> {

    private static final String TAG = "AbstractCollageFragment";

    /**
     * The collage view showing the photos.
     */
    private CollageView mPhotoListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // setup main view
        View v = inflater.inflate(R.layout.wall_photos_collage_layout, container, false);

        // Runs the base view setup on the inflated root before the collage view is looked up and
        // wired.
        initBaseViews(v);

        mPhotoListView = (CollageView) v.findViewById(R.id.listViewPhotos);
        mPhotoListView.setOnItemClickListener(this);
        mPhotoListView.setOnScrollListener(this);

        // Needs mPhotoListView already assigned, so it has to come after the lookup above.
        setupList();

        // return prepared view
        return v;
    }

    /**
     * Initialize the list and adapter for the {@link CollageView}.
     */
    private void setupList() {

        // The full display width in pixels is used as the collage width, not the width of the view
        // itself.
        int width = ResUtils.getDefaultDisplayMetrics(getActivity()).widthPixels;
        CollageAdapter adapter = new CollageAdapter(getActivity(), getPhotoList(), width);
        setAdapter(adapter);
        mPhotoListView.setAdapter(adapter);
    }

    @Override
    protected void showBottomLoading() {
    }

    @Override
    protected void hideBottomLoading() {
    }

}
