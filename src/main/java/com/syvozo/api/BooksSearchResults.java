package com.syvozo.api;

import java.util.List;

/**
 * Search hits grouped by which field matched: title, author or description.
 */
public class BooksSearchResults {
	public List<Book> by_title;
	public List<Book> by_author;
	public List<Book> by_description;
}
