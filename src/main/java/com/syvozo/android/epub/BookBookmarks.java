/*
 * Keeps one book's bookmarks in memory, grouped by chapter in a TreeMap and ordered within each
 * chapter by chapter percentage, and mirrors adds and deletes to LocalStorageManager. The
 * constructor loads the stored entries. addBookmark and deleteBookmarks change memory first and
 * touch the store only when memory changed. Iteration is a stateful cursor: startIterate, then
 * iterateNext and getNext in pairs, and getValues drives the same cursor, so calling it restarts
 * any walk in progress.
 */
package com.syvozo.android.epub;

import android.content.ContentValues;

import com.syvozo.android.model.LocalStorageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class BookBookmarks {

	public final Long contentId;
	/**
	 * No chapter maps to an empty set: a set is created only to receive an entry and is removed
	 * once deletion empties it, which startIterate relies on.
	 */
	private SortedMap<Integer,SortedSet<BookmarkEntry>> bookmarksMap = new TreeMap<>();
	/**
	 * Total entries across all chapters, raised on each accepted set add and lowered on each
	 * iterator removal.
	 */
	private int bookmarksCount = 0;
	
	
	// iteration
	private Iterator<Integer> iterChapters;
	private Iterator<BookmarkEntry> iterEntries;
	private BookmarkEntry nextPosition = null;


	public BookBookmarks(Long contentId) {
		this.contentId = contentId;
		loadBookmarksFromDB();
	}


	private void loadBookmarksFromDB() {
		List<BookmarkEntry> entries = LocalStorageManager.getBookmarks(contentId);
		for (BookmarkEntry entry : entries) addBookmarkToMemory(entry);
	}


	// returns true if operation affected the bookmark map
	public boolean addBookmarkToMemory(BookmarkEntry entry) {
		SortedSet<BookmarkEntry> set = bookmarksMap.get(entry.chapter);
		if (set == null) {
			set = new TreeSet<>();
			bookmarksMap.put(entry.chapter, set);
		}
		boolean added = false;
		// The TreeSet compares by chapPercent alone, so a second entry at the same percentage in
		// the same chapter, e.g. two at 42.0 in chapter 3, is rejected with false even if its book
		// percentage differs.
		if ( set.add(entry) ) {
			bookmarksCount++;
			added = true;
		}
		return added;
	}


	// adds bookmark to book and database
	public void addBookmark(BookmarkEntry entry) {
		if ( addBookmarkToMemory(entry) ) {
			// The id returned by the store is written into the caller's entry, the same object now
			// held in the set.
			entry.bookmark_id = LocalStorageManager.addBookmark(entry.getContentValues());
		}
	}


	// returns list of deleted bookmark IDs
	public List<Long> deleteBookmarksFromMemory(int chapter, double fromPosition, double toPosition) {
		SortedSet<BookmarkEntry> set = bookmarksMap.get(chapter);
		List<Long> deletedIDs = new ArrayList<>();
		if (set != null) {
			// small correction to catch double precision discrepancies
			double fromThreshold = fromPosition - 0.0000001;	
			// Bounds are fractions while entries hold percentages, hence the /100, and the range
			// is half-open. Example: an entry at 50 with from 0.5 and to 0.6 gives 0.5 >=
			// 0.4999999 and 0.5 < 0.5999999, so it is deleted; with to 0.5 it is kept.
			double toThreshold = toPosition - 0.0000001;	
			boolean lessThanToPosition = true;
			Iterator<BookmarkEntry> iter = set.iterator();
			// Entries ascend, so the walk stops at the first one not below the upper bound.
			while (lessThanToPosition && iter.hasNext()) {
				BookmarkEntry entry = iter.next();
				lessThanToPosition = (entry.chapPercent / 100.0 < toThreshold);
				if ((entry.chapPercent / 100.0 >= fromThreshold) && lessThanToPosition) {
					deletedIDs.add(entry.bookmark_id);
					// SIDE EFFECT
					iter.remove();
					bookmarksCount--;
				}
			}
			if (set.size() == 0) {
				// Removing the emptied set keeps the no-empty-chapter rule.
				bookmarksMap.remove(chapter);
			}
		}
		return deletedIDs;
	}


	// delete bookmarks from book and from database
	public void deleteBookmarks(int chapter, double fromPosition, double toPosition) {
		List<Long> deletedIDs = deleteBookmarksFromMemory(chapter, fromPosition, toPosition);
		if (deletedIDs.size() > 0) {
			LocalStorageManager.deleteBookmarks(deletedIDs);
		}
	}


	// returns true if a bookmark of the chapter lies within the given range
	public boolean isMarked(int chapter, double fromPosition, double toPosition) {
		SortedSet<BookmarkEntry> set = bookmarksMap.get(chapter);
		if (set != null) {
			// small correction to catch double precision discrepancies
			double fromThreshold = fromPosition - 0.0000001;	
			double toThreshold = toPosition - 0.0000001;	
			boolean lessThanToPosition = true;
			Iterator<BookmarkEntry> iter = set.iterator();
			BookmarkEntry entry;
			while (lessThanToPosition && iter.hasNext()) {
				entry = iter.next();	
				// Same half-open range test as deleteBookmarksFromMemory, returning on the first
				// entry inside it.
				lessThanToPosition = entry.chapPercent / 100.0 < toThreshold;
				if (entry.chapPercent / 100.0 >= fromThreshold && lessThanToPosition) {
					return true;
				}
			}
		}
		return false;
	}

	
	public List<BookmarkEntry> getValues(){
		List<BookmarkEntry> bmList = new ArrayList<BookmarkEntry>();
		
		
		if (startIterate()){
			while (this.iterateNext()){
				bmList.add(this.getNext());
			}
			return bmList;
		} else {
			return bmList;
		}
			
		
	}
	
	
	// getters etc.
	
	public int getCount() {
		return bookmarksCount;
	}


	public boolean startIterate() {
		iterChapters = bookmarksMap.keySet().iterator();
		boolean hasEntries = false;
		// An empty map gives false, and iterateNext should only follow a true result.
		if (!iterChapters.hasNext()) {
			hasEntries = false;
		} else {
			int chapNum = iterChapters.next();
			SortedSet<BookmarkEntry> set = bookmarksMap.get(chapNum);
			iterEntries = set.iterator();
			// This only positions the cursor on the first chapter; iterateNext fetches the first
			// entry.
			hasEntries = iterEntries.hasNext();
		}
		return hasEntries;
	}

	public boolean iterateNext() {
		boolean found = false;
		if (!iterEntries.hasNext()) {
			if (!iterChapters.hasNext()) {
				found = false;
			} else {
				int chapNum = iterChapters.next();
				SortedSet<BookmarkEntry> set = bookmarksMap.get(chapNum);
				iterEntries = set.iterator();
				// Each recursion level moves to the next chapter; since no set is empty, the next
				// level finds an entry at once.
				found = iterateNext();
			}
		} else {
			nextPosition = iterEntries.next();
			found = true;
		}
		return found;
	}

	public BookmarkEntry getNext() {
		return nextPosition;
	}
	

	public static class BookmarkEntry implements Comparable<BookmarkEntry> {
		public Long bookmark_id;
		public final int chapter;
		public final double chapPercent;
		public final double bookPercent;

		public BookmarkEntry(int chapter, double chapPercent, double bookPercent) {
			this.chapter = chapter;
			this.chapPercent = chapPercent;
			this.bookPercent = bookPercent;			
		}

		@Override
		public int compareTo(BookmarkEntry another) {
			return Double.valueOf(this.chapPercent).compareTo(another.chapPercent);
		}
		
		public ContentValues getContentValues() {
			ContentValues cv = new ContentValues();
			cv.put("chapter", chapter);
			cv.put("chapter_percent", chapPercent);
			cv.put("book_percent", bookPercent);
			return cv;
		}
	}
	
	
}
