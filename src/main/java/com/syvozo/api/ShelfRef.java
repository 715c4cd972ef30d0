/*
 * Link from a user to a shelf, with a priority and flags for external and followed shelves.
 */
package com.syvozo.api;

import android.content.ContentValues;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(
        getterVisibility=JsonAutoDetect.Visibility.NONE,
        isGetterVisibility=JsonAutoDetect.Visibility.NONE
)
public class ShelfRef {

    /**
     * Getter detection is off, so Jackson maps these public fields and skips getContentValues.
     */
    public Long user_id;
    public Long shelf_id;
    public Integer shelf_priority;

    public Boolean is_external;

    public Boolean is_followed;

    public ShelfRef() { }

    public ShelfRef(Long user_id, Long shelf_id, Integer shelf_priority) {
        this.user_id = user_id;
        this.shelf_id = shelf_id;
        this.shelf_priority = shelf_priority;
    }
    /**
     * Writes only user_id, shelf_id and shelf_priority; is_external and is_followed are not
     * written to the row.
     */
    public ContentValues getContentValues() {
        ContentValues data = new ContentValues();

        data.put("user_id", user_id);
        data.put("shelf_id", shelf_id);
        data.put("shelf_priority", shelf_priority);

        return data;
    }
}
