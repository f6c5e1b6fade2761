package com.lanralin.snapmobileandroid.utilities.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanralin.snapmobileandroid.SNAPApplication;

import java.util.List;

/**
 * Fills SNAPApplication.countryCode. It uses geocoding when the preference allows it; otherwise it
 * tries the SIM, then the locale, then "US".
 */
public class LocalizationHelper {
    private static final String TAG = "LocalizationHelper";

    private static LocationManager mLocationManager;

    public static void setupCountryCode(Context context) {

        // Geolocation is only used when the "geolocation.enable" preference is set.
        boolean useGeolocation =
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("geolocation.enable", false);

        // If disabled, just set the default country code and return.
        if (!useGeolocation) {
            setDefaultCountryCode(context);
        } else {
            // Any failure here falls back to setDefaultCountryCode. That covers a null location
            // (no provider has a fix), a geocoder error, or an empty address list.
            try {

                // Get the user location
                Location location = getLastKnownLocation(context);

                Geocoder geocoder = new Geocoder(context);

                Log.d(TAG, "User location: Lat" + location.getLatitude() + " Lon" + location.getLongitude());

                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                // Get the ISO 3166 alpha-2 country code.
                SNAPApplication.countryCode = addresses.get(0).getCountryCode();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error retrieving geolocation country code!");
                setDefaultCountryCode(context);
            }
        }

        // Runs after either path, so the breadcrumb records the final value.
        SNAPApplication.trackBreadcrumb("Country Code: " + SNAPApplication.countryCode);
        Log.d(TAG, "Country Code: " + SNAPApplication.countryCode);
    }

    public static void setDefaultCountryCode(Context context) {

        // Retrieves the country code based on Country via the SIM card
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Without a telephony service, countryCode keeps whatever it held before. The fallbacks
        // below apply only if that value is null or empty.
        if (telephonyManager != null) {
            SNAPApplication.countryCode = telephonyManager.getSimCountryIso();
        }

        // If we could not get the SIM card country, then fall back to the locale.
        if (SNAPApplication.countryCode == null || SNAPApplication.countryCode.equals("")) {
            SNAPApplication.countryCode = context.getResources().getConfiguration().locale.getCountry();
        }

        // If only if we can't retrieve the countryCode from our OS then set to the default US country code.
        if (SNAPApplication.countryCode == null || SNAPApplication.countryCode.equals("")) {
            SNAPApplication.countryCode = "US";
        }
    }

    // Return the last known location
    @SuppressWarnings({"ResourceType", "MissingPermission"})
    private static Location getLastKnownLocation(Context context) {
        // Among enabled providers, picks the fix with the smallest accuracy radius. Returns null
        // when no provider has a last-known location.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        List<String> providers = mLocationManager.getProviders(true);

        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);

            if (l == null) continue;

            if (bestLocation == null) {
                bestLocation = l;
            } else if (l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }

        return bestLocation;
    }

}
