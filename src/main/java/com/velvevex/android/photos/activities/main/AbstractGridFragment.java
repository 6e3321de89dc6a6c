/*
 * Inflates a grid layout and makes this fragment the click, long-click and scroll listener of a
 * ResizableGridView. It sets the grid's column count from the display width and binds a
 * PhotoGridAdapter over the base class's photo list. One adapter instance is registered both with
 * the base class and with the grid. When the base class asks to show or hide bottom loading, the
 * request is passed to that adapter, which is read back from the grid.
 */
package com.velvevex.android.photos.activities.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.adapters.PhotoGridAdapter;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.views.ResizableGridView;

/**
 * Fragment that shows the photo list as a grid of photo thumbnails.
 * 
 */
abstract public class AbstractGridFragment<TPhoto extends AbstractPhoto> extends
        AbstractPhotoListFragment<TPhoto> {

    private static final String TAG = "AbstractGridFragment";

    private ResizableGridView mGridView;
    /**
     * Promo footer view, hidden when the view is created.
     */
    protected View mPromoFooter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // setup main view
        View v = inflater.inflate(R.layout.grid, container, false);

        initBaseViews(v);

        mGridView = (ResizableGridView) v.findViewById(R.id.grid);
        mGridView.setOnItemClickListener(this);
        // The fragment itself is passed as every listener, so it must implement each of these
        // listener interfaces.
        mGridView.setOnItemLongClickListener(this);
        mGridView.setOnScrollListener(this);

        // calculate numColumns
        mGridView.calculateNumColumns(getActivity().getWindowManager().getDefaultDisplay()
                .getWidth());

        // initialize adapter
        ArrayAdapter<AbstractPhoto> adapter = new PhotoGridAdapter(getActivity(), getPhotoList());
        setAdapter(adapter);
        mGridView.setAdapter(adapter);

        // The footer starts hidden each time the view is created, and subclasses can reach it
        // through this protected field to show it.
        mPromoFooter = v.findViewById(R.id.promoFooter);
        mPromoFooter.setVisibility(View.GONE);

        return v;
    }

    /**
     * Exposes the grid as a plain GridView for subclasses, and returns null until onCreateView has
     * run.
     */
    protected GridView getGridView() {
        return mGridView;
    }

    // ============
    // = Handling =
    // ============

    @Override
    protected void showBottomLoading() {
        // The cast assumes the grid still holds the PhotoGridAdapter set in onCreateView, and a
        // null adapter makes this call do nothing.
        PhotoGridAdapter adapter = (PhotoGridAdapter) mGridView.getAdapter();
        if (adapter != null) {
            adapter.showBottomLoading();
        }
    }

    @Override
    protected void hideBottomLoading() {
        // Same lookup as in showBottomLoading, so hiding also does nothing when the grid has no
        // adapter.
        PhotoGridAdapter adapter = (PhotoGridAdapter) mGridView.getAdapter();
        if (adapter != null) {
            adapter.hideBottomLoading();
        }
    }

}
