/*
 * Batch of library changes between two update times: book, shelf and consumption updates.
 */
package com.syvozo.api;

import java.util.Calendar;
import java.util.List;

public class LibraryUpdate {
    public Calendar thisUpdateTime;
    public Calendar lastUpdateTime;

    public List<BookUpdate> bookUpdates;
    public List<ShelfUpdate> shelfUpdates;
    public List<ConsumptionUpdate> consumptionUpdates;
}
