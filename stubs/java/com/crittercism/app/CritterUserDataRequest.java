// Stand-in for the Crittercism crash reporting service (com.crittercism.app.CritterUserDataRequest).
// The answer is whether Crittercism noted a crash since the last request (the note is consumed).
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
		boolean crashed = Crittercism.crashNote != null && Crittercism.crashNote.delete();
		callback.onCritterDataReceived(new CritterUserData(crashed));
	}
}
