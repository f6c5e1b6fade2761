/*
 * Checks that the profile form, the settings switches with the calling-method popup, and the About
 * screen do their work. Profile edits are checked on the stored user record. Switch clicks and the
 * chosen calling method are checked in the default SharedPreferences. About is checked on its
 * displayed version texts and the log-report dialog its row opens. Screens under More are reached
 * through openFromMore, and the popup's list is found with listIn.
 */
package com.lanralin.snapmobileandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;
import com.minovex.instavoip.InstaVoIP;

import org.junit.Test;

/** The user's profile, the settings screen and About. */
public class SettingsJobsTest extends PortalTestBase {

    /**
     * Selects tab 4 (More), drains the looper so its menu is built, then clicks the entry whose
     * text is the given string resource, failing if there is none.
     */
    private void openFromMore(MainActivityTabbed main, int title) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clickText(main.findViewById(R.id.more_layout), main.getString(title)));
    }

    /**
     * Depth-first search that returns the first ListView under v, v itself included, or null when
     * there is none.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        // The instanceof check sits in the loop condition, so a plain View never enters the loop
        // and yields null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void profileEditReachesThePortal() throws Exception {
        MainActivityTabbed main = openMain();
        main.findViewById(R.id.header_user_profile_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(main, R.id.user_profile_first_name_edit, "Alicia");
        type(main, R.id.user_profile_status_message_edit, "In a meeting & back at 3");
        shadowOf(main).clickMenuItem(R.id.action_bar_submit);
        // The assertion waits on the status message, with its ampersand, arriving unchanged; the
        // first name is then checked on the same stored record.
        waitFor(() -> "In a meeting & back at 3".equals(user("101").optString("message")));
        assertEquals("Alicia", user("101").getString("first_name"));
    }

    @Test
    public void settingsSwitchesAndTheDefaultCallingMethodAreKept() throws Exception {
        MainActivityTabbed main = openMain();
        // The device's SIM number, which the calling-method choice needs.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("15555550142");
        openFromMore(main, R.string.title_settings);
        main.findViewById(R.id.vibration_checkbox).performClick();
        main.findViewById(R.id.echocancellation_checkbox).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each default is the opposite of the expected value, so these assertions pass only if the
        // clicks actually wrote the keys.
        assertFalse(prefs.getBoolean("vibration.enable", true));
        assertTrue(prefs.getBoolean("echocancellation.enable", false));

        main.findViewById(R.id.fragment_preferences_default_calling_method_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The calling-method choices appear in the most recent popup window; its content view is
        // searched for the ListView that holds them.
        ListView choices = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < choices.getCount(); i++) {
            // Popup items are MenuItems; contentEquals compares the title's characters whatever
            // CharSequence type it is.
            if (main.getString(R.string.call_type_ask).contentEquals(((MenuItem) choices.getItemAtPosition(i)).getTitle())) {
                // The matching row is clicked with a null view; the loop goes on scanning, so any
                // further matches would be clicked too.
                choices.performItemClick(null, i, i);
            }
        }
        // Choosing "ask" must store 2 under calltype.enable, and the label on the settings screen
        // must show the same choice.
        assertEquals(2, prefs.getInt("calltype.enable", 0));
        assertEquals(main.getString(R.string.call_type_ask),
                ((TextView) main.findViewById(R.id.fragment_preferences_selected_calling_method)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionsAndOffersTheLogReport() throws Exception {
        MainActivityTabbed main = openMain();
        openFromMore(main, R.string.title_about);
        // The expected version comes from the package's own versionName, so the check holds for
        // any build.
        String app = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals(main.getString(R.string.version) + ": " + app,
                ((TextView) main.findViewById(R.id.fragment_about_version)).getText().toString());
        // Only the suffix is compared, so the label text before ": " can change without breaking
        // the check.
        assertTrue(((TextView) main.findViewById(R.id.fragment_about_voice_version)).getText().toString()
                .endsWith(": " + InstaVoIP.instance().version()));
        // The row opens the same report dialog whose sending CrashReportTest follows to the portal.
        main.findViewById(R.id.fragment_about_submit_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the dialog's title is checked here; sending the report is covered in
        // CrashReportTest.
        assertEquals(main.getString(R.string.settings_submit_log_title),
                shadowOf(shownAlert()).getTitle().toString());
    }
}
