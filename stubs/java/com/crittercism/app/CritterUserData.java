// Stand-in for the Crittercism crash reporting service (com.crittercism.app.CritterUserData).
package com.crittercism.app;

public class CritterUserData
{
	private final boolean crashedOnLastLoad;

	CritterUserData(boolean crashedOnLastLoad)
	{
		this.crashedOnLastLoad = crashedOnLastLoad;
	}

	public boolean crashedOnLastLoad()
	{
		return crashedOnLastLoad;
	}
}
