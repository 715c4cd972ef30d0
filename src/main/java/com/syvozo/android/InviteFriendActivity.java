package com.syvozo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syvozo.android.model.Model;

/**
 * The web site's page for inviting friends by mail, shown as {@link WebViewActivity} shows a page.
 */
public class InviteFriendActivity extends WebViewActivity {

	// non-null from onCreate until onDestroy
	private static InviteFriendActivity instance = null;

	/**
	 * Starts the page for result. Its URL carries a one-time token that a blocking request gets,
	 * so the URL is built off the UI thread.
	 */
	public static void show(final Activity caller, final int requestCode) {
		new Thread() {
			@Override
			public void run() {
				final String url = Model.API.getInviteAFriendURL();
				caller.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(caller, InviteFriendActivity.class);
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
	}
}
