/*
 * Checks pay-per-read charging in the reader. A page-view broadcast for book 1 lowers the balance
 * by a hundredth of the book's price. When the balance is too low, a flip shows the top-up popup
 * instead. The charge start time is set to zero before any flip.
 */
package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.syvozo.R;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PayPerReadTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/**
	 * Sends the viewer event broadcast for content 1 as a page view from one reading position to
	 * another. It then runs the main looper so the receivers handle the broadcast before the test
	 * goes on.
	 */
	private static void flip(double from, double to) {
		Intent intent = new Intent("com.syvozo.android.viewer.EVENT");
		intent.putExtra("contentUID", "1");
		intent.putExtra("eventType", "pageView");
		intent.putExtra("startPoint", from);
		intent.putExtra("endPoint", to);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pageFlipIsChargedAndNoBalanceShowsTopup() throws Exception {
		StandInSession.logIn("reader@example.org", "reader1");
		// book 1 costs $2.99
		ActivityController<ViewerActivity> viewer = StandInSession.openInReader(1L);
		Model.clientSettings.charge_start_time_in_millisec = 0;
		final double balance = UserAgent.user.balance_usd;

		flip(0.10, 0.11);
		StandInSession.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UserAgent.user.balance_usd < balance;
			}
		});
		// The expected charge traced: 2.99 / 100 takes 0.0299 off the starting balance, compared
		// within 1e-9 because it is double arithmetic.
		assertEquals(balance - 2.99 / 100, UserAgent.user.balance_usd, 1e-9);

		// One cent is below that 0.0299 charge, and the next flip is expected to show the top-up
		// popup with its exit button.
		UserAgent.user.balance_usd = 0.01;
		flip(0.20, 0.30);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.topupPopupExitButton).getVisibility());
		viewer.pause().stop().destroy();
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
	}
}
