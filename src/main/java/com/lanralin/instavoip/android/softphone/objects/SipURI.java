/*
 * Parses a SIP or SIPS URI into display name, user and host, first trying the bracketed "Name
 * <sip:user@host>" form and then a bare sip:user@host form. A string neither form matches raises
 * InvalidSipURIException.
 */
package com.lanralin.instavoip.android.softphone.objects;

import android.util.Log;

import com.lanralin.instavoip.android.softphone.exception.InvalidSipURIException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipURI {
    private static final String TAG = "SipURI";

    private String displayName;
    private String user;
    private String host;


    public SipURI(String uri) throws InvalidSipURIException {
        // E.g. "Front Desk <sip:1001@pbx>" gives display name Front Desk, user 1001 and host pbx;
        // the user group is greedy, so it extends to the last @.
        final String uriPattern = "(.*) <sip[s]?:(.*)@(.*)>";

        Pattern pattern = Pattern.compile(uriPattern);
        Matcher matcher = pattern.matcher(uri);
        matcher.find();

        try {
            if (matcher.matches()) {
                // Match with Display Name
                displayName = matcher.group(1);
                user = matcher.group(2);
                host = matcher.group(3);
            } else {
                // Match without Display Name
                pattern = Pattern.compile("sip[s]?:(.*)@(.*)");
                matcher = pattern.matcher(uri);
                matcher.find();

                displayName = "";
                user = matcher.group(1);
                host = matcher.group(2);
            }
        } catch (IllegalStateException ex) {
            Log.w(TAG, "Caught illegal state exception parsing uri: " + uri, ex);
            throw new InvalidSipURIException();
        }
    }


    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
