/*
 * Drives the Facebook buttons of SplashActivity with whatever account LoginManager is set to. With
 * no account, the login reports that it was canceled. With a new account, the sign-up asks for a
 * password and refuses one of five characters. It accepts six sent by the keyboard's done action
 * and starts MainActivity as that user. The same email and password then log in again.
 */
package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.syvozo.R;
import com.syvozo.android.main.MainActivity;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	/**
	 * Clears the account after each test, since JUnit fixes no test order and the canceled-login
	 * test needs none set.
	 */
	@After
	public void noFacebookAccount() {
		LoginManager.setAccount(null, null);
	}

	@Test
	public void withoutAccountTheLoginIsCanceled() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		splash.get().findViewById(R.id.facebookLogin).performClick();
		// Runs pending main-thread work so the cancel message is on the error line before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Facebook login canceled. Please try to login with Facebook again",
				((TextView) splash.get().findViewById(R.id.errorLineTV)).getText().toString());
		splash.pause().stop().destroy();
	}

	@Test
	public void aNewFacebookAccountChoosesAPasswordOnThePanelThenLogsIn() throws Exception {
		LoginManager.setAccount("fan@example.org", "fb-token-1");
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		final SplashActivity s = splash.get();
		// the answer comes through the callback the listener registers on the login button
		s.findViewById(R.id.facebookSignup).performClick();
		// The password prompt comes on the panel's own error line, errorLineTV4, read as a string
		// through SplashActivityTest.text.
		StandInSession.waitFor(() -> SplashActivityTest.text(s, R.id.errorLineTV4).equals("Please choose a password for your Total BooX account"));

		EditText password = (EditText) s.findViewById(R.id.passwordEdit4);
		password.setText("fan12");
		s.findViewById(R.id.savePasswordButton).performClick();
		StandInSession.waitFor(() -> SplashActivityTest.text(s, R.id.errorLineTV4).equals("Facebook error: The password must have at least 6 characters"));

		password.setText("fan123");
		// The keyboard's done action submits the password just as the save button did above, so
		// both paths are covered.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Intent next = StandInSession.startedActivity(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("fan@example.org", UserAgent.user.email);
		// the server holds that password
		Model.API.logout();
		StandInSession.logIn("fan@example.org", "fan123");
	}
}
