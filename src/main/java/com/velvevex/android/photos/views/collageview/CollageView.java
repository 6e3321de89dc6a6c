package com.velvevex.android.photos.views.collageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.velvevex.android.photos.adapters.CollageAdapter;

/**
 * The list of collage rows. Its rows are not clickable: item clicks come from the tiles through
 * the {@link CollageAdapter}, with the photo index as position, so the click listener set here is
 * handed to the adapter.
 */
public class CollageView extends ListView {

	private OnItemClickListener mOnItemClickListener;
	private CollageAdapter mCollageAdapter;

	public CollageView(Context context) {
		super(context);
	}

	public CollageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(CollageAdapter adapter) {
		mCollageAdapter = adapter;
		adapter.setOnItemClickListener(mOnItemClickListener);
		super.setAdapter(adapter);
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
		if (mCollageAdapter != null) {
			mCollageAdapter.setOnItemClickListener(listener);
		}
	}
}
