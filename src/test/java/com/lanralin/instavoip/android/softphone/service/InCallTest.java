/*
 * Exercises what a user can do during an established call, and with two calls at once, all through
 * UI events posted on the EventBus. Each step is checked on two sides where it can be: the
 * engine's line state through EngineControl and the manager's view of the call. Each wait ends
 * before the next event is posted, so every step starts from the state the previous one settled
 * into. The refusal test depends on the two-line limit: with both lines busy, a third call must
 * leave the line count at two.
 */
package com.lanralin.instavoip.android.softphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.SoftphoneTestBase;
import com.lanralin.instavoip.android.softphone.dialpad.DialPadEnums;
import com.lanralin.instavoip.android.softphone.events.ui.AudioOutputSelectionUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHoldUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMergeCallUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMuteUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.DTMFEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import stubs.engine.EngineControl;

public class InCallTest extends SoftphoneTestBase {

    @Test
    public void holdMuteSpeakerAndKeypadDuringACall() throws Exception {
        login();
        // activeCall yields the line id of an answered call to the given number.
        int line = activeCall("201");

        EventBus.getDefault().post(new CallHoldUIEvent(line, true));
        // Hold must be seen by the engine as ON_HOLD and by the manager as a held foreground line
        // before the test resumes; checking only one side would let the two drift apart unnoticed.
        waitFor("hold", () -> "ON_HOLD".equals(EngineControl.lineState(line)) && manager.isForegroundLineOnHold());
        EventBus.getDefault().post(new CallHoldUIEvent(line, false));
        waitFor("resume", () -> "ACTIVE".equals(EngineControl.lineState(line)) && !manager.isForegroundLineOnHold());

        EventBus.getDefault().post(new CallMuteUIEvent(line, true));
        waitFor("mute", () -> manager.isAnalogChannelMuted());
        EventBus.getDefault().post(new CallMuteUIEvent(line, false));
        waitFor("unmute", () -> !manager.isAnalogChannelMuted());

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService.AudioOutputModes.Speaker));
        // Speaker mode is judged by the platform AudioManager, not by any flag in the service, so
        // the selection must actually reach the audio system.
        waitFor("speaker on", audio::isSpeakerphoneOn);
        EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService.AudioOutputModes.Handset));
        waitFor("speaker off", () -> !audio.isSpeakerphoneOn());

        EventBus.getDefault().post(new DTMFEvent(DialPadEnums.BUTTON_5, true, true));
        // The two DTMF events differ only in their last flag; the only check is that the call is
        // still ACTIVE afterwards.
        EventBus.getDefault().post(new DTMFEvent(DialPadEnums.BUTTON_5, true, false));
        waitFor("call goes on", () -> "ACTIVE".equals(EngineControl.lineState(line)));
    }

    @Test
    public void blindTransferEndsTheCall() throws Exception {
        login();
        int line = activeCall("201");
        EventBus.getDefault().post(new CallTransferUIEvent(line, "202"));
        // A blind transfer hands the call to 202 and frees this line, so zero lines in use means
        // the transfer went through.
        waitFor("transferred", () -> manager.linesInUseCount() == 0);
    }

    @Test
    public void secondCallSwitchesLinesAndMerges() throws Exception {
        login();
        int first = activeCall("201");
        int second = activeCall("202");
        // The second call must get its own line; with two lines in total, these are both of them.
        assertTrue(first != second);
        // Placing the second call puts the first one on hold, which the engine must report before
        // lines are switched.
        waitFor("first held", () -> "ON_HOLD".equals(EngineControl.lineState(first)));

        EventBus.getDefault().post(new CallSwitchLinesUIEvent(first));
        // After the switch, both sides must agree: the manager's foreground is the first line, and
        // the engine has it ACTIVE with the second one ON_HOLD.
        waitFor("switched", () -> manager.getForegroundLineID() == first
                && "ACTIVE".equals(EngineControl.lineState(first)) && "ON_HOLD".equals(EngineControl.lineState(second)));

        EventBus.getDefault().post(new CallMergeCallUIEvent(first, second));
        // Merging joins the second call into the first line, so that line then counts two
        // participants.
        waitFor("merged", () -> manager.getParticipantCount(first) == 2);
        assertEquals(2, manager.getAllParticipantStrings(first).size());
    }

    @Test
    public void aThirdCallIsRefusedWhileTwoLinesAreBusy() throws Exception {
        login();
        activeCall("201");
        activeCall("202");
        // The static flag is cleared first so that seeing it true can only come from refusing this
        // third call.
        AndroidSoftphone.showParticipantListFullMessage = false;
        EventBus.getDefault().post(new PlaceCallUIEvent("203"));
        waitFor("refusal", () -> AndroidSoftphone.showParticipantListFullMessage);
        assertEquals(2, manager.linesInUseCount());
        // The foreground call must still be to one of the first two numbers; no line was taken for
        // 203.
        assertFalse("203".equals(manager.getMainParticipantOnForegroundLine().getNumber()));
    }
}
