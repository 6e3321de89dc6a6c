package com.velvevex.android.photos.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The photo description field of the older version's tagging screen.
 */
public class DescriptionEditText extends EditText {

	public DescriptionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
