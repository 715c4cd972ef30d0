// Small replacement for the Android-PullToRefresh widget library (com.handmark.pulltorefresh.library):
// a vertical wrapper around a scrollable view; a pull down from the top of that view, past a
// threshold and released, starts a refresh, which shows a header until onRefreshComplete.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout
{
	public interface OnRefreshListener<V extends View>
	{
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int PULL_THRESHOLD_DP = 64;

	private final T refreshableView;
	private final TextView header;
	private final float pullThreshold;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	private float pullStartY = Float.NaN;
	private boolean pulledPast;

	public PullToRefreshBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		pullThreshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
		header = new TextView(context);
		header.setText("Refreshing\u2026");
		header.setGravity(Gravity.CENTER);
		header.setVisibility(GONE);
		super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView()
	{
		return refreshableView;
	}

	/** Children given to the wrapper (from a layout) go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener)
	{
		onRefreshListener = listener;
	}

	public final void onRefreshComplete()
	{
		refreshing = false;
		header.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			pullStartY = (!refreshing && refreshableView.getScrollY() == 0) ? ev.getY() : Float.NaN;
			pulledPast = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulledPast && ev.getY() - pullStartY > pullThreshold)
			{
				// From here the gesture is the pull's: the children get a cancel and nothing more.
				pulledPast = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (pulledPast)
			{
				pulledPast = false;
				startRefresh();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pulledPast = false;
			break;
		}
		return pulledPast || super.dispatchTouchEvent(ev);
	}

	private void startRefresh()
	{
		refreshing = true;
		header.setVisibility(VISIBLE);
		if (onRefreshListener != null)
			onRefreshListener.onRefresh(this);
	}
}
