package com.lanralin.instavoip.android.softphone.call;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.AppConstants;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallAnswerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.MediaButtonHeadsetHookPressUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;

import de.greenrobot.event.EventBus;

/**
 *
 * Incoming Ringing call.  Fragment that displays an incoming call with the option to
 * answer or reject the call.
 *
 */
public class IncomingFragmentBase extends Fragment {


    private static final String TAG = "IncomingFragment";

    /**
     * getArguments() must not be null. If this key is absent, getInt yields 0, not -1.
     */
    protected static final String KeyLineID = "IncomingFragment_KeyLineID";
    protected static final String KeyShowSwitchButton = "OutgoingFragment_KeySwitchButton";
    protected TextView contactHeader = null;
    protected TextView incomingOutgoingIndicator = null;
    protected FloatingActionButton declineButton = null;
    protected FloatingActionButton answerButton = null;
    protected RelativeLayout rightButtonLayout = null;
    protected boolean mTransferButtonShowing = false;
    protected boolean mSwitchButtonShowing = false;
    protected boolean mAllowRedirect = false;
    /**
     * Stays -1 only until onCreate reads the line from the arguments.
     */
    protected int mLineID = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLineID = getArguments().getInt(KeyLineID);

        // Read once per fragment, so later property changes are not seen here.
        mAllowRedirect = AndroidSoftphone.getBooleanProperty("allow_redirect", AppConstants.DEFAULT_ALLOW_REDIRECT);

        // Paired with unregister in onDestroy. Handlers can therefore run before onCreateView and
        // after the view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Bind controls to layout and set up the answer and decline buttons.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        //  Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.call_layout, container, false);

        contactHeader = (TextView) view.findViewById(R.id.call_incoming_outgoing_id);
        incomingOutgoingIndicator = (TextView) view.findViewById(R.id.call_incoming_outgoing_indicator);
        declineButton = (FloatingActionButton) view.findViewById(R.id.call_bottom_left_button);
        answerButton = (FloatingActionButton) view.findViewById(R.id.call_bottom_right_button);
        rightButtonLayout = (RelativeLayout)view.findViewById(R.id.call_bottom_right_layout);

        declineButton.setOnClickListener(hangupButtonClick);
        answerButton.setOnClickListener(answerButtonClick);

        incomingOutgoingIndicator.setText(R.string.call_incoming);

        declineButton.setImageResource(R.drawable.ic_call_end_white_36dp);
        answerButton.setImageResource(R.drawable.ic_call_white_36dp);
        rightButtonLayout.setVisibility(View.VISIBLE);
        // Must follow the findViewById calls, because setDisplayText writes to contactHeader.
        setDisplayText();

        return view;
    }

    /**
     * It is possible that this will be called when
     * the service is not connected yet.
     * Will try to use service info to set contact, otherwise the unknown caller label is shown.
     */
    public void setDisplayText() {

        // Both labels start as the unknown-caller text. They keep it if the service is not
        // connected.
        String incomingLabel = getActivity().getResources().getString(R.string.call_incoming_unknown_caller);
        String phoneNumberLabel = getActivity().getResources().getString(R.string.call_incoming_unknown_caller);

        // getService() is called only so it throws when disconnected. Its result is ignored and
        // data comes from IVService.getInstavoipMgr().
        try {
            ((CallActivity) getActivity()).getService();
            incomingLabel = IVService.getInstavoipMgr().getMainParticipant(mLineID).getIncomingDisplayString();
            ((CallActivity) getActivity()).getService();
            phoneNumberLabel = IVService.getInstavoipMgr().getMainParticipant(mLineID).getDisplayString();

            // Stores the display string, not the header label. It is written only when the service
            // is connected, and again on each ServiceConnectedEvent.
            SharedPreferences lastIncomingCallSettings = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor preferencesEdit = lastIncomingCallSettings.edit();
            //store the last incoming number
            preferencesEdit.putString("SP_LAST_INCOMING_CALL", phoneNumberLabel);
            // apply() writes asynchronously and reports no failure.
            preferencesEdit.apply();

        } catch (IVServiceNotConnectedException e) {
            Log.e(TAG, "IVServiceNotConnected.");
        }

        // Runs in both paths, so the header always shows either the participant label or the
        // unknown-caller text.
        contactHeader.setText(incomingLabel);
    }

    //click to hangup or reject incoming call
    View.OnClickListener hangupButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // userHangup marks the end as user initiated. The status handler below posts the same
            // reject without setting it.
            EventBus.getDefault().post(new CallRejectUIEvent(mLineID));
            //mark that the user pressed hangup
            CallActivity.userHangup = true;
        }
    };

    //click to answer incoming call
    View.OnClickListener answerButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each tap posts another answer event for this line.
            EventBus.getDefault().post(new CallAnswerUIEvent(mLineID));
        }
    };



    //listen for failed and hangup status
    public void onEventMainThread(CallStatusEvent event) {
        CallStatusEvent.CallStatus status = event.getCallStatus();

        // Any FAILED or HANGUP posts a reject for the event's line, which may differ from mLineID.
        if ((status == CallStatusEvent.CallStatus.FAILED) ||
                (status == CallStatusEvent.CallStatus.HANGUP)) {
            // Reject the call on the event's line.
            EventBus.getDefault().post(new CallRejectUIEvent(event.getLineID()));

            event.getLineID();
            int eventLineID = mLineID;
            //userHangup is not set here
        }

    }

    public void onEventMainThread(MediaButtonHeadsetHookPressUIEvent event) {
        // Each headset hook press answers the call on this fragment's line.
        EventBus.getDefault().post(new CallAnswerUIEvent(mLineID));
    }

    /*
    This happens when this fragment is created when service was not yet connected.  next try the display text to populate call info from service.
     */
    public void onEventMainThread(ServiceConnectedEvent event) {
        // If contactHeader is not bound yet, onCreateView sets the display text itself.
        AppLog.d(TAG, "Handing ServiceConnectedEvent");
        if (contactHeader == null) {
            return;
        }
        setDisplayText();
    }

}
