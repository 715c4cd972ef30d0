/*
 * Request body listing consumption sessions; each session is built from a merged database row,
 * with its millisecond timestamps turned into Calendar values.
 */
package com.syvozo.api;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.List;

public class ConsumptionRequest {
    public List<ConsumptionSession> sessions;

    static public class ConsumptionSession {
        //consumption data
        public Long user_id;
        public Long book_id;
        public Calendar session_start_time;
        public Calendar session_end_time;
        public String session_map;

        public ConsumptionSession() {

        }

        /*
        * Transform from DB table record to flat JSON
        */
        public ConsumptionSession(ContentValues data) {
            // user_id is not read and stays null. earliest_session_time and latest_session_time
            // must be present, because the value from getAsLong is unboxed when it is passed to
            // setTimeInMillis.
            book_id = data.getAsLong("book_id");
            session_start_time = Calendar.getInstance();
            session_start_time.setTimeInMillis(data.getAsLong("earliest_session_time"));
            session_end_time = Calendar.getInstance();
            session_end_time.setTimeInMillis(data.getAsLong("latest_session_time"));
            session_map = data.getAsString("merged_map");
        }
    }
}
