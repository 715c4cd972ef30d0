package com.syvozo.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Common dialogs.
 */
public class DialogUtils {

	/**
	 * Shows a modal question with "Yes" and "No" buttons. Only "Yes" runs eventIfYes; "No" just
	 * dismisses. Call on the UI thread.
	 */
	public static void alertYesNo(Activity ctx, String question, DialogInterface.OnClickListener eventIfYes) {
		new AlertDialog.Builder(ctx)
			.setMessage(question)
			.setPositiveButton("Yes", eventIfYes)
			.setNegativeButton("No", null)
			.setCancelable(true)
			.create()
			.show();
	}
}
