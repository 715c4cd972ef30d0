/*
 * Robolectric tests of the Account screen of MainActivity, backed by a server that a JUnit class
 * rule starts once for the whole class. Before each test the same reader logs in, the Account menu
 * item is picked, and the test waits for the balance text, so every test starts from a loaded
 * profile. Tests then change things through ApiAgent, such as reading sessions or a nickname, or
 * drive the top-up page. They check what the screen, the local model and the server report back.
 * The nickname test restores the old name at its end because the first test expects "reader".
 */
package com.syvozo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.PaymentActivity;
import com.syvozo.android.model.LocalStorageManager;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.api.ConsumptionRequest;
import com.syvozo.api.User;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class FragmentAccountTest {

	/**
	 * A class rule wraps every test of the class, so one server instance serves them all.
	 */
	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	private ActivityController<MainActivity> main;

	@Before
	public void openAccount() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, StandInSession.logIn("reader@example.org", "reader1")).setup();
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_account);
		// Runs the main-looper work that the menu click queued, so the account fragment is
		// attached before its views are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// The balance text fills in only after the profile comes back from the server, so the wait
		// checks its prefix rather than a full amount.
		StandInSession.waitFor(() -> text(main.get().findViewById(R.id.account_balanceTextView)).startsWith("Your balance: $"));
	}

	@After
	public void close() {
		// Tears down only an activity that is still alive.
		if (!main.get().isDestroyed())
			main.pause().stop().destroy();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** A reading session of the book's part from..to (in ten-thousandths), ended minutesAgo. */
	private static ConsumptionRequest.ConsumptionSession read(long bookId, int from, int to, int minutesAgo) {
		ConsumptionRequest.ConsumptionSession session = new ConsumptionRequest.ConsumptionSession();
		session.book_id = bookId;
		session.session_start_time = Calendar.getInstance();
		// The session lasts five minutes and ends minutesAgo before now: read(1, 0, 2000, 60) runs
		// from 65 to 60 minutes ago and covers the first 20% of book 1.
		session.session_start_time.add(Calendar.MINUTE, -minutesAgo - 5);
		session.session_end_time = Calendar.getInstance();
		session.session_end_time.add(Calendar.MINUTE, -minutesAgo);
		// The range is stored as "from,to", for example "0,2000".
		session.session_map = from + "," + to;
		return session;
	}

	@Test
	public void showsTheProfileAndOnReturnTheBalanceAndTheBooksRead() throws Exception {
		assertEquals("reader", text(main.get().findViewById(R.id.account_userName)));
		assertEquals("reader@example.org", text(main.get().findViewById(R.id.account_userEmail)));
		// $5.00 is the balance before the reading below is charged.
		assertEquals("Your balance: $5.00", text(main.get().findViewById(R.id.account_balanceTextView)));
		View noBooks = main.get().findViewById(R.id.noBooksOpenedTV);
		// With nothing read yet, the empty-list notice is visible.
		assertEquals(View.VISIBLE, noBooks.getVisibility());

		// read on another device: a fifth of book 1 ($2.99), all of free book 2, and a tenth of
		// book 6 ($3.49), which is not in the library
		ConsumptionRequest reading = new ConsumptionRequest();
		reading.sessions = new ArrayList<ConsumptionRequest.ConsumptionSession>();
		reading.sessions.add(read(1, 0, 2000, 60));
		reading.sessions.add(read(2, 0, 10000, 30));
		reading.sessions.add(read(6, 0, 1000, 10));
		// Sends the sessions as if from another device; the library is fetched only after the
		// server accepts them, so the model then holds the consumed content.
		ApiAgent.consume(UserAgent.user.user_id, UserAgent.user.user_key, reading, new ApiAgent.ApiListener() {
			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				super.onSuccess(task, response, requestedAt);
				Model.API.getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryActiveSession);
			}
		});
		// Two entries, books 1 and 2: book 6 was read but is not in the library.
		StandInSession.waitFor(() -> Model.API.getAllUserConsumedContentSortedByLastRead().size() == 2);

		// Pausing and resuming the activity makes the account screen read the balance again.
		main.pause().resume();
		final View balance = main.get().findViewById(R.id.account_balanceTextView);
		// Worked charge: 20% of $2.99 is $0.598, shown as $0.60; 10% of $3.49 is $0.349, about
		// $0.35; book 2 is free; $5.00 − $0.95 = $4.05.
		StandInSession.waitFor(() -> text(balance).equals("Your balance: $4.05"));
		ListView books = (ListView) main.get().findViewById(R.id.account_grid);
		assertEquals(View.GONE, noBooks.getVisibility());
		assertEquals(2, books.getAdapter().getCount());
		// Row 0 is book 2, whose session ended 30 minutes ago, later than book 1's at 60, which
		// matches the most-recently-read order.
		View row = books.getAdapter().getView(0, null, books);
		assertEquals("Seven Small Walks", text(row.findViewById(R.id.book_title)));
		assertEquals("100% read", text(row.findViewById(R.id.book_percentage)));
		row = books.getAdapter().getView(1, null, books);
		assertEquals("The Lighthouse Keeper's Ledger", text(row.findViewById(R.id.book_title)));
		assertEquals("20% read", text(row.findViewById(R.id.book_percentage)));
		// The row shows the $0.60 charged for book 1 in the worked balance above.
		assertEquals("$0.60", text(row.findViewById(R.id.book_dollars)));
	}

	@Test
	public void addMoneyOpensTheTopUpPageWhereBillingAnswersUnpaid() throws Exception {
		main.get().findViewById(R.id.account_addMoreBtn).performClick();
		// The click only records a start of PaymentActivity with the top-up URL as its "url"
		// extra, so the test builds that activity from the intent itself.
		Intent intent = StandInSession.startedActivity(main, PaymentActivity.class);
		String url = intent.getStringExtra("url");
		// The URL must carry a 32-hex-digit v, the user id as u and a non-empty m; the URL itself
		// is the failure message.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:18080/account/topup/\\?v=[0-9a-f]{32}&u=" + UserAgent.user.user_id + "&m=.+"));
		ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup();
		assertEquals(url, shadowOf((WebView) payment.get().findViewById(R.id.theWebView)).getLastLoadedUrl());

		// the page, as the web view gets it: its one-time token signs the user in; paying is refused
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		// A GET of the URL answers 200 and sets the session cookie that the token sign-in creates.
		assertEquals(200, page.getResponseCode());
		HttpURLConnection pay = (HttpURLConnection) new URL(url).openConnection();
		// Only the name=value part before the first ';' goes back in the Cookie header, as a
		// browser would send it.
		pay.setRequestProperty("Cookie", page.getHeaderField("Set-Cookie").split(";")[0]);
		// Turning on output makes HttpURLConnection send a POST carrying the form body amount=5.
		pay.setDoOutput(true);
		pay.getOutputStream().write("amount=5".getBytes(StandardCharsets.UTF_8));
		// Billing refuses the payment, so the answer says it was not completed.
		assertTrue(new String(pay.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("not completed"));

		// closing it reads the balance again: it stays
		final Double balance = UserAgent.user.balance_usd;
		// Zeroing the local balance makes the wait meaningful: it passes only once a value read
		// from the server replaces the zero.
		UserAgent.user.balance_usd = 0.0;
		// Closing the payment popup triggers the balance re-read that the wait below observes.
		payment.get().findViewById(R.id.popupCloseBtn).performClick();
		payment.pause().stop().destroy();
		// balance is a boxed Double, so equals compares values rather than identities.
		StandInSession.waitFor(() -> balance.equals(UserAgent.user.balance_usd));
	}

	@Test
	public void aSecondAddMoneyWhileTheTopUpPageIsShownStartsNothing() throws Exception {
		// Builds a payment page directly, so one is already shown when the button is clicked.
		ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1:18080/account/topup/")).setup();
		// Drains the starts recorded earlier, such as those from setup, so the check below sees
		// only what the click starts.
		while (shadowOf(main.get()).getNextStartedActivity() != null)
			; // earlier starts
		main.get().findViewById(R.id.account_addMoreBtn).performClick();
		// Instead of a second payment page, the click shows this toast.
		StandInSession.waitFor(() -> "Internal error in webview process".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		payment.pause().stop().destroy();
	}

	@Test
	public void nicknameChangeIsStoredOnTheDeviceAndTheServer() throws Exception {
		// The change is stored locally at once, and the test expects an empty result; the server
		// update runs in the background.
		assertEquals("", Model.API.updateUserNickname("Ελένη"));
		assertEquals("Ελένη", LocalStorageManager.getUserWithEmail("reader@example.org").nick_name);
		// Waits for that update before asking the server, so the profile reflects the new name.
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
		final User[] profile = new User[1];
		ApiAgent.getProfile(UserAgent.user.user_key, new ApiAgent.ApiListener() {
			@Override
			public void onSuccess(HttpTask task, byte[] response, long requestedAt) {
				super.onSuccess(task, response, requestedAt);
				profile[0] = fromJson(response, User.class);
			}
		});
		// The one-element array lets the callback hand its result to the test thread.
		StandInSession.waitFor(() -> profile[0] != null);
		assertEquals("Ελένη", profile[0].nick_name);
		// Restores the name that the first test expects, then waits so no update is still in
		// flight when the next test logs in.
		Model.API.updateUserNickname("reader");
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
	}
}
