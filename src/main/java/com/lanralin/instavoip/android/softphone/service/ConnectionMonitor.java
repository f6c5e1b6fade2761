/*
 * Receives connectivity broadcasts and keeps static, process-wide state: whether there is
 * connectivity, the last Android connection type and the last local address. On a connected
 * broadcast it works out the current address for wifi, mobile or ethernet. A change of type
 * records the new type and address and posts a NetworkTypeChangeEvent. A new address on the same
 * type posts an AccountRestartUIEvent instead. Static getters expose this state, and
 * getConnectionType queries the system lazily when no type is known yet.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.lanralin.instavoip.android.softphone.events.NetworkTypeChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AccountRestartUIEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.SNAPApplication;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ConnectionMonitor extends BroadcastReceiver {
    private static String TAG = "ConnectionMonitor";
    private static boolean noConnectivity = false;
    /**
     * -1 means not yet known. It is set lazily by getConnectionType or on a type change in
     * onReceive, and it is never reset to -1, not even when connectivity is lost.
     */
    private static int connectionType = -1;
    /**
     * Last known local address. It is cleared on loss of connectivity, which makes the next
     * reconnect on the same type count as an address change.
     */
    private static String address = "";

    public static int getAndroidConnectionType(){
        return connectionType;
    }

    public static String getCurrentAddress(){
        return address;
    }

    public static boolean isNoConnectivity(){
        return noConnectivity;
    }

    public static NetworkType getConnectionType(Context context) {

        // The system is queried only while the type is unknown; once set, the stored type is
        // returned without asking again.
        if (connectionType == -1) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                try {
                    // getActiveNetworkInfo returns null when no network is active. The resulting
                    // NullPointerException is caught and the type stays -1, so this call answers
                    // NONE and a later call retries.
                    connectionType = connectivityManager.getActiveNetworkInfo().getType();
                } catch (NullPointerException e) {
                    AppLog.w(TAG, "Null pointer caught while getting network type", e);
                }
            }
        }

        // Any other type, including the -1 sentinel, maps to NONE.
        if (connectionType == ConnectivityManager.TYPE_WIFI){
            return NetworkType.WIFI;
        } else if (connectionType == ConnectivityManager.TYPE_MOBILE){
            return NetworkType.MOBILE;
        }
        else if (connectionType == ConnectivityManager.TYPE_ETHERNET){
            return NetworkType.ETHERNET;
        }
        return NetworkType.NONE;
    }

    public static enum NetworkType {
        MOBILE,
        WIFI,
        NONE,
        ETHERNET
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.d(TAG, "Entering onReceive");

        if(!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            AppLog.d(TAG, "Action does not relate to connectivity, returning");
            return;
        }

        // A missing extra defaults to false, which treats the broadcast as connected.
        noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if(noConnectivity){
            Log.w(TAG, "No Connectivity!");
            address = "";
            AppLog.d(TAG, "No connection detected, clearing address");
        } else {
            Log.i(TAG, "Connectivity!");
            String currentAddress = "";
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo curNetworkInfo = connectivityManager.getActiveNetworkInfo();

            // Returning here skips the address and type update, although noConnectivity has
            // already been set to false.
            if (curNetworkInfo == null) {
                AppLog.d(TAG, "No active network returned from ConnectivityManager, returning");
                return;
            }

            int android_connection_type = curNetworkInfo.getType();

            // Only mobile, wifi and ethernet connections are tracked
            if (android_connection_type == ConnectivityManager.TYPE_MOBILE
                    || android_connection_type == ConnectivityManager.TYPE_WIFI
                    || android_connection_type == ConnectivityManager.TYPE_ETHERNET) {
                if (android_connection_type == ConnectivityManager.TYPE_WIFI){
                    AppLog.d(TAG, "Wifi detected");
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ip = wifiInfo.getIpAddress();
                    currentAddress = Formatter.formatIpAddress(ip);
                } else if (android_connection_type == ConnectivityManager.TYPE_ETHERNET){
                    AppLog.d(TAG, "ethernet detected");
                    currentAddress = GetLocalIpAddress();
                } else if (android_connection_type == ConnectivityManager.TYPE_MOBILE){
                    AppLog.d(TAG, "mobile detected");
                    currentAddress = GetLocalIpAddress();
                } else {
                    AppLog.e(TAG, "Holy smokes Batman, an unknown network type was detected");
                    currentAddress = "";
                }


                /*
                 * Compare connection type and restart account(s) as necessary.
                 */
                if (android_connection_type != connectionType){
                    AppLog.d(TAG, "Network connection type changed");
                    AppLog.d(TAG, "Network Info: " + connectivityManager.getActiveNetworkInfo().toString());
                    SNAPApplication.trackBreadcrumb("Network connection type changed. Info: " + connectivityManager.getActiveNetworkInfo().toString());
                    connectionType = android_connection_type;
                    address = currentAddress;

                    EventBus.getDefault().post(new NetworkTypeChangeEvent(getConnectionType(context)));
                }else if(!currentAddress.equals("") && !address.equals(currentAddress)){
                    AppLog.e(TAG, "New Address: " + currentAddress + "; Old Address: " + address);
                    AppLog.e(TAG, "Network Info: " + connectivityManager.getActiveNetworkInfo().toString());

                    EventBus.getDefault().post(new AccountRestartUIEvent(-1));
                    address = currentAddress;
                }
            }
        }

        AppLog.d(TAG, "Exiting onReceive");
    }

    /**
     * Returns the host address of the first non-loopback address found while walking all
     * interfaces in enumeration order. That address can be IPv4 or IPv6 and may belong to any
     * interface. Returns an empty string when none is found or a SocketException occurs.
     */
    private String GetLocalIpAddress() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return ip;
    }
}
