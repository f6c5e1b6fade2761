/*
 * Drives the History tab against the portal, checking the lists shown and the requests the app
 * sent. openHistory logs in, starts IVService and registers its binder so the activity's
 * bindService gets it, then builds the main activity, selects the fourth tab and waits until the
 * static CallHistory lists are filled. checkLists then walks the spinner through the four adapters
 * and waits for a known number in each. A portal version set before login makes the app read "cdr"
 * instead of "cdr2", as the two list tests check by request counts. PageLoad runs a page load on
 * the test thread, so the reset test can order a reset, a running load and a new load exactly.
 * service and main are not declared here; they come from PortalTestBase.
 */
package com.lanralin.snapmobileandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.dialpad.DialerFragment;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.adapters.CallHistoryAdapter;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;


/** The History tab: the four lists in both record forms, a call's details, calling back, adding a contact. */
public class CallHistoryJobsTest extends PortalTestBase {

    /** Opens the History tab; a non-null version stands for the one an older portal reports at login. */
    private ListView openHistory(String portalVersion) throws Exception {
        grantPermissions();
        if (portalVersion != null) {
            // The version must be set before logIn, since it is the one reported at login.
            control("apiversion", portalVersion);
        }
        Intent next = logIn(openLogin(), USER, PASSWORD);
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1 after create.
        service = Robolectric.buildService(IVService.class, new Intent(app, IVService.class)).create().startCommand(0, 1);
        // Robolectric has no binder to return from bindService unless one is registered. Handing
        // it this service's onBind result lets the activity connect to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IVService.class),
                service.get().onBind(new Intent(app, IVService.class)));
        // setup() takes the activity through create, start and resume, so its tabs exist before
        // one is selected.
        main = Robolectric.buildActivity(MainActivityTabbed.class, next).setup();
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(3).select();
        // Requiring one missed and more than one incoming and outgoing entry ensures the lists
        // have data before the spinner is used.
        waitFor(() -> CallHistory.missedHistories.size() > 0 && CallHistory.outgoingHistories.size() > 1
                && CallHistory.incomingHistories.size() > 1);
        return main.get().findViewById(R.id.call_history_data_view);
    }

    /** Shows each list through the spinner and checks a number it holds. */
    private void checkLists(ListView list) throws Exception {
        // numbers[i] and adapters[i] pair with spinner position i: 0 all, 1 missed, 2 incoming, 3
        // outgoing.
        String[] numbers = {"102", "15555550199", "103", "15555550123"};
        CallHistoryAdapter[] adapters = {CallHistoryFragment.allAdapter, CallHistoryFragment.missedAdapter,
                CallHistoryFragment.incomingAdapter, CallHistoryFragment.outgoingAdapter};
        // Counting down from 3 makes each setSelection in the loop move away from the position the
        // previous pass chose, ending on the all list.
        for (int i = 3; i >= 0; i--) {
            ((Spinner) main.get().findViewById(R.id.nav_spinner)).setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            // A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter,
            // so the wrapped adapter is compared.
            assertEquals(adapters[i], list.getAdapter() instanceof HeaderViewListAdapter
                    ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
            CallHistoryAdapter shown = adapters[i];
            String number = numbers[i];
            // the lists fill page by page, so an older entry may come a little later
            waitFor(() -> {
                boolean found = false;
                for (int k = 0; k < shown.getCount(); k++) {
                    // Null items are skipped. The |= keeps the scan going over every row.
                    found |= shown.getItem(k) != null && number.equals(shown.getItem(k).number);
                }
                return found;
            });
        }
        // The first incoming row must carry the received-call type.
        assertEquals(CallHistory.INCRECIEVED, CallHistoryFragment.incomingAdapter.getItem(0).getType());
    }

    @Test
    public void currentPortalListsAllMissedIncomingOutgoing() throws Exception {
        checkLists(openHistory(null));
        // The current portal is read through cdr2 only, never through cdr.
        assertTrue(requests("object", "cdr2", "action", "read").length() > 0);
        assertEquals(0, requests("object", "cdr", "action", "read").length());
    }

    @Test
    public void theMissedCallNotificationOpensTheMainScreenOnHistory() throws Exception {
        try {
            // Opens the main screen with starting_screen set to call_history, as the missed-call
            // notification would.
            openMain("starting_screen", "call_history");
            waitFor(() -> CallHistory.missedHistories.size() > 0 && CallHistory.outgoingHistories.size() > 1
                    && CallHistory.incomingHistories.size() > 1);
            // Page 3 of the pager is the History tab, the same index openHistory selects.
            assertEquals(3, TabFragment.viewPager.getCurrentItem());
            assertTrue(CallHistoryFragment.allAdapter.getCount() > 0);
        } finally {
            // starting_screen is static, so resetting it keeps later tests from opening on
            // History.
            MainActivityTabbed.starting_screen = "";
        }
    }

    /** A page load whose background step runs on the calling thread. */
    private static class PageLoad extends CallHistory.GetCallHistoryTask {
        void load() {
            // Calling doInBackground directly runs the request on the test thread, so it has
            // finished when load returns.
            doInBackground(null, "0");
        }
    }

    @Test
    public void aPageLoadEndingAfterAResetLeavesTheNextLoadAtNow() throws Exception {
        // logged in without the main screen, so no page load of the History tab runs beside these
        grantPermissions();
        logIn(openLogin(), USER, PASSWORD);
        PageLoad inFlight = new PageLoad();
        // Registering the first load as the fragment's current task makes the reset below happen
        // while that load counts as running.
        CallHistoryFragment.callHistoryTask = inFlight;
        CallHistory.resetCallHistories();
        // The old load finishes after the reset, and only then does a fresh load run.
        inFlight.load();
        new PageLoad().load();
        JSONArray reads = requests("object", "cdr2", "action", "read");
        // end_date is sent in UTC in this pattern. Parsing it in the default zone would shift it
        // by the zone's offset and could break the one-hour bound.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String endDate = reads.getJSONObject(reads.length() - 1).getJSONObject("params").getString("end_date");
        // The last read's end date must lie within 3,600,000 ms (one hour) of now. endDate is the
        // failure message, so a failure shows the value sent.
        assertTrue(endDate, Math.abs(System.currentTimeMillis() - utc.parse(endDate).getTime()) < 3600000);
    }

    @Test
    public void olderPortalListsAllMissedIncomingOutgoing() throws Exception {
        // This older version makes the app fall back to cdr reads, never cdr2.
        checkLists(openHistory("35.2.0"));
        assertTrue(requests("object", "cdr", "action", "read").length() > 0);
        assertEquals(0, requests("object", "cdr2", "action", "read").length());
    }

    @Test
    public void detailsCallBackAndAddAsNewContact() throws Exception {
        ListView list = openHistory(null);
        MainActivityTabbed m = main.get();
        ((Spinner) m.findViewById(R.id.nav_spinner)).setSelection(1);
        // Position 1 selected above is the missed list, so row 0 is a missed call and its details
        // read "Missed".
        shadowOf(Looper.getMainLooper()).idle();
        // getView builds a fresh row for position 0. Clicking its info button opens the details
        // without the list being laid out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.InfoImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wireless Caller", ((TextView) m.findViewById(R.id.call_history_details_name)).getText().toString());
        assertEquals("Missed", ((TextView) m.findViewById(R.id.call_history_details_call_type_text)).getText().toString());
        // tapRow climbs from the row's text to the nearest clickable parent.
        ContactJobsTest.tapRow(m.getWindow().getDecorView(), m.getString(R.string.add_as_new_contact));
        type(m, R.id.FirstNameEditText, "Wendy");
        shadowOf(m).clickMenuItem(R.id.action_bar_submit);
        // Exactly one contact-create request with this first name must be sent.
        waitFor(() -> requests("object", "contact", "action", "create", "first_name", "Wendy").length() == 1);
        // the app keeps a work number without its leading 1
        assertEquals("5555550199", requests("first_name", "Wendy").getJSONObject(0).getJSONObject("params").getString("work_phone"));

        // Clearing the last dialed number makes the final check prove that this tap dialed.
        DialerFragment.mLastDialed = "";
        // The list is looked up again, not reused from before the contact screens.
        list = m.findViewById(R.id.call_history_data_view);
        // Tapping the missed call's row dials its number with the leading 1 kept, unlike the
        // contact's stored work number.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15555550199", DialerFragment.mLastDialed);
    }
}
