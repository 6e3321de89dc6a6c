/*
 * Shows up to two collage rows of featured photos above the photo grid. The constructors run init,
 * which sizes and pads the view, builds a CollageAdapter over the shared mPhotos list, and starts
 * an asynchronous featured-photos load. onSuccess puts at most ten results into that list and adds
 * the adapter's first two row views as children. Tapping an item opens the flipper activity for
 * that photo's id, and a failed load removes the reserved height.
 */
package com.velvevex.android.photos.views.collageview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.photoflipper.PopularPhotoFlipperActivity;
import com.velvevex.android.photos.adapters.CollageAdapter;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.FeaturedPhotosOperation;
import com.velvevex.android.photos.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to feature popular photos in a collage in the photo-groups grid-view
 */
public class PopularPhotosCollageView extends LinearLayout implements OperationListener<Photo>,
        AdapterView.OnItemClickListener {

    private static final String TAG = "PopularPhotosCollageView";

    private CollageAdapter mAdapter;
    private List<Photo> mPhotos = new ArrayList<Photo>();

    public PopularPhotosCollageView(Context context) {
        super(context);
        init();
    }

    public PopularPhotosCollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PopularPhotosCollageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        // the height will resize when the images have loaded - but until they
        // have, we should have a specified size
        setMinimumHeight(ResUtils.dpToPx(260));

        // so it aligns with the photo grid
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        // The bottom padding is twice grid_spacing, while the other three sides keep their
        // existing padding.
        int bottom = getContext().getResources().getDimensionPixelSize(R.dimen.grid_spacing) * 2;
        setPadding(left, top, right, bottom);

        // The adapter is backed by the same mPhotos list, so changing the list and then calling
        // notifyDataSetChanged is how it sees new data. The cast means the view must be built with
        // an Activity context.
        mAdapter = new CollageAdapter(getContext(), (List) mPhotos,
                ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth());
        mAdapter.setOnItemClickListener(this);

        // The load starts from the constructor, so each new instance sends its own request.
        load();
    }

    /**
     * Clear any existing collage images
     */
    public void clear() {
        mPhotos.clear();
        mAdapter.notifyDataSetChanged();
        removeAllViews();
    }

    /**
     * Begin loading popular photos
     */
    public void load() {
        FeaturedPhotosOperation.create(null).executeAsync(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mPhotos directly because the adapter shares that list.
        Photo photo = mPhotos.get(position);

        Intent i = new Intent(getContext(), PopularPhotoFlipperActivity.class);
        i.putExtra("com.velvevex.android.photos.activities.slideshow.AbstractPhotoFlipperActivity.photoId",
                photo.getId());
        getContext().startActivity(i);
    }

    @Override
    public void onSuccess(Operation<Photo> op, List<Photo> photos) {
        mPhotos.clear();
        // Results are capped at ten: 25 photos keep the first 10, 3 keep all 3, and 0 add no
        // children.
        List<Photo> featuredPhotos = photos.subList(0, Math.min(photos.size(), 10));
        mPhotos.addAll(featuredPhotos);

        mAdapter.notifyDataSetChanged();
        // Removing the old children first stops a repeated success from stacking duplicate rows.
        removeAllViews();
        if (mAdapter.getCount() > 0) {
            addView(mAdapter.getView(0, null, this));
        }
        if (mAdapter.getCount() > 1) {
            addView(mAdapter.getView(1, null, this));
        }
        invalidate();
    }

    @Override
    public void onFailure(Operation<Photo> op, Exception e) {
        // if we get an error, drop the reserved height so the view collapses
        setMinimumHeight(0);
        // A layout pass is needed for the new minimum height to take effect.
        requestLayout();
    }

}
