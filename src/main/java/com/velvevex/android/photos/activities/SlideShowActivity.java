/*
 * Plays a slideshow of the large images from one photo list, chosen by the "PhotoSource" extra and
 * started at the "PhotoIndex" extra. Sources 0, 1, 2 and 4 are requested from the application
 * through callbacks that set mPhotos, and 5 reads the application's last viewed place photos. On
 * pause the current position is written back into the launching intent and the view is stopped. On
 * resume playback restarts from that index after the next layout pass.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.slideshow.SlideShowView;

import java.util.ArrayList;

public class SlideShowActivity extends Activity {
	private static final String TAG = "SlideShowActivity";
	
	private SlideShowView mSlideShowView;
	/**
	 * Stays null when no source supplies a list, and the resume listener then does not start the
	 * view.
	 */
	private ArrayList<Photo> mPhotos = null;
	private int mIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slideshow_layout);
		
		mSlideShowView = (SlideShowView)findViewById(R.id.slideshow_view);
		
		LightboxPhotos application = (LightboxPhotos)getApplication();
		Intent intent = getIntent();
		// Source values map as 0 popular, 1 friend, 2 user, 4 news and 5 last viewed place. Any
		// other value, such as 3, leaves mPhotos null.
		int list = intent.getIntExtra("PhotoSource", 0);
		mIndex = intent.getIntExtra("PhotoIndex", 0);
		
		if (list == 0) {
			application.getPopularPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
				@Override
				public void onPhotosReadyCallback(ArrayList<Photo> photos) {
					mPhotos = photos;
				}
			});
		} else if (list == 2) {
			application.getUserPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
				@Override
				public void onPhotosReadyCallback(ArrayList<Photo> photos) {
					mPhotos = photos;
				}
			});
		} else if (list == 1) {
			application.getFriendPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
				@Override
				public void onPhotosReadyCallback(ArrayList<Photo> photos) {
					mPhotos = photos;
				}
			});
		} else if (list == 4) {
			application.getNewsPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
				@Override
				public void onPhotosReadyCallback(ArrayList<Photo> photos) {
					mPhotos = photos;
				}
			});
		} else if (list == 5) {
			mPhotos = ((LightboxPhotos)getApplication()).lastViewedPlacePhotos;
		}
		
		// Sources are added only if mPhotos has been set by this point. If a callback has not yet
		// run, the view gets no image sources here.
		if (mPhotos != null) {
			for (Photo photo : mPhotos) {
				mSlideShowView.addImageSource(photo.lrgUrl);
			}
		}
	}
	
	protected void onPause() {
		super.onPause();
		
		// Steps back one from the view's position and clamps at zero. For example, position 3 is
		// saved as 2, and position 0 stays 0. Saving the value into getIntent() keeps it for the
		// next onResume.
		mIndex = Math.max(mSlideShowView.getPosition() - 1, 0);
		Intent intent = getIntent();
		intent.putExtra("PhotoIndex", mIndex);
		
		mSlideShowView.stop();
	}
	
	protected void onResume() {
		super.onResume();
		
		// Defers setPosition and start until the next global layout pass. The listener removes
		// itself after its first call, so each resume starts playback at most once.
		mSlideShowView.getViewTreeObserver()
	    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
            	if (mPhotos != null) {
	            	mSlideShowView.setPosition(mIndex);
	            	mSlideShowView.start();
            	}
            	
            	mSlideShowView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		mSlideShowView.onDestory();
	}
}
