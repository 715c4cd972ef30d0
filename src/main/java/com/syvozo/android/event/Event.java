/*
 * String codes for event names, which EventType wraps one to one.
 */
package com.syvozo.android.event;

public class Event {
    public static final String EVENT_NAME_PAGE_VIEW = "pageView";
    public static final String EVENT_NAME_OPEN_BOOK = "openBook";
    public static final String EVENT_NAME_CLOSE_BOOK = "closeBook";
}
