// Stand-in for the Facebook SDK 4.x class com.facebook.GraphResponse (sign-in service, not rebuilt here).
package com.facebook;

public class GraphResponse
{
	private final FacebookRequestError error;

	GraphResponse(FacebookRequestError error)
	{
		this.error = error;
	}

	public final FacebookRequestError getError()
	{
		return error;
	}
}
