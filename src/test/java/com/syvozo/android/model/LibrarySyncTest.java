package com.syvozo.android.model;

import static org.junit.Assert.assertTrue;

import com.syvozo.android.main.StandInSession;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.api.Book;
import com.syvozo.api.Shelf;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {

	@ClassRule
	public static final StandInSession.Server SERVER = new StandInSession.Server();

	@Before
	public void logIn() throws Exception {
		StandInSession.logIn("reader@example.org", "reader1");
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer() && Model.API.getShelf(0L).getBook(0) != null);
	}

	@After
	public void restoreTimer() {
		Model.API.stopWebViewTimer();
	}

	@Test
	public void aNewShelfWithABookReachesTheServerOnTheFlushTimer() throws Exception {
		Model.API.startWebViewTimer();
		final Shelf shelf = Model.API.createShelf("Holiday", "Beach books", Shelf.COLORS[1]);
		Book book = Model.API.getShelf(0L).getBook(0);
		Model.API.moveOrCopyItem(Model.API.getShelf(0L), 0, shelf, 0);

		// the flush sends the new shelf; the server's id replaces the local one
		StandInSession.waitFor(() -> shelf.shelf_id > 0 && LibraryManager.getInstance().getLibraryChangesForServer() == null);
		long id = shelf.shelf_id;
		// as after a restart: the shelf keeps its book in the local database
		Model.API.loadShelvesFromDatabase();
		assertTrue(Model.API.getShelf(id).hasBook(book.book_id));
		// and on the server, whose library replaces the shelf's books
		Model.API.getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryActiveSession);
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
		assertTrue(Model.API.getShelf(id).hasBook(book.book_id));
	}
}
