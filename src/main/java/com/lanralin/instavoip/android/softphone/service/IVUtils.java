/*
 * Turns the accounts, preferences and codec rows in the local database into InstaVoIP engine
 * settings, and maps engine account status and error values to string resource ids.
 * configureAccounts first disables engine configs whose labels are no longer enabled. It then
 * builds or refreshes one SipAccountConfig per enabled account through populateSipAccountConfig,
 * and finally rebuilds the SipAccountMapping table in the engine's own account order. The static
 * accountMap, keyed by label, keeps each config between calls until cleanUp destroys them.
 * getAccountList and accountPositions read the engine's info tree as JSON to learn its labels and
 * their indexes.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.Codecs;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsData;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsWiFi;
import com.lanralin.instavoip.android.softphone.db.dao.Preferences;
import com.lanralin.instavoip.android.softphone.db.dao.SipAccountMapping;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.instavoip.infosubsystem.InfoSubsystems;
import com.lanralin.instavoip.android.softphone.objects.DTMFMode;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.info.AudioCodecList;
import com.minovex.instavoip.info.SipAccountConfig;
import com.minovex.instavoip.ve.AudioCodecInfo;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IVUtils {
    private static final String TAG = "IVUtils";

    /**
     * Fallback used when the stored local port string does not parse as an integer; the 0 is
     * passed to the engine as is, like the proxy port default below.
     */
    private static final int LocalPortDefault = 0;
    private static final int ProxyPortDefault = 0;
    /**
     * Registration lifetime applied when the account's stored value does not parse as an integer.
     */
    private static final int RegistrationLifetimeDefault = 3600;

    /**
     * Call timeout interval kept when the account's time interval string does not parse.
     */
    private static final int RtpTimeoutInterval = 60;

    /**
     * Label-keyed configs built by configureAccounts. They stay here between calls, so a later
     * call updates the same object and can compare its previous enabled flag. Only cleanUp
     * releases them.
     */
    private static Map<String, SipAccountConfig> accountMap = new HashMap<>();

    /**
     * Destroys each cached config through the factory, then replaces the map instead of clearing
     * it, so no destroyed object can still be found by label.
     */
    public static void cleanUp() {
        for (SipAccountConfig sip : accountMap.values()) {
            SipAccountConfig.Factory.destroy(sip);
        }
        accountMap = new HashMap<>();
    }

    /**
     * Returns true when an engine config was created, disabled or switched enabled state, and
     * false without changing anything when the account list cannot be read. The order matters:
     * stale labels are disabled first, then enabled accounts are populated, and the mapping is
     * rebuilt last from the engine's list after both steps.
     */
    public static boolean configureAccounts(InstaVoIP ivObj, Context context) {

        // Read once, so every account in this pass is judged against the same connection.
        ConnectionMonitor.NetworkType networkType = ConnectionMonitor.getConnectionType(context);

        boolean valuesHaveChanged = false;

        Preferences preferences = DatabaseManager.getInstance().getPreferences();
        List<Account> dbAccounts = DatabaseManager.getInstance().getItems(Account.class);
        if (dbAccounts == null) {
            return false;
        }

        // Holds only the labels of enabled accounts; any engine label missing from this set is
        // treated as deleted or disabled below.
        Set<String> dbAccountLabels = new HashSet<>();

        for (Account account : dbAccounts) {
            if (account.isAccountEnabled()) {
                AppLog.d(TAG, "Adding account to map: " + account.getAccountLabel());
                dbAccountLabels.add(account.getAccountLabel());
            } else {
                AppLog.d(TAG, "Not adding account to map: " + account.getAccountLabel());
            }
        }

        // Determine which accounts are in SAC and not enabled in DB, i.e. deleted accounts, and disable them
        Map<String, Integer> ivPositions = accountPositions(getAccountList(ivObj));
        // These labels are read before any config is added in this call, so only configs that
        // already existed can be disabled here.
        Set<String> accountsToDelete = ivPositions.keySet();
        for (String ivAccountLabel : accountsToDelete) {
            if (!dbAccountLabels.contains(ivAccountLabel)) {
                // A label the engine knows but accountMap lacks, for example after cleanUp, cannot
                // be disabled and is only logged.
                SipAccountConfig sipAccount = accountMap.get(ivAccountLabel);
                if (sipAccount != null) {
                    sipAccount.setEnabled(false);
                    valuesHaveChanged = true;
                } else {
                    AppLog.e(TAG, "Error attempting to delete account from SipAccountConfig, accountMap contained no object");
                }
            }
        }

        Map<String, Account> configuredAccounts = new HashMap<>();

        for (Account account : dbAccounts) {

            // Wi-Fi or Ethernet always counts as usable, and mobile data counts only when the
            // account's own mobile-data flag is set; any other type, including none, does not. For
            // example, MOBILE with useMobileData false gives false, so the account is disabled
            // below.
            boolean isNetworkUsable = (networkType == ConnectionMonitor.NetworkType.MOBILE && account.isUseMobileData()) || networkType == ConnectionMonitor.NetworkType.WIFI || networkType == ConnectionMonitor.NetworkType.ETHERNET;

            if (!account.isAccountEnabled()) {

                AppLog.d(TAG, "Skipping account [ " + account.getAccountLabel() + " ], it is not enabled ");

            } else {

                AppLog.d(TAG, "Adding account to config: " + account.getAccountLabel());

                configuredAccounts.put(account.getAccountLabel(), account);

                // Starts false, so a newly built config counts as a change whenever the network is
                // usable; for an existing config it takes the enabled state from the previous
                // pass.
                boolean enabled = false;
                SipAccountConfig sipAccount = accountMap.get(account.getAccountLabel());

                if (sipAccount == null) {
                    sipAccount = SipAccountConfig.Factory.build();
                    accountMap.put(account.getAccountLabel(), sipAccount);
                    valuesHaveChanged = true;
                } else {
                    enabled = sipAccount.isEnabled();
                }

                // This call sets enabled from the database flag. That is why the previous state is
                // read before it and the network-based value is applied after it.
                populateSipAccountConfig(account, preferences.isStunEnabled(), sipAccount, ivObj);

                // For example, an existing config that was enabled on Wi-Fi, now on mobile data
                // without permission, goes from true to false and marks a change.
                if (enabled != isNetworkUsable) {
                    valuesHaveChanged = true;
                }

                sipAccount.setEnabled(isNetworkUsable);

            }
        }

        // Read again after configuration, so newly built accounts appear here with their engine
        // index.
        Map<String, Integer> ivAccounts = accountPositions(getAccountList(ivObj));

        // Delete old account mapping
        DatabaseManager.getInstance().deleteAll(SipAccountMapping.class);

        // Create new mapping
        for (Map.Entry<String, Integer> ivAccount : ivAccounts.entrySet()) {
            // Each row stores the engine index as its id and the database account with that label.
            // Labels disabled earlier are not in configuredAccounts, so their rows get a null
            // account.
            SipAccountMapping sipAccountMapping = new SipAccountMapping();
            sipAccountMapping.set_id(ivAccount.getValue());
            sipAccountMapping.setAccount(configuredAccounts.get(ivAccount.getKey()));

            try {
                DatabaseManager.getInstance().insertItem(SipAccountMapping.class, sipAccountMapping);
            } catch (SQLException e) {
                // A failed insert is logged and the loop goes on, so the table can lack rows for
                // some engine indexes.
                AppLog.wtf(TAG, "Error adding account to mapping");
                e.printStackTrace();
            }

        }

        return valuesHaveChanged;

    }

    /**
     * Serializes the engine's "info" tree to a JSON buffer and parses it with Gson; when there is
     * no engine or no info subsystem, a newly constructed InfoSubsystems is returned instead.
     */
    public static InfoSubsystems getAccountList(InstaVoIP ivObj) {
        if (ivObj == null || ivObj.infoSubsystem() == null) return new InfoSubsystems();
        String data = ivObj.infoSubsystem().persistTreeToMemory("info").buffer();
        Gson gson = new Gson();
        return gson.fromJson(data, InfoSubsystems.class);
    }

    /**
     * Maps each engine account label to its index in list order; for example, labels [work, home]
     * give work=0 and home=1. A repeated label keeps the later index, because put overwrites.
     */
    public static Map<String, Integer> accountPositions(InfoSubsystems infoSubsystems) {
        Map<String, Integer> labels = new HashMap<>();
        int count = 0;
        for (com.lanralin.instavoip.android.softphone.instavoip.infosubsystem.Account account : infoSubsystems.voip.accounts) {
            labels.put(account.label, count++);
        }
        return labels;
    }

    /**
     * Copies every per-account setting from the database row onto the engine config;
     * configureAccounts then overrides the enabled state with the network check.
     */
    public static void populateSipAccountConfig(Account account, boolean stun, SipAccountConfig sipAccount, InstaVoIP ivObj) {
        sipAccount.setLabel(account.getAccountLabel());
        sipAccount.setEnabled(account.isAccountEnabled());
        sipAccount.setDisplayName(account.getDisplayName());

        sipAccount.setUser(account.getUserName());
        sipAccount.setDomain(account.getDomainName());

        sipAccount.setAuthPassword(account.getAuthPassword());
        sipAccount.setAuthUsername(account.getAuthUserName());

        // Strip any port appended to the proxy server
        String proxyServer = account.getProxyServer();
        // Keeps only the host part before the first colon, so "host:5060" becomes "host"; the port
        // comes only from the separate proxy port field.
        if (proxyServer.contains(":")) {
            proxyServer = proxyServer.substring(0, proxyServer.indexOf(':'));
        }
        sipAccount.setProxyServer(proxyServer);

        try {
            // A blank or non-numeric port string throws NumberFormatException and falls back to
            // ProxyPortDefault.
            sipAccount.setProxyPort(Integer.parseInt(account.getProxyPort()));
        } catch (NumberFormatException nfe) {
            sipAccount.setProxyPort(ProxyPortDefault);
            AppLog.d(TAG, "Using default proxyPort, " + ProxyPortDefault + ", for account: [" + account.getAccountLabel() + "]");
        }

        Log.d(TAG, "SMA782 popSipAcc proxy server: " + sipAccount.proxyServer());
        Log.d(TAG, "SMA782 popSipAcc proxy port: " + sipAccount.proxyPort());

        // this parses the string value to the int
        try {
            // A value such as "abc" fails to parse, and 3600 is used instead.
            sipAccount.setRegistrationLifetime(Integer.parseInt(account.getRegistrationLifetime()));
        } catch (NumberFormatException nfe) {
            sipAccount.setRegistrationLifetime(RegistrationLifetimeDefault);
            AppLog.d(TAG, "Using default registration lifetime, " + RegistrationLifetimeDefault + ", for account: [" + account.getAccountLabel() + "]");
        }

        sipAccount.setKeepAlive(account.isRegistrationKeepAlive());
        sipAccount.setRegistrarAddressCaching(account.isRegistrationRegistarCaching());

        // Maps UDP, TCP and TLS one to one; every other value ends up as AUTO.
        SipAccountConfig.TransportType transportType = SipAccountConfig.TransportType.AUTO;
        // AUTO, UDP, TCP, TLS
        switch (account.getTransportType()) {
            case UDP:
                transportType = SipAccountConfig.TransportType.UDP;
                break;

            case TCP:
                transportType = SipAccountConfig.TransportType.TCP;
                break;

            case TLS:
                transportType = SipAccountConfig.TransportType.TLS;
                break;

            default:
                transportType = SipAccountConfig.TransportType.AUTO;
                break;
        }

        sipAccount.setTransport(transportType);
        // Secure RTP is either required or disabled; no optional middle setting is used.
        if (account.isSecureRTP()) {
            sipAccount.setRtpSecurityPreference(SipAccountConfig.ProtectionOption.REQUIRE);
        } else {
            sipAccount.setRtpSecurityPreference(SipAccountConfig.ProtectionOption.DISABLED);
        }

        // Settings without a dedicated setter are written as named children of the account config.
        sipAccount.setChild("sip.tcp_keepalive.enabled", account.isTcpKeepAlive());
        sipAccount.setChild("sip.rtp.audio_decoder.dc_blocker", 0);

        // One intelligent routing flag drives both STUN use and rport for this account.
        sipAccount.setStunEnable(account.isIntelligentRouting());
        sipAccount.setChild("sip.rport", account.isIntelligentRouting());

        // RtpTimeout
        sipAccount.setChild("sip.rtp.call_timeout.enabled", account.isRtpTimeout());
        // Stays 60 when the stored interval does not parse, and is unboxed when passed to
        // setChild.
        Integer timeInterval = RtpTimeoutInterval;
        try {
            timeInterval = Integer.parseInt(account.getTimeInterval());
        } catch (NumberFormatException nfe) {
            // Do nothing
        }
        // Time interval after which the call is terminated
        sipAccount.setChild("sip.rtp.call_timeout.interval", timeInterval.intValue());

        // Both branches pass the same domain and user name; only the configuration path differs.
        if (account.isPeerToPeer()) {
            sipAccount.configureP2pUser(account.getDomainName(), account.getUserName());
        } else {
            sipAccount.configureDomainUser(account.getDomainName(), account.getUserName());
        }

        try {
            sipAccount.setLocalPort(Integer.parseInt(account.getLocalPort()));
        } catch (NumberFormatException nfe) {
            sipAccount.setLocalPort(LocalPortDefault);
        }

        sipAccount.setLocalInterfaceHint(account.getPeerToPeerNetwork());

        DTMFMode dtmfMode = account.getDtmfMode();

        // String options ... "outOfBand" (default) | "inBand" | "inBand_prefer" | "outOfBand_prefer" | "none" | "sip_info".

        if (dtmfMode == DTMFMode.DTMF_MODE_IN) {
            sipAccount.setChild("sip.rtp.audio_encoder.dtmf.mode", "inBand");
        } else if (dtmfMode == DTMFMode.DTMF_MODE_OUT) {
            sipAccount.setChild("sip.rtp.audio_encoder.dtmf.mode", "outOfBand");
        } else if (dtmfMode == DTMFMode.DTMF_MODE_IN_PREF) {
            sipAccount.setChild("sip.rtp.audio_encoder.dtmf.mode", "inBand_prefer");
        } else if (dtmfMode == DTMFMode.DTMF_MODE_OUT_PREF) {
            sipAccount.setChild("sip.rtp.audio_encoder.dtmf.mode", "outOfBand_prefer");
        } else if (dtmfMode == DTMFMode.DTMF_MODE_NONE) {
            sipAccount.setChild("sip.rtp.audio_encoder.dtmf.mode", "none");
        } else if (dtmfMode == DTMFMode.DTMF_MODE_SIP_INFO) {
            sipAccount.setChild("sip.rtp.audio_encoder.dtmf.mode", "sip_info");
        } else {
            // A null or unlisted mode falls back to outOfBand.
            sipAccount.setChild("sip.rtp.audio_encoder.dtmf.mode", "outOfBand");
        }

        // all DTMF tones are sent with a fixed length
        sipAccount.setChild("sip.rtp.audio_encoder.dtmf.fixed_length", true);

        // Silence suppression
        sipAccount.setChild("sip.rtp.audio_encoder.silence_suppression", account.isSilenceSuppression());

        // Chat is turned on for every account, whatever its stored settings.
        sipAccount.setChatEnabled(true);
    }

    /**
     * Writes the server only when STUN is on in preferences; turning it off leaves any server set
     * earlier in place.
     */
    public static void configureStun(InstaVoIP instaVoIP) {

        Preferences preferences = DatabaseManager.getInstance().getPreferences();

        if (preferences.isStunEnabled()) {
            instaVoIP.infoSubsystem().setChild("network.stun.server", preferences.getStunServer());
        }
    }

    // Constructs the preferred codec list, sorted on the position property
    public static void configureCodecs(Context context, InstaVoIP ivObj) {

        ConnectionMonitor.NetworkType networkType = ConnectionMonitor.getConnectionType(context);

        // get the default list
        AudioCodecList audioCodecList = ivObj.infoSubsystem().codecManager().findPreferredList("default").audioCodecList();
        // clear the list of built ins
        audioCodecList.clear();

        // Mobile connections read CodecsData rows; every other network type, including Wi-Fi,
        // Ethernet or none, reads CodecsWiFi rows.
        Class<? extends Codecs> codecObjClass = CodecsWiFi.class;
        if (networkType == ConnectionMonitor.NetworkType.MOBILE) {
            codecObjClass = CodecsData.class;
        }

        // This code does not check to see if the codecs are relevant for the respective transport

        List<? extends Codecs> codecObjList = DatabaseManager.getInstance().getItems(codecObjClass);
        // Sorts by ascending position with null positions last; for example, positions 2, null, 0
        // are added as 0, 2, null.
        Collections.sort(codecObjList, new Comparator<Codecs>() {
            @Override
            public int compare(final Codecs object1, final Codecs object2) {
                int pos1 = object1.getPosition() == null ? Integer.MAX_VALUE : object1.getPosition().intValue();
                int pos2 = object2.getPosition() == null ? Integer.MAX_VALUE : object2.getPosition().intValue();
                return pos1 - pos2;
            }
        });

        for (Codecs codecObj : codecObjList) {
            // unknown codec ids fall back to G711U
            AudioCodecInfo.Codec aCodec = AudioCodecInfo.Codec.valueOf(codecObj.get_id().intValue());
            // Each row whose id maps to INVALID adds one more G711U entry.
            if (aCodec == AudioCodecInfo.Codec.INVALID) aCodec = AudioCodecInfo.Codec.G711U;
            audioCodecList.add(aCodec);
        }
    }

    /**
     * Errors take priority: an error event is mapped through its error, and any other event
     * through its status.
     */
    public static int getResourceStringForAccountStatusChangeEvent(AccountStatusChangeEvent event) {
        int strID = 0;
        if (event.isError()) {
            strID = getResourceStringForAccountError(event.getError());
        } else {
            strID = getResourceStringForAccountStatus(event.getStatus());
        }

        return strID;
    }

    public static int getResourceStringForAccountError(com.minovex.instavoip.callmgr.Account.Error error) {
        // An error value without a case leaves the result at 0.
        int strID = 0;
        switch (error) {
            case NONE:
                strID = R.string.account_status_error_none;
                break;
            case CREATE_FAILURE:
                strID = R.string.account_status_error_create_failure;
                break;
            case PROXY_AUTH_FAILURE:
                strID = R.string.account_status_error_proxy_auth_failure;
                break;
            case PROXY_TIMEOUT:
                strID = R.string.account_status_error_proxy_timeout;
                break;
            case PROXY_ERROR:
                strID = R.string.account_status_error_proxy_error;
                break;
            case PROTOCOL_ERROR:
                strID = R.string.account_status_error_protocol_error;
                break;
            case REGISTER_FAILURE:
                strID = R.string.account_status_error_register_failure;
                break;
            case DEREGISTER_FAILURE:
                strID = R.string.account_status_error_deregister_failure;
                break;
            case RESTART_FAILURE:
                strID = R.string.account_status_error_restart_failure;
                break;
            case DESTROY_FAILURE:
                strID = R.string.account_status_error_destroy_failure;
                break;
        }
        return strID;
    }

    public static int getResourceStringForAccountStatus(com.minovex.instavoip.callmgr.Account.Status status) {
        // A null or unlisted status gives account_status_unknown.
        int strID = R.string.account_status_unknown;
        if (status != null) {
            switch (status) {
                case NOT_CONFIGURED:
                    strID = R.string.account_status_not_configured;
                    break;
                case CONFIGURING:
                    strID = R.string.account_status_configuring;
                    break;
                case CONFIGURED:
                    strID = R.string.account_status_configured;
                    break;
                case PROXY_REGISTERING:
                    strID = R.string.account_status_registering;
                    break;
                case PROXY_REGISTERED:
                    strID = R.string.account_status_registered;
                    break;
                case P2P_REGISTERED:
                    strID = R.string.account_status_p2p_registered;
                    break;
            }
        }

        return strID;
    }

    /**
     * Does the same mapping by exact, case-sensitive name; status must not be null, because equals
     * is called on it.
     */
    public static int getResourceStringForAccountStatus(String status) {
        int strID = R.string.account_status_unknown;
        if (status.equals("NOT_CONFIGURED")) {
            strID = R.string.account_status_not_configured;
        } else if (status.equals("CONFIGURING")) {
            strID = R.string.account_status_configuring;
        } else if (status.equals("CONFIGURED")) {
            strID = R.string.account_status_configured;
        } else if (status.equals("PROXY_REGISTERING")) {
            strID = R.string.account_status_registering;
        } else if (status.equals("PROXY_REGISTERED")) {
            strID = R.string.account_status_registered;
        } else if (status.equals("P2P_REGISTERED")) {
            strID = R.string.account_status_p2p_registered;
        }

        return strID;
    }

}
