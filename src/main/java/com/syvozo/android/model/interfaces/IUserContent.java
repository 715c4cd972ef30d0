/*
 * Pairs a book with its amount paid, numeric and for display, and a last-update date.
 */
package com.syvozo.android.model.interfaces;

import com.syvozo.api.Book;

import java.util.Date;

public interface IUserContent {
    public Book getContent();
    public double getAmountPaid();
    public String getAmountPaidForDisplay();
    public Date getLastUpdateTimeDateFormat();
}
