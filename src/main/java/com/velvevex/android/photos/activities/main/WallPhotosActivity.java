package com.velvevex.android.photos.activities.main;

import android.os.Bundle;

import com.velvevex.android.photos.activities.AbstractActivity;

/**
 * A user's wall, or the popular photos: hosts a {@link WallPhotosCollageFragment} built from the
 * intent's extras "userId", "username" and "isPopular".
 */
public class WallPhotosActivity extends AbstractActivity {

	private static final String TAG = "WallPhotosActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment fills the content view; after recreation the fragment manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, WallPhotosCollageFragment.newInstance(getIntent().getExtras()))
					.commit();
		}
	}

	@Override
	public String getName() {
		return TAG;
	}
}
