/*
 * Central table of the numeric codes and string keys the app shares: shelf update bit positions,
 * shelf types, statuses, purchase methods, header names, sign-in types and deposit types. Three
 * static checks classify a sign-in type, and each returns false for null. The library check works
 * by exclusion, the California check scans public constants by name through reflection, and the
 * free-reading check accepts two codes.
 */
package com.syvozo.common;

import java.lang.reflect.Field;

public class Consts {
	/**
	 * These are bit positions, not masks; shift 1 by a position to get its mask, e.g.
	 * MODIFY_PRIORITY gives 1 << 5 = 32. BITS_COUNT is the number of positions, 0 to 7.
	 */
	final static public int SHELF_UPDATE_BIT_REMOVE_FROM_USER = 0;
	final static public int SHELF_UPDATE_BIT_REMOVE = 1;
	final static public int SHELF_UPDATE_BIT_ADD = 2;
	final static public int SHELF_UPDATE_BIT_MODIFY_CREATOR = 3;
	final static public int SHELF_UPDATE_BIT_MODIFY_METADATA = 4;
	final static public int SHELF_UPDATE_BIT_MODIFY_PRIORITY = 5;
	final static public int SHELF_UPDATE_BIT_MODIFY_OTHERS = 6;
	final static public int SHELF_UPDATE_BIT_MODIFY_BOOK_REFS = 7;
	final static public int SHELF_UPDATE_BITS_COUNT = 8;

	/**
	 * EXTERNALS_MIN_VALUE equals SHARED at 20, so a >= test against it also admits SUGGESTIONS,
	 * FEATURED and MY_BOOKS.
	 */
	final static public int SHELF_TYPE_PRIVATE = 10;
	final static public int SHELF_TYPE_RECENTLY_OPENED = 11;
	final static public int SHELF_TYPE_RECENTLY_ADDED = 12;
	final static public int SHELF_TYPE_WE_SUGGEST = 13;
	final static public int SHELF_TYPE_SHARED = 20;
	final static public int SHELF_TYPE_EXTERNALS_MIN_VALUE = 20;
	final static public int SHELF_TYPE_SUGGESTIONS = 30;
	final static public int SHELF_TYPE_FEATURED = 31;
	final static public int SHELF_TYPE_MY_BOOKS = 40;

	final static public int USER_ID_SYVOZO = 1;

	/**
	 * 0 is the normal state, and the deleted states sit at 10 to 12.
	 */
	final static public int STATUS_NORMAL = 0;
	final static public int STATUS_DELETED_BY_USER = 10;
	final static public int STATUS_DELETED_BY_PUBLISHER = 11;
	final static public int STATUS_DELETED_BY_SYVOZO = 12;

	final static public int PURCHASE_METHOD_WAREHOUSE = 0;
	final static public int PURCHASE_METHOD_PART_OF_WAREHOUSE_SHELF = 1;
	final static public int PURCHASE_METHOD_SUGGESTED = 2;

	/**
	 * The CF_ constants hold X-Forwarded-For and cloudfront-viewer-country, not text matching
	 * their own names.
	 */
	final static public String AUTHENTICATION_TYPE = "Authentication-Type";
	final static public String CF_CONNECTING_IP = "X-Forwarded-For";
	final static public String CF_IPCOUNTRY = "cloudfront-viewer-country";
	final static public String CLIENT_VERSION = "client_version";
	final static public String FILTER = "filter";

	/**
	 * Sign-in type codes; the numbering has gaps (2, 15 to 19, 36, 39, 58, 59, 62, 63), so a
	 * number in a gap matches no constant.
	 */
	final static public int AUTHENTICATION_TYPE_INTERNAL = 0;
	final static public int AUTHENTICATION_TYPE_FACEBOOK = 1;
	final static public int AUTHENTICATION_TYPE_WLS = 3;
	final static public int AUTHENTICATION_TYPE_ALA = 4;
	final static public int AUTHENTICATION_TYPE_FERGUSON = 5;
	final static public int AUTHENTICATION_TYPE_BRAZORIA = 6;
	final static public int AUTHENTICATION_TYPE_ALLEGANY = 7;
	final static public int AUTHENTICATION_TYPE_KANSAS = 8;
	final static public int AUTHENTICATION_TYPE_WILLIAMSON = 9;
	final static public int AUTHENTICATION_TYPE_SWAGBUCKS = 10;
	final static public int AUTHENTICATION_TYPE_ANYTHINK = 11;
	final static public int AUTHENTICATION_TYPE_LIVINGSTON = 12;
	final static public int AUTHENTICATION_TYPE_MEHERRIN = 13;
	final static public int AUTHENTICATION_TYPE_SUFFOLK = 14;
	/**
	 * FREE shares 20 with the private CALIFA constant below; the California check never sees that
	 * one, because getFields returns only public fields.
	 */
	final static public int AUTHENTICATION_TYPE_FREE = 20;
	// California libraries:
	final static private int AUTHENTICATION_TYPE_CALIFA = 20;
	/**
	 * Every public constant from here to IRWINDALE carries the AUTHENTICATION_TYPE_CALIFA_ prefix
	 * that the California check scans for, so a new California code only needs a public constant
	 * with that prefix.
	 */
	final static public int AUTHENTICATION_TYPE_CALIFA_SAN_MATEO_COUNTY = 21;
	final static public int AUTHENTICATION_TYPE_CALIFA_SAN_MATEO_CITY = 22;
	final static public int AUTHENTICATION_TYPE_CALIFA_REDWOOD = 23;
	final static public int AUTHENTICATION_TYPE_CALIFA_DALY_CITY_PUBLIC = 24;
	final static public int AUTHENTICATION_TYPE_CALIFA_SOUTH_SAN_FRANCISCO = 25;
	final static public int AUTHENTICATION_TYPE_CALIFA_BURLINGAME = 26;
	final static public int AUTHENTICATION_TYPE_CALIFA_SAN_BRUNO = 27;
	final static public int AUTHENTICATION_TYPE_CALIFA_MENLO_PARK = 28;
	final static public int AUTHENTICATION_TYPE_CALIFA_SOLANO_COUNTY = 29;
	final static public int AUTHENTICATION_TYPE_CALIFA_NAPA_COUNTY = 30;
	final static public int AUTHENTICATION_TYPE_CALIFA_BENICIA = 31;
	final static public int AUTHENTICATION_TYPE_CALIFA_DIXON = 32;
	final static public int AUTHENTICATION_TYPE_CALIFA_ST_HELENA = 33;
	final static public int AUTHENTICATION_TYPE_CALIFA_SAN_JOSE = 34;
	final static public int AUTHENTICATION_TYPE_CALIFA_SAN_FRANSISCO_PUBLIC = 35;
	final static public int AUTHENTICATION_TYPE_CALIFA_OAKLAND_PUBLIC = 37;
	final static public int AUTHENTICATION_TYPE_CALIFA_SANTA_CRUZ = 38;
	final static public int AUTHENTICATION_TYPE_CALIFA_SUNNYVALE = 40;
	final static public int AUTHENTICATION_TYPE_CALIFA_SANTA_CLARA = 41;
	final static public int AUTHENTICATION_TYPE_CALIFA_MARIN_COUNTY_FREE_LIBRARIES = 42;
	final static public int AUTHENTICATION_TYPE_CALIFA_PLEASANTON = 43;
	final static public int AUTHENTICATION_TYPE_CALIFA_PALOS_VERDES = 44;
	final static public int AUTHENTICATION_TYPE_CALIFA_PALO_ALTO = 45;
	final static public int AUTHENTICATION_TYPE_CALIFA_SAN_RAFAEL = 46;
	final static public int AUTHENTICATION_TYPE_CALIFA_LOS_GATOS = 47;
	final static public int AUTHENTICATION_TYPE_CALIFA_MILL_VALLEY_PUBLIC = 48;
	final static public int AUTHENTICATION_TYPE_CALIFA_LARKSPUR_PUBLIC_LIBRARY = 49;
	final static public int AUTHENTICATION_TYPE_CALIFA_SAN_ANSELMO = 50;
	final static public int AUTHENTICATION_TYPE_CALIFA_BELVEDERE_TIBURON = 51;
	final static public int AUTHENTICATION_TYPE_CALIFA_NAPA_VALLY_COLLAGE = 52;
	final static public int AUTHENTICATION_TYPE_CALIFA_SOLANO_COMMUNITY_COLLAGE = 53;
	final static public int AUTHENTICATION_TYPE_CALIFA_SAUSALITO = 54;
	final static public int AUTHENTICATION_TYPE_CALIFA_SKYLINE_COLLEGE = 55;
	final static public int AUTHENTICATION_TYPE_CALIFA_CANADA_COLLEGE = 56;
	final static public int AUTHENTICATION_TYPE_CALIFA_SAN_MATEO_COLLEGE = 57;
	final static public int AUTHENTICATION_TYPE_CALIFA_HUNTINGTON_BEACH = 60;
	final static public int AUTHENTICATION_TYPE_CALIFA_IRWINDALE = 61;

	/**
	 * These fall outside the California prefix, so only isLibraryAuthenticationType reports them
	 * as libraries.
	 */
	final static public int AUTHENTICATION_TYPE_DECATUR = 64;
	final static public int AUTHENTICATION_TYPE_WYOMING = 65;

	final static public int AUTHENTICATION_TYPE_ERC = 100;
	//test account
	final static public int AUTHENTICATION_TYPE_TEST = -1;

	final static public double MAX_CONSUMPTION_VALUE = 10000;

	final static public int DEPOSIT_TYPE_PAYMENT = 0;
	final static public int DEPOSIT_TYPE_SIGNUP_BONUS = 1;
	final static public int DEPOSIT_TYPE_TOPUP_BONUS = 2;
	final static public int DEPOSIT_TYPE_GIFT = 3;
	final static public int DEPOSIT_TYPE_USER_INVITE_BONUS = 4;
	final static public int DEPOSIT_TYPE_ASUS_REF_BONUS = 5;
	final static public int DEPOSIT_TYPE_ALA_REF_BONUS = 6;
	final static public int DEPOSIT_TYPE_PAYPAL = 7;
	final static public int DEPOSIT_TYPE_APPLE_IN_APP = 8;

	/**
	 * isLibraryAuthenticationType does not read this array; it decides by exclusion instead.
	 */
	final static public int[] LIBRARIES_AUTHENTICATION_TYPES = { AUTHENTICATION_TYPE_WLS, AUTHENTICATION_TYPE_BRAZORIA, AUTHENTICATION_TYPE_FERGUSON, AUTHENTICATION_TYPE_ALLEGANY,
			AUTHENTICATION_TYPE_ERC, AUTHENTICATION_TYPE_KANSAS, AUTHENTICATION_TYPE_WILLIAMSON, AUTHENTICATION_TYPE_ANYTHINK, AUTHENTICATION_TYPE_LIVINGSTON, AUTHENTICATION_TYPE_MEHERRIN,
			AUTHENTICATION_TYPE_SUFFOLK, };

	/**
	 * Returns true for any value other than the six it lists, including California codes and
	 * unknown numbers: 3 gives true, 999 gives true, and 4 or 100 give false.
	 */
	static public Boolean isLibraryAuthenticationType(Integer authentication_type) {
		if (authentication_type == null) {
			return false;
		}
		return !(authentication_type.equals(AUTHENTICATION_TYPE_INTERNAL) || authentication_type.equals(AUTHENTICATION_TYPE_FACEBOOK) || authentication_type.equals(AUTHENTICATION_TYPE_ALA)
				|| authentication_type.equals(AUTHENTICATION_TYPE_FREE) || authentication_type.equals(AUTHENTICATION_TYPE_ERC) || authentication_type.equals(AUTHENTICATION_TYPE_TEST));

	}

	// Matches against the public AUTHENTICATION_TYPE_CALIFA_* constants via reflection
	static public Boolean isCalifaLibraryAuthenticationType(Integer authentication_type) {
		if (authentication_type == null) {
			return false;
		}
		// Reflection runs on every call. For 37 a CALIFA field holds 37, so the result is true; 36
		// and 20 match no public CALIFA field, so the result is false.
		Field[] declaredFields = Consts.class.getFields();
        for (Field field : declaredFields) {
            try {
				if (field.getName().contains("AUTHENTICATION_TYPE_CALIFA_") ) {
					if (authentication_type.equals(field.getInt(null))) 
				    return  true;
				  
				  }
				} catch (IllegalAccessException e) {  }
        }
		return false;
	
	}
	
	static public Boolean isFreeReading(Integer authentication_type) {
		if (authentication_type == null) {
			return false;
		}
		// Comparing the Integer with == against int constants unboxes it and compares values; the
		// null check above keeps that unboxing from throwing. Only 4 and 20 give true.
		return (authentication_type == AUTHENTICATION_TYPE_ALA || authentication_type == AUTHENTICATION_TYPE_FREE) ? true : false; 
	}
}
