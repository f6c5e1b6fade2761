/*
 * Opens the main screen after login and checks that each of the first four tabs fills from the
 * portal. Selecting a tab drains the main looper. Each test then waits on static fields of the
 * tab's fragment or data class, and for some tabs checks the adapter or the portal read request
 * that produced the data.
 */
package com.lanralin.snapmobileandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.objects.ConversationsList;

import org.junit.Test;

/** The main screen after a login: its tabs and what each one loads from the portal. */
public class TabsTest extends PortalTestBase {

    /**
     * Drains the main looper after selecting the tab so the fragment's creation and first load
     * requests have been posted.
     */
    private void select(MainActivityTabbed main, int tab) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsTabListsThePortalContacts() throws Exception {
        MainActivityTabbed main = openMain();
        // The main screen shows five tabs; tab 0 is the contacts tab and needs no selection.
        assertEquals(5, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        // The adapter is created asynchronously, so the condition checks it for null before
        // reading its count.
        waitFor(() -> ContactFragment.serverAdapter != null && ContactFragment.serverAdapter.getCount() > 0);
        assertTrue(((ListView) main.findViewById(R.id.contact_data_view)).getAdapter().getCount() > 0);
    }

    @Test
    public void voicemailTabListsTheNewVoicemails() throws Exception {
        MainActivityTabbed main = openMain();
        select(main, 1);
        // Both the new and the saved lists must be filled; the first new voicemail in the fixture
        // is from Bob Baker.
        waitFor(() -> !VoicemailFragment.newVoicemails.isEmpty() && !VoicemailFragment.savedVoicemails.isEmpty());
        assertEquals("Bob Baker", VoicemailFragment.newVoicemails.get(0).fromName);
        assertTrue(((ListView) main.findViewById(R.id.voicemail_data_view)).getAdapter().getCount() > 0);
    }

    @Test
    public void chatTabListsTheConversations() throws Exception {
        MainActivityTabbed main = openMain();
        select(main, 2);
        waitFor(() -> !ConversationsList.recentMessages.isEmpty());
        // Beyond the loaded list, a read on messagesession must have been requested; the arguments
        // are key/value pairs matched against logged requests.
        assertTrue(requests("object", "messagesession", "action", "read").length() > 0);
    }

    @Test
    public void historyTabListsTheCalls() throws Exception {
        MainActivityTabbed main = openMain();
        select(main, 3);
        waitFor(() -> CallHistoryFragment.allAdapter != null && CallHistoryFragment.allAdapter.getCount() > 0);
        // The call history must come from at least one cdr2 read request.
        assertTrue(requests("object", "cdr2", "action", "read").length() > 0);
    }
}
