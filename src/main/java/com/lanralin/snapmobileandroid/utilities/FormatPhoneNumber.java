package com.lanralin.snapmobileandroid.utilities;

import android.telephony.PhoneNumberUtils;

import com.lanralin.snapmobileandroid.SNAPApplication;

/**
 * Converts phone numbers between the form shown on screen and the form that is dialed, sent to the
 * portal or compared with stored numbers.
 */
public class FormatPhoneNumber {

    /**
     * Numbers with fewer digits than this are extensions and are shown as they are.
     */
    private static final int MIN_FORMATTED_DIGITS = 7;

    /**
     * Display form of a number for the country in SNAPApplication.countryCode (US when it is not
     * known yet), e.g. "5551234567" becomes "(555) 123-4567" in the US. Null gives "". Extensions,
     * names and SIP addresses come back unchanged, as does anything that can't be formatted.
     */
    public static String format(String number) {
        if (number == null) {
            return "";
        }

        String unformatted = removeFormat(number);
        if (!unformatted.matches("\\+?[0-9]+") || unformatted.replace("+", "").length() < MIN_FORMATTED_DIGITS) {
            return number;
        }

        String country = SNAPApplication.countryCode;
        if (country == null || country.length() == 0) {
            country = "US";
        }
        String formatted = PhoneNumberUtils.formatNumber(unformatted, country.toUpperCase());
        return formatted != null ? formatted : number;
    }

    /**
     * Strips the display formatting (spaces, brackets, dashes, dots and slashes) so only the
     * dialable characters remain, e.g. "(555) 123-4567" becomes "5551234567". Null gives "". A SIP
     * address (holding '@' or ':') is only trimmed, as its dots belong to the host name.
     */
    public static String removeFormat(String number) {
        if (number == null) {
            return "";
        }
        if (number.contains("@") || number.contains(":")) {
            return number.trim();
        }
        return number.replaceAll("[\\s\\u00A0\\u2011().\\-/]", "");
    }
}
