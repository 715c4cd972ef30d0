// Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.Tracker): a hit is
// the values set on the tracker plus the hit's own, and is logged instead of sent.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
	private static final String TAG = "GATracker";

	private final GoogleAnalytics analytics;
	private final Map<String, String> values = new TreeMap<String, String>();

	Tracker(GoogleAnalytics analytics, String trackingId)
	{
		this.analytics = analytics;
		values.put("&tid", trackingId);
	}

	public synchronized void set(String key, String value)
	{
		values.put(key, value);
	}

	public synchronized void send(Map<String, String> params)
	{
		if (analytics.isAppOptOut())
			return;
		Map<String, String> hit = new TreeMap<String, String>(values);
		hit.putAll(params);
		Log.i(TAG, "hit " + hit);
	}
}
