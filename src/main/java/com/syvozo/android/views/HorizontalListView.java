package com.syvozo.android.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontally scrolling list: the adapter's views side by side, scrolled by touch, by fling
 * and by smoothScrollBy. Only the visible items are children; an item that scrolls out is
 * dropped and asked for again (with no convertView) when it comes back.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public interface OnItemTouchListener {
		void onItemTouch(View v, MotionEvent ev);
	}

	public interface OnScrollStateChangedListener {
		void onScrollStateChanged(HorizontalListView hlv, boolean scrolling);
	}

	public interface OnDataUpdateListener {
		void onDataUpdate(HorizontalListView hlv);
	}

	private static final int ALIGN_DURATION = 250;

	private ListAdapter adapter;
	private int firstPosition; // adapter position of the first child
	private int firstLeft; // left edge of the first child (0 or less once laid out)
	private boolean dataChanged = true; // the children must be built anew
	private boolean updatePending; // the OnDataUpdateListener is yet to hear of a change
	private int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

	private final Scroller scroller;
	private int lastScrollerX;
	private final GestureDetector gestureDetector;
	private boolean scrolling, dragging, touching, selfTouched, flingStopped;
	private View touchedChild;

	private OnItemTouchListener onItemTouchListener;
	private OnScrollStateChangedListener onScrollStateChangedListener;
	private OnDataUpdateListener onDataUpdateListener;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			updatePending = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable scrollAnimation = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			if (more) {
				int dx = scroller.getCurrX() - lastScrollerX;
				lastScrollerX = scroller.getCurrX();
				if (dx != 0 && !moveBy(dx)) {
					scroller.forceFinished(true);
					more = false;
				}
			}
			if (more)
				postOnAnimation(this);
			else if (!touching)
				setScrolling(false);
		}
	};

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!dragging) {
				// Only a mostly horizontal drag scrolls the list; a vertical one is left to the parent.
				if (Math.abs(e2.getX() - e1.getX()) <= Math.abs(e2.getY() - e1.getY()))
					return false;
				dragging = true;
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				setScrolling(true);
			}
			moveBy(Math.round(distanceX));
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!dragging)
				return false;
			lastScrollerX = 0;
			scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			postOnAnimation(scrollAnimation);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int index = childIndexAt(e);
			if (selfTouched && !flingStopped && index >= 0) {
				int position = firstPosition + index;
				performItemClick(getChildAt(index), position, adapter.getItemId(position));
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			int index = childIndexAt(e);
			OnItemLongClickListener listener = getOnItemLongClickListener();
			if (selfTouched && !flingStopped && index >= 0 && listener != null) {
				int position = firstPosition + index;
				listener.onItemLongClick(HorizontalListView.this, getChildAt(index), position,
						adapter.getItemId(position));
			}
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		stopScrolling();
		firstPosition = 0;
		firstLeft = 0;
		dataChanged = true;
		updatePending = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	public void setOnItemTouchListener(OnItemTouchListener listener) {
		onItemTouchListener = listener;
	}

	public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
		onScrollStateChangedListener = listener;
	}

	public void setOnDataUpdateListener(OnDataUpdateListener listener) {
		onDataUpdateListener = listener;
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		return firstPosition + getChildCount() - 1;
	}

	/**
	 * @return the adapter position of a laid out child, or -1
	 */
	public int getViewPosition(View child) {
		int index = indexOfChild(child);
		return index < 0 ? -1 : firstPosition + index;
	}

	/**
	 * @return the adapter position of the item under x (local coordinates); the count of items
	 *         when x is past the last one, 0 on an empty list and -1 left of the list
	 */
	public int getItemIndexAtPosition(int x) {
		if (getChildCount() == 0)
			return 0;
		if (x < 0)
			return -1;
		for (int i = 0; i < getChildCount(); i++) {
			if (x < getChildAt(i).getRight())
				return firstPosition + i;
		}
		return firstPosition + getChildCount();
	}

	public void smoothScrollBy(int dx, int durationMs) {
		scroller.forceFinished(true);
		removeCallbacks(scrollAnimation);
		lastScrollerX = 0;
		setScrolling(true);
		scroller.startScroll(0, 0, dx, 0, durationMs);
		postOnAnimation(scrollAnimation);
	}

	/**
	 * Snaps the first visible item to the left edge, scrolling to whichever of its edges is
	 * nearer.
	 * 
	 * @return true when already aligned (or at an end of the list); false when an aligning
	 *         scroll was started, which ends with another onScrollStateChanged(false)
	 */
	public boolean align() {
		if (getChildCount() == 0 || firstLeft == 0 || isAtEnd())
			return true;
		int width = getChildAt(0).getMeasuredWidth();
		smoothScrollBy(-firstLeft < width / 2 ? firstLeft : width + firstLeft, ALIGN_DURATION);
		return false;
	}

	private boolean isAtEnd() {
		return adapter != null && getLastVisiblePosition() == adapter.getCount() - 1
				&& rightEdge() <= getWidth();
	}

	private void setScrolling(boolean value) {
		if (scrolling != value) {
			scrolling = value;
			if (onScrollStateChangedListener != null)
				onScrollStateChangedListener.onScrollStateChanged(this, value);
		}
	}

	private void stopScrolling() {
		scroller.forceFinished(true);
		removeCallbacks(scrollAnimation);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopScrolling();
		super.onDetachedFromWindow();
	}

	/**
	 * Moves the content left by dx pixels (positive dx reveals later items).
	 * 
	 * @return whether anything moved
	 */
	private boolean moveBy(int dx) {
		int oldFirst = firstPosition, oldLeft = firstLeft;
		firstLeft -= dx;
		fill(getWidth());
		positionChildren();
		invalidate();
		return firstPosition != oldFirst || firstLeft != oldLeft;
	}

	private int rightEdge() {
		int right = firstLeft;
		for (int i = 0; i < getChildCount(); i++)
			right += getChildAt(i).getMeasuredWidth();
		return right;
	}

	private void addItem(int position, int index) {
		View child = adapter.getView(position, null, this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null)
			lp = generateDefaultLayoutParams();
		addViewInLayout(child, index, lp, true);
		measureItem(child);
	}

	private void measureItem(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int available = Math.max(0, MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom());
		int childHeightSpec;
		if (lp.height >= 0)
			childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		else if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED)
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		else
			childHeightSpec = MeasureSpec.makeMeasureSpec(available,
					lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		child.measure(widthSpec, childHeightSpec);
	}

	/**
	 * Makes the children cover [0, width): rebuilds them after a data change, adds the items
	 * that came into view, keeps the content within its ends and drops the items that left.
	 */
	private void fill(int width) {
		int count = adapter == null ? 0 : adapter.getCount();
		if (dataChanged) {
			dataChanged = false;
			removeAllViewsInLayout();
			if (firstPosition >= count) {
				firstPosition = Math.max(0, count - 1);
				firstLeft = 0;
			}
		}
		if (count == 0) {
			removeAllViewsInLayout();
			firstPosition = 0;
			firstLeft = 0;
			return;
		}
		if (getChildCount() == 0)
			addItem(firstPosition, 0);
		boolean shifted = false;
		while (true) {
			while (firstLeft > 0 && firstPosition > 0) {
				addItem(--firstPosition, 0);
				firstLeft -= getChildAt(0).getMeasuredWidth();
			}
			if (firstPosition == 0 && firstLeft > 0)
				firstLeft = 0;
			int right = rightEdge();
			while (right < width && getLastVisiblePosition() < count - 1) {
				addItem(getLastVisiblePosition() + 1, getChildCount());
				right += getChildAt(getChildCount() - 1).getMeasuredWidth();
			}
			if (shifted || right >= width || (firstPosition == 0 && firstLeft >= 0))
				break;
			// Scrolled past the last item: pull the content back so it ends at the right edge.
			firstLeft += width - right;
			shifted = true;
		}
		while (getChildCount() > 1 && firstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			firstLeft += getChildAt(0).getMeasuredWidth();
			removeViewsInLayout(0, 1);
			firstPosition++;
		}
		while (getChildCount() > 1 && rightEdge() - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width)
			removeViewsInLayout(getChildCount() - 1, 1);
	}

	private void positionChildren() {
		int left = firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		heightSpec = heightMeasureSpec;
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		for (int i = 0; i < getChildCount(); i++)
			measureItem(getChildAt(i));
		fill(width);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++)
			height = Math.max(height, getChildAt(i).getMeasuredHeight());
		height = Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		fill(r - l);
		positionChildren();
		if (updatePending) {
			updatePending = false;
			if (onDataUpdateListener != null)
				onDataUpdateListener.onDataUpdate(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touching = true;
			dragging = false;
			selfTouched = false;
			flingStopped = !scroller.isFinished();
			stopScrolling();
			int index = childIndexAt(ev);
			touchedChild = index >= 0 ? getChildAt(index) : null;
		}
		if (touchedChild != null && onItemTouchListener != null) {
			MotionEvent local = MotionEvent.obtain(ev);
			local.offsetLocation(-touchedChild.getLeft(), -touchedChild.getTop());
			onItemTouchListener.onItemTouch(touchedChild, local);
			local.recycle();
		}
		gestureDetector.onTouchEvent(ev);
		boolean handled = super.dispatchTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touching = false;
			dragging = false;
			touchedChild = null;
			if (scroller.isFinished())
				setScrolling(false);
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A child that took the touch gives it up once the list is dragged.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			selfTouched = true;
		return true;
	}

	private int childIndexAt(MotionEvent ev) {
		int x = (int) ev.getX(), y = (int) ev.getY();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
				return i;
		}
		return -1;
	}
}
