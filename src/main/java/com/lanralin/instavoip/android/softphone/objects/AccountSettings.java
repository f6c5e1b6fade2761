/*
 * Mutable SIP account configuration that PersistenceManager saves as Gson JSON under the
 * voip.account prefix, with allowMultiple letting several accounts coexist in separate indexed
 * slots. The copy constructor duplicates every field, dumpTest fills all fields with fixed sample
 * values, and every String getter returns "" in place of null, so readers need no null checks.
 * Port and lifetime are kept as text, so nothing here checks that they are numeric.
 */
package com.lanralin.instavoip.android.softphone.objects;

/**
 * allowMultiple makes each saved instance occupy a voip.account.<index>.name and .data pair;
 * saving with a key reuses the slot whose stored name matches it ignoring case.
 */
@Persistable(prefixString = "voip.account", allowMultiple = true)
public class AccountSettings {
    private String accountLabel;
    private boolean useMobileData;
    private boolean accountEnabled;
    private String displayName;
    private String userName;
    private String domainName;
    private String authUserName;
    private String authPassword;
    private String proxyServer;
    private String proxyPort;
    /**
     * Lifetime text such as "3600"; no range or format check happens in this class.
     */
    private String registrationLifetime;
    private boolean registrationKeepAlive;
    private boolean registrationRegistarCaching;
    /**
     * The only field given a default, UDP, set by the no-arg constructor.
     */
    private TransportType transportType;


    /**
     * Gson uses this no-arg constructor when deserializing, so a JSON text without transportType
     * still yields UDP.
     */
    public AccountSettings() {
        transportType = TransportType.UDP;
    }

    /**
     * Field-by-field copy; Strings are immutable and the enum value is shared, so later setter
     * calls on either instance do not affect the other. A null argument throws
     * NullPointerException.
     */
    public AccountSettings(AccountSettings account) {
        this.accountLabel = account.accountLabel;
        this.useMobileData = account.useMobileData;
        this.accountEnabled = account.accountEnabled;
        this.displayName = account.displayName;
        this.userName = account.userName;
        this.domainName = account.domainName;
        this.authUserName = account.authUserName;
        this.authPassword = account.authPassword;
        this.proxyServer = account.proxyServer;
        this.proxyPort = account.proxyPort;
        this.registrationLifetime = account.registrationLifetime;
        this.registrationKeepAlive = account.registrationKeepAlive;
        this.registrationRegistarCaching = account.registrationRegistarCaching;
        this.transportType = account.transportType;
    }

    /**
     * Builds an enabled account with every field set to fixed sample values, for example proxy
     * port "4040" and registration lifetime "3600", using UDP transport.
     */
    static public AccountSettings dumpTest() {
        AccountSettings account = new AccountSettings();
        account.accountLabel = "accountLabel";
        account.useMobileData = true;
        account.accountEnabled = true;
        account.displayName = "displayName";
        account.userName = "userName";
        account.domainName = "domainName";
        account.authUserName = "authUserName";
        account.authPassword = "authPassword";
        account.proxyServer = "proxyServer";
        account.proxyPort = "4040";
        account.registrationLifetime = "3600";
        account.registrationKeepAlive = true;
        account.registrationRegistarCaching = true;
        account.transportType = TransportType.UDP;
        return account;
    }

    //region getters and setters

    public String getAccountLabel() {
        // Null reads back as ""; the other String getters follow this rule, while the setters
        // store null unchanged, so default Gson omits such fields from the JSON.
        return accountLabel == null ? "" : accountLabel;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public boolean isUseMobileData() {
        return useMobileData;
    }

    public void setUseMobileData(boolean useMobileData) {
        this.useMobileData = useMobileData;
    }

    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public void setAccountEnabled(boolean accountEnabled) {
        this.accountEnabled = accountEnabled;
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

    public void setRegistrationKeepAlive(boolean registrationKeepAlive) {
        this.registrationKeepAlive = registrationKeepAlive;
    }

    public boolean isRegistrationRegistarCaching() {
        return registrationRegistarCaching;
    }

    public void setRegistrationRegistarCaching(boolean registrationRegistarCaching) {
        this.registrationRegistarCaching = registrationRegistarCaching;
    }

    /**
     * Unlike the String getters this passes null through when a null was set.
     */
    public TransportType getTransportType() {
        return transportType;
    }

    public void setTransportType(TransportType transportType) {
        this.transportType = transportType;
    }
    //endregion
}
