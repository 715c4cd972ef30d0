// Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.GoogleAnalytics),
// an analytics service not reached from here: trackers log their hits instead of sending them.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics
{
	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private final Logger logger = new Logger();
	private volatile boolean appOptOut;

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public void setAppOptOut(boolean optOut)
	{
		appOptOut = optOut;
	}

	boolean isAppOptOut()
	{
		return appOptOut;
	}

	public synchronized Tracker getTracker(String trackingId)
	{
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null)
		{
			tracker = new Tracker(this, trackingId);
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}

	public Logger getLogger()
	{
		return logger;
	}
}
