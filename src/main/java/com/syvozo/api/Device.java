package com.syvozo.api;

import java.util.Calendar;

/**
 * A device linked to the user's account, with its linking and refresh times.
 */
public class Device {
    /*
    * Device is user device. This class represents user device record.
    */
    public String muid;
    public Calendar linking_time;
    public Calendar auto_login_expiration_time;
    public Calendar latest_refresh_time;
    public String device_description;

}
