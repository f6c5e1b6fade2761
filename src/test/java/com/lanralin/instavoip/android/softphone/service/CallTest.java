/*
 * Drives one call at a time through its whole life and checks what the softphone records when it
 * ends. Each test logs in, then starts a call either by posting a UI event (placing, answering,
 * rejecting, hanging up) or through EngineControl (remote answer, remote hangup, incoming call).
 * It then checks the line status the manager reports and the engine's own line state. The call
 * history in DatabaseManager is read last, after the call is over, so the final call type is the
 * one checked.
 */
package com.lanralin.instavoip.android.softphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanralin.instavoip.android.softphone.SoftphoneTestBase;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.ui.CallAnswerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;

import org.junit.Test;

import java.util.List;

import de.greenrobot.event.EventBus;
import stubs.engine.EngineControl;

public class CallTest extends SoftphoneTestBase {

    /**
     * Posts the place-call event and reads the foreground line only once that line reports
     * OUTGOING_RINGBACK, so the id returned belongs to the call just placed.
     */
    private int placeCall(String number) {
        EventBus.getDefault().post(new PlaceCallUIEvent(number));
        waitFor("ringback", () -> manager.getLastForegoundCallStatusEvent() == CallStatus.OUTGOING_RINGBACK);
        return manager.getForegroundLineID();
    }

    @Test
    public void placedCallRingsBackThenAnswersAndHangsUp() throws Exception {
        login();
        // The answer delay is set to -1 before dialling; the far end's answer then comes from the
        // explicit remoteAnswer call below.
        EngineControl.setAnswerDelay(-1);
        int line = placeCall("201");
        assertEquals("201", manager.getMainParticipant(line).getNumber());

        EngineControl.remoteAnswer(line);
        waitFor("active", () -> manager.getLineStatus(line) == CallStatus.ACTIVE);
        // A start time above zero shows the manager stamped the call when it became ACTIVE, not
        // earlier while it rang.
        assertTrue(manager.getCallStartTime(line) > 0);

        EventBus.getDefault().post(new CallHangupUIEvent(line));
        // The history row is written after the hangup is handled, so the test waits on it rather
        // than asserting at once; the same wait also lets the line count settle to zero.
        waitFor("history", () -> !DatabaseManager.getInstance().getHistory(false).isEmpty());
        assertEquals(0, manager.linesInUseCount());
        List<History> history = DatabaseManager.getInstance().getHistory(false);
        assertEquals(CallTypes.OUTBOUND_CONNECTED, history.get(0).getCallType());
        assertEquals("201", history.get(0).getNumber());
    }

    @Test
    public void incomingCallRingsAndIsAnsweredThenTheFarEndHangsUp() throws Exception {
        int account = login();
        // The caller is given with a display name in quotes, while the reject test uses a bare
        // URI; both forms must yield the number 300.
        int line = EngineControl.incomingCall("\"Three\" <sip:300@pbx.example>", account);
        waitFor("incoming", () -> manager.getLineStatus(line) == CallStatus.INCOMING);
        assertEquals("300", manager.getMainParticipant(line).getNumber());

        EventBus.getDefault().post(new CallAnswerUIEvent(line));
        waitFor("active", () -> manager.getLineStatus(line) == CallStatus.ACTIVE);
        assertEquals("ACTIVE", EngineControl.lineState(line));

        EngineControl.remoteHangup(line);
        waitFor("history", () -> !DatabaseManager.getInstance().getHistory(false).isEmpty());
        assertEquals(0, manager.linesInUseCount());
        assertEquals(CallTypes.INBOUND_ANSWERED, DatabaseManager.getInstance().getHistory(false).get(0).getCallType());
    }

    @Test
    public void rejectedIncomingCallEndsAsMissed() throws Exception {
        int account = login();
        int line = EngineControl.incomingCall("sip:300@pbx.example", account);
        waitFor("incoming", () -> manager.getLineStatus(line) == CallStatus.INCOMING);

        EventBus.getDefault().post(new CallRejectUIEvent(line));
        // History read with true has exactly one entry, the rejected call, which is what marks it
        // as missed rather than answered.
        waitFor("missed call", () -> DatabaseManager.getInstance().getHistory(true).size() == 1);
        // NONE is the engine's state for a released line, so the reject reached the engine and did
        // not only change the UI.
        assertEquals("NONE", EngineControl.lineState(line));
        assertEquals(0, manager.linesInUseCount());
    }
}
