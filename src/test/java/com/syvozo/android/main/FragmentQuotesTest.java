/*
 * Robolectric test that the Read button of the Quotes screen starts QuotesStaticPageActivity,
 * whose page is titled Quotes and shows exactly one view with the text Jane Austen. A server that
 * a class rule starts for the class backs the login.
 */
package com.syvozo.android.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.syvozo.R;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FragmentQuotesTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	@Test
	public void readOpensTheQuotesPage() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				StandInSession.logIn("reader@example.org", "reader1")).setup();
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_quotes);
		// Lets the fragment switch queued by the menu click finish before the button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		main.get().findViewById(R.id.readButton).performClick();

		Intent intent = StandInSession.startedActivity(main, QuotesStaticPageActivity.class);
		ActivityController<QuotesStaticPageActivity> page = Robolectric.buildActivity(QuotesStaticPageActivity.class, intent).setup();
		assertEquals("Quotes", page.get().getTitle());
		ArrayList<View> quote = new ArrayList<View>();
		// With FIND_VIEWS_WITH_TEXT, views whose text contains the string, ignoring case, are
		// collected; exactly one must match.
		page.get().getWindow().getDecorView().findViewsWithText(quote, "Jane Austen", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, quote.size());
		page.pause().stop().destroy();
	}
}
