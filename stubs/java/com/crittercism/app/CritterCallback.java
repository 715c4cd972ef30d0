// Stand-in for the Crittercism crash reporting service (com.crittercism.app.CritterCallback).
package com.crittercism.app;

public interface CritterCallback
{
	void onCritterDataReceived(CritterUserData data);
}
