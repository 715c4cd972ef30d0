/*
 * Records a bookmark for one user and book as a chapter plus percentages within the chapter and
 * the whole book. The ContentValues constructor and getContentValues use the same five keys, so a
 * row written by one reads back into equal fields, and the boxed types keep missing values as
 * null.
 */
package com.syvozo.api;

import android.content.ContentValues;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Bookmark {

	/* default properties- */
	public Long user_id;
	public Long book_id;
	public Integer chapter;
	public Double chapter_percent;
	public Double book_percent;

	public Bookmark() {
		super();
	}

	public Bookmark(ContentValues cv) {
		this.user_id = cv.getAsLong("user_id");
		this.book_id = cv.getAsLong("book_id");
		this.chapter = cv.getAsInteger("chapter");
		this.chapter_percent = cv.getAsDouble("chapter_percent");
		this.book_percent = cv.getAsDouble("book_percent");
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("user_id", this.user_id);
		cv.put("book_id", this.book_id);
		cv.put("chapter", this.chapter);
		cv.put("chapter_percent", this.chapter_percent);
		cv.put("book_percent", this.book_percent);
		return cv;
	}
}
