/*
 * Robolectric test of the path from a page turn in the reader to the invitation page. With the
 * local balance set to zero, a page-view broadcast to the open book brings the balance notice. Its
 * Get free credit item starts InviteFriendActivity with a sign-in URL. The test then requests that
 * URL itself, as the web view would, and follows the redirect with the session cookie to the
 * invitation form.
 */
package com.syvozo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.syvozo.R;
import com.syvozo.android.InviteFriendActivity;
import com.syvozo.android.ViewerActivity;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	@Test
	public void freeCreditInTheReadersBalanceNoticeOpensTheInvitationPage() throws Exception {
		StandInSession.logIn("reader@example.org", "reader1");
		ActivityController<ViewerActivity> viewer = StandInSession.openInReader(1L);

		// a page turn with no balance left brings the balance notice
		UserAgent.user.balance_usd = 0.0;
		// The broadcast names book 1 and a pageView event; the start and end points 0.2 and 0.3
		// are added just below.
		Intent flip = new Intent("com.syvozo.android.viewer.EVENT").putExtra("contentUID", "1").putExtra("eventType", "pageView");
		RuntimeEnvironment.getApplication().sendBroadcast(flip.putExtra("startPoint", 0.2).putExtra("endPoint", 0.3));
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> free = new ArrayList<View>();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewsWithText(free, "Get free credit",
				View.FIND_VIEWS_WITH_TEXT);
		// The notice is the latest popup window, and the first view with that text in it is
		// clicked.
		free.get(0).performClick();

		Intent intent = StandInSession.startedActivity(viewer, InviteFriendActivity.class);
		String url = intent.getStringExtra("url");
		// u is the user id, v a 32-hex-digit token, m non-empty, and r the percent-encoded path
		// /invite/friends_by_mail that the sign-in leads to.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:18080/account/sync\\?u=" + UserAgent.user.user_id
				+ "&v=[0-9a-f]{32}&m=.+&r=%2Finvite%2Ffriends_by_mail"));
		ActivityController<InviteFriendActivity> invite = Robolectric.buildActivity(InviteFriendActivity.class, intent).setup();
		// isShown is static, so it reports on the activity built just above.
		assertTrue(InviteFriendActivity.isShown());
		assertEquals(url, shadowOf((WebView) invite.get().findViewById(R.id.theWebView)).getLastLoadedUrl());
		invite.pause().stop().destroy();

		// the page, as the web view gets it: the one-time token signs the user in and leads to the form
		HttpURLConnection sync = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are turned off so the 302 and its headers can be read.
		sync.setInstanceFollowRedirects(false);
		assertEquals(302, sync.getResponseCode());
		// new URL(base, spec) resolves a relative Location against the sign-in URL.
		HttpURLConnection page = (HttpURLConnection) new URL(new URL(url), sync.getHeaderField("Location")).openConnection();
		// Only the cookie's name=value part goes back.
		page.setRequestProperty("Cookie", sync.getHeaderField("Set-Cookie").split(";")[0]);
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Send invitations"));
		// Lets any request the app still has in flight end before the test does.
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
	}
}
