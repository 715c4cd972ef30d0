/*
 * Consumption record for one book: either created empty around a blank Book to be filled in, or
 * built from a merged database row.
 */
package com.syvozo.api;

import android.content.ContentValues;

public class Consumption {

    // book data
    public Book book;

    //consumption data
    public Long consumption_id;
    public Long user_id;
    public Long book_id;
    public Long session_start_time;
    public Long session_end_time;

    public Double session_spending;
    public Integer session_usage_pct;
    public String session_map;

    public Long merged_map_time;
    public String merged_map;

    public Consumption() {

        book = new Book();
    }
    /*
    * Build Consumption from Update response
    */

    public Consumption(ContentValues data) {
        // Maps the merged_* columns and the earliest/latest time columns onto the session fields
        // and leaves book null; absent keys come back as null, and the boxed fields keep that
        // null.
        book_id = data.getAsLong("book_id");
        session_spending = data.getAsDouble("merged_spending");
        session_usage_pct = data.getAsInteger("merged_usage_pct");
        session_start_time = data.getAsLong("earliest_session_time");
        session_end_time = data.getAsLong("latest_session_time");
    }
}
