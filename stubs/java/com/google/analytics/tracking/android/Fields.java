// Stand-in for Google Analytics SDK v3 (com.google.analytics.tracking.android.Fields): hit parameter names.
package com.google.analytics.tracking.android;

public class Fields
{
	public static String customDimension(int index)
	{
		return "&cd" + index;
	}
}
