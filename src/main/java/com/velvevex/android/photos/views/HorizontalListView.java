/*
 * Lays adapter items out left to right and scrolls them sideways by finger or fling. Touch events
 * reach a GestureDetector whose listener moves mNextX or starts the Scroller, then asks for
 * layout. Each onLayout clamps mNextX, turns the gap to mCurrentX into a shift dx, drops children
 * that the shift would carry past either edge into mRecycledViews, adds adapter views at both
 * ends, and lays the children out at their new places. While a fling runs, onLayout posts itself
 * again for the next frame. An adapter change only sets a flag, and the next layout starts again
 * from the first item.
 */
package com.velvevex.android.photos.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list whose items sit side by side and scroll horizontally. Only the visible items are
 * children; items scrolled out are reused for those scrolled in. Scroll states are those of
 * {@link AbsListView.OnScrollListener}: idle, touch scroll and fling.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * Called only when the state really changes, with one of the AbsListView.OnScrollListener
	 * constants.
	 */
	public interface OnScrollListener {
		public void onScrollStateChanged(HorizontalListView view, int scrollState);
	}

	private ListAdapter mAdapter;
	private OnScrollListener mOnScrollListener;
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;

	/**
	 * Views removed from the ends, handed back to the adapter. The list's adapter has a single
	 * view type.
	 */
	private final LinkedList<View> mRecycledViews = new LinkedList<View>();

	/** Adapter position of the first child. */
	private int mFirstPosition;
	/** Left edge of the first child, in view coordinates (0 or less). */
	private int mDisplayOffset;
	/** Scroll position laid out, and the one to lay out next, in pixels from the first item. */
	private int mCurrentX;
	private int mNextX;
	/** Largest scroll position; known once the last item has been laid out. */
	private int mMaxX = Integer.MAX_VALUE;
	/**
	 * Set by the observer and cleared by the next onLayout, so a change and an invalidation both
	 * end in the same reset to the first item.
	 */
	private boolean mDataChanged = false;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
		}
	};

	/**
	 * Posting defers the request until the current layout pass has ended, so each frame of a fling
	 * gets its own pass.
	 */
	private final Runnable mRequestLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		// Cleared because the queued views were made by the old adapter.
		mRecycledViews.clear();
		resetList();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Items cannot be selected.
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	private void setScrollState(int state) {
		if (state != mScrollState) {
			mScrollState = state;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	/**
	 * Scrolls back to the first item and lays the items out again.
	 */
	private void resetList() {
		mScroller.forceFinished(true);
		setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		removeAllViewsInLayout();
		mFirstPosition = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		requestLayout();
		invalidate();
	}

	/**
	 * A height that is not exact is the height of the first item.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && mAdapter != null
				&& mAdapter.getCount() > 0) {
			// Borrows a queued view and puts it back afterwards, so the measured item can still be
			// used for position 0 or any other. For example, a 100 px item with 8 px padding above
			// and below under AT_MOST 110 gives min(116, 110) = 110.
			View child = mAdapter.getView(0, mRecycledViews.poll(), this);
			measureItem(child, getLayoutParams(child), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mRecycledViews.offer(child);
			int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		if (mDataChanged) {
			mDataChanged = false;
			// Queued before resetList, whose removeAllViewsInLayout drops them, so getView can
			// rebind them for the new data.
			for (int i = 0; i < getChildCount(); i++) {
				mRecycledViews.offer(getChildAt(i));
			}
			resetList();
		}

		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}
		// mMaxX stays Integer.MAX_VALUE until the last item has been added, so before that only
		// the left bound holds.
		if (mNextX <= 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		}
		if (mNextX >= mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}

		// A positive dx moves the children right. For example, mCurrentX 100 and mNextX 130 give
		// dx = -30, and every child moves 30 px left.
		int dx = mCurrentX - mNextX;
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		mCurrentX = mNextX;

		if (!mScroller.isFinished()) {
			post(mRequestLayoutRunnable);
		} else if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	/**
	 * Edges are tested where they will be after the shift. A child dropped on the left adds its
	 * width to mDisplayOffset so the next child keeps its place, and mFirstPosition then names the
	 * new first child.
	 */
	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			mDisplayOffset += child.getMeasuredWidth();
			mRecycledViews.offer(child);
			removeViewInLayout(child);
			mFirstPosition++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			mRecycledViews.offer(child);
			removeViewInLayout(child);
			child = getChildAt(getChildCount() - 1);
		}
	}

	/**
	 * The right edge is still in pre-shift coordinates, so mCurrentX + rightEdge is the content
	 * position of the last item's end. For example, mCurrentX 0, a right edge of 900 and a width
	 * of 480 give mMaxX 420. Items narrower than the view give 0, so they cannot scroll.
	 */
	private void fillList(int dx) {
		View lastChild = getChildAt(getChildCount() - 1);
		int rightEdge = lastChild != null ? lastChild.getRight() : 0;
		int position = mFirstPosition + getChildCount();
		int count = mAdapter.getCount();
		while (rightEdge + dx < getWidth() && position < count) {
			View child = addAndMeasureChild(position, -1);
			rightEdge += child.getMeasuredWidth();
			if (position == count - 1) {
				mMaxX = Math.max(0, mCurrentX + rightEdge - getWidth());
			}
			position++;
		}

		View firstChild = getChildAt(0);
		int leftEdge = firstChild != null ? firstChild.getLeft() : 0;
		// Views are inserted at index 0, and mDisplayOffset moves left by each width so
		// positionItems starts from the new first child.
		while (leftEdge + dx > 0 && mFirstPosition > 0) {
			mFirstPosition--;
			View child = addAndMeasureChild(mFirstPosition, 0);
			leftEdge -= child.getMeasuredWidth();
			mDisplayOffset -= child.getMeasuredWidth();
		}
	}

	private View addAndMeasureChild(int position, int index) {
		View child = mAdapter.getView(position, mRecycledViews.poll(), this);
		ViewGroup.LayoutParams params = getLayoutParams(child);
		// The final true keeps the add from asking for another layout while this one runs. Height
		// is limited to the list's own height.
		addViewInLayout(child, index, params, true);
		measureItem(child, params, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		return child;
	}

	private static ViewGroup.LayoutParams getLayoutParams(View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// With the MATCH_PARENT default, whose value is negative, measureItem lets heightSpec
		// limit the height.
		return params != null ? params : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * A size given in the item's layout parameters is exact; otherwise the width is free and the
	 * height limited by heightSpec.
	 */
	private static void measureItem(View child, ViewGroup.LayoutParams params, int heightSpec) {
		// WRAP_CONTENT and MATCH_PARENT are negative constants, so only a pixel size given in the
		// layout parameters is taken as exact.
		int widthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if (params.height >= 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		}
		child.measure(widthSpec, heightSpec);
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			// The offset carries over between passes, so dx alone moves the row.
			mDisplayOffset += dx;
			int left = mDisplayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Children get the event first and keep their own press handling, then the detector sees
		// every event of the gesture.
		super.dispatchTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Only a touch scroll ends here. On a fling, the detector's onFling runs during this UP
		// and sets FLING first, so the fling state stays until onLayout sees the scroller finish.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		// All events of a gesture are wanted, whatever the children did with the first one.
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		private final Rect mHitRect = new Rect();

		@Override
		public boolean onDown(MotionEvent e) {
			// Touching the list stops a running fling. Returning true makes the detector report
			// the rest of the gesture.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			// distanceX is positive when the finger moves left, which takes the content toward
			// higher positions; onLayout clamps the sum.
			mNextX += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because a leftward fling scrolls toward higher positions.
			// While mMaxX is still unknown the right bound is Integer.MAX_VALUE, and onLayout
			// stops the scroller once the end is reached.
			mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Child index i is adapter position mFirstPosition + i, and only the first child under
			// the tap is clicked.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(mHitRect);
				if (mHitRect.contains((int) e.getX(), (int) e.getY())) {
					int position = mFirstPosition + i;
					performItemClick(child, position, mAdapter.getItemId(position));
					break;
				}
			}
			return true;
		}
	}
}
