/*
 * Holds a version string and an Account list the constructor always creates empty.
 */
package com.lanralin.instavoip.android.softphone.instavoip.infosubsystem;

import java.util.ArrayList;

public class VOIP {

    public String version = "";
    public ArrayList<Account> accounts = null;

    public VOIP()
    {
        accounts = new ArrayList<Account>();
    }
}
