// Stand-in for the Facebook SDK 4.x interface com.facebook.FacebookCallback (sign-in service, not rebuilt here).
package com.facebook;

public interface FacebookCallback<RESULT>
{
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
