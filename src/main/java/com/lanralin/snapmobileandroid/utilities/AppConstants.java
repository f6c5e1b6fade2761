/*
 * Holds shared constants: preference keys for call history, prompts and connectivity choices,
 * integer codes for how an incoming call is handled, UI config keys, short action and voicemail
 * path strings, and a date pattern.
 */
package com.lanralin.snapmobileandroid.utilities;

public class AppConstants {

    /**
     * Speaker mode starts off unless something else changes it.
     */
    public static final boolean DefaultSpeakerMode = false;

    // Shared pref of the most recent incoming call
    public static final String SHARED_PREFERENCE_LAST_INCOMING_CALL = "SP_LAST_INCOMING_CALL";
    // Shared pref of missed calls
    public static final String SHARED_PREFERENCE_MISSED_CALLS = "SP_MISSED_CALLS";

    // Call Methods of an incoming call
    public static final int CALL_TYPE_SIP = 0;
    /**
     * The call-type codes run 0, 1, 2; they are plain ints, so any comparison against them depends
     * on these exact values.
     */
    public static final int CALL_TYPE_CELL = 1;
    public static final int CALL_TYPE_PROMPT = 2;

    // Keys used for UI Config
    public static final String UI_CONFIG_ANDROID_ENABLED = "MOBILE_ANDROID_ENABLED";
    /**
     * Each UI config key names one flag or message to look up; the string value, not the constant
     * name, is the lookup key.
     */
    public static final String UI_CONFIG_ANSWERING_RULES = "MOBILE_ANDROID_ENABLE_ANSWERING_RULES";
    public static final String UI_CONFIG_GREETING_RECORD = "MOBILE_ANDROID_ENABLE_GREETING_RECORD";
    public static final String UI_CONFIG_ANDROID_DISABLED_ERROR_MESSAGE =
            "MOBILE_ANDROID_DISABLED_ERROR_MESSAGE";

    public static final String DELETE = "delete";
    public static final String UPDATE = "update";
    public static final String VOICEMAIL_NEW = "vmail/new";
    public static final String VOICEMAIL_SAVED = "vmail/save";

    public static final String CALL_PROMPT_DISABLED = "call_prompt_disabled";
    public static final String WIFI_DIALOG_DISABLED = "wifi_dialog_disabled";

    /**
     * Same pattern DateConverter and TimestampHelper parse with literally, e.g. "2014-03-19
     * 13:36:26"; HH is the 0-23 hour.
     */
    public static final String MYSQL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String USE_MOBILE_DATA = "use_mobile_data";

    public static final String RUN_IN_BACKGROUND = "run_in_background";

    public static final String FIREBASE_ID = "firebase_id";
}
