/*
 * Exercises the greetings screen through the main activity: each test opens it from the More tab,
 * acts on the expanded list rows or the new-greeting form, and then checks both the static
 * Greeting.myGreetings list and the greetings stored for user 101 as read back through state() and
 * user(). The @Before hook fixes media and microphone behaviour so playback always has a duration
 * and recording always yields bytes, whatever device the tests run on. openGreetings has to run
 * before expand, because expand reads the list view from a static field of GreetingsFragment.
 */
package com.lanralin.snapmobileandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.drawer.GreetingsFragment;
import com.lanralin.snapmobileandroid.objects.Greeting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Greetings: play one, make one the active greeting, delete one, record a new one and upload it. */
public class GreetingJobsTest extends PortalTestBase {

    /** The host's audio: any source plays for six seconds; the microphone gives 20 ms of silence per read. */
    @Before
    public void hostAudio() {
        // Every data source is given a 6000 ms duration and a preparation delay of 0, so preparing
        // and starting any greeting URL succeeds at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Pacing each read at 20 ms makes recorded length follow wall time; the 500 ms
                    // pause in the recording test allows at most about 25 reads.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupted read reports zero bytes instead of letting the exception
                    // escape from the recorder's read call.
                    return 0;
                }
                // Reports at most 320 bytes per read and leaves the array untouched, so the caller
                // keeps whatever its buffer held; a 4096-byte request reports 320, a 200-byte
                // request reports 200.
                return Math.min(size, 320);
            }
        });
    }

    private MainActivityTabbed openGreetings() throws Exception {
        MainActivityTabbed main = openMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(clickText(main.findViewById(R.id.more_layout), main.getString(R.string.title_greetings)));
        // The stored fixture gives this user two greetings; the tests then address them by
        // positions 0 and 1.
        waitFor(() -> Greeting.myGreetings.size() == 2);
        return main;
    }

    /** Opens the greeting's row as a tap on it does, laid out on a screen. */
    private static ExpandableListView expand(int group) {
        // The list comes from a static field of the fragment, so it is only usable once
        // openGreetings has put the greetings screen up.
        ExpandableListView list = GreetingsFragment.listView;
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // An exact 1000 by 3000 measure and layout gives the list room for its groups and the
        // expanded child, so the child row's views can be found and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static void confirm() {
        // Presses the positive button of the dialog now shown, then drains the main looper so work
        // the click posts has run before the next assertion.
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONArray greetingsOf101() throws Exception {
        JSONArray all = state("greetings"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if ("101@acme.example".equals(all.getJSONObject(i).getString("owner"))) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }

    @Test
    public void greetingIsPlayedMadeActiveAndDeleted() throws Exception {
        MainActivityTabbed main = openGreetings();
        ExpandableListView list = expand(1);
        // Play is clicked only after the child row's play layout has become visible.
        waitFor(() -> list.findViewById(R.id.item_greeting_sub_play_layout).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.greeting_play).performClick();
        assertTrue(MainActivityTabbed.vmailOrGreetingPlaying);

        // Making group 1 active goes through a confirmation dialog; afterwards the greeting must
        // be marked default locally and the user's vmail_greeting must read "2".
        list.findViewById(R.id.item_greeting_sub_select_text).performClick();
        confirm();
        assertTrue(Greeting.myGreetings.get(1).isDefaultGreeting());
        waitFor(() -> "2".equals(user("101").optString("vmail_greeting")));

        // Deleting group 0 must leave one greeting, "Out of office", both in the app's list and
        // among 101's stored greetings.
        expand(0).findViewById(R.id.item_greeting_sub_delete_text).performClick();
        confirm();
        waitFor(() -> Greeting.myGreetings.size() == 1);
        assertEquals("Out of office", Greeting.myGreetings.get(0).getName());
        assertEquals(1, greetingsOf101().length());
    }

    @Test
    public void newGreetingIsRecordedPlayedAndUploaded() throws Exception {
        MainActivityTabbed main = openGreetings();
        shadowOf(main).clickMenuItem(R.id.action_bar_add);
        shadowOf(Looper.getMainLooper()).idle();
        type(main, R.id.greeting_name, "Lunch break");
        View fab = main.findViewById(R.id.greetings_fab);
        // Two fab taps 500 ms apart record into snap_new_greeting.wav; 44 bytes is the size of a
        // canonical WAV header, so a longer file holds some audio samples.
        fab.performClick();
        Thread.sleep(500);
        fab.performClick();
        File wav = new File(app.getFilesDir(), "snap_new_greeting.wav");
        assertTrue(wav.length() > 44);
        // Two more taps play the recording back, the middle step the test name gives between
        // recording and upload.
        fab.performClick();
        fab.performClick();

        main.findViewById(R.id.new_greeting_save_button).performClick();
        waitFor(() -> greetingsOf101().length() == 3);
        // The screen says so and leaves once the upload call has returned.
        waitFor(() -> app.getString(R.string.uploaded_greeting).equals(ShadowToast.getTextOfLatestToast()));
        // Position 2 is the newly added greeting, because greetingsOf101 keeps stored order and
        // two greetings existed before.
        JSONObject added = greetingsOf101().getJSONObject(2);
        assertEquals("Lunch break", added.getString("moh_script"));
        // The stored byte count must equal the local file length, so the whole recording was sent.
        assertEquals(wav.length(), added.getLong("uploaded_bytes"));
    }
}
