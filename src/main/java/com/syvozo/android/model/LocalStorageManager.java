/*
 * Keeps the signed-in user's library in the app's SQLite database: shelves, their books, books,
 * purchases, per-book reading settings, bookmarks and reading-consumption records. Each static
 * method gets the database from DbAgent, runs its statements, and nearly all of them log
 * exceptions instead of throwing. Sync runs in two directions. updateLibraryWithServerData applies
 * a LibraryUpdate from the server. getLocalLibraryChangesForServer turns shelves marked is_dirty,
 * is_book_dirty or user_to_shelf priority -1 into ShelfUpdate records, and
 * cleanDirtyShelvesAndBooks clears those marks. Local edits such as moveShelf, addBook, deleteBook
 * and the two-argument deleteShelf set those marks. Most queries are scoped to the id in
 * UserAgent.user, and the bookmark and consumption methods also rely on the shared currentBookId.
 */
package com.syvozo.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.syvozo.android.db.DbAgent;
import com.syvozo.android.epub.BookBookmarks;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.Book;
import com.syvozo.api.BookAdditionalData;
import com.syvozo.api.BookAdditionalDataResponse;
import com.syvozo.api.BookRef;
import com.syvozo.api.BookUpdate;
import com.syvozo.api.Bookmark;
import com.syvozo.api.Consumption;
import com.syvozo.api.ConsumptionUpdate;
import com.syvozo.api.LibraryUpdate;
import com.syvozo.api.Purchase;
import com.syvozo.api.Shelf;
import com.syvozo.api.ShelfRef;
import com.syvozo.api.ShelfUpdate;
import com.syvozo.api.User;
import com.syvozo.common.Consts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Main class that handles the storage of local data and it's reading.
 */
public class LocalStorageManager {

	private static final String TAG = "->LocalStorageManager";

	/**
	 * Id of the book that the bookmark and consumption methods act on. Where it is null and
	 * toString is called on it, the exception is caught and logged, and getBookmarksForServer and
	 * getCurrentBookConsumption then return null.
	 */
	public static Long currentBookId;

	/**
	 * Table names used by the builder-style calls and by clearDatabase; several raw SQL strings
	 * below spell the names out directly instead.
	 */
	private static final String TABLE_USERS = "users";
	private static final String TABLE_BOOKS = "books";
	private static final String TABLE_SHELVES = "shelves";
	private static final String TABLE_CONSUMPTION_SUMMARY = "consumption_summary";
	private static final String TABLE_CONSUMPTION = "consumption";
	private static final String TABLE_USER_BOOKMARKS = "user_bookmarks";
	private static final String TABLE_USER_HIGHLIGHTS = "user_highlights";
	private static final String TABLE_SHELF_TO_BOOK = "shelf_to_book";
	private static final String TABLE_USER_TO_SHELF = "user_to_shelf";
	private static final String TABLE_USER_TO_BOOK = "user_to_book";
	private static final String TABLE_USER_BOOK_SETTINGS = "user_book_settings";

	/**
	 * Builds the built-in My Library shelf with id 0 from UserAgent.user's fields, so the user
	 * must already be set, and stores it with its user_to_shelf row.
	 */
	public static Shelf initLibrary() {
		ShelfUpdate lib = new ShelfUpdate(Long.valueOf(0), "My Library", 
				-9101934, "Books you've recently opened or downloaded", 
				Consts.SHELF_TYPE_MY_BOOKS, 0, 0, UserAgent.user.user_id, 0, 
				UserAgent.user.nick_name, UserAgent.user.email, UserAgent.user.full_name, 
				UserAgent.user.thumb_url, UserAgent.user.photo_url);

		createOrReplaceShelf(lib.shelf, lib.user_to_shelf.shelf_priority);

		// Clearing every dirty mark right after means the next getDirtyShelves call finds nothing
		// pending: all is_dirty and is_book_dirty flags go to 0 and every priority -1 becomes -2.
		cleanDirtyShelvesAndBooks();

		return lib.shelf;
	}

	/**
	 * Should update local storage with updates that the server sent 
	 */
	public static void  updateLibraryWithServerData(LibraryUpdate libraryUpdate)
	{
		Logger.d(TAG,"starting updateLibraryWithServerData");

		// updating book information if needed
		Logger.d(TAG,"going over book updates");
		// Each book row is written before its purchase row, and all books before any shelf is
		// touched; getBooks joins shelf_to_book with books, so a shelf's book reference only shows
		// once its book row exists.
		for(BookUpdate bUp : libraryUpdate.bookUpdates)
		{
			if(bUp.book!=null)
				createOrReplaceBook(bUp.book);
			if(bUp.purchase!=null)
				createOrReplaceUserToBook(bUp.purchase);
		}

		// Updating consumption data
		Logger.d(TAG,"going over consumption");
		// Server consumption records overwrite the matching consumption_summary rows through
		// replace.
		for(ConsumptionUpdate consUp : libraryUpdate.consumptionUpdates)
		{
			createOrReplaceConsumption(consUp);
		}

		Logger.d(TAG,"going over shelves updates");
		for(ShelfUpdate sUp : libraryUpdate.shelfUpdates)
		{
			// Only the exact values 1, 2 and 4 take a dedicated branch; any other value, including
			// combined bits such as 96 or 16, goes to default.
			switch(sUp.update_flags)
			{
			case 1: // delete
				deleteShelf(sUp.shelf.shelf_id);
				break;
			case 2: // update meta data
				updateShelf(sUp.shelf);
				break;
			case 4: // create or replace
				// This branch expects user_to_shelf to be present, since its priority is read
				// without a null check.
				createOrReplaceShelf(sUp.shelf, sUp.user_to_shelf.shelf_priority);
				break;
			default: // update priority if changed and metadata if specified
				// In default both parts are optional: a missing user_to_shelf or priority skips
				// the priority write, and a missing shelf skips the metadata write.
				Integer tmpUserToShelfPrio = sUp.user_to_shelf!=null ? sUp.user_to_shelf.shelf_priority : null;
				if(tmpUserToShelfPrio!=null)
					updateShelfPriority(sUp.user_to_shelf.shelf_id, tmpUserToShelfPrio);

				if(sUp.shelf!=null)
					updateShelf(sUp.shelf);
				break;
			}

			// replace the shelf's books with the listed ones; flag 16 alone removes all of them
			if(sUp.shelf_to_book!=null)
			{
				// Deleting before the loop makes the list a full replacement rather than a merge;
				// shelf must be non-null here because its id is read. Each BookRef is given this
				// shelf's id before it is written, so its row lands on this shelf whatever id it
				// carried.
				deleteAllBooksFromShelf(sUp.shelf.shelf_id);
				for(BookRef bookref : sUp.shelf_to_book)
				{
					bookref.shelf_id = sUp.shelf.shelf_id;
					createOrReplaceShelfToBook(bookref);
				}
			}
			else
				if(sUp.update_flags == 16)
					deleteAllBooksFromShelf(sUp.shelf.shelf_id);
		}
		Logger.d(TAG,"finished updating library with server data");
	}

	/**
	 * Should prepare all local data that needs to be sent to the server
	 * @return the changes, or null if there are none
	 */
	public static LibraryUpdate getLocalLibraryChangesForServer()
	{
		// Only shelf changes are gathered; null tells the caller there is nothing to send.
		List<ShelfUpdate> shelves = getDirtyShelves();

		LibraryUpdate response = null;

		if(shelves.size()>0)
		{
			response = new LibraryUpdate();
			response.shelfUpdates = shelves;
			Logger.d(TAG,"Got library changes for server");
		}

		return response;
	}

	private static List<ShelfUpdate> getDirtyShelves()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		List<ShelfUpdate> shelves = new ArrayList<ShelfUpdate>(0);

		try
		{
			// The null check runs before currentUserId(), which would throw on a null id; an empty
			// id or "0" yields the same empty list.
			if(UserAgent.user.user_id == null || currentUserId().isEmpty() || currentUserId().equals("0"))
				return shelves; //return 0 sized list so Sync knows not to update

			shelves = new ArrayList<ShelfUpdate>();

			// Returns one row per shelf of the current user that is metadata-dirty, book-dirty or
			// at priority -1. Priority -1 is what deleteShelf(id, priority) sets together with
			// is_followed false.
			rs = db.rawQuery("SELECT * FROM shelves, user_to_shelf WHERE shelves.shelf_id = user_to_shelf.shelf_id"
					+" AND user_to_shelf.user_id = ? AND (shelves.is_dirty = 1 OR shelves.is_book_dirty = 1"
					+" OR user_to_shelf.shelf_priority = -1)",
					new String[]{ currentUserId() });

			while (rs.moveToNext()) {
				//Load the entire row into a ContentValues map
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rs, cvs);

				ShelfUpdate libNew = new ShelfUpdate();

				//if a shelf is marked as not followed, tell server to delete it
				if( cvs.getAsInteger("is_followed") == 0 )
				{
					//we use an empty shelf that has only ID because nothing more matters.
					libNew.shelf = new Shelf();
					// Unfollowed shelves are checked first, so a deleted shelf is reported only as
					// a delete even if it is also dirty or has a negative id.
					libNew.update_flags = 1;
					libNew.shelf.shelf_id = cvs.getAsLong("shelf_id");
				}

				//if shelf id is negative it means its new shelf, all shelf data needs to go out
				else if( cvs.getAsLong("shelf_id") < 0 )
				{
					// A negative id marks a shelf created on this device, so it is sent whole with
					// its priority; replaceShelfId can swap in the server id. Its books are sent
					// only if is_book_dirty is set.
					libNew.update_flags = 4;
					libNew.shelf = new Shelf(cvs.getAsLong("shelf_id"),cvs.getAsInteger("shelf_type"),
							cvs.getAsInteger("color"),cvs.getAsString("name"),cvs.getAsString("shelf_description"));
					libNew.user_to_shelf = new ShelfRef();
					libNew.user_to_shelf.shelf_priority = cvs.getAsInteger("shelf_priority");

					// this shelf had its books changed since last update
					if( cvs.getAsInteger("is_book_dirty") == 1)
						libNew.shelf_to_book = getAllBooksForShelf(cvs.getAsLong("shelf_id"));
				}
				else
				{
					//if a shelf is followed and the shelf name/description/color were edited
					if(cvs.getAsInteger("is_dirty") == 1)
					{
						// Metadata and priority go out together under 96, with the whole shelf
						// rebuilt from the joined row.
						libNew.update_flags = 96;
						libNew.shelf = new Shelf(cvs);
						libNew.shelf.shelf_id = cvs.getAsLong("shelf_id");
						libNew.user_to_shelf = new ShelfRef();
						libNew.user_to_shelf.shelf_priority = cvs.getAsInteger("shelf_priority");
					}

					//if a shelf has new books
					if(cvs.getAsInteger("is_book_dirty") == 1)
					{
						// Book changes OR 0x80 (128) into any earlier flag, so a shelf that is
						// both dirty and book-dirty ends with 96 | 128 = 224. A shelf that is only
						// book-dirty gets a bare Shelf carrying just its id.
						libNew.update_flags |= 0x80;
						if(libNew.shelf == null)
						{
							libNew.shelf = new Shelf();
							libNew.shelf.shelf_id = cvs.getAsLong("shelf_id");
						}
						libNew.shelf_to_book = getAllBooksForShelf(cvs.getAsLong("shelf_id"));
					}
				}
				shelves.add(libNew);
			}
		} catch (Exception e) {
			// Any failure drops the rows gathered so far and returns an empty list, which
			// getLocalLibraryChangesForServer turns into null, the same as no changes.
			logDBException(e);
			shelves = new ArrayList<ShelfUpdate>(0);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return shelves;
	}

	/**
	 * Collects the book id and priority of each shelf_to_book row of the shelf, leaving
	 * BookRef.shelf_id unset; on a DB error the rows read so far are returned.
	 */
	private static List<BookRef> getAllBooksForShelf(Long shelf_id)
	{
		List<BookRef> bookRefs = new ArrayList<BookRef>();
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;

		try
		{
			rs = db.rawQuery("SELECT * FROM shelf_to_book WHERE shelf_id = ?", new String[]{ shelf_id.toString() });
			while (rs.moveToNext())
			{
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rs, cvs);
				BookRef br = new BookRef();
				br.book_id = cvs.getAsLong("book_id");
				br.book_priority = cvs.getAsInteger("book_priority");
				bookRefs.add(br);
			}
		}
		catch (Exception e)
		{
			logDBException(e);
		}
		finally
		{
			if (rs != null) {
				rs.close();
			}
		}
		Logger.d(TAG,"got all books for shelf "+shelf_id);
		return bookRefs;
	}

	public static void cleanDirtyShelvesAndBooks()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try {
			// Clears both flags on every shelf in the table, not only the current user's.
			db.execSQL("UPDATE shelves SET is_dirty=0, is_book_dirty=0 WHERE is_dirty=1 OR is_book_dirty=1");
			//move all shelves with priority -1 to priority -2
			db.execSQL("UPDATE "+TABLE_USER_TO_SHELF+" SET shelf_priority=-2 WHERE shelf_priority=-1");
			Logger.d(TAG,"cleaned dirty shelves and books");
		} catch (Exception e) {
			logDBException(e);
		}
	}

	private static void createOrReplaceShelfToBook(BookRef bookref)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try {
			// replace inserts the row, or on a unique-key conflict deletes the old row first, so
			// an existing pair is overwritten instead of failing.
			db.replace(TABLE_SHELF_TO_BOOK, null, bookref.getContentValues());
		} catch (Exception e) {
			logDBException(e);
		}
	}

	/**
	 * Example: replaceShelfId(-3L, 57L) rewrites shelf_id -3 to 57. The three statements run
	 * separately, so a failure in one skips the ones after it while the earlier ones stay applied.
	 */
	public static void replaceShelfId(Long old_shelf_id, Long new_shelf_id) {
		SQLiteDatabase db = DbAgent.getDatabase();
		try {
			db.execSQL("UPDATE "+TABLE_SHELVES+" SET shelf_id = "+
					new_shelf_id+" WHERE shelf_id = "+old_shelf_id.toString());
			// The shelf row, the current user's user_to_shelf row and the shelf's books take the new id.
			db.execSQL("UPDATE "+TABLE_USER_TO_SHELF+" SET shelf_id="+new_shelf_id+" WHERE user_id="+
					currentUserId()+" AND shelf_id="+old_shelf_id);
			db.execSQL("UPDATE "+TABLE_SHELF_TO_BOOK+" SET shelf_id = ? WHERE shelf_id = ?", new Object[] { new_shelf_id, old_shelf_id });
		} catch (Exception e) {
			logDBException(e);
		}
	}

	/**
	 * Removes every shelf_to_book row of the shelf; the books rows themselves are not touched.
	 */
	private static void deleteAllBooksFromShelf(Long shelf_id) {
		SQLiteDatabase db = DbAgent.getDatabase();
		try {
			db.delete(TABLE_SHELF_TO_BOOK, "shelf_id = ?", 
					new String[] { shelf_id.toString() });
		} catch (Exception e) {
			logDBException(e);
		}
	}

	/**
	 * Updates the shelf's row in the local DB
	 */
	public static boolean updateShelf(Shelf shelf) {

		boolean success = false;

		SQLiteDatabase db = DbAgent.getDatabase();

		try {
			// success is true only when at least one shelves row matched the id, so an unknown
			// shelf gives false.
			if (db.update(TABLE_SHELVES, shelf.getContentValues(), 
					"shelf_id = ?", 
					new String[] { shelf.shelf_id.toString() }) > 0) {
				success = true;
			}
		} catch (Exception e) {
			logDBException(e);
		}
		return success;
	}

	/**
	 * Updates the shelf's priority in the current user's user_to_shelf row
	 */
	private static void updateShelfPriority(Long shelf_id, Integer shelf_priority) {
		SQLiteDatabase db = DbAgent.getDatabase();

		try {
			ContentValues tmpCV = new ContentValues();
			tmpCV.put("shelf_priority", shelf_priority);
			// Only the current user's link row changes; an unknown pair updates nothing and logs
			// no error.
			db.update(TABLE_USER_TO_SHELF, tmpCV, "user_id = ? AND shelf_id = ?", new String[] { currentUserId(), shelf_id.toString() });

			Logger.d(TAG,"updated shelf priority " + shelf_id);
		} catch (Exception e) {
			logDBException(e);
		}
	}

	/**
	 * Creates or replaces a shelf and its user_to_shelf row in the local DB
	 */
	public static boolean createOrReplaceShelf(Shelf shelf, Integer shelf_priority) {

		boolean success = false;

		SQLiteDatabase db = DbAgent.getDatabase();

		try {
			// The user_to_shelf row is written only after the shelves replace succeeds (replace
			// returns -1 on failure), and the result then depends on that second write. The link
			// takes UserAgent.user's id.
			if (db.replace(TABLE_SHELVES, null, shelf.getContentValues()) != -1) {
				ShelfRef shref = new ShelfRef();
				shref.user_id = UserAgent.user.user_id;
				shref.shelf_id = shelf.shelf_id;
				shref.shelf_priority = shelf_priority;
				success = createOrReplaceUserToShelf(shref);
			}
		} catch (Exception e) {
			logDBException(e);
		}
		return success;
	}

	private static boolean createOrReplaceUserToShelf(ShelfRef shelfRef) {
		boolean success = false;
		SQLiteDatabase db = DbAgent.getDatabase();
		try {
			db.replace(TABLE_USER_TO_SHELF, null,
					shelfRef.getContentValues());
			Logger.d(TAG,"Added " + TABLE_USER_TO_SHELF +" "+ shelfRef.getContentValues().toString());
			success = true;
		} catch (Exception e) {
			logDBException(e);
		}
		return success;
	}

	/**
	 * Marks the shelf as not followed by the current user
	 */
	public static boolean deleteShelf(Long shelf_id) {
		// This single-argument form is what updateLibraryWithServerData uses for server deletes.
		// Priority goes straight to -2, not -1, so getDirtyShelves never reports the shelf back;
		// the shelves row itself stays.
		boolean success = false;
		SQLiteDatabase db = DbAgent.getDatabase();

		try {
			ContentValues tmpCV = new ContentValues();
			tmpCV.put("is_followed", 0);
			tmpCV.put("shelf_priority", -2);
			db.update(TABLE_USER_TO_SHELF, tmpCV, "user_id = ? AND shelf_id = ?",
					new String[] { currentUserId(), shelf_id.toString() });

			success = true;
		} catch (Exception e) {
			logDBException(e);
		}

		return success;
	}

	/**
	 * Marks a shelf as deleted locally and shifts the priorities of the shelves after it
	 */
	public static boolean deleteShelf(Long shelf_id, Integer priority) {

		// Local delete: the shelf gets the deleted-by-user status and its dirty flags are cleared.
		// Priority -1 with is_followed false makes getDirtyShelves report it with flag 1 until
		// cleanDirtyShelvesAndBooks moves it to -2.
		boolean success = false;
		SQLiteDatabase db = DbAgent.getDatabase();

		try {
			ContentValues tmpCV = new ContentValues();
			tmpCV.put("shelf_status", Consts.STATUS_DELETED_BY_USER ); //shelf status Deleted
			tmpCV.put("is_dirty", false );
			tmpCV.put("is_book_dirty", false );
			db.update(TABLE_SHELVES, tmpCV, "shelf_id = ?", new String[] {  shelf_id.toString() });
			tmpCV = new ContentValues();
			tmpCV.put("is_followed", false );
			tmpCV.put("shelf_priority", -1 );
			db.update(TABLE_USER_TO_SHELF, tmpCV, "user_id = ? AND shelf_id = ?",
					new String[] { currentUserId(), shelf_id.toString() });
			// The deleted shelf already sits at -1, so only shelves at or after its old slot shift
			// down: deleting priority 2 out of 0..4 turns 3 and 4 into 2 and 3. priority must be
			// the shelf's own current value for the order to stay gap-free.
			db.execSQL("UPDATE "+TABLE_USER_TO_SHELF+" SET shelf_priority=shelf_priority-1 WHERE shelf_priority >= "
					+priority+" AND user_id = "+currentUserId());

			success = true;
		} catch (Exception e) {
			logDBException(e);
		}

		return success;
	}

	/**
	 * On moving a shelf to a new position - recalculating of all shelf priorities is done in the local DB
	 */
	public static boolean moveShelf(Long shelfId, int from, int to)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		boolean result = false;
		try
		{
			// When from equals to, the else branch runs with an empty range, so only the final
			// assignment has an effect. Moving back, for example from 5 to 2, shifts 2, 3 and 4 up
			// to 3, 4 and 5 before the moved shelf takes 2.
			if(from < to)
			{
				// Shelves after the old position up to the new one move one slot toward the old
				// position. Example: from 2 to 5, priorities 3, 4 and 5 become 2, 3 and 4, and the
				// moved shelf then gets 5.
				db.execSQL("UPDATE "+TABLE_USER_TO_SHELF+" SET shelf_priority=shelf_priority-1 WHERE "
						+"shelf_priority> "+from + " AND shelf_priority<= "+to 
						+" AND user_id= "+currentUserId());
			}
			else 
				db.execSQL("UPDATE "+TABLE_USER_TO_SHELF+" SET shelf_priority=shelf_priority+1 WHERE "
						+"shelf_priority>="+to + " AND shelf_priority<"+from 
						+" AND user_id="+currentUserId());

			// The moved shelf ends at to, as in the in-memory list; the shelves whose priority
			// changed are marked dirty, so the next sync sends their priorities (flag 96).
			db.execSQL("UPDATE "+TABLE_USER_TO_SHELF+" SET shelf_priority = "+to+" WHERE "
					+"user_id = "+currentUserId()+" AND shelf_id = "+shelfId);
			db.execSQL("UPDATE "+TABLE_SHELVES+" SET is_dirty=1 WHERE shelf_id IN (SELECT shelf_id FROM "+TABLE_USER_TO_SHELF
					+" WHERE user_id = ? AND shelf_priority BETWEEN ? AND ?)", new Object[] { currentUserId(), Math.min(from, to), Math.max(from, to) });
			result = true;
		} catch (Exception e) {
			logDBException(e);
		}
		return result;
	}

	/**
	 * Stores a book in the local DB
	 */
	public static void  createOrReplaceBook(Book book)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try {
			db.replace(TABLE_BOOKS, null, book.getContentValues());
		} catch (Exception e) {
			logDBException(e);
		}
	}

	private static void createOrReplaceUserToBook(Purchase purchase)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try {
			// Each purchase becomes the user_to_book row, overwritten on a key conflict.
			db.replace(TABLE_USER_TO_BOOK, null, purchase.getContentValues());
		} catch (Exception e) {
			logDBException(e);
		}
	}

	// =============== FETCH LOCAL DATA
	/**
	 * Get the followed shelves for UserAgent.user in priority order
	 * @return All followed Shelves from the DB
	 */
	public static List<Shelf> getShelves()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		List<Shelf> shelves = new ArrayList<Shelf>();

		try
		{
			// Unfollowed shelves, which both deleteShelf forms leave behind, are filtered out. The
			// rest come in ascending shelf_priority, each Shelf built from the joined shelves and
			// user_to_shelf columns.
			rs = db.rawQuery("SELECT * FROM shelves, user_to_shelf WHERE user_id = ? AND shelves.shelf_id = "+
					"user_to_shelf.shelf_id AND is_followed = 1 ORDER BY shelf_priority",
					new String[] { currentUserId() });

			while (rs.moveToNext()) {
				//Load the entire row into a ContentValues map
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rs, cvs);

				shelves.add( new Shelf(cvs) );
			}
		} catch (Exception e) {
			logDBException(e);
		} finally {
			if (rs != null)
				rs.close();
		}

		return shelves;
	}

	/**
	 * Get the books on the shelves of UserAgent.user
	 * @return the books, ordered by shelf priority and book priority
	 */
	public static List<Book> getBooks()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		List<Book> books = new ArrayList<Book>();

		try
		{
			// One row per shelf_to_book pair, so a book on two shelves appears twice, each copy
			// carrying that shelf's id and book_priority next to the books columns.
			rs = db.rawQuery("SELECT books.*, shelves.shelf_id, shelf_to_book.book_priority FROM shelves, user_to_shelf, "+
					"shelf_to_book, books WHERE user_to_shelf.user_id = ? AND shelves.shelf_id ="+
					" user_to_shelf.shelf_id AND shelves.shelf_id = shelf_to_book.shelf_id"+
					" AND books.book_id = shelf_to_book.book_id ORDER BY "+
					"shelf_priority, book_priority",
					new String[] { currentUserId() });

			while (rs.moveToNext()) {
				//Load the entire row into a ContentValues map
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rs, cvs);

				books.add(new Book(cvs));
			}
		} catch (Exception e) {
			logDBException(e);
		} finally {
			if (rs != null) 
				rs.close();
		}

		return books;
	}

	/**
	 * @return true if the shelf and book priorities were updated, false on a DB error
	 */
	public static boolean addBook(Long book_id, Long shelf_id, Integer book_priority)
	{
		BookRef bookref = new BookRef();
		bookref.book_id = book_id;
		bookref.shelf_id = shelf_id;
		bookref.book_priority = book_priority;

		// The link row is written first with the requested priority; whether that write works does
		// not affect the returned value.
		createOrReplaceShelfToBook(bookref);

		boolean success = false;

		SQLiteDatabase db = DbAgent.getDatabase();
		try {
			// is_book_dirty makes the next sync send the shelf's full book list. Every other book
			// at or after the slot then moves one down: inserting at 1 where books sit at 0, 1 and
			// 2 turns the old 1 and 2 into 2 and 3.
			db.execSQL("UPDATE "+TABLE_SHELVES+" SET is_book_dirty = 1 WHERE shelf_id = "+shelf_id);
			db.execSQL("UPDATE "+TABLE_SHELF_TO_BOOK+" SET book_priority=book_priority+1 WHERE book_priority>="
					+book_priority+" AND book_id<>"+book_id+" AND shelf_id="+shelf_id);
			success = true;
		} catch (Exception e) {
			logDBException(e);
		}
		return success;
	}

	public static boolean deleteBook(Long book_id, Long shelf_id)
	{
		boolean success = true;

		SQLiteDatabase db = DbAgent.getDatabase();
		try { 
			// Removes only this shelf link; the books row stays, and the priorities of the books
			// left on the shelf are not renumbered.
			db.delete( TABLE_SHELF_TO_BOOK, "shelf_id = ? AND book_id = ?", new String[] { shelf_id.toString(), book_id.toString() });
			db.execSQL("UPDATE "+TABLE_SHELVES+" SET is_book_dirty=1 WHERE shelf_id="+shelf_id);
		} catch (Exception e) {
			success = false;
			logDBException(e);
		}

		return success;
	}

	/**
	 * Stores consumption data sent by the server
	 */
	private static void createOrReplaceConsumption(ConsumptionUpdate consumpUp)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try
		{
			db.replace(TABLE_CONSUMPTION_SUMMARY, null, consumpUp.getContentValues());
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
	}

	public static List<Consumption> getConsumptions()
	{
		List<Consumption> consumptionList = new ArrayList<Consumption>();
		if( currentUserId() != null )
		{
			SQLiteDatabase db = DbAgent.getDatabase();
			Cursor rs = null;

			try
			{
				// Newest session first; the join returns only books that still have a books row.
				rs = db.rawQuery("SELECT books.book_id, earliest_session_time, latest_session_time, merged_spending, merged_usage_pct"
						+ " FROM consumption_summary, books WHERE user_id = ? AND consumption_summary.book_id = books.book_id"
						+ " ORDER BY latest_session_time DESC",
						new String[] { currentUserId() });

				while (rs.moveToNext()) {
					//Load the entire row into a ContentValues map
					ContentValues cvs = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(rs, cvs);

					Consumption cons = new Consumption(cvs);
					// The Book is looked up by book_id through LibraryManager rather than built
					// from the joined columns.
					cons.book = LibraryManager.getInstance().getBook(cvs.getAsLong("book_id"));
					consumptionList.add(cons);
				}
			} catch (Exception e) {
				logDBException(e);
			} finally {
				if (rs != null) 
					rs.close();
			}
		}

		return consumptionList;
	}

	public static boolean hasUsers()
	{
		SQLiteDatabase database = DbAgent.getDatabase();
		boolean success = false;
		try
		{
			// True when the users table has any row at all, whichever user it belongs to.
			long count = DatabaseUtils.queryNumEntries(database, TABLE_USERS);
			if(count>0)
				success = true;
		}
		catch(Exception e)
		{
			logDBException(e);
		}
		return success;
	}

	public static String getUserEmail()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		String email = "";

		try
		{
			// With no ORDER BY, the row read when several users exist is whichever one SQLite
			// yields first; an empty table gives an empty string.
			rs = db.rawQuery("SELECT email FROM "+TABLE_USERS+" limit 1",
					new String[] {});
			if (!rs.moveToNext()) 
				return email;
			else
				email = rs.getString(0);

		} catch (Exception e) {
			logDBException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return email;
	}

	public static String getUserCardNumber()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		String card_number = "";

		try
		{
			// Same pattern as getUserEmail, returning "" when the table is empty.
			rs = db.rawQuery("SELECT card_number FROM "+TABLE_USERS+" limit 1",
					new String[] {});
			if (!rs.moveToNext()) 
				return card_number;
			else
				card_number = rs.getString(0);

		} catch (Exception e) {
			logDBException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return card_number;
	}

	public static String getUserLibraryCode()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		String libCode = null;

		try
		{
			// Reads the authentication_type column of the first row; unlike the two methods above,
			// this returns null when the table is empty.
			rs = db.rawQuery("SELECT authentication_type FROM "+TABLE_USERS+" limit 1",
					new String[] {});
			if (!rs.moveToNext()) 
				return libCode;
			else
				libCode = rs.getString(0);

		} catch (Exception e) {
			logDBException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return libCode;
	}

	public static User getUserWithEmail(String email)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		User user = null;
		try
		{
			// Only the first matching row is used; the result is null if nothing matches or the
			// query fails.
			rs = db.rawQuery("SELECT * FROM "+TABLE_USERS+" WHERE email = ?",
					new String[] {email});
			if (!rs.moveToNext()) 
				return user;
			else
			{   //Load the entire row into a ContentValues map
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rs, cvs);

				user = new User(cvs);
			}   
		} catch (Exception e) {
			logDBException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return user;
	}

	public static User getUserWithCardNumber(String card_number)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		User user = null;
		try
		{
			// Same lookup as getUserWithEmail, keyed on card_number.
			rs = db.rawQuery("SELECT * FROM "+TABLE_USERS+" WHERE card_number = ?",
					new String[] {card_number});
			if (!rs.moveToNext()) 
				return user; // return null - there is no such user
			else
			{   //Load the entire row into a ContentValues map
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rs, cvs);

				user = new User(cvs);
			}   
		} catch (Exception e) {
			logDBException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

		return user;
	}

	public static void addUser(User user)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try
		{
			// insert, not replace: a row clashing on a unique key is not overwritten.
			db.insert(TABLE_USERS, null, user.getContentValues());
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
	}

	public static void deleteUser(Long user_id)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try
		{
			db.delete(TABLE_USERS, "user_id = ?", new String[] { user_id.toString() });
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
	}

	public static void updateUserData(User userUpdate,Long user_id)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try
		{
			// A null id falls back to the signed-in user's id.
			if(user_id == null)
				user_id = UserAgent.user.user_id;

			db.update(TABLE_USERS, userUpdate.getContentValues(), 
					"user_id = ?", new String[] { user_id.toString() });
		} catch (Exception e) {
			logDBException(e);
		}
	}

	private static String currentUserId()
	{
		// Throws NullPointerException when UserAgent.user or its user_id is null. Callers inside
		// try blocks catch and log it, and getDirtyShelves checks for a null id before calling.
		return UserAgent.user.user_id.toString();
	}

	// ================ BOOK AND USER SETTINGS ================ //

	/**
	 * This loads the settings of the current book in this device. If they do not exist creates default ones.
	 */
	public static ContentValues loadBookSettingsFromDB(String book_id)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		ContentValues settings = new ContentValues();

		try{
			// At most one settings row per user and book is read.
			rs = db.rawQuery("SELECT * FROM user_book_settings WHERE user_id = ? AND book_id = ?",
					new String[] { currentUserId(), book_id });
			if (rs.moveToNext())
			{
				DatabaseUtils.cursorRowToContentValues(rs, settings);
			}
			else // if this book does not exist in this DB, put a default entry with user settings
			{
				// The defaults are inserted so later calls find the row; they are returned even if
				// the insert fails.
				settings.put("user_id", currentUserId());
				settings.put("book_id", book_id);
				settings.put("weigth_str","");
				settings.put("read_pos_str","");
				settings.put("font_size",1.0);
				db.insert(TABLE_USER_BOOK_SETTINGS, null, settings);
			}   
		} catch (Exception e) {
			logDBException(e);
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
		return settings;
	}

	public static boolean saveBookSettingsToDB(ContentValues settings)
	{
		boolean success = false;
		SQLiteDatabase db = DbAgent.getDatabase();
		try
		{
			// replace writes only the columns given after removing a conflicting row, so settings
			// should hold the whole row, as loadBookSettingsFromDB returns it.
			db.replace(TABLE_USER_BOOK_SETTINGS, null, settings);
			success = true;
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
		return success;
	}

	public static void deleteBookSettings(Long book_id)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try
		{
			db.delete(TABLE_USER_BOOK_SETTINGS, 
					"user_id = ? AND book_id = ?",
					new String[] { currentUserId(), book_id.toString() });
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
	}

	public static boolean updateBookAdditionalData(BookAdditionalData bookData)
	{
		// The delete runs outside any try, so an SQL error here reaches the caller. After it, the
		// server's bookmarks are the only ones stored for this user and book.
		SQLiteDatabase db = DbAgent.getDatabase();
		//delete all previous bookmarks!!!
		db.execSQL("DELETE FROM "+TABLE_USER_BOOKMARKS+" WHERE user_id = ? AND book_id = ?",
				new String[]{bookData.user_id.toString(), bookData.book_id.toString()});
		// bookmark all of them from server
		for(Bookmark bookmark : bookData.bookmarks)
		{
			createOrReplaceBookmark(bookmark);
		}

		// The result comes only from saving the settings row; failed bookmark writes are logged
		// but do not change it.
		return saveBookSettingsToDB(bookData.getContentValues());
	}

	public static boolean updateBooksAdditionalData(BookAdditionalDataResponse booksData)
	{
		boolean success = true;

		// Stops at the first book whose update returns false; an empty list returns true.
		for(BookAdditionalData bookData : booksData.books_data)
		{
			if(success)
				success = updateBookAdditionalData(bookData);
			else
				break;
		}

		return success;
	}

	public static List<Bookmark> getBookmarksForServer()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor cursor = null;

		List<Bookmark> bookmarks=null;

		try 
		{
			bookmarks = new ArrayList<Bookmark>();

			// Reads the bookmarks of currentBookId. The result is an empty list when there are
			// none and null when the query fails, for example when currentBookId is null.
			cursor = db.rawQuery("SELECT * FROM "+TABLE_USER_BOOKMARKS+" WHERE user_id = ? AND book_id = ?",
					new String[] { currentUserId(), currentBookId.toString()});

			while (cursor.moveToNext()) 
			{
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, cvs);

				Bookmark bm = new Bookmark(cvs);
				bookmarks.add(bm);
			}
			cursor.close();
		} 
		catch (Exception e) 
		{
			logDBException(e);
			bookmarks =  null;
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}

		return bookmarks;
	}

	public static List<BookBookmarks.BookmarkEntry> getBookmarks(Long book_id)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor cursor = null;

		List<BookBookmarks.BookmarkEntry> bookmarks=null;

		try 
		{
			bookmarks = new ArrayList<BookBookmarks.BookmarkEntry>();

			cursor = db.rawQuery("SELECT * FROM "+TABLE_USER_BOOKMARKS+" WHERE user_id = ? AND book_id = ?",
					new String[] { currentUserId(), book_id.toString()});

			while (cursor.moveToNext()) 
			{
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, cvs);

				// Each row becomes a BookmarkEntry with its chapter, positions and row id. A null
				// in one of these columns fails the unboxing, and the whole call then returns
				// null.
				int chapter = cvs.getAsInteger("chapter");
				float chapterPercent = cvs.getAsFloat("chapter_percent");
				float bookPercent = cvs.getAsFloat("book_percent");
				BookBookmarks.BookmarkEntry bm = new BookBookmarks.BookmarkEntry(chapter, chapterPercent, bookPercent);
				bm.bookmark_id = cvs.getAsLong("bookmark_id");
				bookmarks.add(bm);
			}
			cursor.close();
		} 
		catch (Exception e) 
		{
			logDBException(e);
			bookmarks =  null;
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}

		return bookmarks;
	}

	/**
	 * Add bookmark of the current book to the DB
	 * @param bookmark bookmark values
	 * @return the new row id, or 0 on failure
	 */
	public static long addBookmark(ContentValues bookmark)
	{
		SQLiteDatabase db = DbAgent.getDatabase();

		long bookmark_id=0;

		try 
		{
			// The caller's ContentValues is changed in place to carry the current book and user.
			bookmark.put("book_id", currentBookId);
			bookmark.put("user_id", currentUserId());

			bookmark_id = db.insert(TABLE_USER_BOOKMARKS, null, bookmark);
		} 
		catch (Exception e) 
		{
			logDBException(e);
			bookmark_id = 0;
		} 

		return bookmark_id;
	}

	/**
	 * Delete bookmarks by list of ids
	 * @param bookmarkList
	 */
	public static void deleteBookmarks(List<Long> bookmarkList) 
	{
		SQLiteDatabase db = DbAgent.getDatabase();

		try 
		{
			// Builds the id list for IN: ids 3 and 7 give "3,7,", and removing the last character
			// leaves "3,7". An empty list makes deleteCharAt throw; the exception is logged and
			// nothing is deleted.
			StringBuilder b = new StringBuilder();
			for(Long bookmark_id : bookmarkList)
			{
				b.append(bookmark_id+",");
			}
			b.deleteCharAt(b.length()-1);
			db.delete(TABLE_USER_BOOKMARKS, "bookmark_id IN (" + b.toString() + ")", null);
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
	}

	public static void createOrReplaceBookmark(Bookmark bookmark)
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try {
			db.replace(TABLE_USER_BOOKMARKS, null, bookmark.getContentValues());
		} catch (Exception e) {
			logDBException(e);
		}
	}

	/**
	 * Starts a consumption record for the current user and book, with earliest and latest time
	 * both set to time and zero spending and usage. isTotal picks the per-book summary table over
	 * the per-session table. The values are returned even if the insert fails.
	 */
	public static ContentValues createConsumptionWithTime(long time, boolean isTotal)
	{	
		SQLiteDatabase db = DbAgent.getDatabase();
		ContentValues cv = new ContentValues();
		try {
			cv.put("user_id", currentUserId());
			cv.put("book_id", currentBookId);
			cv.put("earliest_session_time", time);
			cv.put("latest_session_time", time);
			cv.put("merged_map", "");
			cv.put("merged_spending",0);
			cv.put("merged_usage_pct",0);

			db.insert(isTotal ? TABLE_CONSUMPTION_SUMMARY : TABLE_CONSUMPTION, null, cv);
		} catch (Exception e) {
			logDBException(e);
		}
		return cv;
	}

	public static void updateConsumption(Long user_id, ConsumptionUpdate consumpUpdate)
	{	
		SQLiteDatabase db = DbAgent.getDatabase();
		try 
		{
			// The user id is written into the update object before its values are built, so the
			// stored row carries it.
			consumpUpdate.user_id = user_id;
			db.update(TABLE_CONSUMPTION_SUMMARY, consumpUpdate.getContentValues(), 
					"user_id = ? AND book_id = ?", 
					new String[] { user_id.toString(), consumpUpdate.book_id.toString() });
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
	}

	public static ContentValues getCurrentBookConsumption()
	{	
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		ContentValues cv = null;
		try
		{
			// Reads merged_spending and merged_map from the current book's summary. When no row
			// exists, a summary is created at the current time and its full set of default values
			// is returned instead.
			rs = db.rawQuery("SELECT merged_spending, merged_map FROM "+TABLE_CONSUMPTION_SUMMARY+
					" WHERE user_id = ? AND book_id = ?",
					new String[] { currentUserId(), currentBookId.toString() });

			if (rs.moveToNext())
			{
				cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rs, cv);
			}
			else
			{
				cv = createConsumptionWithTime(Calendar.getInstance().getTimeInMillis(), true);
			}	
		} 
		catch (Exception e) 
		{
			logDBException(e);
			cv = null;
		} 
		finally 
		{
			if (rs != null) 
			{
				rs.close();
			}
		}

		return cv;
	}

	public static void saveConsumptionMap(String mapr, long currentTime, Double currentPrice, int percentage)
	{

		ContentValues cv = new ContentValues();
		cv.put("merged_map", mapr);
		cv.put("latest_session_time", currentTime);
		cv.put("merged_spending", currentPrice);
		cv.put("merged_usage_pct", percentage);

		SQLiteDatabase db = DbAgent.getDatabase();
		try 
		{
			// Only an update: without an existing summary row nothing is written, so
			// getCurrentBookConsumption or createConsumptionWithTime must have created one first.
			db.update(TABLE_CONSUMPTION_SUMMARY, cv, 
					"user_id = ? AND book_id = ?", 
					new String[] { currentUserId(), currentBookId.toString() });
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
	}

	public static void saveSessionMap(String mapr, Long currentStartTime, long currentTime)
	{

		ContentValues cv = new ContentValues();
		cv.put("merged_map", mapr);
		cv.put("latest_session_time", currentTime);

		SQLiteDatabase db = DbAgent.getDatabase();
		try 
		{
			// The session is matched on its start time alone, not on user or book.
			db.update(TABLE_CONSUMPTION, cv, 
					"earliest_session_time = ?",
					new String[] { currentStartTime.toString() });
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
	}

	public static List<ContentValues> getDirtySessions()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		Cursor rs = null;
		List<ContentValues> consumptionList = new ArrayList<ContentValues>();

		try
		{
			// Joins dirty sessions with their user to pick up user_key, ordered by user id so that
			// each user's sessions are adjacent.
			rs = db.query("consumption, users",
					new String[] { "users.user_id", "user_key",  "book_id", "earliest_session_time", "latest_session_time", "merged_map"},
					"is_dirty = 1 AND users.user_id=consumption.user_id",
					null, null, null, "users.user_id");

			while (rs.moveToNext())
			{
				ContentValues cvs = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(rs, cvs);
				consumptionList.add(cvs);
			}
		} catch (Exception e) {
			logDBException(e);
		} finally {
			if (rs != null) 
				rs.close();
		}

		return consumptionList;
	}

	public static void cleanDirtySessionsForUser(Long user_id) 
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("is_dirty", 0);
			// Clears is_dirty on all of the user's sessions, including any marked after
			// getDirtySessions read them.
			db.update(TABLE_CONSUMPTION, cv, 
					"user_id = ?", 
					new String[] { user_id.toString() });
		} 
		catch (Exception e) 
		{
			logDBException(e);
		}
	}

	/**
	 * Clear all data from all tables of the database
	 */
	public static void clearDatabase()
	{
		SQLiteDatabase db = DbAgent.getDatabase();
		try{
			Logger.d(TAG,"Deleting all database information");
			// The deletes run one after another and empty all eleven tables but keep their
			// structure; an exception in one skips the tables after it.
			db.delete(LocalStorageManager.TABLE_USERS, null, null);
			db.delete(LocalStorageManager.TABLE_BOOKS, null, null);
			db.delete(LocalStorageManager.TABLE_SHELVES, null, null);
			db.delete(LocalStorageManager.TABLE_USER_TO_SHELF, null, null);
			db.delete(LocalStorageManager.TABLE_SHELF_TO_BOOK, null, null);
			db.delete(LocalStorageManager.TABLE_USER_TO_BOOK, null, null);
			db.delete(LocalStorageManager.TABLE_USER_BOOK_SETTINGS, null, null);
			db.delete(LocalStorageManager.TABLE_USER_BOOKMARKS, null, null);
			db.delete(LocalStorageManager.TABLE_USER_HIGHLIGHTS, null, null);
			db.delete(LocalStorageManager.TABLE_CONSUMPTION, null, null);
			db.delete(LocalStorageManager.TABLE_CONSUMPTION_SUMMARY, null, null);
		} catch (Exception e) {
			logDBException(e);
		}
	}

	private static void logDBException(Exception e)
	{
		// The logged method name is taken from frame 3 of the current thread's stack trace, so it
		// depends on the call depth between that frame and this method.
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		StackTraceElement caller = ste[3];

		String currentMethodName = caller.getMethodName();

		Logger.e(TAG,"Failed in DB operation in "+currentMethodName,e);
	}

}
