// Stand-in for the Facebook SDK 4.x interface com.facebook.CallbackManager (sign-in service, not rebuilt here).
// The stand-in login opens no Facebook activity, so no activity result is ever meant for it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory
	{
		public static CallbackManager create()
		{
			return new CallbackManager()
			{
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data)
				{
					return false;
				}
			};
		}
	}
}
