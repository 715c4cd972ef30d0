// Stand-in for the Crittercism crash reporting service (com.crittercism.app.Crittercism):
// there is no service here, so it keeps what it is given and logs it. An uncaught exception of the
// app's process is noted in a file of the app's own storage, which the next start's user-data
// request reads and consumes.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class Crittercism
{
	static final String TAG = "Crittercism";

	private static String appId;
	private static String username;
	static File crashNote;

	public static void initialize(Context context, String appId)
	{
		Crittercism.appId = appId;
		Log.i(TAG, "initialize, app id " + appId);
		crashNote = new File(context.getFilesDir(), "crittercism-crash");
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof CrashNoter)
			return;
		Thread.setDefaultUncaughtExceptionHandler(new CrashNoter()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable e)
			{
				try
				{
					crashNote.createNewFile();
				}
				catch (IOException noted)
				{
					Log.e(TAG, "can't note the crash", noted);
				}
				if (previous != null)
					previous.uncaughtException(thread, e);
			}
		});
	}

	private abstract static class CrashNoter implements Thread.UncaughtExceptionHandler
	{
	}

	public static void setUsername(String username)
	{
		Crittercism.username = username;
		Log.i(TAG, "username " + username + " (app id " + appId + ")");
	}
}
