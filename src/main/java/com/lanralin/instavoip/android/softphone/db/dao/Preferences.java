/*
 * Maps a row of the preferences table, which holds a STUN server, a logging flag and two codec
 * lists. ORMLite fills the lists from codecs_data and codecs_wifi rows whose preferences column
 * points to this row's id. isStunEnabled works out whether STUN is in use from whether a server is
 * set.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "preferences")
public class Preferences {

    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    private Integer _id;

    @DatabaseField(columnName = "stun_server")
    private String stunServer;

    /**
     * eager = true loads all data codecs with every Preferences query, while the Wi-Fi list below
     * is lazy and queries its table each time it is iterated.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<CodecsData> dataCodecs;

    @ForeignCollectionField(eager = false)
    private ForeignCollection<CodecsWiFi> wifiCodecs;

    @DatabaseField(columnName = "enable_logging")
    private boolean enableLogging = false;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public ForeignCollection<CodecsData> getDataCodecs() {
        return dataCodecs;
    }

    public void setDataCodecs(ForeignCollection<CodecsData> codecsData) {
        this.dataCodecs = codecsData;
    }

    public ForeignCollection<CodecsWiFi> getWifiCodecs() {
        return wifiCodecs;
    }

    public void setWifiCodecs(ForeignCollection<CodecsWiFi> codecsWiFi) {
        this.wifiCodecs = codecsWiFi;
    }

    public boolean isEnableLogging() {
        return enableLogging;
    }

    public void setEnableLogging(boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    /**
     * A null or zero-length server counts as off; any other string, even one made only of spaces,
     * counts as on.
     */
    public boolean isStunEnabled() {
        return (stunServer != null && stunServer.length() > 0);
    }

}
