/*
 * Shows a centered popup with the history layout that closes on any tap on its main frame. It
 * builds directly on PopupWindowEx, so no dismiss listener is attached.
 */
package com.syvozo.android.views.popup;

import android.view.View;
import android.view.ViewGroup;

import com.syvozo.R;

public class HistoryPopup extends PopupWindowEx implements View.OnClickListener
{
	public HistoryPopup( View anchor)
	{
		super(anchor);
		ViewGroup layout = (ViewGroup) setContentView(R.layout.popup_history);
		View frameLayout = layout.findViewById(R.id.popupHistoryLayout);
		frameLayout.setOnClickListener(this);
	}

	public static HistoryPopup show( View anchor)
	{
		HistoryPopup popup = new HistoryPopup( anchor);
		popup.showCentered();
		return popup;
	}

	@Override
	public void onClick(View v)
	{
		dismiss();
	}
}
