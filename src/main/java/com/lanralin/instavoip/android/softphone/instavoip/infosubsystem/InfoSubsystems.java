/*
 * Wrapper holding one VOIP record in a public field that starts null.
 */
package com.lanralin.instavoip.android.softphone.instavoip.infosubsystem;

public class InfoSubsystems {

    public VOIP voip;
}
