/*
 * Holds the signed-in user's profile and a one-time login response as process-wide static state.
 * setUser merges a partial User into the shared one, creating it if needed, then reports the id to
 * crash reporting and stats; updateFromResponse routes server replies through that same merge.
 */
package com.syvozo.android.model;

import com.crittercism.app.Crittercism;
import com.syvozo.android.stats.Stats;
import com.syvozo.api.OneTimeLoginResponse;
import com.syvozo.api.User;

public class UserAgent
{
	/**
	 * LibraryManager.createShelf reads user.email, so a user must be set before shelves are
	 * created.
	 */
	public static User user;
	/**
	 * Being volatile makes a write from one thread visible to readers on other threads without
	 * locking.
	 */
	public static volatile OneTimeLoginResponse otp = null;
	
	public static void initialize()
	{
		if(user == null)
		{
			user = new User();
		}
	}

	public static void setUser(User updatedUser)
	{
		if(user == null)
		{
			user = new User();
		}
		
		// updatedUser must be non-null. Only non-null fields overwrite, so a partial reply keeps
		// earlier values and can never clear one.
		if (updatedUser.user_id != null)
			user.user_id = updatedUser.user_id;
		if (updatedUser.email != null)
			user.email = updatedUser.email;
		if (updatedUser.password != null)
			user.password = updatedUser.password;
		if (updatedUser.user_key != null)
			user.user_key = updatedUser.user_key;
		if (updatedUser.nick_name != null)
			user.nick_name = updatedUser.nick_name;
		if (updatedUser.authentication_type != null)
			user.authentication_type = updatedUser.authentication_type;
		if (updatedUser.preferred_currency != null)
			user.preferred_currency = updatedUser.preferred_currency;
		if (updatedUser.balance_usd != null)
			user.balance_usd = updatedUser.balance_usd;
		if (updatedUser.full_name != null)
			user.full_name = updatedUser.full_name;
		if (updatedUser.thumb_url != null)
			user.thumb_url = updatedUser.thumb_url;
		if (updatedUser.photo_url != null)
			user.photo_url = updatedUser.photo_url;
		if (updatedUser.signup_time != null)
			user.signup_time = updatedUser.signup_time;
		if (updatedUser.profile_update_time != null)
			user.profile_update_time = updatedUser.profile_update_time;
		if (updatedUser.latest_login_time != null)
			user.latest_login_time = updatedUser.latest_login_time;
		if (updatedUser.balance_update_time != null)
			user.balance_update_time = updatedUser.balance_update_time;
		
    	// This runs after every merge, even when the id is unchanged.
    	if(user.user_id != null)
    	{
    		Crittercism.setUsername(user.user_id.toString());
    		Stats.reportUserId(user.user_id);
    	}
	}
	
	
	/**
	 * Update the user profile info from a server side response
	 * @param response
	 */
	public static void updateFromResponse(User response)
	{
		setUser(response);
	}
	
}
