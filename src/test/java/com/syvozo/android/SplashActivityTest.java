/*
 * Runs each account job against the server that StandInSession.Server starts once for the class:
 * crash detection, deep links, login errors, offline login, sign-up, password reset, the web
 * pages, client settings and session renewal. The tests share static state such as UserAgent.user,
 * Model.clientSettings and the application's queue of started activities. So the queue is drained
 * before each test and after each login, and server calls are awaited before results are read.
 */
package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.main.MainActivity;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.DeviceUuidFactory;
import com.syvozo.android.model.LocalStorageManager;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.network.NetManager;
import com.syvozo.api.ClientSettings;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs of the splash screen, the pages it opens, and the API plumbing under them. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/** Passes the starts already made (the queue outlives a test, and a login screen may start twice). */
	@Before
	public void passEarlierStarts() {
		// Each call removes one started intent, so the loop ends only when the queue is empty.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/**
	 * Logs in the shared test user and drops the starts the login made. It returns the main-screen
	 * intent the login produced, which one test uses to build MainActivity.
	 */
	private Intent logIn() throws Exception {
		Intent main = StandInSession.logIn("reader@example.org", "reader1");
		passEarlierStarts();
		return main;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Package-private so the Facebook login test reads error lines the same way.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Starts the login screen; returns what Crasher learned of the last run. */
	private static String crashCheck() {
		// Clears the log first, so the entry at index 0 comes from this start of the screen.
		ShadowLog.clear();
		Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
		return ShadowLog.getLogsForTag("Crasher").get(0).msg;
	}

	@Test
	public void theStartAfterACrashLearnsOfItAndTheNextOneDoesNot() throws Exception {
		// A first check reports whatever earlier tests left behind, so only this thread's crash
		// counts in the two checks below.
		crashCheck();
		// Ends a thread with an uncaught exception. The next start must report a crash, and the
		// start after that must report none.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		crashing.start();
		crashing.join();
		assertEquals("Checking if we had a crash - did we ? true", crashCheck());
		assertEquals("Checking if we had a crash - did we ? false", crashCheck());
	}

	@Test
	public void storedUserGoesStraightToTheDeepLinkedBook() throws Exception {
		logIn();
		// Keeps the login time from before the deep link, to check later that the stored user was
		// logged in again.
		final Calendar loggedInAt = UserAgent.user.latest_login_time;

		// book 4 is in the store, not in the reader's library
		final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(ApiAgent.WEB_SITE_ADDR + "/app?book_id=4&ref=mail"))).setup();
		// (login screens other tests left open get LibraryLoaded too, and may start the main screen first)
		final Intent[] next = new Intent[1];
		try {
			StandInSession.waitFor(() -> {
				// Reads started intents until one carries "4" as deep_link_book_id, skipping
				// intents started by other login screens. The matching intent is left in next[0].
				while ((next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null)
					if ("4".equals(next[0].getStringExtra("deep_link_book_id")))
						return true;
				return false;
			});
		} finally {
			// Destroyed in finally, so a failed wait does not leave this screen subscribed to the
			// app's messages for later tests.
			splash.pause().stop().destroy();
		}
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// A later login time shows that the stored user was logged in again with the server, not
		// just shown the main screen.
		StandInSession.waitFor(() -> UserAgent.user.latest_login_time.after(loggedInAt));

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		Intent reader = StandInSession.startedActivity(main, ViewerActivity.class);
		// The main screen hands the deep-linked id on to the reader as a long extra.
		assertEquals(4L, reader.getLongExtra(ViewerActivity.CONTENT_ID, 0));

		// a later launch without a link opens no book
		passEarlierStarts();
		Intent later = StandInSession.startedActivity(Robolectric.buildActivity(SplashActivity.class).setup(), MainActivity.class);
		assertNull(later.getStringExtra("deep_link_book_id"));
	}

	@Test
	public void wrongPasswordShowsTheErrorLineAndOfflineLoginUsesTheStoredPassword() throws Exception {
		logIn();
		Model.API.logout();
		// only a hash of the password is stored
		assertFalse(LocalStorageManager.getUserWithEmail("reader@example.org").password.contains("reader1"));

		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		final SplashActivity s = splash.get();
		type(s, R.id.passwordEdit, "reader2");
		s.findViewById(R.id.loginButton).performClick();
		// A wrong password for a known email brings the server's message to the error line.
		StandInSession.waitFor(() -> text(s, R.id.errorLineTV).equals("Incorrect email address and/or password"));

		// With no active network, an email the device has not stored is refused. The stored user's
		// own email and password still reach MainActivity.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		type(s, R.id.emailEdit, "someone@example.org");
		s.findViewById(R.id.loginButton).performClick();
		StandInSession.waitFor(() -> text(s, R.id.errorLineTV).equals("You have to be online in order to login with a new user"));

		type(s, R.id.emailEdit, "reader@example.org");
		type(s, R.id.passwordEdit, "reader1");
		s.findViewById(R.id.loginButton).performClick();
		StandInSession.startedActivity(splash, MainActivity.class);
		assertTrue(Model.API.hasLoggedInUser());
	}

	@Test
	public void signupNeedsSixCharactersThenOpensTheMainScreen() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		final SplashActivity s = splash.get();
		s.findViewById(R.id.gotoSignUp).performClick();
		type(s, R.id.usernameEdit2, "Reader1");
		type(s, R.id.emailEdit2, "newuser@example.com");
		type(s, R.id.passwordEdit2, "abc12");
		s.findViewById(R.id.signupButton).performClick();
		// A five-character password gets the too-short string resource. Six characters pass, and
		// the sign-up then starts the main screen with the typed name and email.
		StandInSession.waitFor(() -> text(s, R.id.errorLineTV2).equals(s.getString(R.string.splash_password_too_short_message)));

		type(s, R.id.passwordEdit2, "abcdef");
		s.findViewById(R.id.signupButton).performClick();
		StandInSession.startedActivity(splash, MainActivity.class);
		assertEquals("newuser@example.com", UserAgent.user.email);
		assertEquals("Reader1", UserAgent.user.nick_name);
	}

	@Test
	public void forgotPasswordSendsOnlyAValidKnownEmail() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		final SplashActivity s = splash.get();
		s.findViewById(R.id.forgotPassword).performClick();
		type(s, R.id.emailEdit3, "reader@example");
		s.findViewById(R.id.resetPasswordButton).performClick();
		// This message is asserted with no wait, so the email check is made on the click, before
		// any server call.
		assertEquals(s.getString(R.string.splash_email_invalid_message), text(s, R.id.errorLineTV3));

		type(s, R.id.emailEdit3, "nobody@example.org");
		s.findViewById(R.id.resetPasswordButton).performClick();
		StandInSession.waitFor(() -> text(s, R.id.errorLineTV3).equals("No account has this email address"));

		type(s, R.id.emailEdit3, "reader@example.org");
		s.findViewById(R.id.resetPasswordButton).performClick();
		// A known email brings the Password Reset dialog, and the forgot panel stays visible
		// behind it.
		StandInSession.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Password Reset", shadowOf(dialog).getTitle().toString());
		assertEquals(View.VISIBLE, s.findViewById(R.id.forgotLayout).getVisibility());
		splash.pause().stop().destroy();
	}

	@Test
	public void termsOpenInOnePopupPageThatCloses() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		final SplashActivity s = splash.get();
		s.findViewById(R.id.termsOfUse).performClick();
		Intent page = shadowOf(s).getNextStartedActivity();
		ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, page).setup();
		WebView view = web.get().findViewById(R.id.theWebView);
		assertEquals(ApiAgent.WEB_SITE_ADDR + "/terms", shadowOf(view).getLastLoadedUrl());
		assertEquals("Close", ((Button) web.get().findViewById(R.id.popupCloseBtn)).getText().toString());
		// Calls the client's onPageFinished by hand, since no page really loads here. The progress
		// overlay must then be hidden.
		shadowOf(view).getWebViewClient().onPageFinished(view, ApiAgent.WEB_SITE_ADDR + "/terms");
		assertEquals(View.INVISIBLE, web.get().findViewById(R.id.progressBarLayout).getVisibility());

		// a second page is refused while this one is open
		s.findViewById(R.id.privacyPolicy).performClick();
		// The refusal comes as a toast, and the started-activity queue stays empty.
		StandInSession.waitFor(() -> "Internal error in webview process".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(s).getNextStartedActivity());

		web.get().findViewById(R.id.popupCloseBtn).performClick();
		assertTrue(web.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web.get()).getResultCode());
		web.pause().stop().destroy();
		// Once destroyed, WebViewActivity no longer reports itself as shown.
		assertFalse(WebViewActivity.isShown());
		splash.pause().stop().destroy();
	}

	@Test
	public void clientSettingsAreFetchedAndStored() throws Exception {
		// Resets to the built-in defaults, whose first library name differs from the server's. The
		// later name check therefore shows that the fetched settings were applied.
		Model.clientSettings = ClientSettings.defaultSettings();
		assertEquals("Sample Branch", Model.clientSettings.getLibName(0));

		Model.API.init();
		// the login displays are the last field stored
		StandInSession.waitFor(() -> TbxApplication.getPreferences().getClientSettingsLibLoginDisplays().length == 3);
		assertEquals("Central Branch", Model.clientSettings.getLibName(0));
		assertEquals(ApiAgent.HOST_ADDR + "/static", Model.clientSettings.static_content_url);
		// Settings rebuilt from preferences keep the third login display, so the fetched values
		// were stored as well as applied.
		assertEquals("BARCODENOPASSWORD", ClientSettings.fromPreferences().getlibLoginDisplay(2));
	}

	@Test
	public void aLostSessionIsRenewedByAutoLoginAndTheCallResent() throws Exception {
		logIn();
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
		// the session cookie is lost, so the server answers the next signed call with 631
		Field manager = ApiAgent.class.getDeclaredField("apiNetManager");
		manager.setAccessible(true);
		((NetManager) manager.get(null)).getCookieStore().clear();

		// Clearing the balance gives the wait a change to watch. The balance becomes non-null only
		// after the session is renewed and the balance call is answered, with the server's balance
		// of 5.0.
		UserAgent.user.balance_usd = null;
		Model.API.updateBalance();
		StandInSession.waitFor(() -> UserAgent.user.balance_usd != null);
		assertEquals(5.0, UserAgent.user.balance_usd, 1e-9);
	}

	@Test
	public void aRefusedAutoLoginLogsTheUserOut() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, logIn()).setup();
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
		// the session and this device's link end on the server (as when signed out elsewhere)
		final boolean[] ended = new boolean[1];
		// Ends the session and this device's link on the server through ApiAgent.logout, with the
		// user's id, key and this device's uuid.
		ApiAgent.logout(UserAgent.user.user_id, DeviceUuidFactory.getDeviceUuid(), UserAgent.user.user_key,
				new ApiAgent.ApiListener() {
					@Override
					public void onSuccess(HttpTask task, byte[] response, long startTime) {
						ended[0] = true;
					}
				});
		StandInSession.waitFor(() -> ended[0]);

		// 631, then the auto-login gets 633, which logs the user out
		Model.API.updateBalance();
		// Waits for the main screen to start SplashActivity, the sign that the user was logged
		// out.
		StandInSession.startedActivity(main, SplashActivity.class);
		assertFalse(Model.API.hasLoggedInUser());
	}
}
