/*
 * Robolectric tests of MainActivity's menu: screen titles, logout, a new user after a logout, and
 * a forced logout when the server reports a user status. Each test logs in as the same reader and
 * waits for the library download. The tests then pick menu items and check the action bar, the
 * started SplashActivity, the model's user and shelves, or the toast. The last test changes the
 * user's status on the class's server and sets it back to 0 in finally, so later tests can log in
 * again.
 */
package com.syvozo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.syvozo.R;
import com.syvozo.android.SplashActivity;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.views.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	private ActivityController<MainActivity> main;

	@Before
	public void logIn() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, StandInSession.logIn("reader@example.org", "reader1")).setup();
		// the reader's library has arrived before a test logs out, so it isn't written for the next user
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
	}

	@After
	public void close() {
		if (!main.get().isDestroyed())
			main.pause().stop().destroy();
	}

	@Test
	public void eachScreenSetsItsTitle() throws Exception {
		assertEquals("My Shelves", main.get().getActionBar().getTitle());
		int[] items = { R.id.main_menu_warehouse, R.id.main_menu_management, R.id.main_menu_account,
				R.id.main_menu_quotes, R.id.main_menu_shelves };
		String[] titles = { "Warehouse", "Shelves Management", "Account", "Quotes", "My Shelves" };
		// Items and titles pair by index, and My Shelves comes last, so the loop ends on the
		// screen the activity opened with.
		for (int i = 0; i < items.length; i++) {
			shadowOf(main.get()).clickMenuItem(items[i]);
			// Each click switches fragments through the main looper, which must run before the
			// title changes.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(titles[i], main.get().getActionBar().getTitle());
		}
	}

	@Test
	public void logoutReturnsToTheLoginScreen() throws Exception {
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_logout);

		assertFalse(Model.API.hasLoggedInUser());
		// Logging out finishes MainActivity and starts SplashActivity.
		assertTrue(main.get().isFinishing());
		Intent next = StandInSession.startedActivity(main, SplashActivity.class);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, next).setup();
		// The login screen comes back with the last user's email filled in.
		assertEquals("reader@example.org", ((EditText) splash.get().findViewById(R.id.emailEdit)).getText().toString());
		splash.pause().stop().destroy();
	}

	@Test
	public void theNextUserHasNoneOfTheBooksOfTheUserWhoLoggedOut() throws Exception {
		// the reader (books 1 and 2) logs out; a new reader signs up: We Recommend holds books 3 and 5
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_logout);
		// Takes the SplashActivity start off the queue before sign-up starts a new MainActivity.
		StandInSession.startedActivity(main, SplashActivity.class);
		// The field now holds the new reader's MainActivity, so close tears that one down.
		main = ShelvesTest.signUp();

		// the store offers book 1 to the new reader
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_warehouse);
		shadowOf(Looper.getMainLooper()).idle();
		final GridView grid = (GridView) main.get().findViewById(R.id.warehouseGrid);
		StandInSession.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// Book 1 has a visible Get button for the new reader: the old user's books did not carry
		// over.
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.cell_getButton).getVisibility());

		// reading book 5 from We Recommend takes it off that shelf to My Books
		assertEquals(5L, Model.API.getShelf(1).getBook(1).book_id.longValue());
		// Waits for book 5's file before the book is opened.
		StandInSession.waitFor(() -> StandInSession.downloaded(5L));
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_shelves);
		shadowOf(Looper.getMainLooper()).idle();
		HorizontalListView recommended = StandInSession.shelfView(main.get(), 1).getBooksCarousel();
		// Clicks the second cell of the We Recommend carousel, book 5, which opens the book popup.
		recommended.performItemClick(recommended.getChildAt(1), 1, 0);
		ShelvesTest.popup().findViewById(R.id.popup_read_btn).performClick();
		assertFalse(Model.API.getShelf(1).hasBook(5L));
		// Reading moves the book from We Recommend to My Books at once.
		assertTrue(Model.API.getShelf(0).hasBook(5L));
	}

	@Test
	public void suspendedUserIsLoggedOut() throws Exception {
		long userId = UserAgent.user.user_id;
		// Sets 684 as the user's status on the server; the finally block puts back 0.
		SERVER.server.setUserStatus(userId, 684);
		try {
			// Asking for the balance lets the server answer with that status, and the app logs
			// out: MainActivity finishes and SplashActivity starts.
			Model.API.updateBalance();
			StandInSession.startedActivity(main, SplashActivity.class);
			assertTrue(main.get().isFinishing());
			assertFalse(Model.API.hasLoggedInUser());
			// A toast tells the user; its text is not checked.
			assertNotNull(ShadowToast.getTextOfLatestToast());
		} finally {
			SERVER.server.setUserStatus(userId, 0);
		}
	}
}
