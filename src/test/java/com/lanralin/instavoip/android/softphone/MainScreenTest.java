/*
 * Robolectric tests of the main screen after login, run from the base class with EngineControl
 * reset before each test. openDialer opens the dial pad and waits until its header shows the
 * account as registered, so every keypress and call has a registered account behind it. One test
 * dials a number, opens the call screen from the intent it fired, and lets EngineControl answer
 * and end the call. The other types a code on the dial pad and follows the debug screen it opens.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.garnelio.call.CallActiveFragment;
import com.garnelio.call.OutgoingFragment;
import com.lanralin.instavoip.android.softphone.debug.DebugFragment;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.PortalTestBase;
import com.lanralin.snapmobileandroid.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import androidx.fragment.app.Fragment;
import stubs.engine.EngineControl;

/** The main screen after a login: its dialer places calls and opens the debug screen. */
public class MainScreenTest extends PortalTestBase {

    @Before
    public void resetEngine() {
        // Clears the engine's lines, calls and settings so that nothing is left over from an
        // earlier test.
        EngineControl.reset();
    }

    private MainActivityTabbed openDialer() throws Exception {
        MainActivityTabbed main = openMain();
        main.findViewById(R.id.fab_dialpad).performClick();
        // The dial pad's fragment must be attached before its keys and header can be found.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DialerTextFragment") != null);
        waitFor(() -> main.getString(R.string.account_status_registered)
                .equals(((TextView) main.findViewById(R.id.dialpad_header_status)).getText().toString()));
        return main;
    }

    /**
     * Clicks each key in turn, so the order of the arguments is the order of the digits.
     */
    private static void press(MainActivityTabbed main, int... keys) {
        for (int key : keys) {
            main.findViewById(key).performClick();
        }
    }

    @Test
    public void aNumberDialledOnTheDialerIsCalledAndAnswered() throws Exception {
        MainActivityTabbed main = openDialer();
        press(main, R.id.dialpadButton_dtmf_2, R.id.dialpadButton_dtmf_0, R.id.dialpadButton_dtmf_1);
        assertEquals("201", ((TextView) main.findViewById(R.id.dialpad_header_number)).getText().toString());
        // Set before the call button is pressed so that it applies to this call; the answer below
        // comes from remoteAnswer.
        EngineControl.setAnswerDelay(-1);
        main.findViewById(R.id.dialpad_floating_call_button).performClick();

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                && CallActivity.class.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        // The call screen binds to IVService when it is created, so the running service's binder
        // must be registered before building it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IVService.class),
                service.get().onBind(new Intent(app, IVService.class)));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The dialled call is now the foreground line, and its id gives the tag of its fragment.
        int line = IVService.getInstavoipMgr().getForegroundLineID();
        waitFor(() -> shown(call, line) instanceof OutgoingFragment);
        assertTrue(((TextView) call.findViewById(R.id.call_incoming_outgoing_id)).getText().toString().contains("201"));

        EngineControl.remoteAnswer(line);
        waitFor(() -> shown(call, line) instanceof CallActiveFragment);
        waitFor(() -> ((TextView) shown(call, line).getView().findViewById(R.id.call_incoming_outgoing_indicator))
                .getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        EngineControl.remoteHangup(line);
        waitFor(call::isFinishing);
    }

    private static Fragment shown(CallActivity call, int line) {
        return call.getSupportFragmentManager().findFragmentByTag("Line_" + line + "_Fragment");
    }

    @Test
    public void dialling306HashOpensTheDebugScreenAndItsOptions() throws Exception {
        MainActivityTabbed main = openDialer();
        press(main, R.id.dialpadButton_dtmf_3, R.id.dialpadButton_dtmf_0, R.id.dialpadButton_dtmf_6, R.id.dialpadButton_dtmf_hash);
        // The dial pad treats a long press on # as the trigger for the code 306# typed so far.
        main.findViewById(R.id.dialpadButton_dtmf_hash).performLongClick();
        waitFor(() -> main.getFragmentManager().findFragmentByTag(AppConstants.TAB_DEBUG) != null);

        DebugFragment debug = (DebugFragment) main.getFragmentManager().findFragmentByTag(AppConstants.TAB_DEBUG);
        // The debug list's entries are found by their tag; clicking this one replaces the debug
        // fragment under the same tag with a text view.
        debug.getView().findViewWithTag("Last Known Account Status").performClick();
        // The wait ends once a different fragment instance sits under the debug tag.
        waitFor(() -> main.getFragmentManager().findFragmentByTag(AppConstants.TAB_DEBUG) != debug);
        TextView text = main.getFragmentManager().findFragmentByTag(AppConstants.TAB_DEBUG).getView().findViewById(R.id.debug_text_view);
        assertTrue(text.getText().toString().contains("PROXY_REGISTERED"));
    }
}
