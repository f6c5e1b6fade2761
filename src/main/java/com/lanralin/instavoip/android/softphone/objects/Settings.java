/*
 * Single-instance app-wide settings that PersistenceManager saves under one voip.settings key: a
 * STUN server, two codec name lists and a logging flag.
 */
package com.lanralin.instavoip.android.softphone.objects;

import java.util.ArrayList;

@Persistable(prefixString = "voip.settings", allowMultiple = false)
public class Settings {
    private String stunServer;
    private ArrayList<String> dataCodecs;
    private ArrayList<String> wifiCodecs;
    private boolean enableLogging;

    /**
     * Both lists start empty, not null; stunServer stays null, and its getter, unlike
     * AccountSettings, does not turn null into "".
     */
    public Settings() {
        dataCodecs = new ArrayList<>();
        wifiCodecs = new ArrayList<>();
        enableLogging =  false;
    }

    /**
     * Copies the list references rather than the lists, so adding a codec through one instance
     * also changes the other.
     */
    public Settings(Settings settings) {
        this.stunServer = settings.stunServer;
        this.dataCodecs = settings.dataCodecs;
        this.wifiCodecs = settings.wifiCodecs;
        this.enableLogging = settings.enableLogging;
    }

    //region getters and setters

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public ArrayList<String> getDataCodecs() {
        return dataCodecs;
    }

    public void setDataCodecs(ArrayList<String> dataCodecs) {
        this.dataCodecs = dataCodecs;
    }

    public ArrayList<String> getWifiCodecs() {
        return wifiCodecs;
    }

    public void setWifiCodecs(ArrayList<String> wifiCodecs) {
        this.wifiCodecs = wifiCodecs;
    }

    public boolean isEnableLogging() {
        return enableLogging;
    }

    public void setEnableLogging(boolean enableLogging) {
        this.enableLogging = enableLogging;
    }
    //endregion
}
