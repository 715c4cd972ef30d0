/*
 * Request naming a user with credentials, referer, nickname, sign-in type and device.
 */
package com.syvozo.api;

public class UserRequest {
	public UserRequest() {
	}

	public Long user_id;
	public String authentication_token;
	public String email;
	public String password;
	public String referer;
	public String nick_name;
	public Integer authentication_type;
	public DeviceRequest device;
}
