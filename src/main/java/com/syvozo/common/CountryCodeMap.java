/*
 * Maps two-letter country keys to integer country codes through one static HashMap that is filled
 * once when the class loads. codeOf does the lookup. It first lets the authentication type replace
 * the caller's country with the library default, then falls back to the ROW code 0 for a null or
 * unlisted key. getCodes returns that same map instance, so every caller shares the table, and any
 * change made through it shows up in later codeOf results.
 */
package com.syvozo.common;

import java.util.HashMap;
import java.util.Map;

public class CountryCodeMap {
    /**
     * This code is returned for any country that is null or missing from the table, and it is also
     * stored under the key "ROW". codeOf therefore returns 0 in both cases, and a caller cannot
     * tell them apart by the result.
     */
    public static final Integer COUNTRY_CODE_ROW = 0;
    /**
     * Authentication type value 0. codeOf does not compare against this constant; it passes its
     * authentication type to Consts.isLibraryAuthenticationType instead.
     */
    public static final Integer NO_AUTHENTICATION_TYPE = 0;

    /**
     * Country that codeOf substitutes for library authentication types. It has to be a key in
     * codes, or those users would fall through to ROW; as it stands "US" resolves to 840.
     */
    private static String libraryDefaultCountry = "US";
    /**
     * Keys are exact, case-sensitive strings, so "us" or " US" is not found and yields ROW. Each
     * put in the static block adds one key, and a repeated key would silently replace the earlier
     * value.
     */
    private static Map<String, Integer> codes = new HashMap<String, Integer>();
    static {
        // Runs once during class initialization, before any codeOf call can read the map. ROW is
        // entered through the constant so the table entry and the fallback always hold the same
        // value.
        codes.put("ROW", COUNTRY_CODE_ROW);
        // The order of these puts has no effect on lookups, because HashMap keeps no insertion
        // order; only the key/value pairs matter.
        codes.put("US",	840);
        codes.put("AF",	4);
        codes.put("AX",	248);
        codes.put("AL",	8);
        codes.put("DZ",	12);
        codes.put("AS",	16);
        codes.put("AD",	20);
        codes.put("AO",	24);
        codes.put("AI",	660);
        codes.put("AQ",	10);
        codes.put("AG",	28);
        codes.put("AR",	32);
        codes.put("AM",	51);
        codes.put("AW",	533);
        codes.put("AU",	36);
        codes.put("AT",	40);
        codes.put("AZ",	31);
        codes.put("BS",	44);
        codes.put("BH",	48);
        codes.put("BD",	50);
        codes.put("BB",	52);
        codes.put("BY",	112);
        codes.put("BE",	56);
        codes.put("BZ",	84);
        codes.put("BJ",	204);
        codes.put("BM",	60);
        codes.put("BT",	64);
        codes.put("BO",	68);
        codes.put("BQ",	535);
        codes.put("BA",	70);
        codes.put("BW",	72);
        codes.put("BV",	74);
        codes.put("BR",	76);
        codes.put("IO",	86);
        codes.put("BN",	96);
        codes.put("BG",	100);
        codes.put("BF",	854);
        codes.put("BI",	108);
        codes.put("KH",	116);
        codes.put("CM",	120);
        codes.put("CA",	124);
        codes.put("CV",	132);
        codes.put("KY",	136);
        codes.put("CF",	140);
        codes.put("TD",	148);
        codes.put("CL",	152);
        codes.put("CN",	156);
        codes.put("CX",	162);
        codes.put("CC",	166);
        codes.put("CO",	170);
        codes.put("KM",	174);
        codes.put("CG",	178);
        codes.put("CD",	180);
        codes.put("CK",	184);
        codes.put("CR",	188);
        codes.put("CI",	384);
        codes.put("HR",	191);
        codes.put("CU",	192);
        codes.put("CW",	531);
        codes.put("CY",	196);
        codes.put("CZ",	203);
        codes.put("DK",	208);
        codes.put("DJ",	262);
        codes.put("DM",	212);
        codes.put("DO",	214);
        codes.put("EC",	218);
        codes.put("EG",	818);
        codes.put("SV",	222);
        codes.put("GQ",	226);
        codes.put("ER",	232);
        codes.put("EE",	233);
        codes.put("ET",	231);
        codes.put("FK",	238);
        codes.put("FO",	234);
        codes.put("FJ",	242);
        codes.put("FI",	246);
        codes.put("FR",	250);
        codes.put("GF",	254);
        codes.put("PF",	258);
        codes.put("TF",	260);
        codes.put("GA",	266);
        codes.put("GM",	270);
        codes.put("GE",	268);
        codes.put("DE",	276);
        codes.put("GH",	288);
        codes.put("GI",	292);
        codes.put("GR",	300);
        codes.put("GL",	304);
        codes.put("GD",	308);
        codes.put("GP",	312);
        codes.put("GU",	316);
        codes.put("GT",	320);
        codes.put("GG",	831);
        codes.put("GN",	324);
        codes.put("GW",	624);
        codes.put("GY",	328);
        codes.put("HT",	332);
        codes.put("HM",	334);
        codes.put("VA",	336);
        codes.put("HN",	340);
        codes.put("HK",	344);
        codes.put("HU",	348);
        codes.put("IS",	352);
        codes.put("IN",	356);
        codes.put("ID",	360);
        codes.put("IR",	364);
        codes.put("IQ",	368);
        codes.put("IE",	372);
        codes.put("IM",	833);
        codes.put("IL",	376);
        codes.put("IT",	380);
        codes.put("JM",	388);
        codes.put("JP",	392);
        codes.put("JE",	832);
        codes.put("JO",	400);
        codes.put("KZ",	398);
        codes.put("KE",	404);
        codes.put("KI",	296);
        codes.put("KP",	408);
        codes.put("KR",	410);
        codes.put("KW",	414);
        codes.put("KG",	417);
        codes.put("LA",	418);
        codes.put("LV",	428);
        codes.put("LB",	422);
        codes.put("LS",	426);
        codes.put("LR",	430);
        codes.put("LY",	434);
        codes.put("LI",	438);
        codes.put("LT",	440);
        codes.put("LU",	442);
        codes.put("MO",	446);
        codes.put("MK",	807);
        codes.put("MG",	450);
        codes.put("MW",	454);
        codes.put("MY",	458);
        codes.put("MV",	462);
        codes.put("ML",	466);
        codes.put("MT",	470);
        codes.put("MH",	584);
        codes.put("MQ",	474);
        codes.put("MR",	478);
        codes.put("MU",	480);
        codes.put("YT",	175);
        codes.put("MX",	484);
        codes.put("FM",	583);
        codes.put("MD",	498);
        codes.put("MC",	492);
        codes.put("MN",	496);
        codes.put("ME",	499);
        codes.put("MS",	500);
        codes.put("MA",	504);
        codes.put("MZ",	508);
        codes.put("MM",	104);
        codes.put("NA",	516);
        codes.put("NR",	520);
        codes.put("NP",	524);
        codes.put("NL",	528);
        codes.put("NC",	540);
        codes.put("NZ",	554);
        codes.put("NI",	558);
        codes.put("NE",	562);
        codes.put("NG",	566);
        codes.put("NU",	570);
        codes.put("NF",	574);
        codes.put("MP",	580);
        codes.put("NO",	578);
        codes.put("OM",	512);
        codes.put("PK",	586);
        codes.put("PW",	585);
        codes.put("PS",	275);
        codes.put("PA",	591);
        codes.put("PG",	598);
        codes.put("PY",	600);
        codes.put("PE",	604);
        codes.put("PH",	608);
        codes.put("PN",	612);
        codes.put("PL",	616);
        codes.put("PT",	620);
        codes.put("PR",	630);
        codes.put("QA",	634);
        codes.put("RE",	638);
        codes.put("RO",	642);
        codes.put("RU",	643);
        codes.put("RW",	646);
        codes.put("BL",	652);
        codes.put("SH",	654);
        codes.put("KN",	659);
        codes.put("LC",	662);
        codes.put("MF",	663);
        codes.put("PM",	666);
        codes.put("VC",	670);
        codes.put("WS",	882);
        codes.put("SM",	674);
        codes.put("ST",	678);
        codes.put("SA",	682);
        codes.put("SN",	686);
        codes.put("RS",	688);
        codes.put("SC",	690);
        codes.put("SL",	694);
        codes.put("SG",	702);
        codes.put("SX",	534);
        codes.put("SK",	703);
        codes.put("SI",	705);
        codes.put("SB",	90);
        codes.put("SO",	706);
        codes.put("ZA",	710);
        codes.put("GS",	239);
        codes.put("SS",	728);
        codes.put("ES",	724);
        codes.put("LK",	144);
        codes.put("SD",	729);
        codes.put("SR",	740);
        codes.put("SJ",	744);
        codes.put("SZ",	748);
        codes.put("SE",	752);
        codes.put("CH",	756);
        codes.put("SY",	760);
        codes.put("TW",	158);
        codes.put("TJ",	762);
        codes.put("TZ",	834);
        codes.put("TH",	764);
        codes.put("TL",	626);
        codes.put("TG",	768);
        codes.put("TK",	772);
        codes.put("TO",	776);
        codes.put("TT",	780);
        codes.put("TN",	788);
        codes.put("TR",	792);
        codes.put("TM",	795);
        codes.put("TC",	796);
        codes.put("TV",	798);
        codes.put("UG",	800);
        codes.put("UA",	804);
        codes.put("AE",	784);
        codes.put("GB",	826);
        codes.put("UM",	581);
        codes.put("UY",	858);
        codes.put("UZ",	860);
        codes.put("VU",	548);
        codes.put("VE",	862);
        codes.put("VN",	704);
        codes.put("VG",	92);
        codes.put("VI",	850);
        codes.put("WF",	876);
        codes.put("EH",	732);
        codes.put("YE",	887);
        codes.put("ZM",	894);
        codes.put("ZW",	716);
    }

    /**
     * Resolves a user's country and authentication type to a code. For example, ("FR", non-library
     * type) gives 250, while ("FR", library type) becomes "US" and gives 840. (null, non-library
     * type) and ("XX", non-library type) both give 0. How a null authentication type is handled
     * depends on Consts.
     */
    public static Integer codeOf(String country, Integer authenticationType) {
        // Library-authenticated users always get the library default country, regardless of their actual country.
        if (Consts.isLibraryAuthenticationType(authenticationType)) {
            country = libraryDefaultCountry;
        }

        // The null check runs before containsKey, and a missing key yields ROW rather than the
        // null that get would return, so this method never returns null.
        return country != null && codes.containsKey(country) ? codes.get(country) : COUNTRY_CODE_ROW;
    }

    /**
     * Returns the live internal map, not a copy, so adding or removing entries through it changes
     * what codeOf returns for every caller.
     */
    public static Map<String, Integer> getCodes() {
        return codes;
    }
}
