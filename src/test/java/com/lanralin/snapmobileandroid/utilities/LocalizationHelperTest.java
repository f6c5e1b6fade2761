/*
 * Checks that LocalizationHelper.setupCountryCode fills SNAPApplication.countryCode from a
 * location fix, then the SIM, then the locale. Robolectric runs it with a Geocoder shadow. Before
 * each test, both location permissions are granted and the SIM country is set to "fr". Each test
 * turns on the "geolocation.enable" preference, calls the helper and compares the stored code. The
 * first test supplies a GPS fix. The second supplies no fix, then empties the SIM and changes the
 * locale.
 */
package com.lanralin.snapmobileandroid.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.utilities.helpers.LocalizationHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The dialing country comes from the device's location when the user allows geolocation, else
 * from the SIM, else from the locale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalizationHelperTest.BerlinGeocoder.class)
public class LocalizationHelperTest {
    private Application app;

    /** The device's geocoder: a fix near Berlin is in Germany. */
    @Implements(Geocoder.class)
    public static class BerlinGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            // Only a point within one degree of 52.5, 13.4 gets "DE". The test fix 52.52, 13.40 is
            // 0.02 and 0.0 away, so it matches; any farther point gets a null country code.
            address.setCountryCode(Math.abs(latitude - 52.5) < 1 && Math.abs(longitude - 13.4) < 1 ? "DE" : null);
            return Collections.singletonList(address);
        }
    }

    @Before
    public void sim() {
        app = RuntimeEnvironment.getApplication();
        // Permissions and the "fr" SIM are reset for every test, so the second test can rely on
        // the SIM before it clears it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
    }

    @Test
    public void locationGivesTheCountryWhenGeolocationIsOn() {
        // commit() writes the preference synchronously, so the helper sees it on the very next
        // call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("geolocation.enable", true).commit();
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        // Registers the Berlin fix as the GPS provider's last known location, which the geocoder
        // shadow turns into "DE".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, berlin);

        LocalizationHelper.setupCountryCode(app);
        assertEquals("DE", SNAPApplication.countryCode);
    }

    @Test
    public void withoutAFixTheSimThenTheLocaleGiveTheCountry() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("geolocation.enable", true).commit();
        // No last known location is set here, so the expected result is the SIM's lower-case "fr".
        LocalizationHelper.setupCountryCode(app);
        assertEquals("fr", SNAPApplication.countryCode);

        // With the SIM country emptied and the qualifiers switched to Austrian German, the
        // expected code is the locale's region "AT", upper case as stored.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");
        RuntimeEnvironment.setQualifiers("de-rAT");
        LocalizationHelper.setupCountryCode(app);
        assertEquals("AT", SNAPApplication.countryCode);
    }
}
