/*
 * Shows a centered top-up popup with the current user's balance. The escapable flag given to the
 * constructor is what isEscapable reports to the base popup.
 */
package com.syvozo.android.views.popup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.model.UserAgent;

public class BookTopupPopup extends CommonPopup
{
	private boolean escapable = true;

	@Override
	protected boolean isEscapable()
	{
		return escapable;
	}

	public BookTopupPopup( boolean escapable, View anchor)
	{
		// Passes no dismiss listener, so only the base class's own dismiss handling runs.
		super(anchor, null);
		this.escapable = escapable;
		ViewGroup layout = (ViewGroup) setContentView(R.layout.popup_book_topup);
		if ( escapable )
		{
			layout.findViewById(R.id.topupPopupExitButton).setVisibility(View.GONE);
		}
		TextView balancePlaceHolder = (TextView) layout.findViewById(R.id.topupPopupBalancePlaceHolder);
		// Reads UserAgent.user when the popup is built, so a user must be set by then. The text is
		// not refreshed afterwards.
		balancePlaceHolder.setText(UserAgent.user.getBalanceForDisplay());

	}

	public static BookTopupPopup show( boolean escapable, View anchor)
	{
		BookTopupPopup popup = new BookTopupPopup( escapable, anchor);
		popup.showCenteredOnScreen();
		return popup;
	}
}
