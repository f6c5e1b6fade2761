/*
 * Drives the Chat tab and checks what the portal has stored for each message session. openChatTab
 * selects the third tab and waits for two recent conversations in the static ConversationsList.
 * openConversation lays out the RecyclerView by hand so a row's view holder exists, taps it, and
 * waits for ConversationSession.messages to reach the expected count. send types into the chat box
 * and presses send. session finds a stored session by remote number, SMS number or member. post
 * makes a direct HTTPS call to the portal's API as a second client; the pushed-message test uses
 * it to log in as another user and create a message.
 */
package com.lanralin.snapmobileandroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.ConversationSession;
import com.lanralin.snapmobileandroid.objects.ConversationsList;
import com.lanralin.snapmobileandroid.objects.ServerContact;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/** The Chat tab: conversations, one conversation, sending chat and SMS, a new chat, a pushed message. */
public class ChatJobsTest extends PortalTestBase {

    private MainActivityTabbed openChatTab() throws Exception {
        MainActivityTabbed main = openMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Two conversations must be listed: row 0 holds three messages and row 1 holds two, as the
        // tests open them.
        waitFor(() -> ConversationsList.recentMessages.size() == 2);
        return main;
    }

    /** Taps the conversation row at the position and waits for its messages. */
    private void openConversation(MainActivityTabbed main, int position, int messages) throws Exception {
        RecyclerView list = main.findViewById(R.id.list);
        // measure(0, 0) passes UNSPECIFIED specs of size 0. layout then gives the list 1000 by
        // 2000, so visible positions get bound view holders; an unbound position would make
        // findViewHolderForAdapterPosition return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(() -> ConversationSession.messages.size() == messages);
    }

    private void send(MainActivityTabbed main, String text) {
        type(main, R.id.edittext_chatbox, text);
        main.findViewById(R.id.button_chatbox_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject session(String remoteOrMember) throws Exception {
        JSONArray sessions = state("sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.getJSONObject(i);
            // Members are matched as a quoted string in the array's JSON text; the quotes stop
            // "10" from matching "101".
            if (remoteOrMember.equals(s.optString("remote")) || remoteOrMember.equals(s.optString("smsani")) || s.getJSONArray("members").toString().contains("\"" + remoteOrMember + "\"")) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void conversationIsOpenedMarkedReadAndAnswered() throws Exception {
        MainActivityTabbed main = openChatTab();
        // The first conversation starts unread in the app's list.
        assertEquals("unread", ConversationsList.recentMessages.get(0).getLastStatus());
        openConversation(main, 0, 3);
        // Opening the conversation makes the app mark it read: the session's status for user 101
        // becomes "read".
        waitFor(() -> "read".equals(session("102").getJSONObject("status").optString("101")));

        send(main, "On my way, 5 min");
        // The reply is appended after the three existing messages, so it sits at index 3.
        waitFor(() -> session("102").getJSONArray("messages").length() == 4);
        JSONObject sent = session("102").getJSONArray("messages").getJSONObject(3);
        assertEquals("On my way, 5 min", sent.getString("text"));
        assertEquals("101@acme.example", sent.getString("from_uid"));
    }

    @Test
    public void smsIsSentFromTheUsersNumberAndANewChatIsStarted() throws Exception {
        MainActivityTabbed main = openChatTab();
        openConversation(main, 1, 2);
        TextView via = main.findViewById(R.id.send_sms_via);
        // The row shows the user's default SMS number as the sender.
        assertEquals("Sending SMS using 15555550100", via.getText().toString());
        via.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog lists the user's numbers; picking one changes the number the next SMS is sent
        // from.
        shadowOf((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1)).clickFirstItemContainingText("15555550111");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sending SMS using 15555550111", via.getText().toString());
        send(main, "Can we move it to 11?");
        // Sending from another number opens a new session keyed by that number. Its remote party
        // stays the same, and its first message's from_num is the chosen number.
        waitFor(() -> session("15555550111") != null);
        assertEquals("15555550199", session("15555550111").getString("remote"));
        assertEquals("15555550111", session("15555550111").getJSONArray("messages").getJSONObject(0).getString("from_num"));

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The floating button opens the new-chat screen. Typing an extension and tapping the
        // new-number row starts a conversation with it.
        main.findViewById(R.id.fab_chat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(main, R.id.new_chat_filter, "103");
        main.findViewById(R.id.new_chat_new_number_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        send(main, "Hi Carol");
        waitFor(() -> session("103") != null);
        // A conversation started with an extension is stored as type "chat", not SMS.
        assertEquals("chat", session("103").getString("type"));
        // The new conversation shows only the one message just sent.
        waitFor(() -> ConversationSession.messages.size() == 1 && "Hi Carol".equals(ConversationSession.messages.get(0).getText()));
    }

    @Test
    public void messageFromAnotherUserArrivesOverTheSocket() throws Exception {
        // Clearing the presence map makes the wait below see a fresh report, not one left from an
        // earlier test.
        ServerContact.availableContacts = null;
        openChatTab();
        // 101's own chat subscription has reached the stand-in once it reports 101 available.
        waitFor(() -> ServerContact.availableContacts != null && ServerContact.availableContacts.containsKey("101"));
        // A password grant for user 102 gives a bearer token, so the message below comes from
        // another client.
        String token = new JSONObject(post("oauth2/token/", "grant_type=password&client_id=g12mobility-android"
                + "&client_secret=g12-stand-in-secret&username=102%40acme.example&password=Bob-2024x", null)).getString("access_token");
        // The tab's own loads are over once the count of list reads holds still.
        int fetches = -1;
        // fetches starts at -1, so the loop runs at least once. It ends when two reads half a
        // second apart give the same count.
        while (fetches != requests("object", "messagesession", "action", "read").length()) {
            fetches = requests("object", "messagesession", "action", "read").length();
            Thread.sleep(500);
        }
        // The message is created only after the list reads have settled. An unchanged read count
        // afterwards then proves the socket delivered it.
        post("", "object=message&action=create&domain=acme.example&user=102&destination=101&type=chat&message="
                + URLEncoder.encode("Pushed hello", "UTF-8"), token);
        // The new message moves its conversation to row 0, marked unread.
        waitFor(() -> "Pushed hello".equals(ConversationsList.recentMessages.get(0).getLastMessage()));
        assertEquals("unread", ConversationsList.recentMessages.get(0).getLastStatus());
        assertEquals("c0ffee0101a0102b", ConversationsList.recentMessages.get(0).getId());
        // The list changed without being fetched again.
        assertEquals(fetches, requests("object", "messagesession", "action", "read").length());
    }

    /** A request to the portal's ns-api as another client would make it. */
    private static String post(String path, String query, String token) throws Exception {
        // format=json always comes before the query. The query is appended as is, so the caller
        // must URL-encode values, as with URLEncoder above.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://portal.example/ns-api/" + path + "?format=json&" + query).openConnection();
        c.setRequestMethod("POST");
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // An error status makes getInputStream throw, which fails the test; try-with-resources
        // closes the stream.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
