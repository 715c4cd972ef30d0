/*
 * Offers a deliberate crash for testing Crittercism, and a check through a Crittercism callback of
 * whether the previous launch crashed. That callback logs the answer and then lets Logger delete
 * its file if it has grown past its size limit.
 */
package com.syvozo.android.utils;

import com.crittercism.app.CritterCallback;
import com.crittercism.app.CritterUserData;
import com.crittercism.app.CritterUserDataRequest;
import com.syvozo.android.TbxApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Crash testing and past-crash handling through Crittercism
 */
public class Crasher
{

	protected static final String TAG = "Crasher";
	private static boolean crashAlreadyDetectedAndSent = false;
	
	// Throws on the client side, this is to test Crittercism
	public static void doCrash() { 
		throw new SampleCrash("I was asked to fly!");
	}
	
	// Checks if the last app launch detected a crash
	public static void dealWithPastCrashes() {
		// The log cleanup sits inside the callback, so it runs only once Crittercism delivers its
		// answer.
		CritterCallback cb = new CritterCallback() {
			@Override
			public void onCritterDataReceived(CritterUserData data) {
				boolean crashedOnLastLoad = data.crashedOnLastLoad();
				Logger.i(TAG, "Checking if we had a crash - did we ? " + crashedOnLastLoad);
				if(crashedOnLastLoad && crashAlreadyDetectedAndSent) 
					Logger.i(TAG, "The crash was already detected and sent " );
				Logger.cleanupLogFileIfRequired();
		}
			};
			CritterUserDataRequest req = new CritterUserDataRequest(cb).requestDidCrashOnLastLoad();
			req.makeRequest();
		}
	
	public static class SampleCrash extends RuntimeException { 
		public SampleCrash(String name) { 
			super(name);
		} 
	}
	
	// Utility to inject context information into Crittercism comments
	@SuppressWarnings("unused")
	private static String crashInformation()
	{
		// The replacement "\\\\n" yields a backslash followed by n, so newlines in the runtime
		// information or the encoded log become a literal \n and the value stays on one line
		// inside the quoted JSON fields.
		return String.format ("{ \"additionalInformation\":\"%s\", \"logs\":\"%s\"}",
				TbxApplication.getRuntimeInformation(), Logger.getLogFileAsBase64String()).replaceAll("\n", "\\\\n");
	}
	
	private static String timeInUTC() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}
}
