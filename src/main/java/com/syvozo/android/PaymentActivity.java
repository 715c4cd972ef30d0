package com.syvozo.android;

import android.app.Activity;

import com.syvozo.android.model.Model;

/**
 * The web site's top-up page for the logged-in user, shown as {@link WebViewActivity} shows a
 * page. The balance is read again from the server once it closes.
 */
public class PaymentActivity extends WebViewActivity {

	public static void show(Activity caller, int requestCode) {
		show(caller, PaymentActivity.class, new UrlBuilder() {
			@Override
			public String build() {
				return Model.API.getTopupURL();
			}
		}, requestCode);
	}

	public static boolean isShown() {
		return isShown(PaymentActivity.class);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the page may have changed the balance that ConsumptionManager and the account screen use
		Model.API.updateBalance();
	}
}
