package com.lanralin.instavoip.android.softphone.events.ui;

/**
 * Adds no fields; the line ID is held by LineIDEvent.
 */
public class ForegoundLineChangeUIEvent extends LineIDEvent {

    public ForegoundLineChangeUIEvent(final int line){
        super(line);
    }
}
