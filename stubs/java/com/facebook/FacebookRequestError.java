// Stand-in for the Facebook SDK 4.x class com.facebook.FacebookRequestError (sign-in service, not rebuilt here).
// The stand-in Graph request never fails, so no instance is made.
package com.facebook;

public final class FacebookRequestError
{
	private FacebookRequestError()
	{
	}
}
