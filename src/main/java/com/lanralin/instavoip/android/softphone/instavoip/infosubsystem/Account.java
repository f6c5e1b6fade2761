/*
 * Public-field account entry; label starts null, other strings empty, both flags false.
 */
package com.lanralin.instavoip.android.softphone.instavoip.infosubsystem;

public class Account {
    public boolean enabled = false;
    public String label;
    public boolean chatEnabled = false;
    public String user = "";
    public String name = "";
    public String type = "";

}
