/*
 * Runs the InstaVoIP binding under Robolectric against the engine behind EngineControl, joined to
 * IVUtils and AndroidPhoneLineHandler. Before each test, the test resets the engine and registers
 * itself on the default EventBus. It then builds a handler with a do-nothing analog driver and
 * initialises the phone line manager with it. Engine reports come back as AccountStatusChangeEvent
 * and CallStatusEvent, which the onEvent methods collect in one list. Tests build an account from
 * a login, activate it, then poll that list with await until a matching event shows up. Teardown
 * undoes each step so no bus subscription, sticky event or engine state carries into the next
 * test.
 */
package com.minovex.instavoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.objects.DTMFMode;
import com.lanralin.instavoip.android.softphone.objects.TransportType;
import com.lanralin.instavoip.android.softphone.service.AnalogDriverControl;
import com.lanralin.instavoip.android.softphone.service.AndroidPhoneLineHandler;
import com.lanralin.instavoip.android.softphone.service.IVUtils;
import com.minovex.instavoip.info.SipAccountConfig;
import com.minovex.instavoip.phonelinemgr.Line;
import com.minovex.instavoip.ve.AnalogChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import de.greenrobot.event.EventBus;
import stubs.engine.EngineControl;

/**
 * The binding against the stand-in engine, joined to the app as the service joins it: accounts
 * configured by IVUtils, engine reports turned into events by AndroidPhoneLineHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class InstaVoIPTest {
    /**
     * This list is copy-on-write, so await can iterate a snapshot while onEvent appends, without
     * ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private InstaVoIP iv;
    private AndroidPhoneLineHandler handler;

    /**
     * EventBus finds these public onEvent methods by name and parameter type once this object is
     * registered.
     */
    public void onEvent(AccountStatusChangeEvent event) { events.add(event); }
    public void onEvent(CallStatusEvent event) { events.add(event); }

    @Before
    public void startEngine() {
        iv = InstaVoIP.instance();
        EngineControl.reset();
        EventBus.getDefault().register(this);
        // The analog driver hooks do nothing and give no channel, so only SIP paths are exercised.
        handler = new AndroidPhoneLineHandler(new AnalogDriverControl() {
            public void startAnalogDriver() { }
            public void stopAnalogDriver() { }
            public AnalogChannel getAnalogChannel(short id) { return null; }
        });
        handler.init();
        // Handing the handler to the line manager is what routes engine reports into the events
        // the tests await.
        iv.phoneLineManager().init(4, 2, 1, handler, PhoneLineManager.AnalogDriverActivationMode.WHEN_LINE_IN_USE,
                PhoneLineManager.LineSelectionMethod.ACCOUNT_LINE_FIRST_AVAILABLE);
    }

    @After
    public void stopEngine() {
        EventBus.getDefault().unregister(this);
        // Sticky events live on the shared default bus, so they are cleared along with the
        // subscription.
        EventBus.getDefault().removeAllStickyEvents();
        EngineControl.reset();
        handler.destroy();
    }

    /** Activates the account a login with this proxy stores; returns its engine id. */
    private int activate(String proxy) {
        Account login = new Account();
        login.setAccountLabel("200");
        login.setDisplayName("Two Hundred");
        login.setUserName("200");
        login.setDomainName("pbx.example");
        login.setAuthUserName("200");
        login.setAuthPassword("secret");
        login.setProxyServer(proxy);
        login.setProxyPort("5060");
        login.setRegistrationLifetime("3600");
        login.setLocalPort("0");
        login.setDtmfMode(DTMFMode.DTMF_MODE_OUT);
        login.setTransportType(TransportType.UDP);
        login.setAccountEnabled(true);
        IVUtils.populateSipAccountConfig(login, false, SipAccountConfig.Factory.build(), iv);
        // The account's engine id is found by its label "200". If the label is absent, unboxing
        // the null result throws.
        int id = IVUtils.accountPositions(IVUtils.getAccountList(iv)).get("200");
        // The line manager is refreshed after the configuration is written and before the account
        // is fetched by id.
        iv.phoneLineManager().updateAccounts();
        iv.phoneLineManager().account(id).activate();
        return id;
    }

    private int register() {
        int id = activate("pbx.example:5060");
        // Blocks until the proxy reports registration, so callers can place or receive calls on
        // the returned id.
        await(AccountStatusChangeEvent.class, e -> e.getStatus() == com.minovex.instavoip.callmgr.Account.Status.PROXY_REGISTERED);
        return id;
    }

    /**
     * Each pass scans every event recorded so far, including ones from before the call, and
     * returns the first match in arrival order. It rechecks every 10 ms for up to 5000 ms. An
     * interrupt or a timeout fails the test, and the timeout message lists all events seen.
     */
    private <T> T await(Class<T> type, Predicate<T> condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (Object event : events) {
                if (type.isInstance(event) && condition.test(type.cast(event))) {
                    return type.cast(event);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " as expected in " + events);
    }

    @Test
    public void engineVersionAnswersAndHeadsTheInfoTree() {
        String version = iv.version();
        assertFalse(version.isEmpty());
        // The same version string must head the account list's info tree under voip.version.
        assertEquals(version, IVUtils.getAccountList(iv).voip.version);
    }

    @Test
    public void accountFromLoginRegisters() {
        int id = activate("pbx.example:5060");
        AccountStatusChangeEvent registered = await(AccountStatusChangeEvent.class,
                e -> e.getStatus() == com.minovex.instavoip.callmgr.Account.Status.PROXY_REGISTERED);
        assertEquals(id, registered.getAccountID());
        // The proxy was given as "pbx.example:5060", but the info tree's address holds only the
        // host part.
        assertEquals("pbx.example", iv.infoSubsystem().getChildString("voip.accounts[" + id + "].sip.proxy.address"));
    }

    @Test
    public void accountWithoutProxyReportsProxyError() {
        // An empty proxy must end in an error event carrying PROXY_ERROR rather than registration.
        activate("");
        AccountStatusChangeEvent failed = await(AccountStatusChangeEvent.class, AccountStatusChangeEvent::isError);
        assertEquals(com.minovex.instavoip.callmgr.Account.Error.PROXY_ERROR, failed.getError());
    }

    @Test
    public void placedCallGoesActiveAndHangupEndsIt() {
        int account = register();
        EngineControl.setAnswerDelay(-1);
        Line line = iv.phoneLineManager().sendCall("sip:201@pbx.example", account);
        int id = line.id();
        await(CallStatusEvent.class, e -> e.getLineID() == id && e.getCallStatus() == CallStatus.OUTGOING_RINGBACK);

        // The far end answers only after ringback has been seen on this line.
        EngineControl.remoteAnswer(id);
        // This match does not check the line id, so any ACTIVE event satisfies it.
        CallStatusEvent active = await(CallStatusEvent.class, e -> e.getCallStatus() == CallStatus.ACTIVE);
        assertEquals("sip:201@pbx.example", active.getURI());

        iv.phoneLineManager().line(id).hangup();
        // Both waits search the whole list, so they confirm that HANGUP and IDLE both arrived for
        // this line, not their order.
        await(CallStatusEvent.class, e -> e.getLineID() == id && e.getCallStatus() == CallStatus.HANGUP);
        await(CallStatusEvent.class, e -> e.getLineID() == id && e.getCallStatus() == CallStatus.IDLE);
    }

    @Test
    public void incomingCallFromTheFarEndRings() {
        int account = register();
        // The id EngineControl returns for the incoming call must equal the line id in the
        // INCOMING event.
        int id = EngineControl.incomingCall("sip:300@pbx.example", account);
        CallStatusEvent ringing = await(CallStatusEvent.class, e -> e.getCallStatus() == CallStatus.INCOMING);
        assertEquals(id, ringing.getLineID());
        assertEquals("sip:300@pbx.example", ringing.getURI());
    }
}
