package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syvozo.R;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.model.Model;
import com.syvozo.android.net.ApiAgent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	// the app fetches its settings from the server once a process, at the first start
	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	@Test
	public void appStartsOnTheLoginScreen() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TbxOneApplication);
		assertTrue(TbxApplication.getSettings() != null);

		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();

		// on first use the sign-up panel is in view and the login panel waits beside it
		assertEquals(0, splash.findViewById(R.id.signupLayout).getX(), 0);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.loginButton).getVisibility());
		// and the app has its settings from the server
		StandInSession.waitFor(() -> Model.clientSettings.static_content_url.equals(ApiAgent.HOST_ADDR + "/static"));
		// the screen stays subscribed to the app's messages until it is destroyed
		controller.pause().stop().destroy();
	}
}
