package com.syvozo.android.views.popup;

import android.view.View;
import android.widget.PopupWindow;

import com.syvozo.R;

/**
 * Provides a popup window with the application's common layout.
 * 
 */

public class CommonPopup extends PopupWindowEx
{
	
	protected void internalOnDismiss()
	{
	}

	/**
	 * Closing only dismisses, which then runs the dismiss chain set up in the constructor.
	 */
	protected void internalOnCloseClicked()
	{
		dismiss();
	}

	/**
	 * Default constructor for a popup with the application's common layout.
	 * 
	 * @param anchorView
	 *            : the view that trigger this popup - should be correctly placed.
	 * @param dismissListener
	 *            : a function callback called when popup disappear.
	 */
	public CommonPopup( View anchorView, final PopupWindow.OnDismissListener dismissListener)
	{
		super(anchorView);

		// Order on dismiss: first hide, then the subclass hook, then the caller's listener last. A
		// null dismissListener is allowed.
		setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				invisible();
				internalOnDismiss();
				if ( dismissListener != null )
				{
					dismissListener.onDismiss();
				}
			}
		});

		setClassLayout( R.layout.popup, R.id.popupRootContainer);

		this.setDefaultOffsets(-10, -15);
	}
}
