/*
 * Provides static helpers for the app: authenticated HTTPS POST calls to the server's `/ns-api/`
 * path, each carrying the bearer token from User, that retry once after a 401 by calling
 * refreshAccessToken and then updateAccessToken to store the new tokens. It also builds the SIP
 * Account from User fields and saves it to the database, uploads greeting audio as a multipart
 * form, and decides whether a call may be placed, prompting for Wi-Fi or mobile data when there is
 * no connectivity. It keeps a bounded breadcrumb trail for crash reports, picks a light or dark
 * theme from the primary color's luminance, and posts notifications. The static `hostname` must be
 * set before any `/ns-api/` call, and `loggingIn` controls whether a failed token refresh sends
 * the user back to the login screen.
 */
package com.lanralin.snapmobileandroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.events.ui.AccountReconfigureUIEvent;
import com.lanralin.instavoip.android.softphone.objects.DTMFMode;
import com.lanralin.instavoip.android.softphone.objects.TransportType;
import com.lanralin.instavoip.android.softphone.service.ConnectionMonitor;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.IVUtils;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.fragments.tabs.details.NewChatFragment;
import com.lanralin.snapmobileandroid.objects.Greeting;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;
import com.lanralin.snapmobileandroid.utilities.helpers.WavFormatHelper;
import com.minovex.instavoip.info.SipAccountConfig;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.acra.ACRA;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A holder of static state and helpers, reached through the class itself rather than through an
 * instance.
 */
public class SNAPApplication {

    private static final String TAG = "SNAPApplication";
    public static final String SIP_EXPIRE_TIME = "30";
    /**
     * Base prepended to "/ns-api/" by both getApiData object/action overloads,
     * getApiJSONObjectData and multipost. It must be an https URL, because each opened connection
     * is cast to HttpsURLConnection.
     */
    public static String hostname;
    public static final int mNotificationId = 5201;
    public static final String OAuth2URLPath = "/ns-api/";
    public static final String OAuth2TokenURLPath = "oauth2/token/";
    /**
     * Starts true. refreshAccessToken only launches LoginActivity after a failed refresh when this
     * is false and no call lines are in use.
     */
    public static boolean loggingIn = true;
    public static boolean ACCOUNT_ERROR = false;
    public static boolean voicemailSpeakerphone = false;
    public static int DefaultGreetingIndex = 0;
    public static boolean REGISTRATION_TIME_ERROR = false;
    /**
     * Replaced with a fresh Account on every setupAccount call. That Account is the one inserted
     * into the database.
     */
    private static Account accountSettings;

    public static String countryCode = "";

    public static SNAPApplication app;

    public SipAccountConfig accountConfig;

    private LinkedList<SipAccountConfig> accountConfigs;

    static {
        // Runs once, when the class is first initialized, so touching any member loads both native
        // libraries. If either cannot be loaded, class initialization fails.
        System.loadLibrary("FusionUtils");
        System.loadLibrary("InstaVoIP");
    }

    /**
     * Uses 30-second connect and read timeouts and allows one retry after a 401.
     */
    public static String getApiData(String strURL, String args, MutableInteger responseCode) throws IOException {
        return getApiData(strURL, args, responseCode, 30000, 30000, true);
    }

    /**
     * Posts to a full URL with `args` as the query string and returns the raw body. The HTTP
     * status is written into `responseCode`, so callers read the outcome there rather than from
     * the return value. A 401 with `tryTwice` set triggers one token refresh and one repeat with
     * `tryTwice` false, so at most two requests are sent.
     */
    public static String getApiData(String strURL, String args, MutableInteger responseCode, int connectionTimeout, int readTimeout, boolean tryTwice) throws IOException {

        final String DEB_TAG = "getApiData";

        Log.d(TAG, DEB_TAG + ": URL: " + strURL);

        URL url = new URL(strURL + "?" + args.replace(" ", "%20"));
        HttpsURLConnection httpURLConnection = (HttpsURLConnection) url.openConnection();

        // Init with null managers uses the platform's default key and trust managers. If this
        // block throws, the exception is only printed and the connection keeps its default socket
        // factory.
        try {

            SSLContext sc;

            sc = SSLContext.getInstance("TLS");

            sc.init(null, null, new SecureRandom());

            httpURLConnection.setSSLSocketFactory(sc.getSocketFactory());
        }catch (Exception e) {
            e.printStackTrace();
        }

        // The token is read at call time, so the repeat after updateAccessToken sends the new one.
        httpURLConnection.setRequestProperty("Authorization", "Bearer " + User.getAccessToken());
        httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
        httpURLConnection.setRequestProperty("Accept", "*/*");
        httpURLConnection.setReadTimeout(readTimeout);
        httpURLConnection.setConnectTimeout(connectionTimeout);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.connect();

        // This blocks until the server answers. A connection failure surfaces as an IOException
        // thrown to the caller before any body is read.
        responseCode.value = httpURLConnection.getResponseCode();

        InputStream inputStream;
        // Only 200 selects the normal stream. Every other code, 202 included, reads the error
        // stream.
        if (responseCode.value == HttpsURLConnection.HTTP_OK) {
            inputStream = httpURLConnection.getInputStream();
        } else {
            inputStream = httpURLConnection.getErrorStream();
        }

        String json = new String();
        // If the error stream is null, building the reader fails with a non-IO exception. That
        // exception is only printed, so an empty string is returned with the real status code.
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Lines are joined with no separators. This is harmless for JSON but drops line breaks
            // from any other body.
            while ((line = bufferedReader.readLine()) != null) {
                json = json + line;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // IO failures reach the caller after the finally block closes the stream and
            // disconnects. Other exceptions are swallowed.
            if (ex instanceof IOException) throw (IOException) ex;
        } finally {
            if (inputStream != null) inputStream.close();
            httpURLConnection.disconnect();
        }

        /**
         * On this particular call we need to try again if
         * 401 was returned.
         */
        if(responseCode.value == 401 && tryTwice) {

            // If we should try again, lets try to update the access token
            JSONObject tokens = SNAPApplication.refreshAccessToken();

            // A failed refresh returns null, and updateAccessToken then returns false, so the
            // first 401 body is returned. On a repeat, the same `responseCode` object receives the
            // second attempt's status.
            if(SNAPApplication.updateAccessToken(tokens)) {

                // The access token was updated, so try this network call again.
                return getApiData(strURL, args, responseCode, connectionTimeout, readTimeout, false);
            }
        }

        return json;
    }

    /**
     * Allows one retry after a 401.
     */
    public static JSONArray getApiData(String strAPIObject, String strAPIAction, String args) {
        return getApiData(strAPIObject, strAPIAction, args, true);
    }

    /**
     * Calls the API by object and action and parses the body as a JSON array. It returns null on
     * any exception, on an empty body, or when the body is not an array.
     */
    public static JSONArray getApiData(String strAPIObject, String strAPIAction, String args, boolean tryTwice) {

        final String DEB_TAG = "getApiData";

        String apiURLPath = "/ns-api/";

        String strURL = hostname + apiURLPath;

        strURL += "?format=json" + "&object=" + strAPIObject + "&action=" + strAPIAction + "&" + args;

        Log.d(TAG, DEB_TAG + ": " + strURL);

        JSONArray entries = null;
        int responseCode = -1;
        HttpsURLConnection httpURLConnection = null;
        try {
            URL url = new URL(strURL);

            httpURLConnection = (HttpsURLConnection) url.openConnection();

            SSLContext sc;

            sc = SSLContext.getInstance("TLS");

            sc.init(null, null, new SecureRandom());

            httpURLConnection.setSSLSocketFactory(sc.getSocketFactory());

            httpURLConnection.setRequestProperty("Authorization", "Bearer " + User.getAccessToken());
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            httpURLConnection.setRequestProperty("Accept", "*/*");
            // These timeouts (5 s read, 20 s connect) are shorter for reads than the 30/30
            // defaults of the URL-based overload.
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.connect();

            responseCode = httpURLConnection.getResponseCode();

            InputStream inputStream;

            // Unlike the URL-based overload, both 200 and 202 count as success.
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_ACCEPTED) {

                inputStream = httpURLConnection.getInputStream();

            } else {

                inputStream = httpURLConnection.getErrorStream();
                //TODO: Parse Error Message

            }

            String responseMessage = new String();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line = new String();

            while ((line = bufferedReader.readLine()) != null) {

                responseMessage = responseMessage + line;

            }

            bufferedReader.close();

            // A non-empty body that is not a JSON array makes the constructor throw. The catch
            // below then leaves `entries` null.
            if (!"".equals(responseMessage))
                entries = new JSONArray(responseMessage);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnect runs on both success and failure, so the retry below always opens a new
            // connection.
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }

        /**
         * On this particular call we need to try again if
         * 401 was returned.
         */
        if(responseCode == 401 && tryTwice) {

            // If we should try again, lets try to update the access token
            JSONObject tokens = SNAPApplication.refreshAccessToken();

            // `responseCode` stays -1 when the exception came before the status was read, so only
            // a real 401 leads here.
            if(SNAPApplication.updateAccessToken(tokens)) {

                // The access token was updated, so try this network call again.
                return getApiData(strAPIObject, strAPIAction, args, false);
            }
        }

        return entries;
    }

    /**
     * Allows one retry after a 401.
     */
    public static JSONObject getApiJSONObjectData (String strAPIObject, String strAPIAction, String args) {
        return getApiJSONObjectData( strAPIObject,strAPIAction, args, true);
    }

    /**
     * Same request as the JSONArray overload, but the body is parsed as a single JSON object, and
     * null is returned on any failure.
     */
    public static JSONObject getApiJSONObjectData (String strAPIObject, String strAPIAction, String args, boolean tryTwice) {

        String apiURLPath = "/ns-api/";

        String strURL = hostname + apiURLPath;
        strURL += "?format=json" + "&object=" + strAPIObject + "&action=" + strAPIAction + "&" + args;
        Log.d(TAG, strURL);

        JSONObject entries = null;
        int responseCode = -1;

        HttpsURLConnection httpURLConnection = null;
        try {
            URL url = new URL(strURL);
            httpURLConnection = (HttpsURLConnection) url.openConnection();

            SSLContext sc;

            sc = SSLContext.getInstance("TLS");

            sc.init(null, null, new SecureRandom());

            httpURLConnection.setSSLSocketFactory(sc.getSocketFactory());

            httpURLConnection.setRequestProperty("Authorization", "Bearer " + User.getAccessToken());
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setConnectTimeout(20000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.connect();

            responseCode = httpURLConnection.getResponseCode();

            InputStream inputStream;

            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_ACCEPTED) {

                inputStream = httpURLConnection.getInputStream();

            } else {

                inputStream = httpURLConnection.getErrorStream();

            }

            String responseMessage = new String();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line = new String();

            while ((line = bufferedReader.readLine()) != null) {

                responseMessage = responseMessage + line;

            }

            bufferedReader.close();

            // An empty body is not skipped here. The constructor throws on it, so an empty
            // response also yields null.
            entries = new JSONObject(responseMessage);

        } catch (Exception e) {

            e.printStackTrace();

        } finally {
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }

        /**
         * On this particular call we need to try again if
         * 401 was returned.
         */
        if(responseCode == 401 && tryTwice) {

            // If we should try again, lets try to update the access token
            JSONObject tokens = SNAPApplication.refreshAccessToken();

            if(SNAPApplication.updateAccessToken(tokens)) {

                // The access token was updated, so try this network call again.
                return getApiJSONObjectData(strAPIObject, strAPIAction, args, false);
            }
        }

        return entries;
    }

    /**
     * Returns true when a color is light enough that black content should be drawn on it. Darkness
     * is one minus a weighted luminance in the 0..1 range. White gives 0, so the result is true.
     * Pure red gives 1 - 0.299 = 0.701, so the result is false. Gray 128 gives 1 - 128/255 ≈
     * 0.498, so the result is true.
     */
    public static boolean UseBlackWithColor(int color)
    {
        int R = Color.red(color);
        int B = Color.blue(color);
        int G = Color.green(color);
        double darkness = 1- (0.299*R + 0.587*G + 0.114*B)/255;

        if(darkness<0.5)
        {
            return true;
        }

        return false;
    }

    /**
     * Exchanges the stored refresh token for new tokens and returns the parsed response, or null
     * on any failure. It does not store the tokens itself; callers pass the result to
     * updateAccessToken. Client id, secret and refresh token come from the private preferences
     * file that updateAccessToken writes.
     */
    public static JSONObject refreshAccessToken() {

        trackBreadcrumb("RefreshAccessToken: Getting a new AccessToken");

        SharedPreferences sharedPreferences = AndroidSoftphone.androidSoftphone.getSharedPreferences
                (AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_file_key),
                        Context.MODE_PRIVATE);

        String clientID = sharedPreferences.getString(AndroidSoftphone.androidSoftphone.getString
                (R.string.user_preferences_client_id), "");

        String clientSecret =
                sharedPreferences.getString(AndroidSoftphone.androidSoftphone.getString
                        (R.string.user_preferences_client_secret), "");

        String refreshToken = sharedPreferences.getString(AndroidSoftphone.androidSoftphone
                .getString(R.string.user_preferences_refresh_token) , "");

        String apiHostName = User.user.getApiHostName();
        // An empty or null host on User falls back to the value saved in preferences.
        if(apiHostName == null || apiHostName.equals("")) {
            apiHostName = sharedPreferences.getString(AndroidSoftphone.androidSoftphone
                    .getString(R.string.user_preferences_api_hostname) , "");
        }
        String tokenURLPath = apiHostName + "oauth2/token/";

        trackBreadcrumb("refreshAccessToken, apiHostName: " + User.user.getApiHostName() + " aorDomainName: " + User.user.getAorDomainName() + " domain: " + User.getDomain());

        // The values go out unencoded apart from spaces, so reserved characters in the secret or
        // token would change the query.
        String args = "grant_type=refresh_token" +
                "&client_id=" + clientID +
                "&client_secret=" + clientSecret +
                "&refresh_token=" + refreshToken;

        MutableInteger serverReponse = new MutableInteger(-1);
        JSONObject jsonObject = null;
        try {
            // Retry is disabled so that a 401 from the token endpoint cannot call back into
            // refreshAccessToken.
            String json = getApiData(tokenURLPath, args, serverReponse, 30000, 30000, false);
            // getApiData returns error bodies as well, so success is judged by the content, not
            // the status. An empty body makes this constructor throw, which leads to the failure
            // path.
            jsonObject = new JSONObject(json);

            // When the portal config demands a legacy reset, the returned tokens are still stored
            // on User, but the method fails. The tokens stay in memory while the caller gets null.
            if (jsonObject != null && jsonObject.has("legacy") && jsonObject.getBoolean("legacy")) {
                String mode = User.checkUIConfig("PORTAL_LEGACY_WINDOW_BEHAVIOR", null);
                if ("force_reset".equals(mode) || "reject_and_email".equals(mode)) {
                    User.setSecurityLegacyMode(true);
                    String accessToken = jsonObject.getString("access_token");
                    String refreshTok = jsonObject.getString("refresh_token");
                    User.setAccessToken(accessToken);
                    User.setRefreshToken(refreshTok);

                    throw new Exception("legacyLoginError");
                }
            }
            // A response without "scope" counts as a failed login, even if it contains tokens. The
            // "recover" flag, when present, records whether a recovery email was sent.
            if(jsonObject == null || !jsonObject.has("scope") || jsonObject.get("scope") == null) {
                User.setSecurityNullScope(true);
                if(jsonObject != null && jsonObject.has("recover")) {

                    User.setSecurityEmailSent(jsonObject.getBoolean("recover"));
                }
                throw new Exception("legacyLoginError");
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to get new access token!");
            trackBreadcrumb("refreshAccessToken failed. response: " + serverReponse);
            // Nulling the result makes the caller's updateAccessToken return false, so no retry is
            // attempted.
            jsonObject = null;

            // Redirecting to login is deferred while any line is in use or a login is in progress.
            // In those cases the failure is only logged.
            if (IVService.getInstavoipMgr().linesInUseCount() == 0 && !loggingIn) {
                Intent loginIntent = new Intent(AndroidSoftphone.getAndriodSoftphoneContext(), LoginActivity.class);
                // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
                // drops the existing back stack, so Back cannot return to the signed-out screens.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AndroidSoftphone.getAndriodSoftphoneContext().startActivity(loginIntent);
            }
            else {
                Log.e(TAG, "Active call detected! Not kicking to Login yet...");
            }
        }

        return jsonObject;
    }

    /**
     * Stores new tokens in User and in the preferences file read by refreshAccessToken, and
     * returns whether that succeeded. Null tokens or a missing key end in a caught exception and a
     * false result.
     */
    public static boolean updateAccessToken(JSONObject tokens)
    {
        boolean success = false;
        try {

            String access_token = tokens.getString("access_token");
            // Both keys are read before anything is stored, so a response missing either key
            // leaves the old tokens untouched.
            String refresh_token = tokens.getString("refresh_token");
            User.setAccessToken(access_token);
            User.setRefreshToken(refresh_token);
            SharedPreferences.Editor editor = AndroidSoftphone.androidSoftphone.getApplicationContext().getSharedPreferences(
                    AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit();
            editor.putString(AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_access_token), access_token);
            editor.putString(AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_refresh_token), refresh_token);
            // apply() writes asynchronously. The in-memory values on User are already current for
            // the retry that follows.
            editor.apply();

            success = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Builds the SIP account from the logged-in User and replaces whatever accounts were stored.
     * It then notifies the UI through the event bus. User.user and its `srv` field must be
     * populated first.
     */
    public static void setupAccount() {
        Log.w(TAG, "SMA782 entered SNAPApplication setupAccount()");
        accountSettings = new Account();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);

        accountSettings.setAccountLabel(User.getUsername());

        accountSettings.setDisplayName(User.user.getDisplayName());

        accountSettings.setUserName(User.user.getAorUsername());

        accountSettings.setDomainName(User.user.getAorDomainName());

        accountSettings.setRegistrationRegistrarCaching(false);
        accountSettings.setLocalPort("0");
        // This registration lifetime is unrelated to SIP_EXPIRE_TIME, which this method does not
        // use.
        accountSettings.setRegistrationLifetime("360000");
        accountSettings.setAccountEnabled(true);

        accountSettings.setDtmfMode(DTMFMode.DTMF_MODE_OUT);

        // Removes SRV service prefixes from the proxy host. For example,
        // "_sip._udp.pbx.example.net:5070" becomes "pbx.example.net:5070". The change is written
        // back to User.
        if(User.user.srv.contains("_sip._udp.")) User.user.srv = User.user.srv.replace("_sip._udp.", "");
        if(User.user.srv.contains("_sip._tcp.")) User.user.srv = User.user.srv.replace("_sip._tcp.", "");

        try {
            accountSettings.setProxyPort(User.user.srvPort);
        } catch(Exception e) {
            e.printStackTrace();
            // Falls back to the standard SIP port when the stored port cannot be applied.
            accountSettings.setProxyPort("5060");
        }
        Log.w(TAG, "SMA782 Proxy server: " + accountSettings.getProxyServer());
        Log.w(TAG, "SMA782 Proxy port: " + accountSettings.getProxyPort());

        // Any ":port" suffix is dropped, so "pbx.example.net:5070" becomes "pbx.example.net". The
        // port comes only from srvPort.
        if(User.user.srv.contains(":")) User.user.srv = User.user.srv.substring(0, (User.user.srv.indexOf(":")));

        accountSettings.setProxyServer(User.user.srv);

        accountSettings.setAuthUserName(User.user.getUsername());
        accountSettings.setAuthPassword(User.user.getAuthenticationKey());

        accountSettings.setUseMobileData(pref.getBoolean("use_mobile_data", true));

        // Any transport other than UDP becomes TCP.
        if (User.user.useUDP) {
            accountSettings.setTransportType(TransportType.UDP);
        } else {
            accountSettings.setTransportType(TransportType.TCP);
        }

        // Remove existing account so DB is ready to save
        deleteAccounts();

        // Save this account to database
        try
        {
            DatabaseManager dbm = DatabaseManager.getInstance();
            // A failed insert is only logged. The reconfigure event below is posted either way.
            dbm.insertItem(Account.class, accountSettings);
        }
        catch (SQLException e)
        {
            Log.e(TAG, "Failure in saveAccount()", e);
            AppLog.e(TAG, "Failure in saveAccount()", e);
        }

        EventBus.getDefault().post(new AccountReconfigureUIEvent());
    }

    /**
     * Clears every stored account along with the contact adapter. The native engine's in-memory
     * list is cleared only when the engine already exists.
     */
    public static void deleteAccounts() {
        NewChatFragment.eraseContactAdapter();
        DatabaseManager.getInstance().deleteAll(Account.class);
        if (InstavoipManager.getInstaVoIP() != null) {
            IVUtils.getAccountList(InstavoipManager.getInstaVoIP()).voip.accounts.clear();
        }
    }

    /**
     * Posts a prebuilt entity to hostname + "/ns-api/" and returns the body only on 200; otherwise
     * it returns null. The first argument is used only in the error log.
     */
    private static String multipost(String strImageFileName, HttpEntity httpEntity) {
        HttpsURLConnection httpURLConnection = null;
        try {
            String apiURLPath = "/ns-api/";

            String strURL = hostname + apiURLPath;

            URL url = new URL(strURL);
            httpURLConnection = (HttpsURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Authorization", "Bearer " + User.getAccessToken());
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            httpURLConnection.setRequestProperty("Accept","*/*");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            // Length and content type come from the entity, so the multipart boundary header
            // matches the written body.
            httpURLConnection.addRequestProperty("Content-length", httpEntity.getContentLength()+"");
            httpURLConnection.addRequestProperty(httpEntity.getContentType().getName(), httpEntity.getContentType().getValue());

            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setConnectTimeout(20000);

            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            httpURLConnection.setRequestMethod("POST");
            OutputStream os = httpURLConnection.getOutputStream();
            // Getting the output stream opens the connection, so the connect() call below finds it
            // already open and has no further effect.
            httpEntity.writeTo(httpURLConnection.getOutputStream());
            os.close();

            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                return readStream(httpURLConnection.getInputStream());
            }
        }
        catch (Exception ex) {

            // All failures collapse into the null return, with only this log line recording the
            // cause.
            Log.e(TAG, "multipart post error " + ex + "(" + strImageFileName + ")");
        }
        finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        return null;
    }

    // Convert InputStream to String.
    private static String readStream(InputStream inputStream) {
        StringBuilder sb         = new StringBuilder();
        String        line       = null;
        BufferedReader reader     = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Registers this device with a separate licensing service on a background thread, so the
     * caller never waits. The response status is only logged. The context serves only to look up
     * the form encoding.
     */
    public static void updateMLP(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "called updateMLP!");
                HttpParams params = new BasicHttpParams();
                // The connect timeout is 5 s and the socket read timeout is 15 s.
                HttpConnectionParams.setConnectionTimeout(params, 5000);
                HttpConnectionParams.setSoTimeout(params, 15000);
                HttpClient httpClient = new DefaultHttpClient(params);
                HttpPost httpPost = new HttpPost("https://mlp.example/mlp/devices/create");
                httpPost.addHeader("Authorization", "Bearer " + User.getAccessToken());

                try {
                    BluetoothAdapter.getDefaultAdapter().getName();
                } catch (Exception e) {
                    Log.e(TAG, "Error retrieving device's name through BluetoothAdapter.");
                    SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
                    e.printStackTrace();
                }

                // The capacity is only a hint; the list grows to the eight fields added. The
                // version is sent under two key spellings.
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("phone_type", "android"));
                nameValuePairs.add(new BasicNameValuePair("hw_id", User.getHardwareID()));
                nameValuePairs.add(new BasicNameValuePair("uid", User.getUsername()));
                nameValuePairs.add(new BasicNameValuePair("domain", User.getDomain()));
                nameValuePairs.add(new BasicNameValuePair("loggedIn", "yes"));
                nameValuePairs.add(new BasicNameValuePair("registered", "yes"));
                nameValuePairs.add(new BasicNameValuePair("app_version", User.getVersionName()));
                nameValuePairs.add(new BasicNameValuePair("appVersion", User.getVersionName()));

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, context.getString(R.string.desired_encoding)));
                    HttpResponse response = httpClient.execute(httpPost);
                    Log.i(TAG, "LicenceTask response: " + response.getStatusLine());
                } catch (Exception e) {
                    Log.e(TAG, "General exception in GetLicenseTask");
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void configureCodecList() {

    }

    /**
     * Uploads or updates a voicemail greeting as a multipart form built from the recorded WAV
     * file. Returns true only when the server answered 200.
     */
    public static boolean saveGreetingToServer(String script, String action, String index, boolean includeFile, Context context) {

        WavFormatHelper wavFormatHelper = new WavFormatHelper(context);
        File fileUpload = new File(wavFormatHelper.getFilename());


        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();


        multipartEntityBuilder.addTextBody("object", "audio");
        multipartEntityBuilder.addTextBody("action", action);

        multipartEntityBuilder.addTextBody("owner_domain", User.getDomain());
        multipartEntityBuilder.addTextBody("owner", User.getExtension());

        multipartEntityBuilder.addTextBody("type", "greeting");
        multipartEntityBuilder.addTextBody("convert","no");

        if (action.equals("upload"))
        {
            // New uploads ignore `index` and take the next free slot. For example,
            // maxGreetingIndex 3 sends index 4.
            int max_greeting_index = Greeting.maxGreetingIndex + 1;
            multipartEntityBuilder.addTextBody("index","" +max_greeting_index);
        }
        else
        {
            multipartEntityBuilder.addTextBody("index",index);
        }

        // The script field is omitted when it is null or empty.
        if ((script != null) && (script.length() != 0))
        {
            multipartEntityBuilder.addTextBody("script", script);
        }

        // Uploads always carry the audio file. Other actions attach it only when includeFile is
        // set, so metadata-only updates send no audio.
        if (action.equals("upload") || includeFile)
        {
            multipartEntityBuilder.addBinaryBody("file", fileUpload, ContentType.create("audio/x-wav"), fileUpload.getName());
        }

        HttpEntity httpEntity = multipartEntityBuilder.build();

        // Only the entity reaches the server. The URL string serves only as the error-log label in
        // multipost.
        return SNAPApplication.multipost(SNAPApplication.hostname + "/ns-api/", httpEntity) != null;
    }

    /**
     * Check if allowed to make another outgoing call.
     *
     * @return true if allowed to place call
     * */
    public static boolean ableToPlaceCall(Context context) {
        // More than one ongoing call blocks a new one. If the participant count cannot be read,
        // the exception is printed and this limit is skipped.
        try {
            if (IVService.getInstavoipMgr().totalParticipants() >= 2) {
                AndroidSoftphone.showParticipantListFullMessage = false;
                Toast.makeText(context, context.getString(R.string.call_failed_too_many_calls), Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no connectivity the call is refused, and the user is walked through the Wi-Fi and
        // mobile-data prompts.
        if(ConnectionMonitor.isNoConnectivity()) {
            Log.w(TAG, "No Connectivity detected. Checking WiFi and Mobile Data settings.");
            checkDataAvailable(context);
            return false;
        }
        return true;
    }

    /**
     * Asks the user to turn on Wi-Fi, then falls through to the mobile-data check. When Wi-Fi is
     * already enabled nothing is shown.
     */
    private static void checkDataAvailable(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            checkMobileEnabled(context);
        } else if(!wifiManager.isWifiEnabled()) {
            Log.w(TAG, "WiFi is disabled. Prompting user to enable it.");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            final LayoutInflater inflater = LayoutInflater.from(context);
            final View checkboxLayout = inflater.inflate(R.layout.dialog_layout, null);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final CheckBox wifiPrompt = checkboxLayout.findViewById(R.id.wifi_checkbox);
            // The checkbox writes the preference as soon as it is toggled, so the choice persists
            // even if the dialog is cancelled.
            wifiPrompt.setChecked(prefs.getBoolean("wifi_dialog_disabled", false));
            wifiPrompt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    prefs.edit().putBoolean("wifi_dialog_disabled", isChecked).apply();
                }
            });

            alertDialog.setView(checkboxLayout);

            alertDialog.setTitle(context.getString(R.string.wifi_disabled));
            alertDialog.setMessage(context.getString(R.string.wifi_disabled_message));
            alertDialog.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(wifiSettings);
                }
            });
            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancel continues to the mobile-data check, giving the same path as when the
                    // Wi-Fi prompt is suppressed.
                    checkMobileEnabled(context);
                }
            });

            // The dialog stays suppressed once the user has ticked the checkbox. In that case the
            // mobile-data check runs straight away.
            if(!prefs.getBoolean("wifi_dialog_disabled", false))
                alertDialog.create().show();
            else
                checkMobileEnabled(context);
        }
    }

    private static void checkMobileEnabled(Context context) {
        boolean mobileDataEnabled;
        // The setting lives in Global from API 17 onward and in Secure before that. A missing
        // value defaults to 1 and is treated as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mobileDataEnabled = Settings.Global.getInt(context.getContentResolver(),"mobile_data", 1) == 1;
        } else {
            mobileDataEnabled = Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
        }

        // Disabled data leads to a prompt to the data-usage settings. Otherwise data is on but
        // unusable, so only the no-internet toast is shown.
        if(!mobileDataEnabled) {
            Log.w(TAG, "Mobile Data is disabled. Prompting user to enable it.");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            alertDialog.setTitle(context.getString(R.string.mobile_disabled));
            alertDialog.setMessage(context.getString(R.string.mobile_disabled_message));
            alertDialog.setPositiveButton(context.getString(R.string.go), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                    context.startActivity(intent);
                }
            });
            alertDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.create().show();
        } else {
            Toast.makeText(context, context.getString(R.string.call_failed_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A shared trail of recent messages. It is guarded by synchronizing on the list itself,
     * because breadcrumbs are added from several threads, including updateMLP's background thread.
     */
    private static final LinkedList<String> breadcrumbs = new LinkedList<>();

    // The most recent breadcrumbs travel with every crash report as ACRA custom data.
    public static void trackBreadcrumb(String breadcrumb) {
        synchronized (breadcrumbs) {
            breadcrumbs.add(breadcrumb);
            // Caps the trail at 50 entries. The 51st add drops the oldest, so the list never
            // exceeds 50.
            if (breadcrumbs.size() > 50) {
                breadcrumbs.removeFirst();
            }
            // Every call rewrites the whole newline-joined trail under one key, so each report
            // sees the latest 50 entries.
            ACRA.getErrorReporter().putCustomData("breadcrumbs", TextUtils.join("\n", breadcrumbs));
        }
    }

    /**
     * Chooses LightTheme when the primary color is light and DarkTheme otherwise. It has to run
     * before the activity inflates its views for the theme to apply.
     */
    public static void setTheme(Context context) {
        if( UseBlackWithColor(context.getResources().getColor(R.color.primary)) )
        {
            Log.w("MaxTheme","Setting LightTheme.");
            context.setTheme(R.style.LightTheme);
        }
        else
        {
            Log.w("MaxTheme","Setting DarkTheme.");
            context.setTheme(R.style.DarkTheme);
        }
    }

    // Decide which icon to use based on the theme attribute.
    public static int getDrawableForThemedAttribute(int resourceId, Activity activity)
    {
        TypedValue typedvalueattr = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // If the theme does not define the attribute, resolveAttribute leaves resourceId at 0, so
        // callers receive 0.
        theme.resolveAttribute(resourceId, typedvalueattr, true);
        return typedvalueattr.resourceId;
    }

    /**
     * Posts a notification that reopens the tabbed main activity on the requested screen. `num`
     * serves as the notification id, so repeating a number replaces the earlier notification.
     */
    public static void sendNotification(Context context, String content_title, String content_text, int num, String starting_screen) {

        Intent notificationIntent = new Intent(context, MainActivityTabbed.class);

        Intent resultIntent = new Intent(context, MainActivityTabbed.class);

        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.putExtra("starting_screen", starting_screen);
        // Every notification uses request code 1 with FLAG_UPDATE_CURRENT, so they share one
        // PendingIntent. The latest `starting_screen` extra applies to all of them.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Channel "1" is passed both in the constructor and through setChannelId. PRIORITY_MAX
        // affects ordering only on versions without channels.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1")
                .setSmallIcon(R.drawable.notification_app_icon)
                .setContentTitle(content_title)
                .setContentText(content_text)
                .setContentIntent(pendingIntent)
                .setChannelId("1")
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setAutoCancel(true)
                .setGroup("notification_chat")
                .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        notificationManager.notify(num, builder.build());
    }
}
