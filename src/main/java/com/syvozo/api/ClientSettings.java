/*
 * Holds client-wide settings: balance thresholds, a charge start delay, content and share URLs,
 * and a list of libraries kept as three parallel arrays, where position i of names, codes and
 * login displays describes one library. fromJson builds the settings from a server JSON payload,
 * saveToPreferences persists them and fromPreferences reads them back. defaultSettings prefers the
 * stored copy and otherwise builds a fixed fallback. Callers resolve a library code to an index
 * with libCodeToIndex, then read that library's name, numeric code or login display at the index.
 */
package com.syvozo.api;

import com.syvozo.android.TbxApplication;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.utils.PreferencesManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientSettings {
    private static final String TAG = "ClientSettings";

    public final static String CLIENT_DOWNLOAD_PATH = "content/" ;
    public final static String CLIENT_COVERIMAGE_PATH = "covers/";
    public final static String CLIENT_TMP_PATH = "tmp/";

    /**
     * Login display modes a library can declare; fromJson gives LD_CARDNUMBERPIN to any library
     * entry that has no loginDisplay key.
     */
    public final static String LD_CARDNUMBERPIN = "CARDNUMBERPIN";
    public final static String LD_BARCODENOPASSWORD = "BARCODENOPASSWORD";
    public final static String LD_EMAILPASSWORD = "EMAILPASSWORD";
    public final static String LD_CARDNUMBERPASSWORD = "CARDNUMBERPASSWORD";

    public int charge_start_time_in_millisec;
    public float balance_notice_level;
    public float balance_warn_level;
    public float balance_block_level;

    public String static_content_url;
    public String facebook_share_url;

    public String[] lib_names;
    public String[] lib_codes;
    public String[] lib_loginDisplays;

    public ClientSettings() { }

    /**
     * Decodes the bytes with the platform default charset and requires every top-level key, plus
     * name and code in each library. A missing key, a wrong type or malformed JSON throws, is
     * caught below and logged, and the method returns null, so callers must handle null rather
     * than a partly filled object.
     */
    public static ClientSettings fromJson(byte[] data) {
        try {
            JSONObject jsettings = new JSONObject(new String(data));

            ClientSettings settings = new ClientSettings();
            settings.static_content_url = jsettings.getString("static_content_url");
            settings.facebook_share_url = jsettings.getString("facebook_share_url");
            settings.charge_start_time_in_millisec = jsettings.getInt("charge_start_time_in_millisec");
            settings.balance_notice_level = (float)jsettings.getDouble("balance_notice_level");
            settings.balance_warn_level = (float)jsettings.getDouble("balance_warn_level");
            settings.balance_block_level = (float)jsettings.getDouble("balance_block_level");

            JSONArray libs = jsettings.getJSONArray("libraries");
            // All three arrays take the libraries array's length, which keeps them parallel; an
            // empty libraries array gives zero-length arrays.
            settings.lib_names = new String[libs.length()];
            settings.lib_codes = new String[libs.length()];
            settings.lib_loginDisplays = new String[libs.length()];


            for(int i = 0; i < libs.length(); i++) {
                JSONObject lib = libs.getJSONObject(i);
                settings.lib_names[i] = lib.getString("name");
                settings.lib_codes[i] = lib.getString("code");
                if(lib.has("loginDisplay")) {
                    settings.lib_loginDisplays[i] = lib.getString("loginDisplay");
                } else {
                    settings.lib_loginDisplays[i] = LD_CARDNUMBERPIN;
                }
            }

            return settings;

        } catch (Exception e) {
            Logger.e(TAG, "Failed to parse clients settings JSON", e);
        }

        return null;
    }

    /**
     * Stores the three arrays by reference, so later changes the caller makes to them show up in
     * these settings.
     */
    public ClientSettings(int charge_start_time_in_millisec,
                          float balance_notice_level,
                          float balance_warn_level,
                          float balance_block_level,
                          String static_content_url,
                          String facebook_share_url,
                          String[] lib_names,
                          String[] lib_codes,
                          String[] lib_loginDisplay) {
        this.charge_start_time_in_millisec = charge_start_time_in_millisec;
        this.balance_notice_level = balance_notice_level;
        this.balance_warn_level = balance_warn_level;
        this.balance_block_level = balance_block_level;
        this.static_content_url = static_content_url;
        this.facebook_share_url = facebook_share_url;
        this.lib_names = lib_names;
        this.lib_codes = lib_codes;
        this.lib_loginDisplays = lib_loginDisplay;
    }

    /**
     * Returns the persisted settings when preferences hold any. Only otherwise does it build the
     * fallback, whose single library has code "3", so getLibCode(0) gives 3 in that case.
     */
    static public ClientSettings defaultSettings() {
        ClientSettings extractedSettings = ClientSettings.fromPreferences();

        return (extractedSettings != null) ? extractedSettings : new ClientSettings(6000, 1.1f, .3f, 0.0f,
                "http://static.example", //static url
                "http://www.bookshop.example/book/id-#",
                new String[] {"Sample Branch"}, //lib names
                new String[] {"3"}, //lib codes
                new String[] {""}); //login Displays
    }

    /**
     * Returns null when preferences hold no client settings; otherwise rebuilds an instance from
     * the stored fields, reading them with one getter per constructor parameter, in order.
     */
    static public ClientSettings fromPreferences() {
        PreferencesManager sp = TbxApplication.getPreferences();

        return sp.hasClientSettings() ? new ClientSettings(
                sp.getClientSettingsChargeStartTimeinMillisec(),
                sp.getClientSettingsBalanceNoticeLevel(),
                sp.getClientSettingsWarnLevel(),
                sp.getClientSettingsBlockLevel(),
                sp.geClientSettingsStaticContentUrl(),
                sp.getClientSettingsFacebookShareUrl(),
                sp.getClientSettingsLibNames(),
                sp.getClientSettingsLibCodes(),
                sp.getClientSettingsLibLoginDisplays()

        ) : null;
    }

    /**
     * Writes every field, including the three library arrays, so a later fromPreferences rebuilds
     * an object with the same values.
     */
    public void saveToPreferences() {
        PreferencesManager sp = TbxApplication.getPreferences();

        sp.saveClientSettingsChargeStartTimeinMillisec(this.charge_start_time_in_millisec);
        sp.saveClientSettingsBalanceNoticeLevel(this.balance_notice_level);
        sp.saveClientSettingsWarnLevel(this.balance_warn_level);
        sp.saveClientSettingsBlockLevel(this.balance_block_level);
        sp.saveClientSettingsStaticContentUrl(this.static_content_url);
        sp.saveClientSettingsFacebookShareUrl(this.facebook_share_url);

        sp.saveClientSettingsLibNames(this.lib_names);
        sp.saveClientSettingsLibCodes(this.lib_codes);
        sp.saveClientSettingsLibLoginDisplays(this.lib_loginDisplays);
    }

    /**
     * Linear search that compares codes by string equality; a null or unknown code gives 0, the
     * same result as a match at the first position. Example: with codes {"3","7"}, "7" gives 1 and
     * "9" gives 0.
     */
    public int libCodeToIndex(String lib_code) {
        if (lib_code != null) {
            for (int i = 0; i < this.lib_codes.length; i++) {
                if (lib_code.equals(this.lib_codes[i])) {
                    return i;
                }
            }
        }

        return 0; //default
    }

    /**
     * Parses the stored string code, so a non-numeric code throws NumberFormatException, and an
     * index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public int getLibCode(int i) {
        return Integer.parseInt(this.lib_codes[i]);
    }

    /**
     * Returns the internal array itself rather than a copy, so any writes by the caller change
     * these settings.
     */
    public String[] getLibNames() {
        return this.lib_names;
    }

    public String getLibName(int i) {
        return this.lib_names[i];
    }

    public String[] getlibLoginDisplays() {
        return this.lib_loginDisplays;
    }
    public String getlibLoginDisplay(int i) {
        return this.lib_loginDisplays[i];
    }
}
