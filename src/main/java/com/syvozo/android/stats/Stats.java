package com.syvozo.android.stats;

import android.content.Context;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvozo.android.TbxApplication;

/**
 * =========================================================
 * Logic for manipulating statistise in Google Analytics.
 * =========================================================
 *
 */

public class Stats {

	// -----------------------------------------------------------------------
	// Private data
	// -----------------------------------------------------------------------
    private static final String TAG = "Stats";

    private static GoogleAnalytics googleAnalytics;
	private static Tracker gaTracker;			// Tracker with the generic code we use for all apps
	private static Tracker uaTracker = null;	// Tracker with Universal Analytics code
	private static Tracker[] trackers;

	// -----------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------

    /**
     * Initialize Google Analytics from one or two property IDs separated by ';'.
     *
     * @param context
     */
	public static void initializeGA(Context context, String gaProperties) {
        // Configure GA
		googleAnalytics = GoogleAnalytics.getInstance(context);
        // split drops trailing empty strings, so "A;" yields one ID and one tracker, and "A;B"
        // yields two.
        String[] arProperties = gaProperties.split(";");
        // With more than two IDs this only logs. No trackers are created, and any trackers from an
        // earlier call stay in place.
        if ((arProperties.length < 1) || (arProperties.length > 2))
        {
        	com.syvozo.android.utils.Logger.e(TAG, "Illegal property IDs for GA !!!" + "(" + gaProperties + ")");
        }
        else
        {
        	gaTracker = googleAnalytics.getTracker(arProperties[0]);
        	if (arProperties.length == 2)
        	{
        		uaTracker = googleAnalytics.getTracker(arProperties[1]);
        		// The generic tracker is always first. Only the second ID becomes the UA tracker
        		// used by reportUserId.
        		trackers = new Tracker[] { gaTracker, uaTracker };
        	}
        	else
        	{
        		trackers = new Tracker[] { gaTracker };
        	}

	        // A dispatch period of 0 sends each hit as soon as it is recorded instead of batching.
	        if (TbxApplication.getSettings().isDebug())
	        {
	            // If the app is in the debug mode, don't wait too much for the stats to go to Google Analytics
				GAServiceManager.getInstance().setLocalDispatchPeriod(0);
				googleAnalytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
	        }
        }
    }
    
    /** Sends a statistics event to Google Analytics
     * 
     * @param category
     * @param action
     * @param label
     * @param value
     */
    public static void reportEvent(String category, String action, String label, long value)
    {
    	// Until initializeGA has succeeded, trackers is null, and the loop throws into the catch
    	// below. An exception from one tracker also skips the trackers after it.
    	try
		{
			for (Tracker nextTracker : getTrackers())
			{
				if (nextTracker != null)
				{
					nextTracker.send(MapBuilder.createEvent(category, action, label, value).build());
				}
			}
		}
		catch (Exception e)
		{
			com.syvozo.android.utils.Logger.e(TAG, "failed to reportEvent to GA (" + category + "/" + action + ")", e);
		}
    }

    // Reports a view to Google Analytics
    public static void reportView(String currentTrackedScreen) {
        try
        {
            // Attach current tracking screen name as the screen name field.
        	for (Tracker nextTracker : getTrackers())
        	{
                if (nextTracker != null)
            	{
            		nextTracker.send(MapBuilder.createAppView().set("&cd", currentTrackedScreen).build());
            	}
        	}
        }
        catch (Exception e)
        {
        	com.syvozo.android.utils.Logger.e(TAG, "failed to reportView to GA (" + currentTrackedScreen + ")", e);
        }
    }
    
    /**
     * Only the UA tracker gets the user ID, so with a single property ID this does nothing. A null
     * id fails inside the try and is only logged.
     */
    public static void reportUserId(Long id)
    {
    	Tracker tracker = getUATracker();
    	if (tracker != null)
    	{
    		try
    		{
				tracker.set (
						"&uid", id.toString());
				// Tracker.set does not send anything itself. Both values are attached to the hits
				// sent after this call, with custom dimension 1 carrying the same ID.
				tracker.set (Fields.customDimension(1), id.toString());
    		}
    		catch (Exception e)
    		{
    			com.syvozo.android.utils.Logger.e(TAG, "failed to set user ID to GA (" + id + ")", e);
    		}
    	}
    }


	// -----------------------------------------------------------------------
	// Private methods
	// -----------------------------------------------------------------------
	private static Tracker[] getTrackers() {
		return trackers;
	}
	
	private static Tracker getUATracker()
	{
		return uaTracker;
	}
}
