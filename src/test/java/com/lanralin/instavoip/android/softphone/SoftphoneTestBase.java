/*
 * The Robolectric test base for the softphone. Before each test it resets EngineControl, clears
 * the account, mapping, default-account and history tables, and starts IVService through create
 * and startCommand. Its manager is then read from IVService's static accessor. The helpers post
 * the same EventBus events as the UI and wait on the manager's reports: login stores an account
 * and waits for it to register, and activeCall places a call and waits until it is answered.
 * waitFor idles the main looper between checks so the reports posted there are delivered.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.DefaultAccount;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.db.dao.SipAccountMapping;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.ui.AccountReconfigureUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.objects.DTMFMode;
import com.lanralin.instavoip.android.softphone.objects.TransportType;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import stubs.engine.EngineControl;

/**
 * Starts IVService as Android does (and so the engine, through InstavoipManager) against the
 * stand-in engine, and stops it after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SoftphoneTestBase {
    /**
     * Kept so that stopService can destroy the same service instance and the tests can bind to it.
     */
    protected ServiceController<IVService> service;
    /**
     * Read only after create, because the service sets up the manager that getInstavoipMgr
     * returns.
     */
    protected InstavoipManager manager;

    @Before
    public void startService() {
        EngineControl.reset();
        DatabaseManager db = DatabaseManager.getInstance();
        for (Class<?> table : new Class<?>[]{Account.class, SipAccountMapping.class, DefaultAccount.class, History.class}) {
            // Empties these tables so that accounts or history from an earlier test cannot affect
            // counts such as the three history rows checked in CallScreenTest.
            db.deleteAll(table);
        }
        // startCommand(0, 1) passes no flags and start id 1, as Android does for a first start.
        service = Robolectric.buildService(IVService.class, new Intent()).create().startCommand(0, 1);
        manager = IVService.getInstavoipMgr();
    }

    @After
    public void stopService() {
        service.destroy();
        // Sticky events would otherwise be handed to the first subscriber of the next test.
        EventBus.getDefault().removeAllStickyEvents();
        EngineControl.reset();
    }

    /** The SIP account a login stores (as SNAPApplication.setupAccount does), then its registration. */
    protected int login() throws Exception {
        Account account = new Account();
        account.setAccountLabel("200");
        account.setDisplayName("Two Hundred");
        account.setUserName("200");
        account.setDomainName("pbx.example");
        account.setAuthUserName("200");
        account.setAuthPassword("secret");
        account.setProxyServer("pbx.example");
        account.setProxyPort("5060");
        account.setRegistrationLifetime("360000");
        account.setLocalPort("0");
        account.setDtmfMode(DTMFMode.DTMF_MODE_OUT);
        account.setTransportType(TransportType.UDP);
        account.setUseMobileData(true);
        account.setAccountEnabled(true);
        DatabaseManager.getInstance().insertItem(Account.class, account);
        // Makes the service reread the accounts table, which is what registers the account just
        // inserted.
        EventBus.getDefault().post(new AccountReconfigureUIEvent());
        waitFor("registration", () -> {
            try {
                AccountStatusChangeEvent status = manager.getLastKnownStatusEvent(DatabaseManager.getInstance().getSipIDForDefaultAccount());
                // Exceptions thrown while the account is still being set up count as not
                // registered yet, so polling goes on until the 20 s limit.
                return status != null && status.getStatus() == com.minovex.instavoip.callmgr.Account.Status.PROXY_REGISTERED;
            } catch (Exception e) {
                return false;
            }
        });
        return DatabaseManager.getInstance().getSipIDForDefaultAccount();
    }

    /** Places a call as the dialer does and waits until the far end has answered; its line. */
    protected int activeCall(String number) {
        EventBus.getDefault().post(new PlaceCallUIEvent(number));
        // Both checks are needed: a previous call may leave ACTIVE as the last status, so the
        // number confirms the foreground call is the new one.
        waitFor("call to " + number, () -> manager.getLastForegoundCallStatusEvent() == CallStatus.ACTIVE
                && number.equals(manager.getMainParticipantOnForegroundLine().getNumber()));
        return manager.getForegroundLineID();
    }

    /** Runs the main looper until the engine's reports have arrived. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A condition that never holds fails after 20000 ms with a message such as "timed out
        // waiting for registration".
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Posted reports are delivered only when the main looper runs, so it is idled before
            // every check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so one last check always happens even once the deadline
            // has passed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The 10 ms pause gives the engine's threads time to post their next report.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
