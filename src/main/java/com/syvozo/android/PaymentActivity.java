package com.syvozo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvozo.android.model.Model;

/**
 * The web site's top-up page for the logged-in user, shown as {@link WebViewActivity} shows a
 * page. The balance is read again from the server once it closes.
 */
public class PaymentActivity extends WebViewActivity {

	// non-null from onCreate until onDestroy
	private static PaymentActivity instance = null;

	/**
	 * Starts the page for result. Its URL carries a one-time token that a blocking request gets,
	 * so the URL is built off the UI thread.
	 */
	public static void show(final Activity caller, final int requestCode) {
		new Thread() {
			@Override
			public void run() {
				final String url = Model.API.getTopupURL();
				caller.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(caller, PaymentActivity.class);
						intent.putExtra(URL_EXTRA, url);
						intent.putExtra(REQUEST_CODE_EXTRA, requestCode);
						caller.startActivityForResult(intent, requestCode);
					}
				});
			}
		}.start();
	}

	public static boolean isShown() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();
		// the page may have changed the balance that ConsumptionManager and the account screen use
		Model.API.updateBalance();
	}
}
