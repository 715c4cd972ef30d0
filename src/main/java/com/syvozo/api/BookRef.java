/*
 * Holds a JSON-mapped link of a book to a shelf with a priority and writes it as a three-column
 * ContentValues row; nothing here reads a row back.
 */
package com.syvozo.api;

import android.content.ContentValues;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class BookRef {
	/* default properties- */
	public Long book_id;
	public Long shelf_id;
	public Integer book_priority;

	public BookRef() {
        super();
    }

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("shelf_id", this.shelf_id);
		cv.put("book_id", this.book_id);
		cv.put("book_priority", this.book_priority);
		return cv;
	}

}
