/*
 * Represents one call party, built either from a Contact or from a number and caller-ID string,
 * and produces the text to show for it. A contact, when present, supplies both name and number;
 * otherwise the caller-ID string is preferred and the number is the fallback. The separate Uri
 * field starts empty, is set only through addUri, and is what matchParticipant and hasUri compare,
 * whereas matchUri tests against the number.
 */
package com.lanralin.instavoip.android.softphone.objects;

import com.lanralin.instavoip.android.softphone.db.dao.Contact;

import java.util.Calendar;

public class Participant {
    String number = "";
    String callerIDString = "";
    Contact contact = null;
    String Uri = "";
    long joinTime = 0;

    /**
     * On this path number stays "" and joinTime stays 0; getNumber reads the contact instead.
     */
    public Participant(Contact contact)
    {
        this.contact = contact;
    }
    /**
     * The first argument goes into number, not Uri, which stays empty until addUri; joinTime is
     * the current wall-clock time in milliseconds.
     */
    public Participant(String Uri, String CallerIDString)
    {
        this.number = Uri;
        this.callerIDString = CallerIDString;
        Calendar cal = Calendar.getInstance();
        joinTime = cal.getTimeInMillis();
    }

    public String getDisplayString()
    {
        String displayString;

        if(isContact())
        {
            displayString = contact.getName();
        }
        else
        {
            if(callerIDString != null && callerIDString.length() > 0)
            {
                displayString = callerIDString;
            }
            else
            {
                displayString = number;
            }
        }
        // Strip any quotes from the displayed text
        return displayString.replace("\"", "");
    }
    /**
     * Two-line variant: name or caller ID, a newline, then the raw number field, e.g. "Front
     * Desk\n1001"; quotes are stripped as above.
     */
    public String getIncomingDisplayString() {
        String displayString;

        if (isContact()) {
            displayString = contact.getName() + "\n" + number;
        } else {
            if (callerIDString != null && callerIDString.length() > 0) {
                displayString = callerIDString + "\n" + number;
            } else {
                displayString = number;
            }
        }
        return displayString.replace("\"", "");
    }
    public boolean matchParticipant(Participant other)
    {
        return Uri.equalsIgnoreCase(other.Uri);
    }
    public void addUri(String Uri)
    {
        this.Uri = Uri;
    }
    public boolean matchUri(String uri)
    {
        String checkString = uri;
        // Substring test: "sip:1001@pbx" contains "1001", so it matches; an empty number matches
        // any uri.
        if(checkString.contains(getNumber()))
        {
            return true;
        }
        return false;
    }
    public boolean hasUri()
    {
        if((Uri.length() > 0))
        {
            return true;
        }
        return false;
    }

    public boolean hasUri(String Uri)
    {
        int position = this.Uri.compareToIgnoreCase(Uri);
        return (position == 0) ? true : false;
    }

    public boolean isContact()
    {
        if(contact != null)
        {
            return true;
        }
        return false;
    }

    public String getNumber()
    {
        if(contact != null)
        {
            return contact.getNumber();
        }
        return number;
    }

    public String getCallerIDString() {
        return callerIDString;
    }

    public Contact getContact()
    {
        return contact;
    }

    public long getJoinTime() {
        return joinTime;
    }

    public void setCallerIDString(String callerIDString) {
        this.callerIDString = callerIDString;
    }
}
