package com.velvevex.android.photos.cropimage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.AbstractActivity;
import com.velvevex.android.photos.bitmap.BitmapUtils;
import com.velvevex.android.photos.utils.ResUtils;

/**
 * Lets the user choose a crop of the image at the extra "image-path". Only the rectangle is
 * returned: RESULT_OK with the extra "rect", a RectF of fractions (0 to 1) of the image's width and
 * height; the caller applies the crop itself.
 */
public class CropActivity extends AbstractActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private static final String TAG = "CropActivity";

	private static final String EXTRA_IMAGE_PATH = "image-path";
	private static final String EXTRA_RECT = "rect";

	private CropImageView mCropImageView;
	private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_layout);

		// The image only needs to fit the screen; the returned fractions do not depend on its
		// size.
		DisplayMetrics metrics = ResUtils.getDefaultDisplayMetrics(this);
		mBitmap = BitmapUtils.decodeFile(getIntent().getStringExtra(EXTRA_IMAGE_PATH), metrics.widthPixels,
				metrics.heightPixels);
		if (mBitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mCropImageView = (CropImageView) findViewById(R.id.image);
		mCropImageView.setImageBitmap(mBitmap);
		((RadioGroup) findViewById(R.id.aspect_group)).setOnCheckedChangeListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.discard).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		float aspectRatio;
		switch (checkedId) {
		case R.id.btn_square:
			aspectRatio = 1f;
			break;
		case R.id.btn_4_3:
			aspectRatio = 4f / 3f;
			break;
		case R.id.btn_3_4:
			aspectRatio = 3f / 4f;
			break;
		case R.id.btn_16_9:
			aspectRatio = 16f / 9f;
			break;
		default:
			aspectRatio = 0f;
			break;
		}
		mCropImageView.setAspectRatio(aspectRatio);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			Intent data = new Intent();
			data.putExtra(EXTRA_RECT, mCropImageView.getCropRect());
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public String getName() {
		return TAG;
	}
}
