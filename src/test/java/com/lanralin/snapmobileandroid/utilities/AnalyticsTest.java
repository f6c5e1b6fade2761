/*
 * Checks what the analytics tracker receives when About is opened from the More panel: an event
 * hit with category "Nav Menu" and action "About Selected" somewhere among the hits, and, as the
 * last hit, a screenview named "About Screen". Hits are read from the app's default tracker after
 * one looper drain.
 */
package com.lanralin.snapmobileandroid.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Opening a screen from the More panel hands the tracker the menu event and the screen's view.
 */
public class AnalyticsTest extends PortalTestBase {

    @Test
    public void openingAboutSendsTheMenuEventAndTheScreenView() throws Exception {
        MainActivityTabbed main = openMain();
        ArrayList<View> entries = new ArrayList<>();
        // The entry is found by text inside more_layout without first selecting the More tab;
        // findViewsWithText adds every match, and the first is clicked.
        main.findViewById(R.id.more_layout).findViewsWithText(entries, main.getString(R.string.title_about), View.FIND_VIEWS_WITH_TEXT);
        entries.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The About fragment, looked up by its tag, must be resumed, so the screen view is
        // recorded after the screen really opened.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("AboutFragment").isResumed());
        // getHits gives the hits in the order they were sent; the event may sit anywhere among
        // them, but the screen view must be last.
        List<Map<String, String>> hits = AndroidSoftphone.androidSoftphone.getDefaultTracker().getHits();
        assertTrue(hits.stream().anyMatch(h -> "event".equals(h.get("hitType"))
                && "Nav Menu".equals(h.get("category")) && "About Selected".equals(h.get("action"))));
        Map<String, String> last = hits.get(hits.size() - 1);
        assertEquals("screenview", last.get("hitType"));
        assertEquals("About Screen", last.get(Tracker.SCREEN_NAME));
    }
}
