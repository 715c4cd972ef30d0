// Stand-in for the Facebook SDK 4.x class com.facebook.FacebookSdk (a sign-in service, not rebuilt here).
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
	public static void sdkInitialize(Context context)
	{
		Log.i("FacebookSdk", "sdkInitialize for " + context.getPackageName() + " (stand-in, no Facebook service here)");
	}
}
