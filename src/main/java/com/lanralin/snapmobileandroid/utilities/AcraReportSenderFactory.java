/*
 * Builds the crash-report sender. It reads three device values from the default shared preferences
 * and adds the OS release and a local time stamp as query parameters. It then returns an HTTP
 * sender that POSTs each report as a key-value list to that address.
 */
package com.lanralin.snapmobileandroid.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.acra.config.CoreConfiguration;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class AcraReportSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, CoreConfiguration config) {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys fall back to the literal defaults "hwid", "vs" and "dn", so a report can
        // still be built before these preferences are written.
        String hwid = sharedPreference.getString("acra_hwid", "hwid");
        String appVersionString = sharedPreference.getString("acra_vs", "vs");
        String deviceName = sharedPreference.getString("acra_dn", "dn");
        String sdkBuildString = Build.VERSION.RELEASE;

        // Uses the device's default zone. "HH" is the 0-23 hour field, so 14:05:09 ends the stamp
        // with 140509.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        // The three stored values go through Uri.encode, so a space or "&" in a device name cannot
        // split the query; the OS release and the stamp are appended as they are.
        String url = "https://mlp.example/mlp/logs/create?" +
                "hw_id=" + Uri.encode(hwid) +
                "&appVersionString=" + Uri.encode(appVersionString) +
                "&sdkBuildString=" + sdkBuildString +
                "&deviceName=" + Uri.encode(deviceName) +
                "&date=" + timeStamp;

        return new HttpSender(config, HttpSender.Method.POST, StringFormat.KEY_VALUE_LIST, url);
    }

    @Override
    public boolean enabled(CoreConfiguration coreConfig) {
        // Returning true keeps this factory active for every configuration, with no preference
        // check.
        return true;
    }
}
