/*
 * Ties each event type to its string code from Event; toString returns that code.
 */
package com.syvozo.android.event;

public enum EventType {
        PAGE_VIEW(Event.EVENT_NAME_PAGE_VIEW), OPEN_BOOK(Event.EVENT_NAME_OPEN_BOOK), CLOSE_BOOK(Event.EVENT_NAME_CLOSE_BOOK);

        private String mTypeString;

        EventType(String typeStr) {
            mTypeString = typeStr;
        }

        public String getCode() {
            return mTypeString;
        }

        /**
         * Linear search over all values; an unknown code or null gives null rather than an
         * exception.
         */
        public static EventType getType(String eventTypeStr) {
            EventType eventType = null;
            for (EventType t : EventType.values()) {
                if (t.getCode().equals(eventTypeStr)) {
                    eventType = t;
                    break;
                }
            }
            return eventType;
        }

        @Override
        public String toString() {
            return mTypeString;
        }
    }
