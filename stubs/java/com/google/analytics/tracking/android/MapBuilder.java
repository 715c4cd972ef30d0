// Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.MapBuilder): builds
// the parameter map of one hit.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects one hit's parameters, skipping null values; build hands out a copy.
 */
public class MapBuilder
{
	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value)
	{
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createAppView()
	{
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String paramName, String paramValue)
	{
		if (paramValue != null)
			map.put(paramName, paramValue);
		return this;
	}

	public Map<String, String> build()
	{
		return new HashMap<String, String>(map);
	}
}
