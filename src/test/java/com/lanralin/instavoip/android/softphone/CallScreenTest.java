/*
 * Robolectric tests of the call screen, driven by EngineControl through the service that the base
 * class starts. ring takes a logged-in account, raises an incoming call, and opens CallActivity
 * from the intent the service fired. It then waits for the incoming fragment. Each test clicks the
 * screen's buttons or sends broadcasts, waits on the engine's reports, and checks the fragment
 * shown, the notification text, the number of lines in use, or the call history. The screen finds
 * a call's fragment under the tag of its line, so shown always follows the manager's foreground
 * line.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garnelio.call.CallActiveFragment;
import com.garnelio.call.IncomingFragment;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import androidx.fragment.app.Fragment;
import de.greenrobot.event.EventBus;
import stubs.engine.EngineControl;

/** The call screen as the service opens it for a call that rings. */
public class CallScreenTest extends SoftphoneTestBase {

    /** As Android does for the call screen's bindService: the running service binds. */
    private Application bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the shadow application answer a bindService for IVService with the binder from the
        // running service's onBind, so CallActivity connects to the very service the test started.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IVService.class),
                service.get().onBind(new Intent(app, IVService.class)));
        return app;
    }

    private CallActivity ring(int account) {
        Application app = bindService();
        int line = EngineControl.incomingCall("\"Three\" <sip:300@pbx.example>", account);
        // peek leaves the intent queued for getNextStartedActivity below; only the wait needs to
        // see that something was started.
        waitFor("call screen started", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(CallStatus.INCOMING, manager.getLineStatus(line));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs create, start, post-create and resume, so the screen is fully on screen
        // before the wait.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, started).setup().get();
        waitFor("incoming screen", () -> shown(screen) instanceof IncomingFragment);
        return screen;
    }

    private static Fragment shown(CallActivity screen) {
        return screen.getSupportFragmentManager().findFragmentByTag("Line_" + IVService.getInstavoipMgr().getForegroundLineID() + "_Fragment");
    }

    private static String notificationText(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // Null only when no notification has this id; a notification without text yields the
        // string "null" through String.valueOf, so startsWith below fails without a
        // NullPointerException.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void incomingCallIsAnsweredOnTheScreenTimedAndHungUp() throws Exception {
        CallActivity screen = ring(login());
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(((TextView) screen.findViewById(R.id.call_incoming_outgoing_id)).getText().toString().contains("Three"));
        // The incoming-call text is shown on the service's foreground notification, which is why
        // fgServiceID is looked up.
        waitFor("incoming notification", () -> notificationText(IVService.fgServiceID).startsWith(context.getString(R.string.notification_incoming_call)));

        // On the incoming fragment the bottom-right button answers.
        screen.findViewById(R.id.call_bottom_right_button).performClick();
        waitFor("active call screen", () -> shown(screen) instanceof CallActiveFragment);
        // The active fragment replaces its status line with an elapsed timer such as 00:00:03;
        // waiting for that form shows the call has been timed.
        waitFor("timer", () -> ((TextView) shown(screen).getView().findViewById(R.id.call_incoming_outgoing_indicator))
                .getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        waitFor("ongoing notification", () -> notificationText(IVService.fgServiceID).startsWith(context.getString(R.string.notification_on_call)));

        // On the active fragment the bottom-left button hangs up.
        shown(screen).getView().findViewById(R.id.call_bottom_left_button).performClick();
        waitFor("call screen closes", () -> manager.linesInUseCount() == 0 && screen.isFinishing());
    }

    @Test
    public void mergedCallsEndTogetherAndFreeTheirLines() throws Exception {
        login();
        int first = activeCall("201");
        int second = activeCall("202");
        Application app = bindService();
        // As the main screen opens it for a call in progress.
        Intent intent = new Intent(app, CallActivity.class).putExtra(CallActivity.KeyLineID, second)
                .putExtra(CallActivity.KeyCallType, CallActivity.CallActivityType.ACTIVE.ordinal());
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        waitFor("active call screen", () -> shown(screen) instanceof CallActiveFragment);

        shown(screen).getView().findViewById(R.id.call_option_button_merge).performClick();
        // After a merge the foreground line counts both parties.
        waitFor("merged", () -> manager.getParticipantCount(manager.getForegroundLineID()) == 2);
        shown(screen).getView().findViewById(R.id.call_bottom_left_button).performClick();
        waitFor("both legs ended", () -> manager.linesInUseCount() == 0
                && "NONE".equals(EngineControl.lineState(first)) && "NONE".equals(EngineControl.lineState(second)));
        // Taken once the conference has ended, so a start time copied over from the old calls
        // would fall before it.
        long conferenceEnded = System.currentTimeMillis();
        int third = activeCall("203");
        assertTrue("203's timer starts at its own answer", manager.getCallStartTime(third) >= conferenceEnded);
        activeCall("204");
        // Two lines are in use, one for each of 203 and 204.
        assertEquals(2, manager.linesInUseCount());
        EventBus.getDefault().post(new CallHangupUIEvent(third));
        // Only calls that have ended get history rows: 201 and 202, plus 203 once it is hung up,
        // while 204 is still active.
        waitFor("203's history row", () -> DatabaseManager.getInstance().getHistory(false).size() == 3);
        Set<String> numbers = new HashSet<>();
        for (History row : DatabaseManager.getInstance().getHistory(false)) {
            numbers.add(row.getNumber());
        }
        // Comparing sets ignores the order of the rows.
        assertEquals(new HashSet<>(Arrays.asList("201", "202", "203")), numbers);
    }

    @Test
    public void theKeypadStaysOverTheCallWhenTheScreenIsResumed() throws Exception {
        login();
        int line = activeCall("201");
        Application app = bindService();
        Intent intent = new Intent(app, CallActivity.class).putExtra(CallActivity.KeyLineID, line)
                .putExtra(CallActivity.KeyCallType, CallActivity.CallActivityType.ACTIVE.ordinal());
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class, intent).setup();
        CallActivity screen = controller.get();
        waitFor("active call screen", () -> shown(screen) instanceof CallActiveFragment);
        Fragment call = shown(screen);
        call.getView().findViewById(R.id.call_option_button_keypad).performClick();
        waitFor("keypad", () -> screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialerTextFragment));
        // Pausing and resuming can rebuild the screen's fragments, and idling the main looper runs
        // any transaction that the resume posted before the checks.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The call fragment must be the same instance that was shown before the pause, not a fresh
        // one.
        assertTrue(screen.getSupportFragmentManager().getFragments().contains(call));
        assertTrue(screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialerTextFragment));
    }

    @Test
    public void aCallTheFarEndDropsBeforeAnswerIsMissed() throws Exception {
        CallActivity screen = ring(login());
        // The far end hangs up while the call is still ringing, so the call is never answered.
        EngineControl.remoteHangup(manager.getForegroundLineID());
        // A missed call is reported under notification id 3, separate from the foreground
        // notification.
        waitFor("missed call notification", () -> notificationText(3) != null);
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(notificationText(3).startsWith(context.getString(R.string.notification_missed_call)));
    }

    @Test
    public void theHeadsetButtonAnswersThenHangsUp() throws Exception {
        CallActivity screen = ring(login());
        Context context = RuntimeEnvironment.getApplication();
        // The first pass sends a down and up headset-hook press and waits for the answer; the
        // second pass sends the same press again, which ends the call.
        for (int i = 0; i < 2; i++) {
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(context.getPackageName())
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
            }
            if (i == 0) {
                waitFor("answered", () -> shown(screen) instanceof CallActiveFragment);
            }
        }
        waitFor("hung up", () -> manager.linesInUseCount() == 0);
        assertNotNull(screen);
    }
}
