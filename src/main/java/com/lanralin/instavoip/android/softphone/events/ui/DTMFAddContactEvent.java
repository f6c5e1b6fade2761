/*
 * Carries a number string, stored as given, for adding as a contact.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class DTMFAddContactEvent {
    private String number;

    public DTMFAddContactEvent(String number) {

        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
