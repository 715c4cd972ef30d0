/*
 * Error record: numeric code, message, tracking id and a method name.
 */
package com.syvozo.api;

public class ErrRec {
    public int errCode;
    public String errMsg;
    public long trackingId;
    public String method;
}
