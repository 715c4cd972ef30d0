package com.syvozo.api;

/**
 * Request body that registers a device by muid with a readable description.
 */
public class DeviceRequest {
    /*
    * device registration request class
    */
    public String muid;
    public String device_description;
}
