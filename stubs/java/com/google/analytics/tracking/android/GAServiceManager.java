// Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.GAServiceManager):
// the stand-in sends nothing, so it only keeps and logs the dispatch period.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager
{
	private static final GAServiceManager instance = new GAServiceManager();

	private int dispatchPeriod = 1800;

	public static GAServiceManager getInstance()
	{
		return instance;
	}

	public void setLocalDispatchPeriod(int seconds)
	{
		dispatchPeriod = seconds;
		Log.i("GAServiceManager", "local dispatch period " + dispatchPeriod + " s");
	}
}
