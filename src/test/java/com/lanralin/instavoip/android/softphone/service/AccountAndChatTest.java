/*
 * Robolectric tests of account re-registration and chat, on top of the service that the base class
 * starts. Listener subscribes to EventBus and records each account status and each message shown
 * to the user, and the tests poll it with waitFor. One test swaps the active network type and
 * broadcasts the change, then waits for a new PROXY_REGISTERED. The other checks the outgoing chat
 * that EngineControl recorded, then delivers an incoming one.
 */
package com.lanralin.instavoip.android.softphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanralin.instavoip.android.softphone.SoftphoneTestBase;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.minovex.instavoip.callmgr.Account;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubs.engine.EngineControl;

public class AccountAndChatTest extends SoftphoneTestBase {

    public static class Listener {
        /**
         * Holds status values and "title: message" strings together, so has matches either kind.
         */
        final List<Object> events = new ArrayList<>();

        public void onEvent(AccountStatusChangeEvent e) {
            // Events can be posted from threads other than the test's, so every access to the list
            // is synchronized.
            synchronized (events) { events.add(e.getStatus()); }
        }

        public void onEvent(ShowUIMessageEvent e) {
            synchronized (events) { events.add(e.getTitle() + ": " + e.getMessage()); }
        }

        boolean has(Object o) {
            synchronized (events) { return events.contains(o); }
        }
    }

    @Test
    public void aNetworkChangeRestartsTheAccountWhichRegistersAgain() throws Exception {
        login();
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Chooses whichever of Wi-Fi and mobile is not active now, so the broadcast below reports
        // a real change of network.
        int other = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                other, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        waitFor("registration again", () -> listener.has(Account.Status.PROXY_REGISTERED));
        EventBus.getDefault().unregister(listener);
    }

    @Test
    public void chatMessagesGoOutAndComeIn() throws Exception {
        int account = login();
        assertTrue(manager.sendChatMessage("hello", "201"));
        waitFor("sent chat", () -> EngineControl.sentChatCount() == 1);
        // The bare number 201 goes out as a SIP URI on the logged-in account's domain.
        assertEquals("sip:201@pbx.example", EngineControl.sentChatTo(0));
        assertEquals("hello", EngineControl.sentChatText(0));

        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        EngineControl.incomingChat("sip:300@pbx.example", "hi there", account);
        waitFor("received chat", () -> listener.has("sip:300@pbx.example: hi there"));
        EventBus.getDefault().unregister(listener);
    }
}
