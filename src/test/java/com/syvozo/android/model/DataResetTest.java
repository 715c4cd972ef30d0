/*
 * Checks that a DataReset message posted to the application wipes what a login brought in. Once
 * two books are fully downloaded, the reset must leave them without content, empty the local shelf
 * table, clear the in-memory model and the logged-in user, and make the splash screen show its
 * login layout.
 */
package com.syvozo.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.syvozo.R;
import com.syvozo.android.SplashActivity;
import com.syvozo.android.TbxApplication;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.main.StandInSession;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.api.Book;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DataResetTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	private static final long[] MY_BOOKS = { 1, 2 };

	@Test
	public void aDataResetWipesTheDownloadedBooksAndTheDatabase() throws Exception {
		StandInSession.logIn("reader@example.org", "reader1");
		// Polls until each id in MY_BOOKS is known to the model, has its content and is not
		// downloading, and no request is in flight, so the reset cannot overlap a download; a null
		// book just means keep waiting.
		StandInSession.waitFor(() -> {
			for (long id : MY_BOOKS) {
				Book book = Model.API.getUserContent(id);
				if (book == null || !book.isTbxAvailable() || book.isDownloading)
					return false;
			}
			return !ApiAgent.isCommunicatingWithServer();
		});

		// The Book objects are taken before the reset because the model stops returning them
		// afterwards; checking these same instances shows their content went, not only the model's
		// references.
		Book[] books = { Model.API.getUserContent(MY_BOOKS[0]), Model.API.getUserContent(MY_BOOKS[1]) };
		TbxApplication.postMessage(TbxMessage.DataReset, null);
		// Drains the main looper so that anything the message queued there has run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		for (Book book : books)
			assertFalse(book.isTbxAvailable());
		assertTrue(LocalStorageManager.getShelves().isEmpty());
		// nor are they kept in memory
		assertNull(Model.API.getUserContent(MY_BOOKS[0]));
		assertEquals(0, Model.API.getShelfCount());
		assertFalse(Model.API.hasLoggedInUser());

		// the next start asks for a login
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(View.VISIBLE, splash.get().findViewById(R.id.loginLayout).getVisibility());
		// Takes the splash through its remaining lifecycle steps so it does not outlive the test.
		splash.pause().stop().destroy();
	}
}
