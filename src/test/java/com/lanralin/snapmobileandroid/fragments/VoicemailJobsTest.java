/*
 * Drives the Voicemail tab (tab 1) against the stored voicemails: playback from the new list,
 * switching to the saved list, a load failure, and the save, forward, delete, details and
 * call-back actions. openVoicemail waits for at least three new and two saved voicemails, which
 * the later positions rely on. Rows are obtained fresh from the adapter by row, except in the test
 * that needs the list's own attached child. Results are read from fragment statics and, through
 * voicemail and requests, from the stored voicemails and the logged portal requests.
 */
package com.lanralin.snapmobileandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.dialpad.DialerFragment;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.Voicemail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;

/** The Voicemail tab: the new and saved lists, playing, and what a voicemail's buttons do. */
public class VoicemailJobsTest extends PortalTestBase {

    /**
     * No looper drain is needed here: the condition waits for the lists to fill, with the sizes
     * the tests' positions 0 and 1 need.
     */
    private ListView openVoicemail(MainActivityTabbed main) throws Exception {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> VoicemailFragment.newVoicemails.size() >= 3 && VoicemailFragment.savedVoicemails.size() >= 2);
        return main.findViewById(R.id.voicemail_data_view);
    }

    /** The row the list shows at the position. */
    private static View row(ListView list, int position) {
        // Asks the adapter for the position's row with no view to recycle; the result need not be
        // one of the list's attached children.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Looks up a stored voicemail by its "index" string, returning null when none matches; the
     * delete step waits for exactly that null.
     */
    private static JSONObject voicemail(String index) throws Exception {
        JSONArray all = state("voicemails");
        for (int i = 0; i < all.length(); i++) {
            if (index.equals(all.getJSONObject(i).optString("index"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void newAndSavedListsAndPlay() throws Exception {
        MainActivityTabbed main = openMain();
        ListView list = openVoicemail(main);
        Voicemail first = VoicemailFragment.newVoicemails.get(0);
        assertEquals("Bob Baker", first.fromName);
        // Registers a 12000 ms duration for this voicemail's URL, so the player can prepare it and
        // report playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.vmailUrl), new ShadowMediaPlayer.MediaInfo(12000, 0));

        View row = row(list, 0);
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.seekbarLayout).getVisibility());
        row.findViewById(R.id.voicemailPlayButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // mediaPlayer is a private static field, read by reflection; get(null) works only because
        // it is static.
        Field f = VoicemailFragment.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(null);
        assertTrue(player.isPlaying());

        ((Spinner) main.findViewById(R.id.nav_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // A list with headers or footers wraps its adapter in HeaderViewListAdapter, so the
        // wrapped adapter is what is compared.
        assertEquals(VoicemailFragment.savedVoicemailAdapter, list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
        assertEquals("Erin Evans", ((Voicemail) list.getAdapter().getItem(0)).fromName);
    }

    @Test
    public void aVoicemailThatCannotBeLoadedShowsTheErrorRow() throws Exception {
        MainActivityTabbed main = openMain();
        ListView list = openVoicemail(main);
        // Preparing the second voicemail's URL now throws an IOException, so the row must show its
        // error layout and hide the spinner.
        ShadowMediaPlayer.addException(DataSource.toDataSource(VoicemailFragment.newVoicemails.get(1).vmailUrl),
                new IOException("unreachable"));
        View row = row(list, 1);
        list.performItemClick(row, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.seekbarErrorLayout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.seekbarProgressBar).getVisibility());
    }

    @Test
    public void theListStopsAtItsEndAndAnExpandedVoicemailStaysOpen() throws Exception {
        MainActivityTabbed main = openMain();
        ListView list = openVoicemail(main);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VoicemailFragment.newVoicemails.get(0).vmailUrl),
                new ShadowMediaPlayer.MediaInfo(12000, 0));
        // The tab stays open while the main looper runs: 2 s before the tap, 3 s after.
        long settled = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() >= settled);
        // Uses the list's own attached first child, not a fresh row, so the check sees the view
        // the list keeps on screen.
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, 0);
        row.findViewById(R.id.voicemailPlayButton).performClick();
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() >= end);
        // Over the whole span at most 4 audio read requests may be logged; more would mean the
        // list kept reloading.
        assertTrue(requests("object", "audio", "action", "read").length() <= 4);
        assertEquals(View.VISIBLE, row.findViewById(R.id.voicemailExpandedLayout).getVisibility());
    }

    @Test
    public void saveForwardAndDelete() throws Exception {
        MainActivityTabbed main = openMain();
        ListView list = openVoicemail(main);
        // Saving the first row (index 1001) must move it to the "save" folder and drop it from the
        // new list.
        row(list, 0).findViewById(R.id.voicemailSave).performClick();
        waitFor(() -> "save".equals(voicemail("1001").optString("folder")));
        assertTrue(VoicemailFragment.newVoicemails.stream().noneMatch(v -> "1001".equals(v.index)));

        // After the save, position 0 holds the next voicemail; its index is kept for the forward
        // and delete checks.
        String second = ((Voicemail) list.getAdapter().getItem(0)).index;
        row(list, 0).findViewById(R.id.voicemailForward).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView extensions = shownAlert().findViewById(R.id.contact_data_forward_voicemail);
        // bob stays -1 if no contact has extension 102; when several match, the last one is
        // chosen.
        int bob = -1;
        for (int i = 0; i < extensions.getAdapter().getCount(); i++) {
            if ("102".equals(((Contact) extensions.getAdapter().getItem(i)).getExtension())) {
                bob = i;
            }
        }
        extensions.performItemClick(row(extensions, bob), bob, bob);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exactly one forward request to 102 must be logged, and its params must name the
        // voicemail recorded above.
        waitFor(() -> requests("object", "audio", "action", "update", "forward", "102").length() == 1);
        assertEquals(second, requests("forward", "102").getJSONObject(0).getJSONObject("params").getString("index"));

        row(list, 0).findViewById(R.id.voicemailDelete).performClick();
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming the delete, the stored voicemail with that index must be gone.
        waitFor(() -> voicemail(second) == null);
    }

    @Test
    public void detailsAndCallBack() throws Exception {
        MainActivityTabbed main = openMain();
        ListView list = openVoicemail(main);
        row(list, 0).findViewById(R.id.voicemailInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Baker", ((TextView) main.findViewById(R.id.voicemail_details_name)).getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.voicemail_details_transcription)).getText().toString().contains("budget"));

        // Resets the static last-dialed number so the later assertion can only pass through this
        // click.
        DialerFragment.mLastDialed = "";
        main.findViewById(R.id.voicemail_details_callback_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Call-back dials the voicemail sender's extension, 102 for Bob Baker.
        assertEquals("102", DialerFragment.mLastDialed);
    }
}
