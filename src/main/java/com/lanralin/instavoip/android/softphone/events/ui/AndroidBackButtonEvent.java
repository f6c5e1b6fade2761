package com.lanralin.instavoip.android.softphone.events.ui;

/**
 * @class	AndroidBackButtonEvent
 * 
 * @brief	Wrapper class for Android's back button push
 * 
 *
 */
public class AndroidBackButtonEvent {

}
