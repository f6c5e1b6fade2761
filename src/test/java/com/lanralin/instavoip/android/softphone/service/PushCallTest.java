/*
 * Starts the softphone from a call push after it has been stopped, then checks that an incoming
 * call rings. A prior login stores the account, and destroying the service stands for the system
 * stopping the app. Handing a message to the messaging service must start IVService first and then
 * the main tabbed activity. The test builds the service from the very intent that was started and
 * takes the new manager from it. It then waits for account 0 to register before an incoming call
 * is offered and hung up.
 */
package com.lanralin.instavoip.android.softphone.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.SoftphoneTestBase;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.minovex.instavoip.callmgr.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.engine.EngineControl;

/**
 * A call push reaches a softphone that is not running: Firebase hands the message to the
 * manifest's messaging service, which starts IVService; the stored account registers and the
 * call rings.
 */
public class PushCallTest extends SoftphoneTestBase {

    @Test
    public void callPushStartsTheSoftphoneAndTheCallRings() throws Exception {
        login(); // an earlier login stored the account; the system has since stopped the softphone
        // Destroying the service leaves the stored account in the database but no running engine,
        // which is the state a push has to recover from.
        service.destroy();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The push carries only the data pair alert=call; that alone must trigger the start.
        push.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("alert", "call").build());

        // Started services and activities are read in the order they were queued, so the service
        // intent comes before the activity intent.
        Intent started = app.getNextStartedService();
        assertEquals(IVService.class.getName(), started.getComponent().getClassName());
        assertEquals(MainActivityTabbed.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        // The service is built from the started intent, so it gets the same extras the push
        // handler put there.
        service = Robolectric.buildService(IVService.class, started).create().startCommand(0, 2);
        // The manager is read again because the destroyed service's manager is not the one running
        // now.
        manager = IVService.getInstavoipMgr();
        waitFor("registration", () -> {
            AccountStatusChangeEvent status = manager.getLastKnownStatusEvent(0);
            // Only PROXY_REGISTERED counts; a null status means no event for account 0 has arrived
            // yet.
            return status != null && status.getStatus() == Account.Status.PROXY_REGISTERED;
        });

        // The call is aimed at the SIP id of the default account, the one the push brought back
        // up.
        int line = EngineControl.incomingCall("sip:300@pbx.example", DatabaseManager.getInstance().getSipIDForDefaultAccount());
        waitFor("ringing", () -> manager.getLineStatus(line) == CallStatus.INCOMING);
        assertEquals("300", manager.getMainParticipant(line).getNumber());
        EngineControl.remoteHangup(line);
        waitFor("idle", () -> manager.linesInUseCount() == 0);
    }
}
