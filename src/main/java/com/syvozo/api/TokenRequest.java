/*
 * Carries a token and a password, plus device details, in one request.
 */
package com.syvozo.api;

public class TokenRequest {
	public TokenRequest() {
	}

	public String token;
	public String password;
	public DeviceRequest device;
}
