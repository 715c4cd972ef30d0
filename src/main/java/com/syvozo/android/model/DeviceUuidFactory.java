package com.syvozo.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvozo.android.TbxApplication;

import java.util.UUID;

/**
 * The device id ("muid") the server ties logins to: a random UUID made on first use and kept in
 * its own preferences file, so it is the same on every launch of this install.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private static String uuid = null;

	public static synchronized String getDeviceUuid() {
		if (uuid == null) {
			SharedPreferences prefs = TbxApplication.getContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			uuid = prefs.getString(PREFS_DEVICE_ID, null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
			}
		}
		return uuid;
	}
}
