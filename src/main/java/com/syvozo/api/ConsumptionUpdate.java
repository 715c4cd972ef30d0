/*
 * Per-book consumption record from the server. It is converted into a ContentValues row whose keys
 * match the keys that Consumption and ConsumptionSession read back.
 */
package com.syvozo.api;

import android.content.ContentValues;

import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/*
* Server consumption update record
*/
@JsonAutoDetect(
        getterVisibility=JsonAutoDetect.Visibility.NONE,
        isGetterVisibility=JsonAutoDetect.Visibility.NONE
)
public class ConsumptionUpdate {
    //consumption data
    public Long user_id;
    public Long book_id;
    public Calendar earliest_session_time;
    public Calendar latest_session_time;

    public Double merged_spending;
    public Integer merged_usage_pct;
    public String merged_map;

    /**
     * Flattens both Calendars to epoch milliseconds, so both times must be non-null; the other
     * boxed fields may be null and are stored as null. Getter detection is off, so Jackson does
     * not treat this method as a property.
     */
    public ContentValues getContentValues() {
        ContentValues data = new ContentValues();

        data.put("user_id", user_id);
        data.put("book_id", book_id);
        data.put("latest_session_time",latest_session_time.getTimeInMillis());
        data.put("earliest_session_time",earliest_session_time.getTimeInMillis());
        data.put("merged_spending", merged_spending);
        data.put("merged_usage_pct", merged_usage_pct);
        data.put("merged_map", merged_map);

        return data;
    }
}
