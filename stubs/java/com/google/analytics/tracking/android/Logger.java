// Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.Logger): keeps and
// logs the level asked for; the stand-in trackers log every hit anyway.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger
{
	public enum LogLevel { VERBOSE }

	private LogLevel logLevel;

	public void setLogLevel(LogLevel level)
	{
		logLevel = level;
		Log.i("GALogger", "log level " + logLevel);
	}
}
