package com.syvozo.android.model;

import com.syvozo.android.TbxApplication;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.net.DownloadManager;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.Book;
import com.syvozo.api.LibraryUpdate;
import com.syvozo.api.PostLibraryResponse;
import com.syvozo.api.Shelf;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The Library manager controls the user shelves and the books that belong to the user.
 * 
 * It is a singleton.
 * 
 */
public class LibraryManager implements TbxApplication.TbxCallback
{
	private static final String TAG = "->LibraryManager";
	
	/**
	 * Singleton reference
	 */
	public static LibraryManager manager;
	
	/**
	 * Current list of shelves for this user.
	 */
	private List<Shelf> mUserShelves = new ArrayList<Shelf>();
	
	/**
	 * The book instances in all the user shelves, grouped by book id.
	 */
	Map<Long,ArrayList<Book>> mUserBooks = new Hashtable<Long, ArrayList<Book>>();
	
	/**
	 * @return The singleton Library Manager
	 */
	public static LibraryManager getInstance()
	{
		// The manager subscribes only once, when it is first created, so handleMessage() receives
		// DataReset.
		if(manager == null)
		{
			manager = new LibraryManager();
			TbxApplication.subscribe(manager);
		}
		return manager;
	}
	
	/**
	 * Initialize the user library and add it to the user shelves
	 */
	public void initLibrary()
	{
		Shelf myLibrary = LocalStorageManager.initLibrary();
		this.mUserShelves.add(myLibrary);
	}
	
	/**
	 * @return The local library changes to be sent to the server
	 */
	public LibraryUpdate getLibraryChangesForServer()
	{
		return LocalStorageManager.getLocalLibraryChangesForServer();
	}
	
	/**
	 * Updates local storage with the server's library data
	 * @param serverSnapshot The server's reply to the list of differences sent to it
	 */
	public void updateLibraryWithServerData(LibraryUpdate serverSnapshot)
	{
		if(serverSnapshot != null)
			LocalStorageManager.updateLibraryWithServerData(serverSnapshot);
		else
			Logger.e(TAG, "LibraryUpdate response is null!");
	}
	
	/**
	 * Loads the shelves and their books from the database
	 */
	public void loadShelvesFromDatabase()
	{
		// This replaces the whole list, so shelves added earlier (such as the one from
		// initLibrary) are dropped.
		this.mUserShelves = LocalStorageManager.getShelves();

		// Index all the shelves by their id
		Map<Long, Shelf> shelvesMap =  new Hashtable<Long, Shelf>();
		for(Shelf s : this.mUserShelves)
		{
			shelvesMap.put(s.shelf_id, s);
		}
		
		List<Book> books = LocalStorageManager.getBooks();
		
		for(Book b:books)
		{
			// Add the books to the cache of user books
			this.addBookTomUserBooks(b);
					
			// A book whose shelf was not loaded still goes into mUserBooks, but it is not placed
			// on any shelf.
			Shelf s = shelvesMap.get(b.shelf_id);
			if(s != null)
				s.addBook(b);
		}
		
		Logger.i(TAG, "Finished loading library from DB");
	}
	
	/**
	 * @param title The title of the Shelf
	 * @param details The description or details of the Shelf
	 * @param color The theme color for the shelf
	 * @return The new Shelf object. Returns null if the operation failed
	 */
	public Shelf createShelf(String title, String details, int color)
	{
		Shelf shelf = new Shelf();
		// Shelf ids made here are local placeholders that updateShelvesIds later swaps for server
		// ids. The result is never positive: nextLong() of 42 or -42 both give -42, and 0 stays 0.
		shelf.shelf_id	= -Math.abs(new Random().nextLong());
		shelf.name = title;
		shelf.shelf_description = details;
		shelf.color = color;
		shelf.creator_email = UserAgent.user.email;
		shelf.shelf_type = Shelf.ShelfType.ShelfTypePrivate.getType();
		shelf.is_dirty = true;
		
		// Passing the current count as the position appends the shelf last in storage, matching
		// the add() below.
		if(LocalStorageManager.createOrReplaceShelf(shelf, this.mUserShelves.size()))
		{
			this.mUserShelves.add(shelf);
			notifyView(true);
		}
		else
			shelf = null;
		
		return shelf;
	}
	
	public boolean deleteShelf(int position)
	{
		boolean success = false;
		// The position must be in range, or get() throws before the null check runs.
		Shelf shelf = this.mUserShelves.get(position);
		if(shelf != null && shelf.isRemovable())
		{
			// Memory changes only after storage succeeds, so a failed delete leaves both
			// unchanged.
			if(LocalStorageManager.deleteShelf(shelf.shelf_id,position))
			{
				this.mUserShelves.remove(position);
				notifyView(true);
				success = true;
			}
		}
		
		return success;
	}
	
	public void updateShelf(Shelf shelf, String title, String details, int color, boolean shared)
	{
		if(shelf.isEditable())
		{
			shelf.name = title;
			shelf.shelf_description = details;
			shelf.color = color;
			shelf.shelf_type = shared?(Shelf.ShelfType.ShelfTypeShared.getType()):(Shelf.ShelfType.ShelfTypePrivate.getType());
			shelf.is_dirty = true;
			LocalStorageManager.updateShelf(shelf);
		}
	}
	
	/**
	 * Update the shelf temp ids in local storage after the server has created their global ids
	 * @param reply The server's reply to a push of local library updates (containing maps from local to global id)
	 */
	public void updateShelvesIds(PostLibraryResponse reply)
	{
		for(PostLibraryResponse.ShelfIdUpdate smap : reply.shelfIdUpdates)
		{
			LocalStorageManager.replaceShelfId(smap.old_shelf_id, smap.new_shelf_id);
			// Storage and the in-memory shelf are updated together for each mapping, so the two
			// keep the same id.
			this.replaceShelfId(smap.old_shelf_id, smap.new_shelf_id);
		}
		
		// Dirty flags are cleared only after every id has been replaced.
		LocalStorageManager.cleanDirtyShelvesAndBooks();
	}
	
	private void replaceShelfId(Long old_shelf_id, Long new_shelf_id)
	{
		Shelf s = this.getShelf(old_shelf_id);
		if(s != null)
		{
			s.shelf_id = new_shelf_id;
		}
	}
	
	/**
	 * @param old_position The original position of the shelf
	 * @param new_position The new position of the shelf
	 * @return True if the shelf was moved and false otherwise
	 */
	public boolean moveShelf(int old_position,int new_position)
	{
		boolean success = false;
		Shelf shelf = this.mUserShelves.get(old_position);
		if(shelf != null && shelf.isMovable())
		{
			if(LocalStorageManager.moveShelf(shelf.shelf_id,old_position,new_position))
			{
				// Removing first means new_position indexes the shortened list. Moving 1 to 3 in
				// [A,B,C,D] gives [A,C,D] and then [A,C,D,B].
				this.mUserShelves.remove(old_position);
				this.mUserShelves.add(new_position, shelf);
				notifyView(true);
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Moves or copies a shelf item, depending on the source and destination shelf
	 * @param source
	 * @param sourceIdx
	 * @param destination
	 * @param destIdx
	 */
	public void moveOrCopyItem(Shelf source, int sourceIdx, Shelf destination, int destIdx)
	{
		if(destination.canAddItems())
		{
			Book book = source.getBook(sourceIdx);
			if (book != null)
			{
				if (LocalStorageManager.addBook(book.book_id, destination.shelf_id, destIdx))
				{
					// The destination gets the registered instance for this id, not the source
					// shelf's own object.
					destination.addBook(getInstance().getBook(book.book_id), destIdx);
					// The item is removed from the source only when the shelves differ and the
					// source allows moves; otherwise it stays in both.
					if (source != destination && source.canMoveItems()) {
						if (LocalStorageManager.deleteBook(book.book_id, source.shelf_id)) {
							source.deleteBook(sourceIdx);
						}
					}
					TbxApplication.postMessage(TbxMessage.RefreshShelfContent, this);
				}
			}
		}
	}
	
	/**
	 * Remove an item from a shelf
	 * @param shelf The shelf to remove the item from
	 * @param position The position to remove the item from
	 * @return True if successfully removed or false otherwise
	 */
	public boolean removeShelfItem(Shelf shelf, int position)
	{
		boolean success = false;
		Book book = shelf.getBook(position);
		if(book!=null && shelf.canRemoveItems())
		{
			if(LocalStorageManager.deleteBook(book.book_id, shelf.shelf_id))
			{
				// The book's file is deleted only after its storage row is gone. The result then
				// depends on the in-memory delete.
				book.deleteFile();
				success = shelf.deleteBook(position);
			}
		}
		return success;
	}
	
	/**
	 * @return The number of shelves
	 */
	public int getShelfCount()
	{
		return this.mUserShelves.size();
	}
	
	/**
	 * @param position The shelf position
	 * @return The Book collection (Shelf) at position
	 */
	public Shelf getShelf(int position)
	{
		return this.mUserShelves.get(position);
	}
	
	public Shelf getShelf(Long shelfID)
	{
		Shelf shelf = null;
		for(Shelf s:this.mUserShelves)
		{
			if(s.shelf_id.equals(shelfID))
			{
				shelf = s;
				break;
			}
		}
		return shelf;
	}
	
	/**
	 * Return a Book object based on the book id.
	 * @param bookId 
	 * @return The first instance of Book in the list under this id or null if no such book found
	 */
	public Book getBook(Long bookId)
	{
		Book b = null;
		for(List<Book> bList : this.mUserBooks.values())
		{
			// Only the first element is read. This is safe because addBookTomUserBooks never
			// leaves an empty list in the map.
			if(bList.get(0).book_id.equals(bookId))
			{
				b = bList.get(0);
				break;
			}
		}
		return b;
	}
	
	/**
	 * @param bookID 
	 * @return The list of book instances kept for this book id or null if no such book found
	 */
	public List<Book> getBooks(Long bookID)
	{
		List<Book> list = null;
		
		Iterator<ArrayList<Book>> iterator = mUserBooks.values().iterator();
		while (iterator.hasNext()) {
			List<Book> bList = iterator.next();
			if (bList.get(0).book_id.equals(bookID)) {
				list = bList;
				break;
			}
		}
		return list;
	}
	
	
	/**
	 * Keep track of this book
	 * @param book The book to add to the universal map of books in the user library
	 * @param isAddToMyBooks Should adding to library also create an entry in the database
	 */
	public void registerContentToUser(Book book, boolean isAddToMyBooks)
	{
		if(isAddToMyBooks)
		{
			// Position 0 holds the main library shelf. The list must not be empty, or get()
			// throws.
			Shelf myBooks = this.mUserShelves.get(Shelf.MY_BOOKS_SHELF_INDEX);
			if(myBooks != null)
			{
				if(LocalStorageManager.addBook(book.book_id, myBooks.shelf_id, 0))
				{
					myBooks.addBook(book, 0);
				}
			}
		}
		
		addBookTomUserBooks(book);
	}
	
	/**
	 * Adds a book instance to the universal map of the user's book instances
	 * @param book
	 */
	private void addBookTomUserBooks(Book book)
	{
		if(!this.mUserBooks.containsKey(book.book_id))
		{
			this.mUserBooks.put(book.book_id, new ArrayList<Book>());
		}
		
		ArrayList<Book> bookInstances = this.mUserBooks.get(book.book_id);
		// This skips an instance that is already listed, so reloading a book does not duplicate
		// it.
		if(!bookInstances.contains(book))
		{
			bookInstances.add(book);
		}
	}
	
	/**
	 * Add this shelf (of externally provided creation) to the user list of shelves at a known position
	 * @param storeShelf The new shelf instance
	 */
	public void registerExternalShelfToUser(Shelf storeShelf)
	{
		// Index 2 needs at least two shelves already in the list, or add() throws.
		this.mUserShelves.add(Shelf.NUM_SYSTEM_SHELVES, storeShelf);
	}
	
	/**
	 * Adds a book to the shelf
	 * @param book
	 * @param shelf
	 * @param book_priority
	 * @return True if successfully added or false if not
	 */
	public boolean addBook(Book book, Shelf shelf, int book_priority)
	{
		boolean success = false;
		// A book already on the shelf is rejected, and nothing is written.
		if(!shelf.hasBook(book.book_id))
		{
			if(LocalStorageManager.addBook(book.book_id, shelf.shelf_id, book_priority))
			{
				this.addBookTomUserBooks(book);
				// The in-memory shelf always inserts at the front; book_priority is passed only to
				// storage.
				shelf.addBook(book, 0);
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * Removes a book from the shelf
	 * @param book_id
	 * @param shelf
	 * @return True if successfully removed or false if not
	 */
	public boolean deleteBook(Long book_id, Shelf shelf)
	{
		boolean success = false;
		if(LocalStorageManager.deleteBook(book_id, shelf.shelf_id))
		{
			shelf.deleteBook(book_id);
			success = true;
		}
		return success;
	}
	
	/**
	 * Notifies the UI (either the shelf or the overall library which includes the shelves) and resets the API timer
	 */
	private void notifyView(boolean structureRefresh)
	{
		TbxApplication.postMessage(structureRefresh?TbxMessage.RefreshUserLibrary:TbxMessage.RefreshShelfContent, null);
		// Every change that posts a refresh also resets the API timer.
		Model.API.resetTimer();
	}

	/**
	 * TbxCallback implementation
	 */
	@Override
	public void handleMessage(TbxMessage message, Object data)
	{
		switch(message)
		{
			case DataReset:
				Logger.i(TAG, "handleMessage(" + message.name() + ") consumed");
				// Downloaded files are removed before the database is cleared; the in-memory
				// shelves and books go with them.
				DownloadManager.deleteBooks();
				LocalStorageManager.clearDatabase();
				mUserShelves.clear();
				mUserBooks.clear();
				break;
			default:
				break;
		}
	}

}
