/*
 * Holds the signed-in account as one shared static instance, user, and runs login as a chain of
 * background tasks that fetch a device license, an OAuth token, subscriber details, UI
 * configuration, SMS numbers and the SIP device record, each writing its results into user. Tasks
 * started with execute() run one after another on AsyncTask's serial executor, and later tasks
 * block on earlier ones with get(), so the start order in the constructor matters. The steps share
 * the static encounteredIPE flag and savedIPEmessage: a failure sets them, several later tasks
 * check the flag and return early, and a final UI-thread step either shows the message or saves
 * the credentials and finishes login. Static helpers read fields of user and look up server-side
 * UI configuration values with defaults.
 */
package com.lanralin.snapmobileandroid.objects;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.lanralin.instavoip.android.softphone.service.MyFirebaseInstanceIDService;
import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.PasswordRecoveryActivity;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance state such as context, pd and the task handles belongs to the object the login
 * constructor builds, while the account data is written into the static user instance, so the two
 * are different objects during login.
 */
public class User
{
    private static final String TAG = "User";
    /**
     * The single account instance that every static getter reads; the login constructor fills this
     * object rather than the one being constructed, and destroyUser swaps in a blank User.
     */
    public static User user = new User();
    private String username = "";
    private String password = "";
    private String serverName = "";
    private String clientSecret = "";
    private String clientId = "";
    private String apiHostname = "";
    private String accessToken = "";
    private String refreshToken = "";
    private String firstName = "";
    private String lastName = "";
    private String extension = "";
    private String domain = "";
    private String uid = "";
    public String unformattedDomain = "";
    private String emailAddress = "";
    /**
     * Unlike the other strings this starts as null, so getTimeZoneOffset returns null until
     * GetUserDevice copies time_zone from the subscriber record.
     */
    private String timeZoneOffset;
    public String hw_id = "";
    public String deviceName = "";
    private String dialPlan = "";
    private String versionName = "";
    /**
     * Registration host and port split from the license's srv_record, with port 5060 when no port
     * is given; GetUIConfigsTask may later replace srv from the MOBILE_REGISTRATION_SERVER config.
     */
    public String srv = "";
    public String srvPort = "";
    private String displayName = "";
    private String aorUsername = "";
    private String aorDomainName = "";
    private String authenticationKey = "";
    private String apiVersion = "";
    private String statusMessage = "";
    private int versionCode;
    private ProgressDialog pd;
    private Context context;
    /**
     * Parsed uiconfig rows from the server; while this is null, checkUIConfig and
     * checkBoolUIConfig return their default argument for every name.
     */
    private static JSONArray UIConfigs;
    private ArrayList<SMSNumber> smsNumbers = new ArrayList<>();
    /**
     * Set during login to true only when the subscriber record has a non-empty pwd_hash value;
     * isSecure reports it.
     */
    private static boolean secureUser = false;
    public static boolean useUDP = true;
    /**
     * Shared failure flag for the whole login chain; tasks on other threads set it and read it,
     * and savedIPEmessage holds the text shown by errorLogin when it is set.
     */
    private static boolean encounteredIPE = false;
    private static boolean securityLegacyMode = false;
    private static boolean securityNullScope = false;
    /**
     * Starts true and is only lowered when a token response without a scope carries a false
     * recover value.
     */
    private static boolean securityEmailSent = true;
    private static String savedIPEmessage;
    private AsyncTask<Void, Void, JSONObject> getLicenseTask, getAccessTokenTask, getUserInfoTask, getUserDevice;
    private AsyncTask<Void, Void, JSONArray> getUIConfigsTask;
    private AsyncTask<Void, Void, Void> getUserSMSNumbers;
    /**
     * Static so that the static tasks and checkIsTablet can reach the activity; checkIsTablet and
     * the timeout messages need a login constructor to have run first or they dereference null.
     */
    private static LoginActivity loginActivity;

    public User(){}
    /**
     * Starts a login: stores the credentials in user, collects device and app version data, shows
     * a blocking progress dialog and hands the network work to a background thread that reports
     * back through loginForm.
     */
    public User(String username, String password, String serverName, Context context, final LoginActivity loginForm) throws InvalidParameterException{
        this.context = context;
        // These flags are static and outlive a failed attempt, so they are reset here; otherwise a
        // previous failure would make every task of a new login return at once.
        encounteredIPE = false;
        securityNullScope = false;
        securityEmailSent = true;
        savedIPEmessage = null;
        loginActivity = loginForm;

        try {
            user.username = username;
            user.password = password;
            user.serverName = serverName;
            Log.d(TAG, "subscriber, "+username+" "+serverName);

            // The password is remembered in the user preferences file except when it is the
            // literal "1", which is passed through to the login but not stored.
            if(!"1".equals(password)) {
                SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_used_password", password);
                editor.commit();
            }

            try {
                // Uses the telephony device id when one is returned and falls back to the
                // ANDROID_ID setting when it is null or the lookup throws, for example when the
                // phone-state permission is not granted.
                TelephonyManager mTelephonyMgr = (TelephonyManager) loginForm.getSystemService(Context.TELEPHONY_SERVICE);
                if(mTelephonyMgr.getDeviceId()!=null)
                    user.hw_id = mTelephonyMgr.getDeviceId();
                else
                    user.hw_id = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);

            } catch(Exception e) {
                user.hw_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            // Version name and code go into the license request and the stored preferences built
            // by GetLicenseTask.
            user.versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            user.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error retrieving application version name and code.");
            SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
            e.printStackTrace();
            // Failing to read this app's own package info ends the process with status -1 instead
            // of continuing with missing version data.
            System.exit(-1);
        } catch (SecurityException e) {
            e.printStackTrace();
            // A SecurityException reports through errorLogin and returns before the dialog is
            // shown and before any task starts.
            loginForm.errorLogin(e.getMessage());
            return;
        }
        // The dialog cannot be cancelled by the user; each task's onPostExecute replaces its
        // message as the chain advances, and the UI-thread step at the end dismisses it.
        pd = new ProgressDialog(this.context);
        pd.setMessage(this.context.getString(R.string.login_pd_licence_token));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        // The chain runs on its own thread because it waits on task results with get(), which
        // would freeze the screen if called on the main thread.
        Thread threadGetUserInfo = new Thread(new Runnable() {

            @Override
            public void run()
            {
                if(encounteredIPE) {
                    SNAPApplication.trackBreadcrumb("starting getLicenceTask. encounteredIPE: " + encounteredIPE);
                }

                // Start order is required: GetAccessTokenTask blocks on the license result and
                // GetUserInfoTask on the token result, and the serial executor runs them in
                // exactly this order, so each get() waits on a task that is already running or
                // done.
                getLicenseTask = new GetLicenseTask().execute();
                getAccessTokenTask = new GetAccessTokenTask().execute();
                getUserInfoTask = new GetUserInfoTask().execute();

                try {
                    // Blocks until GetUserInfoTask returns; a null result, as when that task
                    // failed or found no record, throws on getString and lands in the catch below
                    // as Error #1.
                    JSONObject user_info_JSON = getUserInfoTask.get();
                    User.user.extension = user_info_JSON.getString("user");
                    User.user.domain = user_info_JSON.getString("domain");
                    // Builds the address as extension@domain, so user "101" on domain "corp" gives
                    // uid "101@corp".
                    User.user.uid = User.user.extension+"@"+User.user.domain;
                    // An empty greeting gives index 0, a numeric text such as "2" gives 2, and a
                    // non-numeric text falls back to 0; a missing vmail_greeting key throws and
                    // fails the login.
                    if(!user_info_JSON.getString("vmail_greeting").equals("")) {
                        try {
                            SNAPApplication.DefaultGreetingIndex = Integer.parseInt(user_info_JSON.getString("vmail_greeting"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            SNAPApplication.DefaultGreetingIndex = 0;
                        }
                    }else {
                        SNAPApplication.DefaultGreetingIndex = 0;
                    }
                    if(user_info_JSON.has("pwd_hash")&& !"".equals(user_info_JSON.get("pwd_hash"))){
                        secureUser = true;
                    } else {
                        secureUser = false;
                    }

                    if(encounteredIPE) {
                        SNAPApplication.trackBreadcrumb("finished getUserInfoTask. encounteredIPE: " + encounteredIPE);
                    }

                    //retrieve the API version for PSU.
                    try {
                        // A failed version lookup is only logged; apiVersion then stays empty,
                        // which apiSupportsPSU treats as supported and getMajorApiVersion as 0.
                        JSONObject jsonVersionData = SNAPApplication.getApiJSONObjectData("version","version","");
                        if(jsonVersionData.has("apiversion")){
                            user.apiVersion = jsonVersionData.getString("apiversion");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch(Exception e) {
                    if(!encounteredIPE) {
                        encounteredIPE = true;
                        SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                        savedIPEmessage ="Encountered a problem. Please try again.\n\nError #1";
                    }

                    e.printStackTrace();
                }
                // The remaining tasks run only when no step has failed; they queue on the serial
                // executor behind each other, so GetUserDevice starts after the UI config and SMS
                // number tasks have finished.
                if(!encounteredIPE){
                    getUIConfigsTask = new GetUIConfigsTask().execute();
                    getUserSMSNumbers = new GetSMSNumbers().execute();
                    user.smsNumbers.size();
                    getUserDevice = new GetUserDevice().execute();
                    try {
                        // Waiting on the device task alone is enough: it was queued last on the
                        // serial executor and itself waits on the UI config result, so all three
                        // have run when this returns.
                        getUserDevice.get();
                        if(encounteredIPE) {
                            SNAPApplication.trackBreadcrumb("finished getUserDevice. encounteredIPE: " + encounteredIPE);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to retrieve user device.");
                        if(encounteredIPE){
                            SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                        }

                        e.printStackTrace();
                    }
                }

                // Dialog and activity calls must happen on the main thread, so the outcome is
                // posted there after the background work is done.
                loginForm.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Log.i(TAG, "Finished all threads. Encountered IPE: "+encounteredIPE);
                        if(encounteredIPE) {
                            SNAPApplication.trackBreadcrumb("Finished all login threads. encounteredIPE: " + encounteredIPE);
                        }
                        try {
                            pd.dismiss();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        // Login fails on any recorded error or when the MOBILE_ANDROID_ENABLED
                        // config exists with a value other than yes, true or 1; a missing config
                        // or missing config list counts as enabled.
                        if(encounteredIPE || !checkBoolUIConfig("MOBILE_ANDROID_ENABLED",true)) {
                            loginForm.errorLogin(savedIPEmessage);
                        } else {
                            // On success the server, username and password are written to the
                            // LanraLinApp preferences file, a different file from the one read by
                            // destroyUser, before the activity is told login finished.
                            SharedPreferences.Editor editor = User.this.context.getSharedPreferences("LanraLinApp", Context.MODE_PRIVATE).edit();
                            editor.putString("servername", user.serverName);
                            editor.putString("username", user.username);
                            editor.putString("password", user.password);
                            editor.commit();
                            loginForm.finishLogin();
                        }
                    }
                });
            }

        });
        threadGetUserInfo.start();
    }

    public String getGravitarURL()
    {
        if (emailAddress != null && emailAddress.length() > 0) {
            String url = "https://www.gravatar.com/avatar/" + Contact.getMd5(emailAddress.trim().toLowerCase(Locale.ROOT));
            url = url + "?d=mp";
            return url;
        }
        return "";
    }

    public static String getHardwareID(){ return user.hw_id; }
    public static String getVersionName() { return user.versionName;}
    public static String getExtension(){ return user.extension; }
    public static String getApiHostname(){ return user.apiHostname; }
    public static String getUsername() { return user.username; }
    public static String getServername() { return user.serverName; }
    public static String getDomain(){ return user.domain; }
    public static String getUid(){ return user.uid; }

    public static String getStatusMessage() {return user.statusMessage;}
    public static void setStatusMessage(String statusMessage) {user.statusMessage = statusMessage;}

    public static String getLastName() {return user.lastName;}
    public static void setLastName(String lastName) {user.lastName = lastName;}
    public static String getFirstName() {return user.firstName;}
    public static void setFirstName(String firstName) {user.firstName = firstName;}

    /**
     * With MOBILE_REVERSE_NAME_DISPLAY_ORDER set to a true value, first name Ann and last name Lee
     * give "Lee Ann"; otherwise, including when configs are not loaded, "Ann Lee".
     */
    public static String getFullName() {
        if (checkBoolUIConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER",false)) {
            return getLastName() + " " + getFirstName();
        } else {
            return getFirstName() + " " + getLastName();
        }
    }

    /**
     * Takes the first character of each non-empty name in the same order as getFullName, so Ann
     * Lee gives "AL" or reversed "LA"; an empty name is skipped, giving a single letter or "".
     */
    public static String getInitials() {
        String initials = "";
        if (checkBoolUIConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER",false)) {
            if (!"".equals(getLastName())) {
                initials = initials + getLastName().substring(0, 1);
            }
            if (!"".equals(getFirstName())) {
                initials = initials + getFirstName().substring(0, 1);
            }
        } else {
            if (!"".equals(getFirstName())) {
                initials = initials + getFirstName().substring(0, 1);
            }
            if (!"".equals(getLastName())) {
                initials = initials + getLastName().substring(0, 1);
            }
        }

        return initials;
    }

    public static String getEmailAddress() {return user.emailAddress;}
    public static void setEmailAddress(String emailAddress) {user.emailAddress = emailAddress;}

    public static String getAccessToken(){ return user.accessToken; }
    public static String getRefreshToken(){ return user.refreshToken; }
    public static String getClientId(){ return user.clientId; }
    public static String getClientSecret(){ return user.clientSecret; }
    public static String getTimeZoneOffset() {return user.timeZoneOffset;}
    public static String getPassword() {return user.password;}
    public String getAorUsername(){return this.aorUsername;}
    public String getDisplayName(){ return this.displayName; }
    public String getAorDomainName(){ return this.aorDomainName; }
    public String getAuthenticationKey(){ return this.authenticationKey; }
    public String getApiHostName(){ return this.apiHostname; }
    public String getApiVersion(){return user.apiVersion;}
    public static JSONArray getUIConfigs(){ return UIConfigs; }

    public ArrayList<SMSNumber> getSmsNumbers(){ return this.smsNumbers;	}
    /**
     * Picks the tab title resource by whether the last SMS number lookup found any number for this
     * user.
     */
    public static int getChatAndSmsResource()
    {
        if (user.smsNumbers != null && user.smsNumbers.size() > 0) {
            return R.string.title_chat_and_sms;
        } else {
            return R.string.title_chat;
        }
    }

    /**
     * Blocks the calling thread on the UI config request, then always applies the activity's
     * values even if the request failed, in which case the config checks fall back to their
     * defaults.
     */
    public void runGetUIConfigsTask(PasswordRecoveryActivity activity){
        getUIConfigsTask = new GetUIConfigsTask().execute();
        try {
            @SuppressWarnings("unused")
            JSONArray ignored_results = getUIConfigsTask.get();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            /**
             * Setting the configurations are time sensitive. Without calling from here, the defaults will be set prior to
             * the retrieval of the UIConfigs.
             */
            activity.setUIConfigValues();
        }
    }

    public static boolean isSecure() { return secureUser; }

    public static void setAccessToken(String accessToken) {
        user.accessToken = accessToken;
    }

    public static void setRefreshToken(String refreshToken) {
        user.refreshToken = refreshToken;
    }

    public static boolean getSecurityNullScope() {
        return securityNullScope;
    }
    public static void setSecurityNullScope(boolean scope) {
        securityNullScope = scope;
    }

    public static boolean getSecurityEmailSent() {
        return securityEmailSent;
    }
    public static void setSecurityEmailSent(boolean sent) {
        securityEmailSent = sent;
    }

    public static boolean getSecurityLegacyMode() { return securityLegacyMode; }
    public static void setSecurityLegacyMode(boolean legacy) {
        securityLegacyMode = legacy;
    }

    /**
     * Restores the three security flags to the same values the login constructor sets, and clears
     * the stored password in user only when asked.
     */
    public static void resetSecurityValues(boolean resetPassword){
        securityLegacyMode = false;
        securityNullScope = false;
        securityEmailSent = true;

        if (resetPassword){
            user.password = "";
        }
    }

    /**
     * Reads the saved hostname, username, password and Firebase id, clears the whole user
     * preferences file and writes back all but the password, which survives only when keepPassword
     * is true.
     */
    public void destroyUser(Context context, boolean keepPassword){
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        String savedUsername = preferences.getString(context.getString(R.string.user_preferences_username), null);
        String savedPassword = preferences.getString(context.getString(R.string.user_preferences_password), null);
        String savedHostname = preferences.getString(context.getString(R.string.user_preferences_hostname), null);
        String firebaseId = preferences.getString("firebase_id", null);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putString(context.getString(R.string.user_preferences_hostname), savedHostname);
        editor.putString(context.getString(R.string.user_preferences_username), savedUsername);
        if (keepPassword){
            editor.putString(context.getString(R.string.user_preferences_password),savedPassword);
        }
        editor.putString("firebase_id", firebaseId);
        editor.commit();
        // Only the instance is replaced; static state such as UIConfigs, secureUser, useUDP and
        // loginActivity lives on the class and keeps its value.
        user = new User();
        clearUserSnapmobileData();
    }

    /**
     * Empties the app's other per-user stores so no calls, voicemail, contacts, messages or
     * answering rules of the old account remain.
     */
    public static void clearUserSnapmobileData(){
        CallHistory.resetCallHistories();
        VoicemailHelper.resetVoicemailHelper();
        ServerContact.resetServerContacts();
        PhoneContact.destroyPhoneContacts();
        ChatAndSMSFragment.resetMessages();
        AnsweringRule.destroyAnsweringRules();
    }


    /**
     * Checks the token response for legacy mode or a scope, then reads the subscriber record for
     * the login name; the result is consumed through get() by the login thread and by
     * GetUserDevice.
     */
    private class GetUserInfoTask extends AsyncTask<Void, Void, JSONObject>
    {
        MutableInteger response = new MutableInteger(-1);

        @Override
        protected JSONObject doInBackground(Void... ignored) throws InvalidParameterException
        {
            // Returns null at once after an earlier failure; callers then throw on the null and
            // report through the shared flag.
            if(encounteredIPE) return null;

            try {
                // Waits for the token task; in legacy mode both tokens from the response are
                // stored, and for other responses only the access token is taken and a scope is
                // required.
                JSONObject token_JSON = getAccessTokenTask.get();
                User.user.accessToken = token_JSON.getString("access_token");
                if(token_JSON.has("legacy")&&token_JSON .getBoolean("legacy")){
                    User.setSecurityLegacyMode(true);
                    String legacy_token = token_JSON.getString("access_token");
                    String legacy_refresh_token = token_JSON.getString("refresh_token");
                    User.setAccessToken(legacy_token);
                    User.setRefreshToken(legacy_refresh_token);
                } else {
                    // A missing, null or empty scope marks the null-scope state, copies the
                    // recover value into the email-sent flag and throws so the shared catch below
                    // fails the login with the username and password message.
                    if (!token_JSON.has("scope")||token_JSON.get("scope")==null||"".equals(token_JSON.get("scope"))){
                        User.setSecurityNullScope(true);
                        if(token_JSON.has("recover")){
                            User.setSecurityEmailSent(token_JSON.getBoolean("recover"));
                        }
                        throw new Exception("legacyLoginError");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, context.getString(R.string.user_username_password_exception));
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
                encounteredIPE = true;
                savedIPEmessage = context.getString(R.string.user_username_password_exception);
                return null;
            }

            // The subscriber is looked up under the raw ns_api_hostname stored in
            // unformattedDomain and the form-encoded login name, for example login "a b" is sent
            // as "a+b".
            String content = "object=subscriber&action=read&domain=" + user.unformattedDomain + "&login=" + encodeParam(user.username)+"&format=json";
            JSONArray jArray;
            JSONObject responseJSON = null;
            try {
                String Response = SNAPApplication.getApiData(user.apiHostname, content,response);
                jArray = new JSONArray(Response);
                // Only the first record is used; an empty array or text that is not a JSON array
                // throws JSONException, which is logged without setting the failure flag, so the
                // task returns null.
                responseJSON = jArray.getJSONObject(0);
            }
            catch(JSONException e) {

                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                Log.e(TAG,"No data read in GetUserInfoTask");
            }
            catch (SocketTimeoutException e) {
                Log.e(TAG,"GetUserInfoTask: SocketTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #11";
            }
            catch(ConnectTimeoutException e){
                Log.e(TAG,"GetUserInfoTask: ConnectTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #12";
            }
            catch(Exception e) {
                e.printStackTrace();
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                Log.e(TAG,"General exception in GetUserInfoTask");
            }

            return responseJSON;
        }

        @Override
        protected void onPostExecute(JSONObject data)
        {
            // Runs on the main thread after the task and moves the dialog text to the device step.
            pd.setMessage(context.getString(R.string.login_pd_user_device));
        }
    }

    /**
     * Reads the server settings from the license, derives the API addresses and SRV target, then
     * requests an OAuth password-grant token; the parsed response is returned whatever its status.
     */
    private class GetAccessTokenTask extends AsyncTask<Void, Void, JSONObject>
    {
        MutableInteger response = new MutableInteger(-1);

        @Override
        protected JSONObject doInBackground(Void... lol)
        {
            if(encounteredIPE) return null;
            JSONObject result = null;
            try
            {
                JSONObject data ;
                // Blocks on the license task; a null license result throws here and fails the
                // login with the server error message.
                data = getLicenseTask.get().getJSONObject("server");
                if(encounteredIPE){
                    SNAPApplication.trackBreadcrumb("getLicenceTask finished. Starting GetAccessTokenTask. encounteredIPE: " + encounteredIPE);
                }

                User.user.clientSecret = data.getString("client_secret");
                User.user.clientId = data.getString("client_id");

                SNAPApplication.hostname = "https://" + data.getString("ns_api_hostname").replaceAll(" ","");
                User.user.unformattedDomain = data.getString("ns_api_hostname");
                User.user.apiHostname = "https://" + data.getString("ns_api_hostname").replaceAll(" ","") + "/ns-api/";

                String srvRecord = data.getString("srv_record");

                try {
                    // "host:5080" gives srv "host" and port "5080"; a record without a colon keeps
                    // the whole text and uses port 5060.
                    if(srvRecord.contains(":")){
                        User.user.srv = srvRecord.substring(0,srvRecord.indexOf(':'));
                        User.user.srvPort = srvRecord.substring(srvRecord.indexOf(':') + 1);
                    } else {
                        User.user.srv = srvRecord;
                        User.user.srvPort = "5060";
                    }
                } catch (Exception e){
                    User.user.srv = srvRecord;
                    User.user.srvPort = "5060";
                }

                SNAPApplication.trackBreadcrumb("API: " + User.user.apiHostname);
                SNAPApplication.trackBreadcrumb("SRV: " + User.user.srv);

            }//end try
            catch(Exception e)
            {
                Log.e(TAG,context.getString(R.string.user_server_exception));

                if(!encounteredIPE) {
                    encounteredIPE = true;
                    savedIPEmessage = context.getString(R.string.user_server_exception);
                    SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                    return null;
                }
                e.printStackTrace();
            }



            String data="";
            try
            {
                // Username and password are form-encoded so characters such as & or = in them
                // cannot split the request; if encoding throws, the raw values are sent instead.
                data="client_id="+User.user.clientId+"&client_secret="+User.user.clientSecret+"&grant_type=password&username="+URLEncoder.encode(User.user.username,"UTF-8")+"&password="+URLEncoder.encode(User.user.password,"UTF-8");
            }
            catch(Exception e)
            {
                data="client_id="+User.user.clientId+"&client_secret="+User.user.clientSecret+"&grant_type=password&username="+User.user.username+"&password="+User.user.password;
            }

            try
            {
                // A 401 here means wrong credentials: no token refresh and retry, as in refreshAccessToken.
                String Response = SNAPApplication.getApiData(User.user.apiHostname + "oauth2/token/", data, response, 30000, 30000, false);
                JSONObject object = new JSONObject(Response);
                result = object;
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                Log.e(TAG,"GetAccessTokenTask: There is a problem with the credentials from do in background");
            }
            catch(SocketTimeoutException e){
                Log.e(TAG,"GetAccessTokenTask: SocketTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #7";
            }
            catch(ConnectTimeoutException e){
                Log.e(TAG,"GetAccessTokenTask: ConnectTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #8";
            }  catch (SSLHandshakeException e) {
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
                Log.e(TAG, "GetAccessTokenTask: SSL Handshake Exception");
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError: SSL Handshake Exception. Please verify the SSL Certificate is valid.";
            }
            catch(Exception e)
            {
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
                Log.e(TAG,"GetAccessTokenTask: There was some problem in executing the post (probably)" );
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #9";
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            pd.setMessage(context.getString(R.string.login_pd_user_info));
            if(encounteredIPE) {
                SNAPApplication.trackBreadcrumb("GetAccessTokenTask finished. Starting getUserInfoTask. encounteredIPE: " + encounteredIPE);
            }
            // Tokens are stored only when response, the holder passed to getApiData, holds 200; it
            // starts at -1, and a result missing either token sets the Error #10 message.
            if(response.value==200)
            {
                try{
                    User.user.accessToken = result.getString("access_token");
                    User.user.refreshToken = result.getString("refresh_token");
                }
                catch(Exception e)
                {
                    if(!encounteredIPE) {
                        SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                        encounteredIPE = true;
                        savedIPEmessage = "Unable to retrieve Access Token\n\nError #10";
                    }
                }

            }
        }
    }

    /**
     * Loads every uiconfig row for this user's domain and extension into the static UIConfigs and
     * applies the registration server override; it runs after GetUserInfoTask has set the domain
     * and extension.
     */
    private static class GetUIConfigsTask extends AsyncTask<Void, Void, JSONArray>
    {
        MutableInteger response = new MutableInteger(-1);
        @Override
        protected JSONArray doInBackground(Void... ignored) throws InvalidParameterException
        {
            Log.d(TAG, "PSU GetUIConfigs 1");
            if(encounteredIPE){
                SNAPApplication.trackBreadcrumb("Starting getUIConfigsTask. encounteredIPE: " + encounteredIPE);
            }

            String content = "object=uiconfig&action=read&domain=" + user.domain + "&user=" + user.extension + "&config_name=*&format=json";

            try {
                Log.d(TAG, "PSU GetUIConfigs 2");
                String Response = SNAPApplication.getApiData(user.apiHostname, content, response);
                Log.d(TAG, "PSU GetUIConfigs 3");

                // Replacing UIConfigs here makes all later config checks in the app see the new
                // values.
                UIConfigs = new JSONArray(Response);

                //$SRV UI Config Setter:
                if(User.checkUIConfig("MOBILE_REGISTRATION_SERVER",null)!=null){
                    Log.w(TAG,"Detected MOBILE_REGISTRATION_SERVER SRV UIConfig. Overriding server with: "+User.checkUIConfig("MOBILE_REGISTRATION_SERVER",null));
                    user.srv = User.checkUIConfig("MOBILE_REGISTRATION_SERVER", null);
                    if(user.srv.contains("_sip._udp."))
                    {
                        user.srv = user.srv.replace("_sip._udp.", "");
                        User.useUDP = true;
                    }
                    if(user.srv.contains("_sip._tcp."))
                    {
                        user.srv = user.srv.replace("_sip._tcp.", "");
                        User.useUDP = false;
                    }
                }

            } catch (JSONException e) {
                // A response that is not a JSON array clears the configs so every check falls back
                // to its default; the other catches leave any earlier UIConfigs in place.
                UIConfigs = null;
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                Log.e(TAG,"No data read in GetUIConfigsTask");
            }
            catch (SocketTimeoutException e) {
                Log.e(TAG,"GetUIConfigsTask: SocketTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #13";
            }
            catch(ConnectTimeoutException e){
                Log.e(TAG,"GetUIConfigsTask: ConnectTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #14";
            }
            catch(Exception e)
            {
                e.printStackTrace();
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                Log.e(TAG,"General exception in GetUIConfigsTask");
            }

            return UIConfigs;
        }

    }

    /**
     * Rebuilds user.smsNumbers from the server's SMS numbers routed to this extension.
     */
    private static class GetSMSNumbers extends AsyncTask<Void, Void, Void>{
        MutableInteger response = new MutableInteger(-1);
        @Override
        protected Void doInBackground(Void... ignored) throws InvalidParameterException
        {
            String content = "object=smsnumber&action=read&domain=" + user.domain + "&dest=" + user.extension + "&format=json";

            JSONArray jArray;
            // The list is emptied first so repeated runs do not duplicate entries; on an error
            // part way through it keeps the entries read before the failure.
            user.smsNumbers.clear();

            try {
                String Response = SNAPApplication.getApiData(user.apiHostname, content, response);
                jArray = new JSONArray(Response);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jobj = (JSONObject) jArray.get(i);
                    // Each row must have number, application, domain, dest and carrier; a missing
                    // key throws and stops the loop at that row.
                    SMSNumber num = new SMSNumber(jobj.getString("number"),jobj.getString("application"),jobj.getString("domain"),jobj.getString("dest"),jobj.getString("carrier"));
                    user.smsNumbers.add(num);
                }

            }catch(Exception e)
            {
                e.printStackTrace();
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                Log.e(TAG,"General exception in GetUIConfigsTask");
            }
            return null;
        }
    }


    /**
     * Fills the profile from the subscriber record, then looks up this app's SIP device and
     * creates one when none exists; onPostExecute stores the registration details and runs account
     * setup on the main thread.
     */
    private class GetUserDevice extends AsyncTask<Void, Void, JSONObject>
    {
        AsyncTask<Void, Void, Void> mud;
        MutableInteger response = new MutableInteger(-1);

        @Override
        protected JSONObject doInBackground(Void... ignored) throws InvalidParameterException
        {
            if(encounteredIPE) return null;
            //First have to grab the user's details from the user info task
            try
            {
                // Waits for the subscriber record and copies name, status, email, time zone and
                // dial plan into user; any missing required key throws and fails the login as
                // Error #19.
                JSONObject userData = getUserInfoTask.get();

                if(encounteredIPE) {
                    SNAPApplication.trackBreadcrumb("getUserInfoTask finished. Starting getUserDeviceTask. encounteredIPE: " + encounteredIPE);
                    return null;
                }

                User.user.extension = userData.getString("user");

                User.user.domain = userData.getString("domain");

                //+ get the user's status
                User.user.statusMessage = userData.has("message")? userData.getString("message") : "";

                //Also grab the user's name and stick it in for their first and last names
                User.user.firstName = userData.getString("first_name");
                User.user.lastName  = userData.getString("last_name");

                if (userData.has("email")) {
                    User.user.emailAddress = userData.getString("email");
                }

                User.user.timeZoneOffset = userData.getString("time_zone");

                User.user.dialPlan = userData.getString("dial_plan");

                // Blocks until the UI config task, queued before this one, has finished, so
                // UIConfigs and any server override are in place before onPostExecute runs the
                // setup calls.
                getUIConfigsTask.get();

            }
            catch(Exception e)
            {
                Log.e(TAG,context.getString(R.string.user_username_password_exception));
                e.printStackTrace();
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = context.getString(R.string.user_username_password_exception)+" Error #19";
                return null;
            }

            String deviceIdentifier = "";
            // The device name gets a "t" suffix on screens of 7 inches or more and "m" otherwise,
            // keeping tablet and phone registrations apart.
            if(User.checkIsTablet()) deviceIdentifier = "t";
            else deviceIdentifier = "m";

            // Extension 101 on a phone in domain corp asks for device sip:101m@corp with only the
            // expires, aor, authentication_key and subscriber_name fields.
            String content = "object=device&action=read&domain=" + user.domain
                    + "&user=" + user.extension + "&device=sip:"+user.extension+deviceIdentifier+"@"+user.domain+"&format=json&fields=expires,aor,authentication_key,subscriber_name&noNDP=yes";

            JSONObject responseJSON = null;

            try
            {
                String Response = SNAPApplication.getApiData(user.apiHostname, content, response);
                JSONArray jArray = new JSONArray(Response);
                responseJSON = jArray.getJSONObject(0);

            }
            catch(JSONException e)
            {
                SNAPApplication.trackBreadcrumb("GetUserDeviceTask: JSONException. calling MakeUserDevice().execute. Status code: " + response);
                // A 200 whose body has no device record means the device does not exist yet, so it
                // is created; MakeUserDevice goes to the thread pool because this task holds the
                // serial executor, and a serially queued task would wait behind the get() below
                // forever.
                if(response.value==200)
                {
                    Log.e(TAG,"GetUserDeviceTask: JSONException. calling MakeUserDevice().execute");

                    mud = new MakeUserDevice().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    try {
                        mud.get();
                    } catch (Exception ex) {
                        SNAPApplication.trackBreadcrumb("Error encountered: " + ex.getClass().getName());
                        ex.printStackTrace();
                    }
                }
                else if (response.value==401)
                {
                    Log.e(TAG,"GetUserDeviceTask: JSONException. calling UpdateUserDevice().execute");
                }
                else //response error
                {
                    Log.e(TAG,"ROBIN big error in getting info");
                }
            } catch (SocketTimeoutException e) {
                Log.e(TAG,"GetUserDeviceTask: SocketTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #15";
            }
            catch(ConnectTimeoutException e){
                Log.e(TAG,"GetUserDeviceTask: SocketTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #16";
            }
            catch(Exception e)
            {
                e.printStackTrace();
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                Log.e(TAG,"General exception in GetUserDeviceTask");
            }


            return responseJSON;
        }

        @Override
        protected void onPostExecute(JSONObject data)
        {
            // Runs on the main thread; without a recorded failure it stores the device details and
            // then runs the account, push registration, codec and license-update setup.
            pd.setMessage(context.getString(R.string.login_pd_finishing));
            if(!encounteredIPE){
                if(data!=null) {
                    try
                    {
                        // The display name prefers sub_fullname, then subscriber_name, else "".
                        if(data.has("sub_fullname")){
                            User.user.displayName = data.getString("sub_fullname");
                        } else if (data.has("subscriber_name")){
                            User.user.displayName = data.getString("subscriber_name");
                        } else {
                            User.user.displayName = "";
                        }

                        // An aor of "sip:101m@corp" loses its scheme and splits at @, so the
                        // domain part is "corp"; the username comes from aor_user plus the same t
                        // or m suffix used in the lookup.
                        String aor = data.getString("aor").replace("sip:", "");
                        String[] parts = aor.split("@");

                        if(User.checkIsTablet()) User.user.aorUsername = data.getString("aor_user") + "t";
                        else User.user.aorUsername = data.getString("aor_user") + "m";

                        User.user.aorDomainName = parts[1];
                        User.user.authenticationKey = data.getString("authentication_key");

                        if (data.has("expires")) {
                            // A registration lifetime below 30 seconds, such as 20, raises the
                            // application's registration time error flag; 30 or more leaves it
                            // unchanged.
                            if (Integer.parseInt(data.getString("expires")) < Integer.parseInt("30")) {
                                SNAPApplication.REGISTRATION_TIME_ERROR = true;
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                        e.printStackTrace();
                    }
                }else if (response.value==200){
                    System.err.println("ROBIN about to get");
                    try {
                        mud.get(1000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                        e.printStackTrace();
                    }
                    System.err.println("ROBIN mud finished");
                }

                SNAPApplication.trackBreadcrumb("Starting SNAPApplication.app.configureUser(). encounteredIPE: " + encounteredIPE);

                SNAPApplication.setupAccount();
                MyFirebaseInstanceIDService.sendRegistrationToServer(loginActivity.getBaseContext());
                SNAPApplication.configureCodecList();
                SNAPApplication.updateMLP(context);

                SNAPApplication.trackBreadcrumb("Finished SNAPApplication.app.configureUser(). encounteredIPE: " + encounteredIPE);
            }
        }
    }

    /**
     * Creates the SIP device for this user with a fresh random key and fills the registration
     * fields in user from local data, since no device record came back from the server.
     */
    public static class MakeUserDevice extends AsyncTask<Void, Void, Void>
    {
        MutableInteger response = new MutableInteger(-1);

        @Override
        protected Void doInBackground(Void... param) throws InvalidParameterException
        {
            // Ten characters drawn with SecureRandom from the 62 letters and digits give 62^10,
            // about 8.4e17, possible keys.
            SecureRandom random = new SecureRandom();
            StringBuilder randomString = new StringBuilder(10);
            for(int i=0;i<10;i++){
                randomString.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(62)));
            }
            String auth = randomString.toString();

            String deviceIdentifier = "";
            if(User.checkIsTablet()) deviceIdentifier = "t";
            else deviceIdentifier = "m";

            String data = "object=device&action=create&format=json&" + "authentication_key=" + auth + "&domain=" + user.domain	+ "&user=" + user.extension + "&expires=30&device=sip:"+user.extension+deviceIdentifier+"@"+user.domain;

            // These fields are set before the create request, so they hold the new key and names
            // even when the request fails.
            user.displayName = user.firstName+" "+user.lastName;
            if(User.checkIsTablet()) {
                user.aorUsername = user.extension+ "t";
            } else {
                user.aorUsername = user.extension+ "m";
            }
            user.aorDomainName = user.domain;
            user.authenticationKey = auth;
            try
            {
                SNAPApplication.getApiData(user.apiHostname, data, response);
            }
            catch (SocketTimeoutException e) {
                Log.e(TAG,"MakeUserDevice: SocketTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #17";
            }
            catch(ConnectTimeoutException e){
                Log.e(TAG,"MakeUserDevice: ConnectTimeoutException");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                encounteredIPE = true;
                savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout)+"\n\nError #18";
            }
            catch(Exception e)
            {
                e.printStackTrace();
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                Log.e(TAG,"General exception in MakeUserDevice");
            }

            return null;
        }
    }

    public static String getDialplan(){ return user.dialPlan; }

    /**
     * A model that already starts with the manufacturer is used alone, so manufacturer "Acme" and
     * model "Acme X1" give "Acme X1", while model "X1" gives "Acme X1" too; the check is
     * case-sensitive.
     */
    public static String getDevice()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /** Form-encodes a request value in UTF-8; null stays null. */
    public static String encodeParam(String value) {
        // Null is returned unchanged instead of being encoded.
        if (value == null) return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback to the raw
            // value is not reached in practice.
            return value;
        }
    }
    /**
     * Upper-cases only the first character, so "acme" gives "Acme", an already capitalised string
     * is returned as is, and null or empty gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
    /**
     * Takes the text between the first space and the first dot as the major version: "x 41.2"
     * gives 41, which is in 37 to 999 and so true; an empty version counts as supported, and text
     * without a dot or a number there gives false.
     */
    public boolean apiSupportsPSU(){
        if("".equals(apiVersion)){
            return true;
        }
        try {
            String restOfApiVersion = apiVersion.substring(apiVersion.indexOf(' ')+1,apiVersion.indexOf('.'));
            Log.d(TAG, "apiSupportsPSU version:" + restOfApiVersion);
            int majorAPIVersion = Integer.parseInt(restOfApiVersion);
            return majorAPIVersion>36 && majorAPIVersion<=999;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Chat stays enabled unless the named config exists with a value other than yes, true or 1.
     */
    public static boolean chatEnabled(){
        return User.checkBoolUIConfig("MOBILE_IOS_CHAT_ENABLED",true);
    }

    /**
     * Parses the same way as apiSupportsPSU, giving 0 for an empty version but throwing on text it
     * cannot parse instead of returning a fallback.
     */
    public int getMajorApiVersion(){
        if("".equals(apiVersion)){
            return 0;
        }
        return Integer.parseInt(apiVersion.substring(apiVersion.indexOf(' ')+1,apiVersion.indexOf('.')));
    }

    /**
     * Computes the diagonal in inches from pixels and dpi: a 1080x1920 screen at 420 dpi is about
     * 2.57 by 4.57 inches, a diagonal of about 5.2, so not a tablet; 7.0 or more counts as a
     * tablet.
     */
    public static boolean checkIsTablet() {
        Display display = loginActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        if(screenInches >= 7.0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The first row whose config_name matches decides: yes or true in any case, or exactly 1,
     * gives true and any other value gives false; the default applies only when configs are not
     * loaded or no row matches.
     */
    public static boolean checkBoolUIConfig(String name,boolean defaultValue) {
        if (UIConfigs == null){
            return defaultValue;
        }

        boolean result = false;

        for(int i = 0; i < UIConfigs.length(); i++){
            try{
                JSONObject tmpJSO = (JSONObject) (UIConfigs.get(i));
                if(tmpJSO.getString("config_name").contentEquals(name)){
                    String resultString = tmpJSO.getString("config_value");
                    if(resultString.toLowerCase(Locale.getDefault()).contentEquals("yes") ||
                            resultString.toLowerCase(Locale.getDefault()).contentEquals("true") ||
                            resultString.contentEquals("1"))
                    {
                        result = true;
                    }
                    return result;
                }
            } catch (JSONException e) {
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
            }
        }

        return defaultValue;
    }

    /**
     * Returns the first matching row's config_value as text, or the default when configs are not
     * loaded or no row matches; a row that fails to parse is skipped.
     */
    public static String checkUIConfig(String name,String defaultValue) {
        if (UIConfigs == null){
            return defaultValue;
        }

        for(int i = 0; i < UIConfigs.length(); i++){
            try{
                JSONObject tmpJSO = (JSONObject) (UIConfigs.get(i));
                if(tmpJSO.getString("config_name").contentEquals(name)){
                    // PORTAL_LEGACY_WINDOW_BEHAVIOR is limited to force_reset, warn or silent, and
                    // any other value, such as "Warn" with a capital letter, comes back as
                    // force_reset.
                    if("PORTAL_LEGACY_WINDOW_BEHAVIOR".equals(name)) {
                        ArrayList<String> validPSUOptions = new ArrayList<String>(3);
                        validPSUOptions.add("force_reset");
                        validPSUOptions.add("warn");
                        validPSUOptions.add("silent");

                        String newMonitorBehavior = UIConfigs.getJSONObject(i).getString("config_value");
                        if (validPSUOptions.contains(newMonitorBehavior)) {
                            return newMonitorBehavior;
                        } else {
                            return "force_reset";
                        }
                    }
                    return UIConfigs.getJSONObject(i).getString("config_value");
                }
            } catch (JSONException e) {
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
            }
        }

        return defaultValue;
    }

    public static boolean refreshToken(){

        return false;
    }

    /**
     * Prepares password recovery without a full login: runs the license task, waits for it, sets
     * the client credentials, API hosts and API version, and returns true only if every step
     * completed.
     */
    public boolean setupPasswordReset(String username,String password, String serverName, Context context){
        User.user.username = username;
        User.user.password = password;
        User.user.serverName = serverName;
        // GetLicenseTask reads context for preferences and onPostExecute, so it must be set on
        // this instance before the task starts.
        this.context = context;
        boolean success = false;

        JSONObject data;

        try {
            getLicenseTask = new GetLicenseTask().execute();
            AsyncTask<Void, Void, JSONObject> temp = getLicenseTask;
            data = temp.get();

            data = data.getJSONObject("server");

            User.user.clientSecret = data.getString("client_secret");
            User.user.clientId = data.getString("client_id");

            SNAPApplication.hostname = "https://" + data.getString("ns_api_hostname").replaceAll(" ","");
            User.user.unformattedDomain = data.getString("ns_api_hostname");
            User.user.apiHostname = "https://" + data.getString("ns_api_hostname").replaceAll(" ","") + "/ns-api/";


            JSONObject jsonVersionData = SNAPApplication.getApiJSONObjectData("version","version","");
            if(jsonVersionData.has("apiversion")){
                user.apiVersion = jsonVersionData.getString("apiversion");
            }

            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;

    }

    /**
     * Exchanges a recovery code for tokens with an authorization_code grant; returns true only on
     * status 200 with access_token, refresh_token and domain all present, storing them in user.
     */
    public boolean passwordRecoveryViaAuthCode(String authCode){
        MutableInteger response = new MutableInteger(-1);
        JSONObject responseJSON = null;
        String sendData = "client_id="+User.user.clientId+"&client_secret="+User.user.clientSecret+"&grant_type=authorization_code&username="+encodeParam(user.username)+"&code=" + authCode;

        try {
            String Response = SNAPApplication.getApiData(User.user.apiHostname+"oauth2/token/", sendData, response);
            responseJSON = new JSONObject(Response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response.value == 200){
            try{
                user.accessToken = responseJSON.getString("access_token");
                user.refreshToken = responseJSON.getString("refresh_token");
                user.domain = responseJSON.getString("domain");
                return true;
            } catch (Exception e) {
                if (!encounteredIPE) {
                    SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                    encounteredIPE = true;
                    savedIPEmessage = "Unable to retrieve Access Token\n\nError #10";
                }
            }

            return false;
        }else {
            return false;
        }
    }

    /**
     * Registers this device and app with the license endpoint and returns the parsed JSON
     * response, or null on any failure or non-200 status; GetAccessTokenTask and
     * setupPasswordReset read its server object.
     */
    private class GetLicenseTask extends AsyncTask<Void, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(Void... ignored)
        {
            String deviceName = "";
            try {
                // The Bluetooth adapter name is used as the device name; a missing adapter or a
                // failing call leaves it as "".
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                deviceName = mBluetoothAdapter.getName();
            } catch (Exception e) {
                Log.e(TAG, "Error retrieving device's name through BluetoothAdapter.");
                SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                e.printStackTrace();
                deviceName = "";
            }
            user.deviceName = deviceName;
            JSONObject jso = null;
            HttpURLConnection connection = null;

            try
            {
                URL mlpURL = new URL("https://mlp.provider.example/mlp/devices/create");

                connection = (HttpURLConnection) mlpURL.openConnection();
                connection.setRequestProperty("Authorization", "Bearer "+getAccessToken());
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // The read timeout is 15 seconds and the connect timeout 20 seconds, so a dead
                // server fails this step instead of hanging the login.
                connection.setReadTimeout(15000);
                connection.setConnectTimeout(20000);

                String data = "phone_type=android"
                        + "&hw_id=" + encodeParam(user.hw_id)
                        + "&uid=" + encodeParam(user.username)
                        + "&server=" + encodeParam(user.serverName)
                        + "&phone_model=" + encodeParam(getDevice())
                        + "&phone_os=" + encodeParam(android.os.Build.VERSION.RELEASE)
                        + "&app_version=" + encodeParam(user.versionName)
                        + "&app_name=ExampleMobility"
                        + "&deviceName=" + encodeParam(deviceName)
                        + "&app_code=" + Integer.toString(user.versionCode);

                // Copies the hardware id, version name and device description into the default
                // shared preferences before the request is sent.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("acra_hwid", user.hw_id);
                editor.putString("acra_vs", user.versionName);
                editor.putString("acra_dn",getDevice());
                editor.apply();

                OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
                byte[] postData = data.getBytes("UTF-8");
                // The form body is written as UTF-8 bytes and the stream closed before the
                // response is read.
                OutputStream out = connection.getOutputStream();
                out.write( postData );
                out.close();

                connection.connect();
                StringBuilder responseString = new StringBuilder();
                // Only a 200 response is read and parsed; any other status is printed and the task
                // returns null.
                if ( connection.getResponseCode() == 200  )
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null)
                        {
                            responseString.append(line + '\n');
                        }
                    } finally {
                        reader.close();
                    }
                    jso = new JSONObject(responseString.toString());
                    System.out.println("" + responseString.toString());
                }
                else
                {
                    System.out.println(connection.getResponseMessage());
                }
            }//end try
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The connection is released in every case, including after an exception.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return jso;
        }

        @Override
        protected void onPostExecute(JSONObject arg0)
        {
            // pd is only created by the login constructor, so on other paths such as
            // setupPasswordReset it may be null; the try keeps that from ending the task with an
            // error.
            try{
                pd.setMessage(context.getString(R.string.login_pd_access_token));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
