/*
 * Text highlight in a book. It converts to and from a ContentValues row using the same eight keys
 * in both directions, so a row written by getContentValues rebuilds the same field values.
 */
package com.syvozo.api;

import android.content.ContentValues;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/*
* Text highlight made by the user in a book.
*/
@JsonAutoDetect(
        getterVisibility=JsonAutoDetect.Visibility.NONE,
        isGetterVisibility=JsonAutoDetect.Visibility.NONE
    )
public class Highlight {

    /**
     * Jackson maps these public fields because getter detection is off; without that,
     * getContentValues would be picked up as a contentValues property.
     */
    public Long user_id;
    public Long book_id;

    public Integer chapter;
    public Double chapter_percent;
    public Double book_percent;
    public String highlight_color;
    public String highlight_path;
    public String highlight_text;

    public Highlight() { }

    /**
     * Keys missing from the row come back from the ContentValues getters as null and stay null
     * here, since every field is boxed.
     */
    public Highlight(ContentValues data) {
        user_id = data.getAsLong("user_id");
        book_id = data.getAsLong("book_id");

        chapter = data.getAsInteger("chapter");
        chapter_percent = data.getAsDouble("chapter_percent");
        book_percent = data.getAsDouble("book_percent");
        highlight_color = data.getAsString("highlight_color");
        highlight_path = data.getAsString("highlight_path");
        highlight_text = data.getAsString("highlight_text");
    }

    public ContentValues getContentValues() {
        ContentValues data = new ContentValues();

        data.put("user_id", user_id);
        data.put("book_id", book_id);
        data.put("chapter", chapter);
        data.put("chapter_percent", chapter_percent);
        data.put("book_percent", book_percent);
        data.put("highlight_color", highlight_color);
        data.put("highlight_path", highlight_path);
        data.put("highlight_text", highlight_text);

        return data;
    }
}
