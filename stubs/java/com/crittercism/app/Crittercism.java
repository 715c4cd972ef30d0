// Stand-in for the Crittercism crash reporting service (com.crittercism.app.Crittercism):
// there is no service here, so it keeps what it is given and logs it.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism
{
	static final String TAG = "Crittercism";

	private static String appId;
	private static String username;

	public static void initialize(Context context, String appId)
	{
		Crittercism.appId = appId;
		Log.i(TAG, "initialize, app id " + appId);
	}

	public static void setUsername(String username)
	{
		Crittercism.username = username;
		Log.i(TAG, "username " + username + " (app id " + appId + ")");
	}
}
