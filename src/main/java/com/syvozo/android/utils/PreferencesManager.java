/*
 * Stores and reads client settings and brightness values in one private SharedPreferences file
 * that the constructor opens. Every getter returns a fixed default when its key is absent: 0 for
 * the client numbers, an empty string for text, and -1 for the brightness values. Every save
 * writes one key and commits it at once. String arrays are stored as one comma-joined string built
 * by StringUtils.join and are split again on read. Only the presence of the charge start time
 * decides whether client settings count as present.
 */
package com.syvozo.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

	private static String SP_NAME = "UserPreferences";

	private static String KEY_CHARGE_START_TIME_IN_MILLISEC = "charge_start_time_in_millisec";
	
	private static String KEY_BALANCE_NOTICE_LEVEL = "balance_notice_level";
	
	private static String KEY_BALANCE_WARN_LEVEL = "balance_warn_level";
	
	private static String KEY_BALANCE_BLOCK_LEVEL = "balance_block_level";
	
	private static String KEY_STATIC_CONTENT_URL = "static_content_url";
	
	private static String KEY_FACEBOOK_SHARE_URL = "facebook_share_url";
	
	private static String KEY_LIB_NAMES = "lib_names";
	
	private static String KEY_LIB_CODES = "lib_codes";
	
	private static String KEY_LIB_LOGIN_DISPLAYS = "lib_login_displays";
	
	/**
	 * Elements are joined with this and split on it, so an element that holds a comma reads back
	 * as two: {"a","b,c"} is saved as "a,b,c" and returns {"a","b","c"}.
	 */
	private static String ARRAY_DELIMITER = ",";
	
	private static String READER_BRIGHTNESS_VALUE = "reader_brightness_value";
	
	private static String SYSTEM_BRIGHTNESS_VALUE = "system_brightness_value";
	
	private static String SYSTEM_BRIGHTNESS_MODE = "system_brightness_mode";
	

	/**
	 * Opened once in the constructor; every getter and save goes through this instance.
	 */
	private SharedPreferences sp = null;

	public PreferencesManager(Context context) {

		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the charge start time key is tested, so this can be true while other client keys are
	 * still missing and their getters return defaults.
	 */
	public boolean hasClientSettings(){
		return sp.contains(KEY_CHARGE_START_TIME_IN_MILLISEC);
	}
	
	public int getClientSettingsChargeStartTimeinMillisec(){
		return sp.getInt(KEY_CHARGE_START_TIME_IN_MILLISEC, 0);
	}
	
	public float getClientSettingsBalanceNoticeLevel(){
		return sp.getFloat(KEY_BALANCE_NOTICE_LEVEL, 0);
	}
	
	public float getClientSettingsWarnLevel(){
		return sp.getFloat(KEY_BALANCE_WARN_LEVEL, 0);
	}
	
	public float getClientSettingsBlockLevel(){
		return sp.getFloat(KEY_BALANCE_BLOCK_LEVEL, 0);
	}
	
	public String geClientSettingsStaticContentUrl(){
		return sp.getString(KEY_STATIC_CONTENT_URL, "");
	}
	
	public String getClientSettingsFacebookShareUrl(){
		return sp.getString(KEY_FACEBOOK_SHARE_URL, "");
	}
	
	/**
	 * With no saved value, splitting "" gives a one-element array holding "", not an empty array.
	 * Split also drops trailing empty elements, so {"a",""} is saved as "a," and reads back as
	 * {"a"}.
	 */
	public String[] getClientSettingsLibNames(){		
		return sp.getString(KEY_LIB_NAMES, "").split(ARRAY_DELIMITER);		
	}
	
	public String []getClientSettingsLibCodes(){
		return sp.getString(KEY_LIB_CODES, "").split(ARRAY_DELIMITER);
	}
	
	public String []getClientSettingsLibLoginDisplays(){
		return sp.getString(KEY_LIB_LOGIN_DISPLAYS, "").split(ARRAY_DELIMITER);
	}
	
	/**
	 * Returns -1 when nothing was saved, so callers can tell an unset value from a stored 0.
	 */
	public int getClientSettingsReaderBrightnessValue(){
		return sp.getInt(READER_BRIGHTNESS_VALUE,-1);
	}
	
	public int getSystemSettingsBrightnessValue(){
		return sp.getInt(SYSTEM_BRIGHTNESS_VALUE, -1);
	}
	
	public int getSystemSettingsBrightnessMode(){
		return sp.getInt(SYSTEM_BRIGHTNESS_MODE, -1);
	}
	
	/**
	 * commit() writes synchronously on the calling thread, and its boolean result is discarded.
	 */
	public void saveClientSettingsReaderBrightnessValue(int brightnessValue){
		sp.edit().putInt(READER_BRIGHTNESS_VALUE, brightnessValue).commit();
	}
	
	public void saveSystemSettingsBrightnessValue(int brightnessValue){
		sp.edit().putInt(SYSTEM_BRIGHTNESS_VALUE, brightnessValue).commit();
	}
	
	public void saveSystemSettingsBrightnessMode(int brightnessMode){
		sp.edit().putInt(SYSTEM_BRIGHTNESS_MODE, brightnessMode).commit();
	}
	
	
	public void saveClientSettingsChargeStartTimeinMillisec(int charge_start_time_in_millisec){
		sp.edit().putInt(KEY_CHARGE_START_TIME_IN_MILLISEC, charge_start_time_in_millisec).commit();
	}
	
	public void saveClientSettingsBalanceNoticeLevel(float balance_notice_level){
		sp.edit().putFloat(KEY_BALANCE_NOTICE_LEVEL, balance_notice_level).commit();
	}
	
	public void saveClientSettingsWarnLevel(float balance_warn_level){
		sp.edit().putFloat(KEY_BALANCE_WARN_LEVEL, balance_warn_level).commit();
	}
	
	public void saveClientSettingsBlockLevel(float balance_block_level){
		sp.edit().putFloat(KEY_BALANCE_BLOCK_LEVEL, balance_block_level).commit();
	}
	
	public void saveClientSettingsStaticContentUrl(String static_content_url){
		sp.edit().putString(KEY_STATIC_CONTENT_URL, static_content_url).commit();
	}
	
	public void saveClientSettingsFacebookShareUrl(String facebook_share_url){
		sp.edit().putString(KEY_FACEBOOK_SHARE_URL, facebook_share_url).commit();
	}
	
	/**
	 * The array must not be null, because join reads its length first.
	 */
	public void saveClientSettingsLibNames(String []lib_names){
		sp.edit().putString(KEY_LIB_NAMES, StringUtils.join(lib_names,ARRAY_DELIMITER)).commit();
	}
	
	public void saveClientSettingsLibCodes(String []lib_codes){
		sp.edit().putString(KEY_LIB_CODES, StringUtils.join(lib_codes,ARRAY_DELIMITER)).commit();
	}
	
	public void saveClientSettingsLibLoginDisplays(String []lib_loginDisplays){
		sp.edit().putString(KEY_LIB_LOGIN_DISPLAYS, StringUtils.join(lib_loginDisplays,ARRAY_DELIMITER)).commit();
	}
}
