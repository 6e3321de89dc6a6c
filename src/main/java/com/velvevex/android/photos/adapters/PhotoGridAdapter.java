/*
 * Shows photos as square grid cells sized to the grid's column width, with an optional extra last
 * cell holding a busy spinner. showBottomLoading and hideBottomLoading switch that cell on and
 * off, and getCount, getItem, getItemViewType and getView detect it through isBottomProgress. When
 * the first photo is a UserPhoto, each cell shows a privacy icon chosen by the photo's album
 * value. Images load fully unless the grid is flinging, when only bitmaps already in the memory
 * cache are shown.
 */
package com.velvevex.android.photos.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.RemoteGridImageView;
import com.velvevex.android.photos.views.RemoteImageView;
import com.velvevex.android.photos.views.ResizableGridView;

import java.util.List;

public class PhotoGridAdapter extends ArrayAdapter<AbstractPhoto> implements ScrollAwareAdapter {
    
    private static final String TAG = "PhotoGridAdapter";

    /**
     * Wraps one cell's image view and privacy icon and passes each loading call on to that single
     * image view.
     */
    private static class Holder implements RemoteImageView.RemoteImageViewHolder {
        public RemoteGridImageView imageView;
        public ImageView privacyIcon;

        public Holder(RemoteGridImageView imageView, ImageView privacyIcon) {
            this.imageView = imageView;
            this.privacyIcon = privacyIcon;
        }

		@Override
		public void clearTouchState() {
			imageView.clearTouchState();
		}

		@Override
		public void resetImageViews() {
			imageView.reset();
		}

		@Override
		public void startLoading(BitmapSource bitmapSource) {
			imageView.startLoading(bitmapSource);
		}

		@Override
		public void loadOnlyIfInMemCache(BitmapSource bitmapSource) {
			// Passes 0 as the index, because a grid cell holds only one image.
			imageView.loadOnlyIfInMemCache(bitmapSource, 0);
		}

		@Override
		public void cancelLoading() {
			imageView.cancelLoading();
		}

		@Override
		public void resumeLoading() {
			imageView.resumeLoading();
		}
    }

    private LayoutInflater mInflator;
    private boolean mShouldShowBottomLoading = false;
    /**
     * Decided from the first item alone; setPrivacyIcon then casts every photo to UserPhoto, so
     * the list is assumed to hold only UserPhotos when its first item is one.
     */
    private boolean mIsUserPhotos = false;
    public int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    
    public PhotoGridAdapter(Context context, List<AbstractPhoto> photos) {
        super(context, 0, photos);
        mInflator = LayoutInflater.from(context);
        mIsUserPhotos = !photos.isEmpty() && (photos.get(0) instanceof UserPhoto);
    }

    @Override
    public void notifyDataSetChanged() {
        // getCount includes the spinner cell; when that cell is the only one, getItem(0) returns
        // null and fails the instanceof test.
        mIsUserPhotos = (getCount() > 0) && (getItem(0) instanceof UserPhoto);
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The spinner cell is built anew on each call, sized to the column width with 20-pixel
        // padding, and never inflated from grid_item.
        if (isBottomProgress(position)) {
            int size = ((ResizableGridView) parent).getColumnWidth();
            BusySpinner spinner = new BusySpinner(getContext());
            spinner.setLayoutParams(new AbsListView.LayoutParams(size, size));
            spinner.setPadding(20, 20, 20, 20);
            return spinner;
        }

        View view;
        Holder holder;
        AbstractPhoto photo = getItem(position);

        if (convertView == null) {
            view = mInflator.inflate(R.layout.grid_item, null);
            RemoteGridImageView imageView = (RemoteGridImageView) view.findViewById(R.id.imageViewThumb);
            int size = ((ResizableGridView) parent).getColumnWidth();
            view.setLayoutParams(new AbsListView.LayoutParams(size, size));
            ImageView privacyIcon = (ImageView) view.findViewById(R.id.imageViewPrivacy);

            holder = new Holder(imageView, privacyIcon);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (Holder) view.getTag();
            // In a recycled cell, resets the image if it was showing a different photo.
            holder.imageView.resetIfWrongSource(photo);
        }

        setPrivacyIcon(holder.privacyIcon, photo);

        if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
    		holder.loadOnlyIfInMemCache(photo);
        }
        else {
        	holder.startLoading(photo);
        }

        return view;
    }

    private void setPrivacyIcon(ImageView privacyIcon, AbstractPhoto photo) {
        // When the photos are not user photos, the icon's visibility is left as it was.
        if (mIsUserPhotos) {
            UserPhoto userPhoto = (UserPhoto) photo;
            if (userPhoto.getAlbum().equals("private")) {
                privacyIcon.setImageResource(R.drawable.icon_privacy_private_sml);
                privacyIcon.setVisibility(View.VISIBLE);
            } else if (userPhoto.getAlbum().equals("unlisted")) {
                privacyIcon.setImageResource(R.drawable.icon_privacy_unlisted_sml);
                privacyIcon.setVisibility(View.VISIBLE);
            } else {
                privacyIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        if (mShouldShowBottomLoading) count++;
        return count;
    }

    @Override
    public AbstractPhoto getItem(int position) {
        return isBottomProgress(position) ? null : super.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isBottomProgress(position) ? 1 : 0;
    }

    public boolean isBottomProgress(int position) {
        // Because getCount already includes the spinner, the last position is the spinner exactly
        // while the flag is set.
        return ((getCount() - 1) == position) && mShouldShowBottomLoading;
    }

    public void showBottomLoading() {
        // Only sets the flag, which the next getCount reads; no change notification is sent here.
        mShouldShowBottomLoading = true;
    }

    public void hideBottomLoading() {
        mShouldShowBottomLoading = false;
    }

	@Override
	public void setScrollState(int state) {
		mScrollState = state;
	}

	@Override
	public int getScrollState() {
		return mScrollState;
	}
}
