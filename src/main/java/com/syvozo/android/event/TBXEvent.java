/*
 * Immutable record of one event for a content id. The short constructor sets both percentages to 0
 * and text to null, and toString shows only type and content id.
 */
package com.syvozo.android.event;

public class TBXEvent {
	
	public final EventType type;
	public final Long contentId;
	public final double fromPct;
	public final double toPct;
	public final String text;
	
	public TBXEvent(EventType type, Long contentId) {
		this.type = type;  
		this.contentId = contentId;
		this.fromPct = 0;
		this.toPct = 0;
		this.text = null;
	}
	
	public TBXEvent(EventType type, Long contentId, double fromPercentage, double toPercentage, String text) {
		this.type = type;
		this.contentId = contentId;
		this.fromPct = fromPercentage;
		this.toPct = toPercentage;
		this.text = text;
	}
	
	@Override
	public String toString() {
		return "Event type " + type + ", contentId " + contentId ;
    }


}
