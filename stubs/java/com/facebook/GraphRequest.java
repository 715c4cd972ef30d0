// Stand-in for the Facebook SDK 4.x class com.facebook.GraphRequest (sign-in service, not rebuilt here).
// Only the /me request: it answers, on the main thread, a JSON object with the email of the token's account.
package com.facebook;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest
{
	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		return new GraphRequest(accessToken, callback);
	}

	public void executeAsync()
	{
		final JSONObject me = new JSONObject();
		try
		{
			me.put("email", accessToken.email);
		}
		catch (JSONException e)
		{
			throw new FacebookException(e.getMessage());
		}
		Log.i("GraphRequest", "/me answers " + me);
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onCompleted(me, new GraphResponse(null));
			}
		});
	}
}
