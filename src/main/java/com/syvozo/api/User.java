/*
 * Holds a user account record that is read and written as JSON and also mapped to and from
 * ContentValues. The ContentValues constructor and getContentValues use the same column names both
 * ways and store the four times as epoch milliseconds. The two tokens and the device list are not
 * carried in either direction.
 */
package com.syvozo.api;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Turning off getter detection limits Jackson to the public fields, so getBalanceForDisplay and
 * getContentValues do not appear as extra JSON properties.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class User {
	public Long user_id;
	public String email;
	public String card_number;
	public String password;
	public Calendar signup_time;
	public Calendar profile_update_time;
	public Calendar latest_login_time;
	public Calendar balance_update_time;
	public String user_key;
	public Integer authentication_type;
	public Double balance_usd;
	public String preferred_currency;
	public String nick_name;
	public String full_name;
	public String thumb_url;
	public String photo_url;
	public String email_validation_token;
	public String reset_password_token;
	
	public List<Device> device;

	public User() {
	}

	/**
	 * A missing or null key leaves the matching field null, except latest_login_time, which falls
	 * back to the current time.
	 */
	public User(ContentValues cv) {
		user_id = cv.getAsLong("user_id");
		email = cv.getAsString("email");
		card_number = cv.getAsString("card_number");
		password = cv.getAsString("password");
		user_key = cv.getAsString("user_key");
		authentication_type = cv.getAsInteger("authentication_type");
		nick_name = cv.getAsString("nick_name");
		preferred_currency = cv.getAsString("preferred_currency");
		balance_usd = cv.getAsDouble("balance_usd");
		full_name = cv.getAsString("full_name");
		thumb_url = cv.getAsString("thumb_url");
		photo_url = cv.getAsString("photo_url");
		Calendar calendar;
		// Each time column holds epoch milliseconds and becomes a Calendar in the default time
		// zone.
		if (cv.getAsLong("signup_time") != null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(cv.getAsLong("signup_time"));
			signup_time = calendar;
		}
		if (cv.getAsLong("profile_update_time") != null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(cv.getAsLong("profile_update_time"));
			profile_update_time = calendar;
		}
		if (cv.getAsLong("latest_login_time") != null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(cv.getAsLong("latest_login_time"));
			latest_login_time = calendar;
		} else {
			// Because of this default, getContentValues always writes latest_login_time for
			// objects built by this constructor.
			latest_login_time = Calendar.getInstance();
		}
		if (cv.getAsLong("balance_update_time") != null) {
			calendar = Calendar.getInstance();
			calendar.setTimeInMillis(cv.getAsLong("balance_update_time"));
			balance_update_time = calendar;
		}

	}

	public String getBalanceForDisplay() {
		// Formats with two decimals in the default locale, so 3.5 gives "$3.50"; a null balance
		// prints "$null".
		return String.format("$%.2f", balance_usd);
	}

	/**
	 * Null fields are left out rather than put as null, so an update with this set leaves those
	 * columns untouched.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (user_id != null)
			cv.put("user_id", user_id);
		if (email != null)
			cv.put("email", email);
		if (card_number != null)
			cv.put("card_number", card_number);
		if (password != null)
			cv.put("password", password);
		if (user_key != null)
			cv.put("user_key", user_key);
		if (nick_name != null)
			cv.put("nick_name", nick_name);
		if (authentication_type != null)
			cv.put("authentication_type", authentication_type);
		if (preferred_currency != null)
			cv.put("preferred_currency", preferred_currency);
		if (balance_usd != null)
			cv.put("balance_usd", balance_usd);
		if (full_name != null)
			cv.put("full_name", full_name);
		if (thumb_url != null)
			cv.put("thumb_url", thumb_url);
		if (photo_url != null)
			cv.put("photo_url", photo_url);
		if (signup_time != null)
			cv.put("signup_time", signup_time.getTimeInMillis());
		if (profile_update_time != null)
			cv.put("profile_update_time", profile_update_time.getTimeInMillis());
		if (latest_login_time != null)
			cv.put("latest_login_time", latest_login_time.getTimeInMillis());
		if (balance_update_time != null)
			cv.put("balance_update_time", balance_update_time.getTimeInMillis());
		return cv;
	}

}
