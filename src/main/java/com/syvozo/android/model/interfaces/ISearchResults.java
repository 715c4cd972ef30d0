/*
 * Returns search results as shelves plus separate book lists by title, author and description.
 */
package com.syvozo.android.model.interfaces;

import com.syvozo.api.Book;
import com.syvozo.api.Shelf;

import java.util.List;

public interface ISearchResults {
    public List<Shelf> getShelves();

    public List<Book> getBooksByTitle();
    public List<Book> getBooksByAuthor();
    public List<Book> getBooksByDescription();
}
