package com.syvozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syvozo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsOnTheLoginScreen() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TbxOneApplication);
		assertTrue(TbxApplication.getSettings() != null);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

		assertEquals(View.VISIBLE, splash.findViewById(R.id.loginLayout).getVisibility());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.loginButton).getVisibility());
	}
}
