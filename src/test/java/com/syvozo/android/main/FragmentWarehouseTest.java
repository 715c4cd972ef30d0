/*
 * Robolectric tests of the Warehouse screen: the genre list, the paged book grid, the search
 * carousels, the Get button and the rebuilding of the screen. The class starts its own server on a
 * copy of the default catalog with a sixth genre of 70 books added, more than the grid's first
 * page holds. Before each test the reader logs in, the Warehouse item is picked, and the test
 * waits for the first genre's three books. Tests that depend on background work wait on
 * StandInSession.waitFor or on the order of AsyncTask's serial executor, not on timers.
 */
package com.syvozo.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.model.Model;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.server.StandInServer;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FragmentWarehouseTest {

	/**
	 * Started once for the class and stopped after all its tests; every test talks to this one
	 * instance.
	 */
	private static StandInServer server;
	private ActivityController<MainActivity> main;
	private ListView genres;
	private GridView grid;

	/** The stand-in's catalog plus a genre of 70 books, longer than the store's first page. */
	@BeforeClass
	public static void startServer() throws Exception {
		ObjectMapper json = new ObjectMapper();
		// The default catalog is read as a JSON tree, so the copy can be changed before the server
		// gets it.
		ObjectNode catalog = (ObjectNode) json.readTree(new File(StandInServer.DEFAULT_CATALOG));
		ArrayNode books = (ArrayNode) catalog.get("books");
		// The new genre is appended last, so it is the sixth entry, at index 5 of the genre list.
		ObjectNode genre = ((ArrayNode) catalog.get("genres")).addObject();
		genre.put("id", 9);
		genre.put("name", "Long Reads");
		ArrayNode ids = genre.putArray("books");
		// Ids 100 to 169 give 70 books, each also listed in the genre.
		for (int id = 100; id < 170; id++) {
			ObjectNode book = books.addObject();
			// Each copy starts from the fields of the catalog's second book, then gets a new id,
			// title and authors; index 1 keeps pointing at that book as the copies are appended.
			book.putAll((ObjectNode) books.get(1));
			book.put("id", id);
			book.put("title", "Volume " + id);
			book.put("authors", "Various Hands");
			ids.add(id);
		}
		// A temporary file holds the changed catalog and is deleted when the JVM exits.
		File file = File.createTempFile("catalog", ".json");
		file.deleteOnExit();
		json.writeValue(file, catalog);
		// The class starts this server itself instead of using the shared class rule, because it
		// needs this catalog.
		server = StandInServer.start(StandInServer.DEFAULT_PORT, file);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void openStore() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, StandInSession.logIn("reader@example.org", "reader1")).setup();
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_warehouse);
		shadowOf(Looper.getMainLooper()).idle();
		genres = (ListView) main.get().findViewById(R.id.warehouseCategoriesList);
		grid = (GridView) main.get().findViewById(R.id.warehouseGrid);
		// the first genre, Recommended, opens by itself: books 1, 3 and 6
		StandInSession.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
	}

	@After
	public void close() {
		if (!main.get().isDestroyed())
			main.pause().stop().destroy();
	}

	private static String text(AdapterView<?> list, int position, int id) {
		// getView with no recycled view builds a fresh cell for the position, so text can be read
		// even for cells that are off screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheServersGenresAndPagesTheBooksOfOne() throws Exception {
		// Six genres: the catalog's own plus Long Reads.
		assertEquals(6, genres.getAdapter().getCount());
		assertEquals("Recommended", text(genres, 0, R.id.warehouseCategoryTV));
		assertEquals("Top Free Books", text(genres, 1, R.id.warehouseCategoryTV));
		assertEquals("The Lighthouse Keeper's Ledger", text(grid, 0, R.id.cell_titleTV));

		assertEquals("Long Reads", text(genres, 5, R.id.warehouseCategoryTV));
		genres.performItemClick(null, 5, 0);
		// The first page holds 50 of the 70 books.
		StandInSession.waitFor(() -> grid.getAdapter().getCount() == 50);
		// Selecting the last loaded cell makes the grid ask for it, which fetches the next batch;
		// the count reaches 65, so position 64 is id 100 + 64 = 164.
		grid.setSelection(49);
		StandInSession.waitFor(() -> grid.getAdapter().getCount() == 65);
		assertEquals("Volume 164", text(grid, 64, R.id.cell_titleTV));
	}

	@Test
	public void theGridAskingTwiceForTheHorizonCellFetchesOneBatch() throws Exception {
		genres.performItemClick(null, 5, 0);
		StandInSession.waitFor(() -> grid.getAdapter().getCount() == 50);
		// Step holds its background thread until the latch opens; execute runs it on AsyncTask's
		// serial executor, one task at a time.
		class Step extends AsyncTask<CountDownLatch, Void, Void> {
			@Override protected Void doInBackground(CountDownLatch... gate) {
				try { gate[0].await(); } catch (InterruptedException e) { }
				return null;
			}
		}
		CountDownLatch gate = new CountDownLatch(1);
		new Step().execute(gate); // the background thread is busy while the grid asks twice
		// Both requests for cell 49, the last of the 50 loaded, come while Step blocks, so
		// whatever they start waits behind it.
		grid.getAdapter().getView(49, null, grid);
		grid.getAdapter().getView(49, null, grid);
		gate.countDown();
		// Queued after those requests, this second Step finishes only once they have run, so its
		// FINISHED status marks the time to check the count.
		AsyncTask<CountDownLatch, Void, Void> after = new Step().execute(gate); // ends after the fetches
		StandInSession.waitFor(() -> after.getStatus() == AsyncTask.Status.FINISHED);
		// 65 is the count after one batch, as in the paging test, so the second request for the
		// same cell added nothing.
		assertEquals(65, grid.getAdapter().getCount());
	}

	private void search(String text) throws Exception {
		((EditText) main.get().findViewById(R.id.warehouseSearchEdit)).setText(text);
		main.get().findViewById(R.id.warehouseSearchButton).performClick();
		final View progress = main.get().findViewById(R.id.byTitleProgressBar);
		StandInSession.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void searchFindsBooksByTitleAndAuthorAndNoneForAWordInNoBook() throws Exception {
		AdapterView<?> byTitle = (AdapterView<?>) main.get().findViewById(R.id.byTitleCarousel);
		AdapterView<?> byAuthor = (AdapterView<?>) main.get().findViewById(R.id.byAuthorCarousel);
		AdapterView<?> byDescription = (AdapterView<?>) main.get().findViewById(R.id.byDescriptionCarousel);
		search("lighthouse");
		// One book has the word in its title.
		assertEquals(1, byTitle.getAdapter().getCount());
		assertEquals("The Lighthouse Keeper's Ledger", text(byTitle, 0, R.id.cell_titleTV));

		search("Quill");
		// Two books match by author; the second of them is The Cartographer's Daughter.
		assertEquals(2, byAuthor.getAdapter().getCount());
		assertEquals("The Cartographer's Daughter", text(byAuthor, 1, R.id.cell_titleTV));

		search("zyzzyva");
		// A word in no book leaves all three carousels empty, and the sum checks them at once.
		assertEquals(0, byTitle.getAdapter().getCount() + byAuthor.getAdapter().getCount() + byDescription.getAdapter().getCount());
	}

	@Test
	public void aSearchThatEndsAfterTheScreenClosedIsDropped() throws Exception {
		((EditText) main.get().findViewById(R.id.warehouseSearchEdit)).setText("lighthouse");
		main.get().findViewById(R.id.warehouseSearchButton).performClick();
		// Destroys the activity while the search is still pending.
		main.pause().stop().destroy();
		// the search ran on AsyncTask's serial executor: this runs after it
		final boolean[] searched = new boolean[1];
		// A task posted to the same serial executor runs after the search, so waiting for it means
		// the search has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> searched[0] = true);
		StandInSession.waitFor(() -> searched[0]);
		// Delivers the search's results on the main looper after the activity is gone; with no
		// assertion, the test fails only if that throws.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theStoreBuiltAnewHasOnePairOfBookFragments() throws Exception {
		int fragments = main.get().getFragmentManager().getFragments().size();
		// Asks MainActivity to rebuild the Warehouse screen; the wait looks the grid up again
		// instead of using the field.
		main.get().setForUpdate(MainActivity.FragmentInfo.Warehouse);
		StandInSession.waitFor(() -> {
			GridView books = (GridView) main.get().findViewById(R.id.warehouseGrid);
			return books != null && books.getAdapter() != null && books.getAdapter().getCount() == 3;
		});
		// An equal count means the rebuild replaced the store's fragments instead of adding
		// another pair.
		assertEquals(fragments, main.get().getFragmentManager().getFragments().size());
	}

	@Test
	public void getPutsTheBookOnMyBooksAndTheSyncSendsIt() throws Exception {
		// book 1 is the reader's already; book 6 is on none of the reader's shelves
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.cell_getButton).getVisibility());
		grid.getChildAt(2).findViewById(R.id.cell_getButton).performClick();
		// Get puts book 6 on shelf 0, My Books, in the model before any sync.
		assertTrue(Model.API.getShelf(0).hasBook(6L));

		// My Shelves shows it, and its file arrives
		shadowOf(main.get()).clickMenuItem(R.id.main_menu_shelves);
		shadowOf(Looper.getMainLooper()).idle();
		// The My Books view draws book 6 without waiting for the server.
		assertTrue(StandInSession.shelfView(main.get(), 0).isContentIdRendered(6L));
		StandInSession.waitFor(() -> StandInSession.downloaded(6L));

		// the sync sends it and reloads the library from the server's answer
		Model.API.getLibraryFromServer(ApiAgent.GetLibraryRequestType.GetLibraryActiveSession);
		// The fetch is done once ApiAgent stops talking to the server; book 6 is still on My Books
		// after the library returns.
		StandInSession.waitFor(() -> !ApiAgent.isCommunicatingWithServer());
		assertTrue(Model.API.getShelf(0).hasBook(6L));
	}
}
