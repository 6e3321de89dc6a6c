/*
 * A WebView that hands every scroll change, with the new and old offsets, to at most one listener
 * set through setOnScrollChangedListener; setting another listener replaces the first and null
 * removes it.
 */
package com.velvevex.android.photos.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll changes to a listener.
 */
public class ScrollingWebView extends WebView {

	public interface OnWebViewScrollChangedListener {
		public void onScrollChanged(ScrollingWebView view, int l, int t, int oldl, int oldt);
	}

	private OnWebViewScrollChangedListener mOnScrollChangedListener;

	public ScrollingWebView(Context context) {
		super(context);
	}

	public ScrollingWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollChangedListener(OnWebViewScrollChangedListener listener) {
		mOnScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class runs first, so the view has its new scroll position when the listener
		// sees the offsets; with no listener set, the change only goes to the base class.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
