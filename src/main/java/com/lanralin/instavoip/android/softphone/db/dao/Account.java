/*
 * Maps one row of the account table through OrmLite. OrmLite builds an instance with the
 * no-argument constructor and fills each annotated field from its column when it reads a row. On
 * create it writes the fields back out the same way. Ports, the registration lifetime, the time
 * interval and the local port are stored as text, with no number or range check in this type. The
 * two enum fields start at UDP and DTMF_MODE_OUT, so an unsaved account already carries those
 * values.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanralin.instavoip.android.softphone.objects.DTMFMode;
import com.lanralin.instavoip.android.softphone.objects.TransportType;

/**
 * A SIP account row. Its first fields mirror objects.AccountSettings; AccountNames reads the id,
 * label and enabled columns of the same table. String getters turn null into "", as in
 * AccountSettings.
 */
@DatabaseTable(tableName = "account")
public class Account {

    /**
     * Null until OrmLite inserts the row and writes the generated key back into this field. A null
     * get_id() therefore marks an account that has never been saved.
     */
    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    private Integer _id;
    /**
     * The columnName, not the field name, is what the table uses, so renaming a field here leaves
     * the stored column unchanged.
     */
    @DatabaseField(columnName = "account_label")
    private String accountLabel;
    /**
     * Primitive boolean columns read as false for a new account that never had them set.
     */
    @DatabaseField(columnName = "account_enabled")
    private boolean accountEnabled;
    @DatabaseField(columnName = "use_mobile_data")
    private boolean useMobileData;
    @DatabaseField(columnName = "display_name")
    private String displayName;
    @DatabaseField(columnName = "user_name")
    private String userName;
    @DatabaseField(columnName = "domain_name")
    private String domainName;
    @DatabaseField(columnName = "auth_user_name")
    private String authUserName;
    @DatabaseField(columnName = "auth_password")
    private String authPassword;
    @DatabaseField(columnName = "proxy_server")
    private String proxyServer;
    /**
     * Kept as a string, so an empty or non-numeric port is stored exactly as given.
     */
    @DatabaseField(columnName = "proxy_port")
    private String proxyPort;
    /**
     * Text column like the ports; this type does no parsing or bounds check on it.
     */
    @DatabaseField(columnName = "registration_lifetime")
    private String registrationLifetime;
    @DatabaseField(columnName = "registration_keep_alive")
    private boolean registrationKeepAlive;
    @DatabaseField(columnName = "registration_registrar_caching")
    private boolean registrationRegistarCaching;
    /**
     * Enum column, which OrmLite stores by constant name by default. Renaming a TransportType
     * constant would leave older rows unreadable. UDP is only the value of a new object; a row
     * read back replaces it.
     */
    @DatabaseField(columnName = "transport_type")
    private TransportType transportType = TransportType.UDP;
    @DatabaseField(columnName = "secure_rtp")
    private boolean secureRTP;
    @DatabaseField(columnName = "tcp_keep_alive")
    private boolean tcpKeepAlive;
    @DatabaseField(columnName = "intelligent_routing")
    private boolean intelligentRouting;
    @DatabaseField(columnName = "rtp_timeout")
    private boolean rtpTimeout;
    @DatabaseField(columnName = "time_interval")
    private String timeInterval;
    @DatabaseField(columnName = "peer_to_peer")
    private boolean peerToPeer;
    @DatabaseField(columnName = "local_port")
    private String localPort;
    @DatabaseField(columnName = "peer_to_peer_network")
    private String peerToPeerNetwork;
    /**
     * Same enum storage as transportType. DTMF_MODE_OUT holds until a stored value or the setter
     * replaces it.
     */
    @DatabaseField(columnName = "dtmf_mode")
    private DTMFMode dtmfMode = DTMFMode.DTMF_MODE_OUT;
    @DatabaseField(columnName = "silence_suppression")
    private boolean silenceSuppression;
    /**
     * Required by OrmLite, which instantiates rows through this constructor before setting fields.
     */
    public Account() {
    }

    /**
     * Null for an account not yet inserted.
     */
    public Integer get_id() {
        return _id;
    }

    public String getAccountLabel() {
        return accountLabel == null ? "" : accountLabel;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    /**
     * False unless set, so a freshly built account counts as disabled.
     */
    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public void setAccountEnabled(boolean accountEnabled) {
        this.accountEnabled = accountEnabled;
    }

    public boolean isUseMobileData() {
        return useMobileData;
    }

    public void setUseMobileData(boolean useMobileData) {
        this.useMobileData = useMobileData;
    }

    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserName() {
        return userName == null ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomainName() {
        return domainName == null ? "" : domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getAuthUserName() {
        return authUserName == null ? "" : authUserName;
    }

    public void setAuthUserName(String authUserName) {
        this.authUserName = authUserName;
    }

    public String getAuthPassword() {
        return authPassword == null ? "" : authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getProxyServer() {
        return proxyServer == null ? "" : proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public String getProxyPort() {
        return proxyPort == null ? "" : proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getRegistrationLifetime() {
        return registrationLifetime == null ? "" : registrationLifetime;
    }

    public void setRegistrationLifetime(String registrationLifetime) {
        this.registrationLifetime = registrationLifetime;
    }

    public boolean isRegistrationKeepAlive() {
        return registrationKeepAlive;
    }

    public boolean isRegistrationRegistarCaching() {
        return registrationRegistarCaching;
    }

    /**
     * The setter and the getter above both write and read the same field,
     * registrationRegistarCaching.
     */
    public void setRegistrationRegistrarCaching(boolean registrationRegistarCaching) {
        this.registrationRegistarCaching = registrationRegistarCaching;
    }

    /**
     * Returns the field as is; it may be null only if null was set or stored.
     */
    public TransportType getTransportType() {
        return transportType;
    }

    public void setTransportType(TransportType transportType) {
        this.transportType = transportType;
    }

    public boolean isSecureRTP() {
        return secureRTP;
    }

    public boolean isTcpKeepAlive() {
        return tcpKeepAlive;
    }

    public boolean isIntelligentRouting() {
        return intelligentRouting;
    }

    public boolean isRtpTimeout() {
        return rtpTimeout;
    }

    public String getTimeInterval() {
        return timeInterval == null ? "" : timeInterval;
    }

    public boolean isPeerToPeer() {
        return peerToPeer;
    }

    public String getLocalPort() {
        return localPort == null ? "" : localPort;
    }

    public void setLocalPort(String localPort) {
        this.localPort = localPort;
    }

    public String getPeerToPeerNetwork() {
        return peerToPeerNetwork == null ? "" : peerToPeerNetwork;
    }

    /**
     * Like getTransportType, this returns no empty-string substitute; it holds the enum default
     * until changed.
     */
    public DTMFMode getDtmfMode() {
        return dtmfMode;
    }

    public void setDtmfMode(DTMFMode dtmfMode) {
        this.dtmfMode = dtmfMode;
    }

    public boolean isSilenceSuppression() {
        return silenceSuppression;
    }
}
