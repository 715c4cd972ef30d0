// Stand-in for the Facebook SDK 4.x widget com.facebook.login.widget.LoginButton (sign-in service, not rebuilt here).
// A click runs the app's own listener first, then a login through the stand-in LoginManager.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button
{
	private OnClickListener externalListener;
	private List<String> readPermissions = Collections.emptyList();

	public LoginButton(Context context)
	{
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (getText().length() == 0)
			setText("Log in with Facebook");
		super.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (externalListener != null)
					externalListener.onClick(v);
				LoginManager.getInstance().logIn(readPermissions);
			}
		});
	}

	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		externalListener = listener;
	}

	/** Asked for at the next login; the stand-in account always shares its email. */
	public void setReadPermissions(String... permissions)
	{
		readPermissions = Arrays.asList(permissions);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		LoginManager.getInstance().registerCallback(callbackManager, callback);
	}
}
