package com.lanralin.instavoip.android.softphone.call;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;

import de.greenrobot.event.EventBus;

/**
 *
 * Outgoing Ringing call.  Fragment that displays an outgoing call with the option to
 * hangup.
 *
 */
public class OutgoingFragmentBase extends Fragment {


    private static final String TAG = "OutgoingFragment";
    protected static final String KeyLineID = "OutgoingFragment_KeyLineID";
    /**
     * Optional flag. getBoolean returns false when it is absent.
     */
    protected static final String KeyShowSwitchButton = "OutgoingFragment_KeySwitchButton";
    protected TextView contactHeader = null;
    protected TextView incomingOutgoingIndicator = null;
    protected FloatingActionButton hangupButton = null;
    protected FloatingActionButton otherButton = null;
    protected RelativeLayout rightButtonLayout = null;
    protected int mLineID = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLineID = getArguments().getInt(KeyLineID);

        // Paired with unregister in onDestroy, so events arrive for the fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Bind controls to layout and set up the hangup and switch buttons.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        //  Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.call_layout, container, false);

        contactHeader = (TextView) view.findViewById(R.id.call_incoming_outgoing_id);
        incomingOutgoingIndicator = (TextView) view.findViewById(R.id.call_incoming_outgoing_indicator);
        hangupButton = (FloatingActionButton) view.findViewById(R.id.call_bottom_left_button);
        otherButton = (FloatingActionButton) view.findViewById(R.id.call_bottom_right_button);
        rightButtonLayout = (RelativeLayout)view.findViewById(R.id.call_bottom_right_layout);
        // Hidden by default. toggleSwitchButton reveals it when a second line is in use.
        rightButtonLayout.setVisibility(View.GONE);
        // Left empty when disconnected. The ServiceConnectedEvent handler fills it in later.
        String displayString = "";

        try {
            ((CallActivity) getActivity ()).getService();
            // getService() is called only so it throws when disconnected. Data comes from the
            // static manager.
            displayString = IVService.getInstavoipMgr().getMainParticipant(mLineID).getDisplayString();
        } catch (IVServiceNotConnectedException e) {
            // service not connected will fail over to an event
            AppLog.d(TAG, "Service not connected in onCreateView, will fall back to event");
        }

        contactHeader.setText(displayString);
        incomingOutgoingIndicator.setText(R.string.call_outgoing);

        hangupButton.setImageResource(R.drawable.ic_call_end_white_36dp);
        hangupButton.setOnClickListener(hangupButtonClick);
        hangupButton.setOnLongClickListener(hangupButtonLongClick);

        // Autoboxed. getBoolean never returns null, so unboxing in the next call is fine.
        Boolean showSwitch = getArguments().getBoolean(KeyShowSwitchButton);
        // Must follow binding otherButton. Otherwise the null check in toggleSwitchButton makes
        // this a no-op.
        toggleSwitchButton(showSwitch);

        return view;
    }

    //Touch hangup to cancel outgoing call
    View.OnClickListener hangupButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppLog.d(TAG, "Hangup button pressed");
            // Only posts the hangup. The fragment stays until CallActivity removes it.
            EventBus.getDefault().post(new CallHangupUIEvent(mLineID));
        }
    };

    //hangup button longpress - hangs up and forcefully closes this fragment
    View.OnLongClickListener hangupButtonLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            //post the hangup
            EventBus.getDefault().post((new CallHangupUIEvent(mLineID)));

            //tear down the display right away instead of waiting for an event

            AppLog.w(TAG, "Fragment "+TAG+" forcefully closed by user hangup longpress");
            ((CallActivity) getActivity()).endFragmentOnLine(mLineID);

            // Returning true consumes the long press, so releasing it does not also run
            // hangupButtonClick.
            return true;
        }
    };

    /**
     * Attached only while the switch button is shown. toggleSwitchButton detaches it.
     */
    View.OnClickListener switchCalls = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppLog.d(TAG, "Button pressed to switch calls");
            // Posts the line returned by AndroidSoftphone.otherLine, not mLineID.
            int otherLine = AndroidSoftphone.otherLine(mLineID);
            EventBus.getDefault().post(new CallSwitchLinesUIEvent(otherLine));
        }
    };

    public void onEventMainThread(CallStatusEvent event) {
        try {
            CallStatusEvent.CallStatus status = event.getCallStatus();

            if ((status == CallStatusEvent.CallStatus.FAILED) || (status == CallStatusEvent.CallStatus.HANGUP)) {
                // Hide the switch lines button when a line other than the foreground one ends.
                int dyingLineID = event.getLineID();
                ((CallActivity) getActivity()).getService();
                // The button stays when the foreground line itself ends. Nothing changes if the
                // service is disconnected.
                if (dyingLineID != IVService.getInstavoipMgr().getForegroundLineID()) {
                    toggleSwitchButton(false);
                }
            }
        } catch (IVServiceNotConnectedException e) {
            AppLog.w(TAG, "Service not connected when handing Failed or Hangup CallStatusEvent");
        }
    }

    /**
     * Toggles both the layout and the button. Before onCreateView, otherButton is null and this
     * does nothing.
     */
    private void toggleSwitchButton(boolean showSwitch) {
        if (otherButton != null && showSwitch) {
            rightButtonLayout.setVisibility(View.VISIBLE);
            otherButton.setVisibility(View.VISIBLE);
            otherButton.setImageResource(R.drawable.ic_swap_calls_white_36dp);
            otherButton.setOnClickListener(switchCalls);
        } else if (otherButton != null) {
            rightButtonLayout.setVisibility(View.GONE);
            otherButton.setVisibility(View.GONE);
            otherButton.setOnClickListener(null);
        }
    }


    /**
     * Now we know the service is connected!  now we can set the button to Switch calls AND set the contact name
     */
    public void onEventMainThread(ServiceConnectedEvent event) {
        // If contactHeader is not bound yet, onCreateView reads the display string itself.
        if (contactHeader == null) {
            return;
        }
        //seek more info that may have become available after creation
        try {
            (((CallActivity)getActivity())).getService();

            //change right button to display switch button if we are NOT first
            int linesSize = IVService.getInstavoipMgr().linesInUseCount();

            // More than one line shows the switch button and exactly one hides it. Zero lines
            // leaves it unchanged.
            if (linesSize > 1) {
                toggleSwitchButton(true);
            } else if (linesSize == 1) {
                toggleSwitchButton(false);
            }

            //update contact header with better info
            ((CallActivity) getActivity()).getService();
            // Overwrites the header set in onCreateView, which may still be empty.
            contactHeader.setText(IVService.getInstavoipMgr().getMainParticipant(mLineID).getDisplayString());


        } catch (IVServiceNotConnectedException e) {
            e.printStackTrace();
        }
    }
}
