package com.syvozo.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.syvozo.android.ViewerActivity;

/**
 * The layer over the reader's page. Every touch gesture that none of its children takes is fed
 * to the viewer's gesture detector: taps at the edges turn pages, a middle tap toggles the OSD
 * and flings turn pages. Children keep their own touches.
 */
public class TouchLayerViewGroup extends FrameLayout {

	private ViewerActivity fatherActivity;
	private boolean childTouched;
	private boolean selfTouched;

	public TouchLayerViewGroup(Context context) {
		super(context);
	}

	public TouchLayerViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFatherActivity(ViewerActivity activity) {
		fatherActivity = activity;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean down = ev.getActionMasked() == MotionEvent.ACTION_DOWN;
		if (down)
			selfTouched = false;
		boolean handled = super.dispatchTouchEvent(ev);
		if (down)
			childTouched = !selfTouched;
		if (!childTouched && fatherActivity != null && fatherActivity.mGestureDetector != null)
			fatherActivity.mGestureDetector.onTouchEvent(ev);
		return handled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Takes the gesture no child took, so that the rest of it comes here too.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			selfTouched = true;
		return true;
	}
}
