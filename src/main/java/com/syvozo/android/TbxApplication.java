package com.syvozo.android;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.syvozo.android.db.DbAgent;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.model.ViewerEventReceiver;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.stats.Stats;
import com.syvozo.android.utils.DeviceUtils;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.utils.PreferencesManager;
import com.syvozo.android.views.BookCoverManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base {@link Application} class. Holds global configuration and dispatches {@link TbxMessage}s to subscribers.
 */
public class TbxApplication extends Application {

	// the running application instance
	private static TbxApplication appObj = null;
	
	// true if this is the library variant of the application
	protected static boolean isLibrary = false;
	
	// holds global reference to a root for the application path
	private static String appPath = null;

	private static PreferencesManager preferences = null;
	
	private static AppSettings settings = null;
	
	// holds the reference for the connectivity manager
	private static ConnectivityManager appConnMngr = null;

	/**
	 * Guarded by its own monitor. Callbacks must not call subscribe or unSubscribe from inside
	 * handleMessage. The dispatching thread already holds the lock, so the change hits the list
	 * mid-iteration and throws ConcurrentModificationException.
	 */
	private static List<TbxCallback> subscribers = new ArrayList<TbxCallback>();

	public interface TbxCallback{
		public void handleMessage(TbxMessage tbxMessage, Object msgData);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set before anything else, since getContext and isOnline dereference it; calling them
		// before onCreate fails.
		appObj = this;
		
		DbAgent.initialize(this.getBaseContext());
		
		BookCoverManager.initialize(getBaseContext());

		preferences = new PreferencesManager(this);
		
		settings = new AppSettings(this);

		Logger.logDebugMessages(settings.isDebug());

		// getSettings() only returns a value once settings is assigned above.
		Stats.initializeGA(this, getSettings().getGAPropertyId());
		setFontGlobally();

		// the reader's page flips reach the model from here, for as long as the process lives
		registerReceiver(new ViewerEventReceiver(), new IntentFilter(ViewerEventReceiver.ACTION));
	}
	/**
	 * <p>Overrides definitions of android fonts.
	 */
	private void setFontGlobally() {
		FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Signika-Regular.otf");
		FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/Signika-Regular.otf");
		FontsOverride.setDefaultFont(this, "SERIF", "fonts/Signika-Regular.otf");
		FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/Signika-Regular.otf");

	}

	/**
	 * Called from all classes to get the application context.
	 * 
	 * @return the application context
	 */
	public static Context getContext() {
		return appObj.getBaseContext();
	}
	
	/**
	 * Called from all classes to access preferences.
	 * 
	 * @return the preferences
	 */
	public static PreferencesManager getPreferences() {
		return preferences;
	}
	
	/**
	 * Called from all classes to access settings.
	 * 
	 * @return the settings
	 */
	public static AppSettings getSettings(){
		return settings;
	}
	
	/**
	 * Gets the library flag of the application.
	 * 
	 * @return true if this is the library variant of the application, false otherwise
	 */
	public static boolean isLibrary() {
		return isLibrary;
	}
	
	/**
	 * Checks whether there is a connected active network.
	 * 
	 * @return true if the device is online, false otherwise
	 */
	public static boolean isOnline() {
		
		if (appConnMngr == null) 
			appConnMngr = (ConnectivityManager) appObj.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo networkInfo = appConnMngr.getActiveNetworkInfo();
		
		return (networkInfo != null && networkInfo.isConnected()); 
	}

	/**
	 * Gets the path of the application folder, or of the given sub folder within it.
	 */
	public static String getAppPath(String appFolder) {
		// Resolved once and cached for the process. It uses the external files dir when media is
		// mounted, otherwise the internal files dir, otherwise the external storage root. For
		// example, getAppPath("covers") gives appPath + "/covers", and null gives appPath itself.
		if (appPath == null) {
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state) && TbxApplication.getContext().getExternalFilesDir(null) != null) {
				appPath = TbxApplication.getContext().getExternalFilesDir(null).getAbsolutePath();
			} else if (TbxApplication.getContext().getFilesDir() != null) {
				appPath = TbxApplication.getContext().getFilesDir().getAbsolutePath();
			} else {
				appPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}
		
		return appFolder == null ? appPath : appPath + "/" + appFolder;
	}
	
	/**
	 * Gets a description of the OS and app the app is run on, including (if available) the user
	 * information.
	 */
	public static String getRuntimeInformation() {
		String version = "Unknown";
		try {
			// If the package lookup fails, version stays "Unknown".
			version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName + ApiAgent.getVersionSuffix();
		} catch (PackageManager.NameNotFoundException ignored) {}
		
		String userEmail = null;
		String userId = null;
		// Without a user, both values are printed as "null", giving "User: null (null)".
		if (UserAgent.user != null) {
			userEmail = UserAgent.user.email;
			if (UserAgent.user.user_id != null)
				userId = UserAgent.user.user_id.toString();
		}
		
		return "\nApp Version: " + version + (isLibrary() ? " Library" : "") + 
				"\nDevice Model: " + DeviceUtils.getDeviceName() + 
				"\nOS Version: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")" +
				"\nUI Language: " + Locale.getDefault().getLanguage() +
				"\nUser: " + userId + " (" + userEmail + ")\n";
	}

	public static void subscribe(TbxCallback tbxCallback) {
		synchronized (subscribers) {
			subscribers.add(tbxCallback);
		}

	}

	public static void unSubscribe(TbxCallback tbxCallback) {
		synchronized (subscribers) {
			subscribers.remove(tbxCallback);
		}
	}

	/**
	 * Created when the class is initialized, with no explicit Looper, so it binds to that thread's
	 * looper. Every callback runs there, not on the thread that posted.
	 */
	private static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			synchronized (subscribers) {
				for(TbxCallback tbxCallback : subscribers) {
					tbxCallback.handleMessage(TbxMessage.fromId(msg.what), msg.obj);
				}
			}
		}
	};

	public static void postMessage(TbxMessage msg, Object msgData) {
		// Delivery is asynchronous. The enum travels as its id and is mapped back with
		// TbxMessage.fromId; msgData travels as the message object.
		Message.obtain(handler, msg.getId(), msgData).sendToTarget();
	}

}
