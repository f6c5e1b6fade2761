/*
 * Turns "yyyy-MM-dd HH:mm:ss" strings, read as GMT, into labels in the device's zone. Today gives
 * a clock time, the same week gives "Yesterday" or a weekday name, and anything older gives
 * M/D/YY. Other entry points return only the time or "Month D, YYYY at h:mm AM". Each public
 * method first calls formatTimeZone, which fills the shared static calendars oDate and cDate, and
 * only then reads them through the private formatters, so that order must hold.
 */
package com.lanralin.snapmobileandroid.utilities.format;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateConverter {
    // origin date
    private static Calendar oDate;
    // current date
    private static Calendar cDate;

    /**
     * Indexed directly by Calendar.MONTH, which is zero-based, so index 0 is January.
     */
    private final static String MONTH[] = new String[]{"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    @SuppressLint("SimpleDateFormat")
    public static String getFormattedDate(final String date) {
        formatTimeZone(date);

        // Same year, week and day of month means the message is from today, so only the clock time
        // is shown.
        if ((cDate.get(Calendar.YEAR) == oDate.get(Calendar.YEAR))
                && (cDate.get(Calendar.WEEK_OF_YEAR) == oDate
                .get(Calendar.WEEK_OF_YEAR))
                && (cDate.get(Calendar.DAY_OF_MONTH) == oDate
                .get(Calendar.DAY_OF_MONTH))) {
            return formatSameDate();
        } else if ((cDate.get(Calendar.YEAR) == oDate.get(Calendar.YEAR))
                && (cDate.get(Calendar.WEEK_OF_YEAR) == oDate
                .get(Calendar.WEEK_OF_YEAR))) {
            return formatSameWeek();
        } else {
            // MONTH is zero-based, hence the +1, and the year is cut to two unpadded digits:
            // 2014-03-05 gives "3/5/14", and 2005 would end in "/5".
            return (oDate.get(Calendar.MONTH) + 1) + "/"
                    + (oDate.get(Calendar.DAY_OF_MONTH)) + "/"
                    + (oDate.get(Calendar.YEAR) % 100);
        }
    }

    /**
     * The formatter uses the default zone, so the string is first read as local time; the raw
     * offset plus any DST saving added below cancels that. Example in UTC+2: "13:36" parses to
     * 11:36 UTC, +2h gives 13:36 UTC, shown locally as 15:36. On a parse failure oDate stays at
     * the current instant and is shifted the same way.
     */
    private static void formatTimeZone(final String date) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // last message date
        oDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // current date
        cDate = Calendar.getInstance();

        cDate.getTimeZone();
        String cTZName = TimeZone.getDefault().getID();

        long time;
        try {
            oDate.setTime(formatter.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        time = oDate.getTime().getTime();
        // The DST check uses the parsed instant, so a summer timestamp read in winter still gets
        // the summer saving.
        time += TimeZone.getTimeZone(cTZName).getRawOffset();
        time += (TimeZone.getTimeZone(cTZName).inDaylightTime(oDate.getTime())) ? TimeZone
                .getTimeZone(cTZName).getDSTSavings() : 0;

        // Rebuilding oDate in the local zone makes its hour, day and week fields read in local
        // terms.
        oDate = Calendar.getInstance(TimeZone.getTimeZone(cTZName));
        oDate.setTimeInMillis(time);
    }

    /**
     * Given String date time in format 2014-03-19 13:36:26 return time in format 12:45 AM
     */
    public static String getFormattedTime(String date) {
        // Only the clock part is returned; the date is dropped.
        formatTimeZone(date);
        return formatSameDate();
    }

    /**
     * Given String date time in format 2014-03-19 13:36:26 return date at time format May 15, 2014 at 12:45 AM
     */
    public static String getFormattedFullDateAndTime(String date) {

        formatTimeZone(date);

        // Both formatters read the same oDate that formatTimeZone just set.
        String day = formatFullDate();
        String time = formatSameDate();

        return day + " at " + time;
    }

    private static String formatFullDate() {
        String day = "";
        day += MONTH[oDate.get(Calendar.MONTH)];
        day += " " + oDate.get(Calendar.DAY_OF_MONTH) + ", " + oDate.get(Calendar.YEAR);
        return day;
    }

    /**
     * Gives a 12-hour clock: HOUR 0 is shown as 12 and minutes are zero-padded, so 00:05 becomes
     * "12:05 AM" and 13:36 becomes "1:36 PM"; AM_PM value 1 is PM.
     */
    private static String formatSameDate() {
        String time = "";
        String mark;
        mark = oDate.get(Calendar.AM_PM) == 1 ? " PM" : " AM";
        time += oDate.get(Calendar.HOUR) == 0 ? "12" : oDate.get(Calendar.HOUR) + "";
        time += ":";
        time += oDate.get(Calendar.MINUTE) < 10 ? "0" + oDate.get(Calendar.MINUTE) : oDate.get(Calendar.MINUTE) + "";
        time += mark;
        return time;
    }

    private static String formatSameWeek() {
        String week = "";
        // Only reached when the year and week already match, so comparing day-of-year minus one
        // is enough here.
        if ((cDate.get(Calendar.DAY_OF_YEAR) - 1) == oDate
                .get(Calendar.DAY_OF_YEAR)) {
            week = "Yesterday";
        } else {
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so each possible value has a case.
            switch (oDate.get(Calendar.DAY_OF_WEEK)) {
                case 1:
                    week = "Sunday";
                    break;
                case 2:
                    week = "Monday";
                    break;
                case 3:
                    week = "Tuesday";
                    break;
                case 4:
                    week = "Wednesday";
                    break;
                case 5:
                    week = "Thursday";
                    break;
                case 6:
                    week = "Friday";
                    break;
                case 7:
                    week = "Saturday";
                    break;
            }
        }
        return week;
    }
}
