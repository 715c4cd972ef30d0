/*
 * Purchase of a single book, convertible into a ContentValues row.
 */
package com.syvozo.api;

import android.content.ContentValues;

import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(
        getterVisibility=JsonAutoDetect.Visibility.NONE,
        isGetterVisibility=JsonAutoDetect.Visibility.NONE
    )
public class Purchase {
    /*
    * Represents purchase of a single book
    */
    public Long user_id;
    public Long book_id;
    public Calendar purchase_time;
    public Double purchase_price_usd;
    public Integer purchase_method;
    public Long origin_user_id;


    /**
     * Stores purchase_time as the text of Calendar.toString(), not as epoch milliseconds the way
     * ConsumptionUpdate does, so purchase_time must be set; the boxed fields may be null.
     */
    public ContentValues getContentValues() {
        ContentValues data = new ContentValues();

        data.put("user_id", user_id);
        data.put("book_id", book_id);
        data.put("purchase_time", purchase_time.toString());
        data.put("purchase_price_usd", purchase_price_usd);
        data.put("purchase_method", purchase_method);
        data.put("origin_user_id", origin_user_id);

        return data;
    }
}
