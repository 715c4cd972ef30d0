package com.syvozo.android;

import android.app.Activity;

import com.syvozo.android.model.Model;

/**
 * The web site's page for inviting friends by mail, shown as {@link WebViewActivity} shows a page.
 */
public class InviteFriendActivity extends WebViewActivity {

	public static void show(Activity caller, int requestCode) {
		show(caller, InviteFriendActivity.class, new UrlBuilder() {
			@Override
			public String build() {
				return Model.API.getInviteAFriendURL();
			}
		}, requestCode);
	}

	public static boolean isShown() {
		return isShown(InviteFriendActivity.class);
	}
}
