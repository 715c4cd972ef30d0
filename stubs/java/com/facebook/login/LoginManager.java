// Stand-in for the Facebook SDK 4.x class com.facebook.login.LoginManager (sign-in service, not rebuilt here).
// There is no Facebook account here, so a login answers onCancel, unless a test or the start run
// handed an account to setAccount first; then it answers onSuccess with that account's token.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.List;

public class LoginManager
{
	private static final String TAG = "LoginManager";
	private static final LoginManager instance = new LoginManager();

	private static String accountEmail;
	private static String accountToken;

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance()
	{
		return instance;
	}

	/** Stand-in only: the Facebook account the next logins sign in with (null email: none). */
	public static void setAccount(String email, String token)
	{
		accountEmail = email;
		accountToken = token;
	}

	/** The answer of the next login goes to this callback (the SDK files it under the CallbackManager). */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		this.callback = callback;
	}

	/** Called by LoginButton on a click; answers on the main thread, as after the Facebook screen. */
	public void logIn(List<String> readPermissions)
	{
		final FacebookCallback<LoginResult> answerTo = callback;
		final AccessToken token = (accountEmail == null) ? null : new AccessToken(accountToken, accountEmail);
		Log.i(TAG, token == null ? "no Facebook account here: login canceled" : "login of " + accountEmail + ", asking " + readPermissions);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (answerTo == null)
					return;
				if (token == null)
				{
					answerTo.onCancel();
				}
				else
				{
					answerTo.onSuccess(new LoginResult(token));
				}
			}
		});
	}

	/** The stand-in keeps no session, so there is nothing to end. */
	public void logOut()
	{
		Log.i(TAG, "logOut");
	}
}
