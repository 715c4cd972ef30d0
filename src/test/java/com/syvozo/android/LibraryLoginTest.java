/*
 * Runs the app as TbxLibraryApplication and logs in with a card number and PIN. The first library
 * is picked from the spinner's dialog, and the card and PIN go in the email and password fields.
 * MainActivity must then start with that card as the user's.
 */
package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.syvozo.R;
import com.syvozo.android.main.MainActivity;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.Model;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = TbxLibraryApplication.class)
public class LibraryLoginTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	@After
	public void leaveLibraryVariant() {
		// the flag is static and would outlive this test's application
		TbxApplication.isLibrary = false;
	}

	@Test
	public void logsInWithCardAndPin() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// The visible spinner shows that the library variant's splash screen is the one in use.
		assertEquals(View.VISIBLE, splash.get().findViewById(R.id.librarySpinner).getVisibility());
		splash.get().findViewById(R.id.librarySpinner).performClick();
		// the first library of the settings has code 3, whose cards the stand-in holds
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) splash.get().findViewById(R.id.emailEdit)).setText("100200300");
		((EditText) splash.get().findViewById(R.id.passwordEdit)).setText("1234");
		splash.get().findViewById(R.id.loginButton).performClick();

		// Waits for the main screen to start, then checks that the card number the API reports is
		// the one typed.
		StandInSession.startedActivity(splash, MainActivity.class);
		assertEquals("100200300", Model.API.getUserCardNumber());
	}
}
