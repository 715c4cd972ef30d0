// Stand-in for the Crittercism crash reporting service (com.crittercism.app.CritterUserDataRequest).
// The stand-in records no crashes, so the answer is that the last load did not crash.
package com.crittercism.app;

import android.util.Log;

public class CritterUserDataRequest
{
	private final CritterCallback callback;
	private boolean askCrashedOnLastLoad;

	public CritterUserDataRequest(CritterCallback callback)
	{
		this.callback = callback;
	}

	public CritterUserDataRequest requestDidCrashOnLastLoad()
	{
		askCrashedOnLastLoad = true;
		return this;
	}

	public void makeRequest()
	{
		Log.i(Crittercism.TAG, "user data request, crashed on last load asked: " + askCrashedOnLastLoad);
		callback.onCritterDataReceived(new CritterUserData(false));
	}
}
