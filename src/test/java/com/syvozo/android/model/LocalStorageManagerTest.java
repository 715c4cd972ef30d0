/*
 * Writes users, shelves, books, bookmarks, a server library update and a reading session through
 * LocalStorageManager's static methods and reads them back from the local database. The tests
 * check field values, replacement on a repeated shelf id, the shelf order a server update sets,
 * and a session staying dirty until it is cleaned for its user. Every test starts with addUser,
 * because the shelf references, the session's user_key and the cleaning call all refer to user 7.
 */
package com.syvozo.android.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.syvozo.android.epub.BookBookmarks;
import com.syvozo.api.Book;
import com.syvozo.api.BookUpdate;
import com.syvozo.api.ConsumptionUpdate;
import com.syvozo.api.LibraryUpdate;
import com.syvozo.api.Shelf;
import com.syvozo.api.ShelfRef;
import com.syvozo.api.ShelfUpdate;
import com.syvozo.api.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The local database is created from assets/db/db-100-create.sql when the application starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageManagerTest {

	/**
	 * Stores a user with fixed values and returns the copy read back by email rather than the
	 * object written, so the assertions check what the database holds; that copy also becomes
	 * UserAgent.user.
	 */
	private static User addUser() {
		User user = new User();
		user.user_id = 7L;
		user.email = "reader@example.com";
		user.nick_name = "reader";
		user.user_key = "key7";
		user.balance_usd = 3.5;
		LocalStorageManager.addUser(user);
		UserAgent.user = LocalStorageManager.getUserWithEmail("reader@example.com");
		return UserAgent.user;
	}

	@Test
	public void userShelfBookAndBookmarkReadBackAsWritten() {
		User user = addUser();
		assertEquals(Long.valueOf(7), user.user_id);
		assertEquals("reader", user.nick_name);
		assertEquals("key7", user.user_key);
		// A delta of 0 demands the exact double, which holds since 3.5 is exactly representable in
		// binary.
		assertEquals(3.5, user.balance_usd, 0);

		// Written twice: the second write replaces the first one.
		LocalStorageManager.createOrReplaceShelf(new Shelf(11L, 0, Shelf.COLORS[2], "Old", "d"), 3);
		// Same shelf id 11 and the same second argument both times; getShelves returning a single
		// shelf named Favourites shows the row was replaced, not added.
		LocalStorageManager.createOrReplaceShelf(new Shelf(11L, 0, Shelf.COLORS[2], "Favourites", "Best ones"), 3);
		Book book = new Book();
		book.book_id = 21L;
		book.title = "A Title";
		book.authors = "An Author";
		book.book_key = new byte[] { 1, 2, 3 };
		LocalStorageManager.createOrReplaceBook(book);
		// Links book 21 to shelf 11 at position 0; the shelf_id read back below comes from this
		// link, since the Book object was given none.
		LocalStorageManager.addBook(21L, 11L, 0);

		List<Shelf> shelves = LocalStorageManager.getShelves();
		assertEquals(1, shelves.size());
		assertEquals("Favourites", shelves.get(0).name);
		assertEquals("Best ones", shelves.get(0).shelf_description);
		assertEquals(Integer.valueOf(Shelf.COLORS[2]), shelves.get(0).color);
		List<Book> books = LocalStorageManager.getBooks();
		assertEquals(1, books.size());
		assertEquals("A Title", books.get(0).title);
		assertEquals(Long.valueOf(11), books.get(0).shelf_id);
		// The key comes back byte for byte, so a binary key survives the round trip.
		assertArrayEquals(new byte[] { 1, 2, 3 }, books.get(0).book_key);
		// a book whose metadata came without a key
		Book keyless = new Book();
		keyless.book_id = 22L;
		LocalStorageManager.createOrReplaceBook(keyless);
		// Position 1 puts the keyless book after book 21, and the assertion below relies on
		// getBooks returning it at index 1.
		LocalStorageManager.addBook(22L, 11L, 1);
		assertNull(LocalStorageManager.getBooks().get(1).book_key);

		LocalStorageManager.currentBookId = 21L;
		new BookBookmarks(21L).addBookmark(new BookBookmarks.BookmarkEntry(2, 0.25, 0.5));
		// Written through one BookBookmarks instance and read through a new one, so the values
		// have to come from storage rather than the first object.
		List<BookBookmarks.BookmarkEntry> marks = new BookBookmarks(21L).getValues();
		assertEquals(1, marks.size());
		assertEquals(2, marks.get(0).chapter);
		// Deltas of 1e-6 allow for rounding of the stored fractions, though 0.25 and 0.5 are
		// themselves exact in binary.
		assertEquals(0.25, marks.get(0).chapPercent, 1e-6);
		assertEquals(0.5, marks.get(0).bookPercent, 1e-6);
	}

	@Test
	public void aServerUpdateSetsThePriorityOfUserToShelf() {
		addUser();
		LocalStorageManager.createOrReplaceShelf(new Shelf(11L, 0, Shelf.COLORS[2], "Favourites", "d"), 3);
		LocalStorageManager.createOrReplaceShelf(new Shelf(12L, 0, Shelf.COLORS[2], "Later", "d"), 4);
		// metadata and priority; then a priority without the shelf
		ShelfUpdate both = new ShelfUpdate();
		// 34 is the 32 of the second update plus 2; the second update carries only user_to_shelf
		// and leaves shelf null.
		both.update_flags = 34;
		both.shelf = new Shelf(11L, 0, Shelf.COLORS[2], "Favourites", "d");
		both.user_to_shelf = new ShelfRef(7L, 11L, 5);
		ShelfUpdate priority = new ShelfUpdate();
		priority.update_flags = 32;
		priority.user_to_shelf = new ShelfRef(7L, 12L, 1);
		LibraryUpdate update = new LibraryUpdate();
		// Book and consumption lists are set empty, not left null, so the update holds only the
		// two shelf changes.
		update.bookUpdates = new ArrayList<BookUpdate>();
		update.consumptionUpdates = new ArrayList<ConsumptionUpdate>();
		update.shelfUpdates = Arrays.asList(both, priority);
		LocalStorageManager.updateLibraryWithServerData(update);
		// After the update shelf 12 has priority 1 and shelf 11 has 5, and Later is listed before
		// Favourites, so shelves come out in ascending priority even though 11 was written with
		// the smaller number at first.
		assertEquals("Later", LocalStorageManager.getShelves().get(0).name);
		assertEquals("Favourites", LocalStorageManager.getShelves().get(1).name);
	}

	@Test
	public void newSessionStaysDirtyUntilCleaned() {
		addUser();
		LocalStorageManager.currentBookId = 21L;
		// Creates one consumption record for the current book 21 while user 7 is the current user.
		LocalStorageManager.createConsumptionWithTime(1000L, false);

		List<ContentValues> dirty = LocalStorageManager.getDirtySessions();
		assertEquals(1, dirty.size());
		// Each dirty entry is a ContentValues row; its user_key of key7 shows the session is tied
		// to the user added above.
		assertEquals("key7", dirty.get(0).getAsString("user_key"));
		// Cleaning by user id 7 clears this user's dirty rows, after which none are left.
		LocalStorageManager.cleanDirtySessionsForUser(7L);
		assertEquals(0, LocalStorageManager.getDirtySessions().size());
	}
}
