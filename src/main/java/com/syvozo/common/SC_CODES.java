/*
 * Defines named integer status codes, each from 600 to 690, which is above the 100–599 range used
 * by standard HTTP statuses. They are grouped roughly by tens according to the area that failed:
 * general, security, signup, login and profile, unknown entities, payment, interaction, and
 * library login. Any code that reports or checks a failure refers to these constants rather than
 * to raw numbers.
 */
package com.syvozo.common;

public class SC_CODES {
    /*
     * HTTP Error Codes
     */
    public static final int SYS_GENERAL_ERROR = 600;
    public static final int SYS_MISSING_PARAMETER = 601;
    public static final int SYS_WRONG_PARAMETER = 602;
    public static final int SYS_INTERNAL_ERROR = 603;

    /**
     * Security codes occupy 611–614. SECURITY_ADD_BOOK_EXCEED_BALANCE sits among them even though
     * its name concerns a balance limit rather than a signature.
     */
    public static final int SECURITY_SSL_REQUIRED = 611;
    public static final int SECURITY_HMAC_ERROR = 612;
    public static final int SECURITY_HMAC_MISMATCH = 613;
    public static final int SECURITY_ADD_BOOK_EXCEED_BALANCE = 614;

    public static final int LOGIN_REQUIRED = 631;
    public static final int LOGIN_INCORRECT_PASSWORD = 632;
    public static final int LOGIN_AUTO_LOGIN_FORBIDDEN = 633;
    public static final int LOGIN_MUID_QUOTA_EXCEEDED = 634;
    public static final int LOGOUT_INVALID = 635;
    public static final int LOGIN_DEVICE_NOT_LINKED = 636;
    public static final int LOGIN_SSO_TOKEN_INVALID = 637;
    public static final int LOGIN_EMAIL_UNVALIDATED = 638; // registered but email not yet validated
    public static final int LOGIN_SSO_UNSUPPORTED_AUTH_TYPE = 639;
    public static final int LOGIN_SIGNUP_REQUIRED = 640;
    public static final int PROFILE_INVALID_NICK_NAME = 641;
    public static final int PROFILE_INVALID_FULL_NAME = 642;

    /**
     * The signup codes 621–625 are declared after the login block but numbered below it. The only
     * value shared by two names in this class is 680.
     */
    public static final int SIGNUP_INVALID_EMAIL_ADDRESS = 621;
    public static final int SIGNUP_INVALID_PASSWORD = 622;
    public static final int SIGNUP_EMAIL_ADDRESS_ALREADY_USED = 623;
    public static final int SIGNUP_INVALID_OTP_TOKEN = 624;
    public static final int SIGNUP_NO_PASSWORD = 625;

    public static final int UNKNOWN_EMAIL_ADDRESS = 650;
    public static final int UNKNOWN_USER_ID = 651;
    public static final int UNKNOWN_TOKEN = 652;
    public static final int UNKNOWN_BOOK_ID = 653;
    public static final int UNKNOWN_BOOK_ISBN = 654;
    public static final int UNKNOWN_SHELF_ID = 655;

    public static final int PAYMENT_TX_ALREADY_PROCESSED = 661;

    public static final int INTERACTION_UNKNOWN_INTERACTION_TYPE = 670;

    // unauthenticated real-time SSO not allowed
    public static final int LOGIN_SSO_ONLY_ALLOWED = 680;
    /**
     * Because both names carry 680, a receiver cannot tell them apart from the number alone. A
     * Java switch over these constants also cannot list both as case labels, since duplicate case
     * values do not compile.
     */
    public static final int INTEGRATION_UNKNOWN_ERC_LIBRARY = 680; // same as LOGIN_SSO_ONLY_ALLOWED
    public static final int LOGIN_LIBRARY_INCORRECT_CARD_NUMBER_OR_PIN = 681;
    public static final int LOGIN_LIBRARY_CANT_CONNECT = 682;
    public static final int LOGIN_BLOCKED_USER = 683;
    public static final int LOGIN_SUSPENDED_USER = 684;
    public static final int LOGIN_LIBRARY_CANT_LOGIN = 685;
    /**
     * 690 is the highest code here and the only one in its group of tens.
     */
    public static final int GEO_FILTERING_EXCEPTION = 690;
}
