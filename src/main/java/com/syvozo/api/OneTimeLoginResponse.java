/*
 * One-time login token, with its request and expiration times kept as strings.
 */
package com.syvozo.api;

public class OneTimeLoginResponse {
    public String token;
    public String request_time;
    public String auto_expiration_time;
}
