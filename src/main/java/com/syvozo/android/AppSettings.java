package com.syvozo.android;

import android.content.Context;
import android.content.res.Resources;

import com.syvozo.R;

/**
 * Build settings of the application: server addresses and service keys. The values ship with the
 * app in res/values/settings.xml and are read once, when the application is created.
 */
public class AppSettings {

	private final boolean isDebug;
	private final String gaPropertyId;
	private final String crittercismKey;
	private final String hostAddr;
	private final String hostAddrSsl;
	private final String webSiteAddr;
	private final String hostVersionSuffix;
	private final String clientSettingsUrl;

	public AppSettings(Context ctx) {
		Resources res = ctx.getResources();
		isDebug = res.getBoolean(R.bool.is_debug);
		gaPropertyId = res.getString(R.string.ga_property_id);
		crittercismKey = res.getString(R.string.crittercism_key);
		hostAddr = res.getString(R.string.host_addr);
		hostAddrSsl = res.getString(R.string.host_addr_ssl);
		webSiteAddr = res.getString(R.string.web_site_addr);
		hostVersionSuffix = res.getString(R.string.host_version_suffix);
		clientSettingsUrl = res.getString(R.string.client_settings_url);
	}

	public boolean isDebug() {
		return isDebug;
	}

	/**
	 * One or two Google Analytics property ids separated by ';'.
	 */
	public String getGAPropertyId() {
		return gaPropertyId;
	}

	public String getCrittercismKey() {
		return crittercismKey;
	}

	/**
	 * Base address of the server over plain http, with no trailing slash.
	 */
	public String getHostAddr() {
		return hostAddr;
	}

	/**
	 * Base address of the API server, with no trailing slash.
	 */
	public String getHostAddrSsl() {
		return hostAddrSsl;
	}

	/**
	 * Base address of the web site, with no trailing slash.
	 */
	public String getWebSiteAddr() {
		return webSiteAddr;
	}

	/**
	 * Environment tag appended to the version name in runtime information.
	 */
	public String getHostVersionSuffix() {
		return hostVersionSuffix;
	}

	/**
	 * Absolute URL of the client settings document.
	 */
	public String getClientSettingsUrl() {
		return clientSettingsUrl;
	}
}
