/*
 * Shared constants for the softphone: keys and defaults for entries in the phone properties
 * resource that AndroidSoftphone loads in onCreate and reads through its getBooleanProperty,
 * getIntegerProperty and getStringProperty helpers, plus file names for stored device settings and
 * debug output, and setting keys with their allowed values.
 */
package com.lanralin.instavoip.android.softphone;

public class AppConstants {
    // These constants are used as settings on the application's properties file (phone.properties)
    public static final String PROPERTIES_INTERNAL_CONTACTS_LOADER = "internal_contacts_loader_class";
    /**
     * Keys are matched exactly by Properties.getProperty, so a key spelled differently here and in
     * phone.properties makes the caller's fallback value win without any error.
     */
    public static final String PROPERTIES_MAX_ENABLED_VOIP_ACCOUNTS = "max_enabled_voip_accounts";
    public static final String PROPERTIES_NUMBER_OF_PHONE_LINES = "number_of_phone_lines";
    public static final String PROPERTIES_NUMBER_OF_ANALOG_CHANNELS = "number_of_analog_channels";
    public static final String PROPERTIES_USE_INTERNAL_CONTACTS = "use_internal_contacts";
    public static final String PROPERTIES_USE_DEVICE_RINGTONE = "use_device_ringtone";
    /**
     * The identifier is spelled INTERNATIOINAL, but the key string it holds is
     * use_international_dialpad, which is what the properties file must contain.
     */
    public static final String PROPERTIES_USE_INTERNATIOINAL_DIALPAD_BUTTONS = "use_international_dialpad";
    public static final String PROPERTIES_REMOVE_FORMATTING_CHARS_FROM_CONTACT_NUMBER = "remove_formatting_chars_from_contact_number";
    public static final String PROPERTIES_FORMATTING_CHARS_TO_REMOVE_REGEX = "formatting_chars_to_remove_regex";
    public static final String PROPERTIES_SHOW_TAB_FAVORTIES = "show_tab_favorites";
    public static final String PROPERTIES_SHOW_TAB_CONTACTS = "show_tab_contacts";
    public static final String PROPERTIES_SHOW_TAB_HISTORY = "show_tab_history";
    public static final String PROPERTIES_SHOW_TAB_DIALPAD = "show_tab_dialpad";
    public static final String PROPERTIES_SHOW_TAB_SETTINGS = "show_tab_settings";
    public static final String PROPERTIES_ALLOW_TRANSFERS = "allow_transfers";
    public static final String PROPERTIES_ALLOW_REDIRECT = "allow_redirect";
    public static final String PROPERTIES_WARN_USER_BEFORE_EXIT = "warn_user_before_exit";
    public static final String PROPERTIES_DEVICE_CONTACT_PHONE_TYPE = "device_contacts_phone_type";
    public static final String PROPERTIES_DEFAULT_TAB = "default_tab";
    public static final String PROPERTIES_ALLOW_CALL_IN_BACKGROUND = "allow_call_in_background";
    public static final String PROPERTIES_DEBUG_EMAIL_ADDRESS = "debug_email_address";

    // Tab names
    public static final String TAB_DIALPAD = "dialpad";
    public static final String TAB_HISTORY = "history";
    public static final String TAB_FAVORITES = "favorites";
    public static final String TAB_CONTACTS = "contacts";
    public static final String TAB_SETTINGS = "settings";
    public static final String TAB_DEBUG = "debug";



    // These are the default values for the application properties
    public static final Boolean DEFAULT_REMOVE_FORMATTING_CHARS_FROM_CONTACT_NUMBER = true;
    /**
     * If passed as the fallback to getIntegerProperty(name, int), these unbox; for example a
     * missing number_of_phone_lines gives 2, and a non-numeric value logs an error and also gives
     * 2.
     */
    public static final Integer DEFAULT_MAX_ENABLED_VOIP_ACCOUNTS = 4;
    public static final Integer DEFAULT_NUMBER_OF_PHONE_LINES = 2;
    public static final Integer DEFAULT_NUMBER_OF_ANALOG_CHANNELS = 1;
    public static final Boolean DEFAULT_USE_DEVICE_RINGTONE = false;
    /**
     * From here to DEFAULT_WARN_USER_BEFORE_EXIT the defaults copy earlier constants instead of
     * literals: this one is false via DEFAULT_USE_DEVICE_RINGTONE, and the tab, transfer, redirect
     * and exit-warning defaults are all true through the chain from
     * DEFAULT_REMOVE_FORMATTING_CHARS_FROM_CONTACT_NUMBER, so changing a source changes every
     * default after it.
     */
    public static final Boolean DEFAULT_USE_INTERNATIOINAL_DIALPAD_BUTTONS = DEFAULT_USE_DEVICE_RINGTONE;
    public static final Boolean DEFAULT_SHOW_TAB_FAVORTIES = DEFAULT_REMOVE_FORMATTING_CHARS_FROM_CONTACT_NUMBER;
    public static final Boolean DEFAULT_SHOW_TAB_CONTACTS = DEFAULT_SHOW_TAB_FAVORTIES;
    public static final Boolean DEFAULT_SHOW_TAB_HISTORY = DEFAULT_SHOW_TAB_CONTACTS;
    public static final Boolean DEFAULT_SHOW_TAB_DIALPAD = DEFAULT_SHOW_TAB_HISTORY;
    public static final Boolean DEFAULT_SHOW_TAB_SETTINGS = DEFAULT_SHOW_TAB_DIALPAD;
    public static final Boolean DEFAULT_ALLOW_TRANSFERS = DEFAULT_SHOW_TAB_SETTINGS;
    public static final Boolean DEFAULT_ALLOW_REDIRECT = DEFAULT_ALLOW_TRANSFERS;
    public static final Boolean DEFAULT_WARN_USER_BEFORE_EXIT = DEFAULT_ALLOW_REDIRECT;
    /**
     * Matches one character that is not an ASCII letter or digit, so removing all matches turns
     * "(555) 123-4567" into "5551234567" and also drops a leading "+".
     */
    public static final String DEFAULT_FORMATTING_CHARS_TO_REMOVE_REGEX = "[^A-Za-z0-9]";

    public static final String DEFAULT_DEVICE_CONTACT_PHONE_TYPE = "Internet";

    /**
     * AndroidSoftphone writes DeviceProperties as JSON under the key "device" into this
     * app-private file, loads it in onCreate and deletes it in clearCustomDeviceProperties; if it
     * is absent or unreadable, getCustomDeviceProperties returns null.
     */
    public static final String CustomDeviceProperties_File = "customDevice.properties";

    // File names for logging information
    public static final String LoggingInitPropertiesOutputFilename = "init_info.txt";
    public static final String LoggingDeviceInformationOutputFilename = "device_info.txt";
    public static final String LoggingInfoSubsystemsOutputFilename = "account_info.txt";
    public static final String LoggingLogcatOutputFilename = "logcat_output.txt";
    public static final String LoggingZipfileOutputFilename = "DebugOutput.zip";

    /**
     * Like the String constants here, this primitive constant is inlined by javac into the classes
     * that use it, so those need recompiling after a change, whereas the boxed Boolean and Integer
     * defaults are read at run time.
     */
    public static final boolean DefaultSpeakerMode = false;

    /**
     * Subsystem Information
     */
    public static final String InfoSubsystems_CodecManager_PreferredList = "default";
    /**
     * These keys use dotted names, unlike the underscore keys at the top; the DTMF mode key takes
     * one of the six values declared below.
     */
    public static final String InfoSubsystems_TCP_KeepAlive = "sip.tcp_keepalive.enabled";
    public static final String InfoSubsystems_Sip_Rport = "sip.rport";
    public static final String InfoSubsystems_Sip_Rtp_Dtmf_Fixed = "sip.rtp.audio_encoder.dtmf.fixed_length";
    public static final String InfoSubsystems_Network_STUN = "network.stun.server";
    public static final String InfoSubsystems_RTP_Audio_Silence_Supression = "sip.rtp.audio_encoder.silence_suppression";
    public static final String InfoSubsystems_RTP_Audio_Encoder_DTMF_Mode = "sip.rtp.audio_encoder.dtmf.mode";
    public static final String InfoSubsystems_RTP_Call_Timeout = "sip.rtp.call_timeout.enabled";
    public static final String InfoSubsystems_RTP_Call_Timeout_Interval = "sip.rtp.call_timeout.interval";
    /**
     * Possible values for DTMF_Mode
     */
    public static final String InfoSubsystems_RTP_Audio_Encoder_DTMF_Mode_InBand = "inBand",
                                   InfoSubsystems_RTP_Audio_Encoder_DTMF_Mode_InBandPrefer = "inBand_prefer",
                                   InfoSubsystems_RTP_Audio_Encoder_DTMF_Mode_OutOfBand = "outOfBand",
                                   InfoSubsystems_RTP_Audio_Encoder_DTMF_Mode_OutOfBandPrefer = "outOfBand_prefer",
                                   InfoSubsystems_RTP_Audio_Encoder_DTMF_Mode_SipInfo = "sip_info",
                                   InfoSubsystems_RTP_Audio_Encoder_DTMF_Mode_None = "none";

}
