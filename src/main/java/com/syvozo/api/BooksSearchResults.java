package com.syvozo.api;

import com.syvozo.android.model.interfaces.ISearchResults;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Search hits grouped by which field matched: title, author or description.
 * shelves holds the store shelves that matched.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class BooksSearchResults implements ISearchResults {
	public List<Book> by_title;
	public List<Book> by_author;
	public List<Book> by_description;
	public List<Shelf> shelves;

	@Override
	public List<Shelf> getShelves() {
		return shelves;
	}

	@Override
	public List<Book> getBooksByTitle() {
		return by_title;
	}

	@Override
	public List<Book> getBooksByAuthor() {
		return by_author;
	}

	@Override
	public List<Book> getBooksByDescription() {
		return by_description;
	}
}
