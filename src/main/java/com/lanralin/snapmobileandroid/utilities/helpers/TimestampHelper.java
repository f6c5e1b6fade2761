/*
 * Turns a GMT "yyyy-MM-dd HH:mm:ss" timestamp into a label relative to now: "Just now", then
 * minutes, hours, days and weeks ago. After five weeks it gives a MM/dd/yy date instead. Any parse
 * or other failure also ends in "Just now".
 */
package com.lanralin.snapmobileandroid.utilities.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimestampHelper {

    public static String getEventTimestamp(String eventTimestamp) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Parse the timestamp as GMT
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date eventDate = simpleDateFormat.parse(eventTimestamp);
            Date currentDate = new Date();

            long diff = currentDate.getTime() - eventDate.getTime();

            // Minutes use integer division before the float conversion and wrap modulo 60, while
            // hours, days and weeks stay fractional; a 150-second gap gives diffMinutes 2 and
            // diffHours about 0.04, so "2 minutes ago".
            float diffMinutes = (diff / (60 * 1000)) % 60;
            float diffHours = (float) diff / (60 * 60 * 1000);
            float diffDays = (float) diff / (24 * 60 * 60 * 1000);
            float diffWeeks = (float) diff / (7 * 24 * 60 * 60 * 1000);

            // A future timestamp makes both values negative, so it also lands here as "Just now".
            if (diffHours < 1 && diffMinutes < 1) {
                return "Just now";
            } else if (diffHours < 1 ) {
                if ((int) diffMinutes == 1) {
                    return (int) diffMinutes + " minute ago";
                } else {
                    return (int) diffMinutes + " minutes ago";
                }
            } else if (diffHours < 24) {
                // The int cast truncates: 1.9 hours reads "1 hour ago" and 23.5 hours reads "23
                // hours ago".
                if ((int) diffHours == 1) {
                    return (int) diffHours + " hour ago";
                } else {
                    return (int) diffHours + " hours ago";
                }
            } else if (diffDays < 7) {
                if ((int) diffDays == 1) {
                    return (int) diffDays + " day ago";
                } else {
                    return (int) diffDays + " days ago";
                }
            } else if (diffWeeks < 5) {
                // Under 5 weeks covers up to 34 days; 10 days is about 1.43 weeks, giving "1 week
                // ago".
                if ((int) diffWeeks == 1) {
                    return (int) diffWeeks + " week ago";
                } else {
                    return (int) diffWeeks + " weeks ago";
                }
            } else {
                // This formatter uses the device's default zone, unlike the GMT parser above, so
                // the printed day is local.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
                String date = dateFormat.format(eventDate);
                return date;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Just now";
    }

}
