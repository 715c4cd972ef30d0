/*
 * Carries one user's reading state for one book, read from JSON, and turns its scalar fields into
 * a ContentValues row that leaves out the bookmark and highlight lists.
 */
package com.syvozo.api;

import android.content.ContentValues;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class BookAdditionalData {

	/* default properties- */
	public Long user_id;
	public Long book_id;
	public String reading_position;
	public double font_size;
	public String chapter_weights;
	public List<Bookmark> bookmarks;
	public List<Highlight> highlights;

	public BookAdditionalData() {
		super();
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		cv.put("user_id", this.user_id);
		cv.put("book_id", this.book_id);
		cv.put("read_pos_str", this.reading_position);
		cv.put("font_size", this.font_size);
		// Null or empty weights are left out of the row, so an update with it keeps any stored
		// weigth_str.
		if (this.chapter_weights != null && !this.chapter_weights.isEmpty()) {
			cv.put("weigth_str", this.chapter_weights);
		}

		return cv;
	}
}
