// Stand-in for the Facebook SDK 4.x class com.facebook.AccessToken (sign-in service, not rebuilt here).
// The token knows the email of the account it was given for, which the stand-in /me request answers.
package com.facebook;

public final class AccessToken
{
	private final String token;
	final String email;

	public AccessToken(String token, String email)
	{
		this.token = token;
		this.email = email;
	}

	public String getToken()
	{
		return token;
	}
}
