package com.lanralin.instavoip.android.softphone.call;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.events.BluetoothHeadsetEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.events.RequestBluetoothStatus;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AudioOutputSelectionUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHoldUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallKeypadUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMergeCallUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMuteUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSplitCallUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.MediaButtonHeadsetHookPressUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.BluetoothHeadsetUtils;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.adapters.AutocompleteNumberAdapter;
import com.lanralin.snapmobileandroid.fragments.adapters.CallAutocompleteAdapter;
import com.lanralin.snapmobileandroid.objects.AutocompleteDialogNumber;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.garnelio.call.CallActiveFragment;
import com.minovex.instavoip.ve.ISystemChannelGroup;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, checked-change and sensor listener; onClick and onCheckedChanged dispatch
 * on the view id, and onSensorChanged reacts only to the proximity sensor.
 */
public class CallActiveFragmentBase extends Fragment implements View.OnClickListener, CompoundButton
        .OnCheckedChangeListener,
        SensorEventListener {
    /**
     * Bundle key used both for the newInstance argument and for the saved instance state, so a
     * recreated fragment keeps its line.
     */
    protected static final String KeyLineID = "CallActiveFragment_KeyLineID";
    private static final String TAG = "CallActiveFragment";
    /**
     * Static, so shared by every instance; cleared on each hangup path here and read by
     * showMoreMenu to choose the start or stop recording label.
     */
    public static boolean callRecording;
    /**
     * Static flag set when an assisted transfer has started and the second call is being dialled.
     * While it is set, the transfer button completes the transfer instead of opening the menu, and
     * updateAssistedTransferUI relabels the button when two lines are in use. Hangup, merge and
     * completion clear it.
     */
    public static boolean assistTransfer;
    /**
     * Static flag that is checked right after a transfer event is posted; when it is found set, it
     * produces one centered toast and is cleared.
     */
    public static boolean transferFailed;
    private static CallAutocompleteAdapter contactAdapter;
    /**
     * Backs the contact picker list; contactClicked indexes into it, so positions refer to its
     * current filtered contents.
     */
    CallAutocompleteAdapter callAutocompleteAdapter;
    /**
     * Contact picker dialog from showContacts; contactClicked dismisses it, and the search field's
     * focus listener uses its window to force the keyboard open.
     */
    AlertDialog currentContactDialog;
    /**
     * Static handle on the most recent More popup, replaced on each showMoreMenu call.
     */
    public static PopupWindow changeStatusPopUp;
    /**
     * Line this fragment shows; every hangup, mute, hold, keypad and transfer event posted here is
     * tagged with it.
     */
    protected int mLineID;
    protected PowerManager.WakeLock mProximityWakeLock;
    protected TextView contactHeader = null;
    protected TextView additionalInfo = null;
    protected FloatingActionButton endCallButton = null;
    protected FloatingActionButton switchCallButton = null;
    protected RelativeLayout rightButtonLayout = null;
    protected LinearLayout optionButtonLayout = null;
    protected LinearLayout otherCallLayout = null;
    protected TextView otherCallTextView = null;
    protected ToggleButton muteToggleButton = null;
    protected ToggleButton holdToggleButton = null;
    protected ToggleButton speakerToggleButton = null;
    protected Button addCallButton = null;
    protected Button mergeCallButton = null;
    protected Button keypadButton = null;
    protected Button transferButton = null;
    protected ToggleButton allAudioToggleButton = null;
    protected boolean bluetooth = false;
    protected boolean speaker = false;
    protected boolean bluetoothInitialized = false;
    protected Button switchPhoneButton = null;
    protected ToggleButton mergeSplitToggleButton = null;
    protected Button moreButton = null;
    protected Button contactsButton = null;
    protected PowerManager powerManager;
    protected PowerManager.WakeLock mCallWakelock;
    protected Tracker mTracker;
    /**
     * Handler bound to the looper of the thread that constructs the fragment. The timer runnable
     * runs there and writes to a text view, so construction must happen on the main thread.
     */
    protected Handler callTimerHandler = new Handler();
    /**
     * Call start in epoch milliseconds. It is set to now on fresh creation, then replaced by the
     * manager's start time in setCallerInfo, which falls back to now again when the manager
     * reports 0.
     */
    protected long mStartTime = 0L;
    /**
     * Set to true by the keypad button and sent with CallKeypadUIEvent; nothing in this class sets
     * it back to false.
     */
    protected boolean mKeypadEnabled = false;
    protected String mContactInfo = "";
    /**
     * Gates the Merge and Transfer options menu items in onPrepareOptionsMenu; it starts out true.
     */
    protected boolean mAllowTransfers = true;
    /**
     * Root of the inflated layout; onSensorChanged disables or re-enables every view under it.
     */
    protected View currentView = null;
    /**
     * A long press on the end-call button posts the hangup and then at once asks CallActivity to
     * remove this line's fragment, instead of only posting the event as the plain click does. The
     * cast assumes the host activity is a CallActivity.
     */
    View.OnLongClickListener hangupButtonLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Clearing hasSwitched lets switchPhone run again on a later call.
            hasSwitched = false;
            callRecording = false;
            EventBus.getDefault().post(new CallHangupUIEvent(mLineID));
            AppLog.e(TAG, "Fragment CallActiveFragment forcefully closed by user hangup longpress");
            ((CallActivity) getActivity()).endFragmentOnLine(mLineID);
            return true;
        }
    };
    /**
     * Rebuilt on each switchPhone call. Every entry has the form "label | detail", which
     * switchCallFinished splits on " |".
     */
    ArrayAdapter<String> switchCallAdapter;
    /**
     * Non-cancelable progress dialog shown while the device list loads; it is dismissed on the UI
     * thread once the lookup finishes.
     */
    private ProgressDialog pd;
    private SensorManager sensorManager;
    /**
     * Cached device list from the API. It is fetched only while null, so later switchPhone calls
     * in the same instance reuse the first result.
     */
    private JSONArray m_otherPhones;
    /**
     * Set once a switch request is sent; it blocks further switchPhone calls until a hangup path
     * clears it.
     */
    private boolean hasSwitched = false;
    //** Thread to update the duration of the current call
    private Runnable callTimerThread = new Runnable() {
        @Override
        public void run() {
            // Elapsed time is recomputed from mStartTime on every tick rather than counted up, so
            // late or skipped ticks never make the display drift.
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long difference = currentTime - mStartTime;

            // Hours are not wrapped, while minutes and seconds wrap at 60. For 3,725,000 ms
            // elapsed: hours 1, minutes 62 % 60 = 2, seconds 3725 % 60 = 5, displayed as 01:02:05.
            long hours = TimeUnit.MILLISECONDS.toHours(difference);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(difference) % 60;
            long seconds = TimeUnit.MILLISECONDS.toSeconds(difference) % 60;

            // update UI for call duration
            String stringDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            additionalInfo.setText(stringDuration);

            // Reschedules itself every second. The chain runs until onPause removes it, and
            // onResume restarts it with no delay.
            callTimerHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Create a new instance of CallActiveFragment, providing "lineID"
     * as an argument.
     */
    public static CallActiveFragment newInstance(int lineID) {
        // Builds the CallActiveFragment subclass; the line id rides in the arguments bundle and
        // onCreate reads it back.
        CallActiveFragment f = new CallActiveFragment();

        // Supply line ID input as an argument.
        Bundle args = new Bundle();
        args.putInt(KeyLineID, lineID);
        f.setArguments(args);

        return f;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends one screen-view hit to the analytics tracker each time the fragment is created.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: Call");
        mTracker.setScreenName("Call Active Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The missing-sensor check only logs; nothing else changes when no proximity sensor is
        // found.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
            AppLog.i(TAG, "No Proximity sensor detected");
        }

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A restored fragment takes its line from saved state and leaves mStartTime at 0 until
        // setCallerInfo loads the real start from the manager. A new fragment reads the argument
        // and starts the clock now.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            mLineID = savedInstanceState.getInt(KeyLineID);
        } else {
            mLineID = getArguments().getInt(KeyLineID);
            mStartTime = Calendar.getInstance().getTimeInMillis();
        }

        // Registered from creation to destruction, so events reach the fragment while it is paused
        // or before its view exists; the ServiceConnectedEvent handler guards for the second case.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the line id is saved; all other call state is read back from the manager on the
        // next updateUI.
        outState.putInt(KeyLineID, mLineID);
    }

    public void onResume() {
        super.onResume();

        // Redraws from the manager before the timer starts, so the first tick already uses the
        // loaded start time.
        updateUI();

        callTimerHandler.postDelayed(callTimerThread, 0);

        // Enable the proximity sensor
        sensorManager.registerListener(this, sensorManager.getDefaultSensor
                (Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);

        // The wake lock taken here and the listener registered just above are both undone in
        // onPause.
        enableProximityDimmer();

        // Keep the screen on during the call
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onPause() {
        super.onPause();

        // Stops the duration ticks while the screen is hidden; on resume they restart from
        // mStartTime, so the displayed time stays correct.
        callTimerHandler.removeCallbacks(callTimerThread);

        sensorManager.unregisterListener(this);
        disableProximityDimmer();

        // Lets the screen sleep again once the call screen is no longer in front.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate; without it the destroyed fragment would keep
        // receiving events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // onPrepareOptionsMenu toggles this menu's items by position 0 and 1, so their order in
        // the resource matters.
        inflater.inflate(R.menu.call, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view first, then attaches listeners, runs the speaker workaround, sets up
        // the audio control and finally calls updateUI. The workaround and updateUI both
        // dereference the bound views, so this order must hold.
        final View accountView = inflater.inflate(R.layout.call_layout, container, false);

        currentView = accountView;

        contactHeader = (TextView) accountView.findViewById(R.id.call_incoming_outgoing_id);
        additionalInfo = (TextView) accountView.findViewById(R.id.call_incoming_outgoing_indicator);
        endCallButton = (FloatingActionButton) accountView.findViewById(R.id.call_bottom_left_button);
        switchCallButton = (FloatingActionButton) accountView.findViewById(R.id.call_bottom_right_button);
        rightButtonLayout = (RelativeLayout) accountView.findViewById(R.id.call_bottom_right_layout);
        optionButtonLayout = (LinearLayout) accountView.findViewById(R.id.call_option_button_layout);
        muteToggleButton = (ToggleButton) accountView.findViewById(R.id.call_option_button_mute);
        holdToggleButton = (ToggleButton) accountView.findViewById(R.id.call_option_button_hold);
        addCallButton = (Button) accountView.findViewById(R.id.call_option_button_add);
        mergeCallButton = (Button) accountView.findViewById(R.id.call_option_button_merge);
        keypadButton = (Button) accountView.findViewById(R.id.call_option_button_keypad);
        transferButton = (Button) accountView.findViewById(R.id.call_option_button_transfer);
        Context context = getActivity();
        speakerToggleButton = (ToggleButton) accountView.findViewById(R.id.call_option_button_speaker);
        allAudioToggleButton = (ToggleButton) accountView.findViewById(R.id.all_audio_test);
        // Tapping the multi-output button opens the audio menu. As a ToggleButton it also toggles
        // on the tap, which fires onCheckedChanged and reposts the current output before the menu
        // appears.
        allAudioToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, accountView.findViewById(R.id
                        .all_audio_test));
                popup.inflate(R.menu.call_audio_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Routes the chosen item through onClickAudioMenu to changeAudioType.
                        onClickAudioMenu(item.getItemId());
                        return true;
                    }
                });
                popup.show();
            }
        });
        switchPhoneButton = (Button) accountView.findViewById(R.id.call_option_button_switch_phone);
        mergeSplitToggleButton = (ToggleButton) accountView.findViewById(R.id
                .call_option_button_merge_split);
        moreButton = (Button) accountView.findViewById(R.id
                .call_option_button_more);
        contactsButton = (Button) accountView.findViewById(R.id
                .call_option_button_contacts);

        otherCallLayout = (LinearLayout) accountView.findViewById(R.id.call_on_other_line_layout);
        otherCallTextView = (TextView) accountView.findViewById(R.id.call_on_other_line);

        // Lets a long, multi-line participant list scroll inside the header.
        contactHeader.setMovementMethod(new ScrollingMovementMethod());

        // Placeholder text until the first timer tick replaces it with the duration.
        additionalInfo.setText(R.string.call_incoming);
        endCallButton.setImageResource(R.drawable.ic_call_end_white_36dp);

        if (optionButtonLayout != null) {
            optionButtonLayout.setVisibility(View.VISIBLE);
        }
        if (muteToggleButton != null) {
            muteToggleButton.setOnCheckedChangeListener(this);
        }
        if (holdToggleButton != null) {
            holdToggleButton.setOnCheckedChangeListener(this);
        }
        if (speakerToggleButton != null) {
            speakerToggleButton.setOnCheckedChangeListener(this);
        }
        User.getDevice();
        // The condition groups as (speaker toggle visible and first device model) or second device
        // model, so the second model runs the workaround whatever the visibility. The visibility
        // seen here is still the layout default, because enableBluetoothButton runs later.
        if ((speakerToggleButton.getVisibility() == View.VISIBLE && User.getDevice()
                .equalsIgnoreCase("LGE Nexus 5X"))
                || User.getDevice().equalsIgnoreCase("Google Pixel 2 XL")) {
            // Sets the main channel's transmit volume to 0, locks the speaker button and stops the
            // channel group. A background thread then clicks the speaker toggle twice, 250 ms
            // apart, on the UI thread, re-enables it, and restarts the group 250 ms later. The two
            // clicks leave the toggle where it began, but each one posts an output event through
            // onCheckedChanged.
            try {
                InstavoipManager.getSysChannelGroup().getMainChannel().setVolumeTx(0);
                ISystemChannelGroup isc = InstavoipManager.getSysChannelGroup();
                speakerToggleButton.setClickable(false);
                isc.stop();
                Activity a = getActivity();
                // The sleeps run off the main thread; clicks are posted back with runOnUiThread on
                // the activity captured above.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(250);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speakerToggleButton.performClick();
                            }
                        });
                        try {
                            Thread.sleep(250);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speakerToggleButton.performClick();
                                speakerToggleButton.setClickable(true);
                            }
                        });
                        try {
                            Thread.sleep(250);
                            isc.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
            } catch (Exception e) {
                e.printStackTrace();
                speakerToggleButton.performClick();
                speakerToggleButton.performClick();
                speakerToggleButton.setClickable(true);
            }

        }
        if (allAudioToggleButton != null) {
            allAudioToggleButton.setOnCheckedChangeListener(this);
        }
        if (addCallButton != null) {
            addCallButton.setOnClickListener(this);
        }
        if (mergeCallButton != null) {
            mergeCallButton.setOnClickListener(this);
        }
        if (keypadButton != null) {
            keypadButton.setOnClickListener(this);
        }
        if (transferButton != null) {
            transferButton.setOnClickListener(this);
        }
        if (switchPhoneButton != null) {
            switchPhoneButton.setOnClickListener(this);
        }
        if (mergeSplitToggleButton != null) {
            mergeSplitToggleButton.setOnClickListener(this);
        }
        if (moreButton != null) {
            moreButton.setOnClickListener(this);
        }
        if (contactsButton != null) {
            contactsButton.setOnClickListener(this);
        }
        // Decides which audio control is visible. It may switch output to Bluetooth through
        // changeAudioType, which relies on the multi-output listener attached above.
        enableBluetoothButton();

        if (this.endCallButton != null) {
            this.endCallButton.setOnClickListener(this);
        }

        //** Add long click listener to hangup button
        if (this.endCallButton != null) {
            // Both the short click and the long press end the call; hangupButtonLongClick also
            // removes the fragment.
            this.endCallButton.setOnLongClickListener(hangupButtonLongClick);
        }

        // updateUI may set the hold, mute and speaker toggles, which fires their checked listeners
        // attached above and posts matching events.
        updateUI();

        return accountView;
    }

    public void onClick(View v) {

        // Each case posts an event or opens a flow; ids not listed are ignored.
        switch (v.getId()) {

            case R.id.call_bottom_left_button:
                // A plain hangup clears all the per-call flags and only posts the event for this
                // line.
                Log.e(TAG, "6 assistTransfer = false");
                assistTransfer = false;
                callRecording = false;
                hasSwitched = false;
                EventBus.getDefault().post(new CallHangupUIEvent(mLineID));
                break;

            case R.id.call_bottom_right_button:
            // Both the swap button and the tappable other-line banner move to the other line;
            // toggleSwitchCallButton attaches their listeners when two lines are in use.
            case R.id.call_on_other_line_layout:
                // Switch lines
                EventBus.getDefault().post(new CallSwitchLinesUIEvent(AndroidSoftphone
                        .otherLine(mLineID)));

                break;

            case R.id.call_option_button_add:
                addCall();
                break;

            case R.id.call_option_button_keypad:
                mKeypadEnabled = true;
                EventBus.getDefault().post(new CallKeypadUIEvent(mLineID, mKeypadEnabled));
                break;

            case R.id.call_option_button_merge:
                mergeCall();
                break;
            case R.id.call_option_button_transfer:
                // The same button either starts a transfer through the menu or, once
                // assistTransfer is set, completes the pending assisted transfer.
                if (!assistTransfer) {
                    showTransferMenu();
                } else {
                    completeAssistedTransfer();
                }
                break;

            case R.id.call_option_button_contacts:
                // Logs an analytics event before the picker opens.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Call")
                        .setAction("Contacts Clicked")
                        .build());
                showContacts();
                break;

            case R.id.call_option_button_switch_phone:
                switchPhone();
                break;

            case R.id.call_option_button_more:
                showMoreMenu();
                break;
        }
    }

    public void onCheckedChanged(CompoundButton button, boolean value) {

        // The multi-output case ignores the checked value. The flags that changeAudioType sets
        // before toggling decide the output: Bluetooth wins over speaker, and with neither set the
        // handset is chosen.
        switch (button.getId()) {
            case R.id.all_audio_test: {
                if (bluetooth) {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService
                            .AudioOutputModes.Bluetooth));
                    speaker = false;
                } else if (speaker) {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService
                            .AudioOutputModes.Speaker));
                    bluetooth = false;
                } else {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService
                            .AudioOutputModes.Handset));
                    speaker = false;
                    bluetooth = false;
                }
                break;
            }
            case R.id.call_option_button_mute:
                // The checked value carries the new mute or hold state. setChecked calls from
                // updateUI also land here and repost that state.
                EventBus.getDefault().post(new CallMuteUIEvent(mLineID, value));
                break;
            case R.id.call_option_button_hold:
                EventBus.getDefault().post(new CallHoldUIEvent(mLineID, value));
                break;

            case R.id.call_option_button_speaker:
                // The speaker toggle drives the flags directly: on selects speaker, off selects
                // handset, and bluetooth is cleared either way.
                speaker = value;
                bluetooth = false;
                if (value) {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService
                            .AudioOutputModes.Speaker));
                } else {
                    EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService
                            .AudioOutputModes.Handset));
                }

                break;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The getService() result is discarded. When the service is not connected, the exception
        // skips the menu changes and is only logged.
        try {
            ((CallActivity) getActivity()).getService();

            // Hide the "Merge" (gather) button unless there is more than one line in use
            int linesInUse = IVService.getInstavoipMgr().linesInUseCount();
            // Item 0 shows only when exactly two lines are in use and transfers are allowed (2
            // lines → visible, 1 line → hidden); item 1 depends only on mAllowTransfers.
            menu.getItem(0).setVisible(linesInUse == 2 && mAllowTransfers);
            menu.getItem(1).setVisible(mAllowTransfers);
        } catch (IVServiceNotConnectedException e) {
            AppLog.e(TAG, "Service not connected while preparing Options menu in CallActiveFragment");
        }
    }

    public void enableProximityDimmer() {

        Activity activity = getActivity();
        // Called from onResume; returns without doing anything when the fragment is detached.
        if (activity == null) {
            return;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        //Make sure we have permission first
        boolean hasWakeLockPermission = (ContextCompat.checkSelfPermission(activity, Manifest
                .permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED);
        // Requires both the WAKE_LOCK permission and the autodim.enable preference, which defaults
        // to true when absent. Without them no wake lock is taken, and only the brightness change
        // in onSensorChanged applies.
        if (!hasWakeLockPermission || !sharedPref.getBoolean("autodim.enable", true)) {
            return;
        }

        // Get instance of Power Manager interface
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

        // Proximity wake locks are used only on API 21 and above. The lock is created once and
        // reused, and it is acquired only when not already held, so repeated onResume calls never
        // stack acquisitions.
        if (Build.VERSION.SDK_INT >= 21) {
            if (mProximityWakeLock == null) {
                mProximityWakeLock = powerManager.newWakeLock(PowerManager
                        .PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
            }

            if (!mProximityWakeLock.isHeld()) {
                mProximityWakeLock.acquire();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void disableProximityDimmer() {
        // Releases only a lock that is held; a failure is printed and ignored, so onPause still
        // finishes.
        if (Build.VERSION.SDK_INT >= 21) {
            if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {

                try {
                    mProximityWakeLock.release(0x00000001);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets caller information into the contact header text view
     */
    protected void setCallerInfo(IVService service) {

        // Builds one line per participant, joined by newlines with no trailing one. With
        // participants 1001 and 2002, where only 1001 matches a server contact, the text is that
        // contact's whole name, a newline, then 2002.
        StringBuffer callerInfoText = new StringBuffer();

        //get current names and numbers of all lines on this fragments call
        ArrayList<String> names = IVService.getInstavoipMgr().getAllParticipantStrings(mLineID);
        // Name lookups happen only for three or fewer participants and fewer than 500 server
        // contacts; otherwise every raw string is shown, so a four-way call shows four raw
        // entries.
        for (int i = 0; i < names.size(); i++) {

            //Check if there are at most 3 participants on this line
            //and that the server contact list is small enough to search
            if (names.size() <= 3 && ServerContact.serverContacts.size() < 500) {
                //check server contacts to match name to given number
                ServerContact serverContact = ServerContact.getContactForNumber(names.get(i));
                //if the contact was not found on server, print the raw phone number on UI
                if (serverContact == null) {
                    callerInfoText.append(names.get(i));
                }

                //if a server contact was found, print the display name on UI
                else {
                    callerInfoText.append(serverContact.getWholeName());
                }
            }

            //There were too many participants to pull down their information, so print raw
            // info
            else {
                callerInfoText.append(names.get(i));
            }

            //Add a new line to the UI text string
            if (i + 1 < names.size()) {
                callerInfoText.append("\n");
            }
        }
        // Kept in mContactInfo as well as set on the header below.
        mContactInfo = callerInfoText.toString();

        //Get the start time of the call on this line
        mStartTime = IVService.getInstavoipMgr().getCallStartTime(mLineID);

        // A start time of 0 from the manager is replaced by now, so the timer counts from this
        // moment instead of from the epoch.
        if (mStartTime == 0) {
            mStartTime = Calendar.getInstance().getTimeInMillis();
        }

        //Set contact header to update with contact names for a given line
        contactHeader.setText(mContactInfo);
    }

    /**
     * Switches the bottom controls between the one-line and two-line layouts. Both branches first
     * re-enable and undim the add, contacts and switch-phone buttons, so an earlier disable never
     * sticks. Only three views are null-checked; rightButtonLayout, otherCallLayout,
     * contactsButton and switchPhoneButton are assumed to be bound.
     */
    private void toggleSwitchCallButton(boolean enabled) {
        if (switchCallButton != null && addCallButton != null && mergeCallButton != null) {
            if (enabled) {
                // Two lines: the swap button and merge replace add, and both the swap button and
                // the other-line banner get this fragment as their click listener.
                rightButtonLayout.setVisibility(View.GONE);
                switchCallButton.setVisibility(View.VISIBLE);
                switchCallButton.setImageResource(R.drawable.ic_swap_calls_white_36dp);
                switchCallButton.setOnClickListener(this);
                otherCallLayout.setOnClickListener(this);
                addCallButton.setVisibility(View.GONE);
                mergeCallButton.setVisibility(View.VISIBLE);
                addCallButton.setEnabled(true);
                contactsButton.setEnabled(true);
                switchPhoneButton.setEnabled(true);
                addCallButton.setAlpha(1.0f);
                contactsButton.setAlpha(1.0f);
                switchPhoneButton.setAlpha(1.0f);
            } else {

                rightButtonLayout.setVisibility(View.GONE);
                switchCallButton.setVisibility(View.GONE);
                // One line: the swap listener is removed, add is shown and merge is hidden.
                switchCallButton.setOnClickListener(null);
                addCallButton.setVisibility(View.VISIBLE);
                mergeCallButton.setVisibility(View.GONE);
                addCallButton.setEnabled(true);
                contactsButton.setEnabled(true);
                switchPhoneButton.setEnabled(true);
                addCallButton.setAlpha(1.0f);
                contactsButton.setAlpha(1.0f);
                switchPhoneButton.setAlpha(1.0f);

                try {
                    // With two or more participants in total, adding a call, picking a contact and
                    // moving the call are disabled and drawn at half opacity. If the manager
                    // throws, they stay enabled.
                    if (IVService.getInstavoipMgr().totalParticipants() >= 2) {
                        addCallButton.setEnabled(false);
                        contactsButton.setEnabled(false);
                        switchPhoneButton.setEnabled(false);
                        addCallButton.setAlpha(0.5f);
                        contactsButton.setAlpha(0.5f);
                        switchPhoneButton.setAlpha(0.5f);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Position 0 is assisted and position 1 is blind; transferClicked switches on these positions,
     * so the order of the two adds matters.
     */
    private void showTransferMenu() {
        ArrayAdapter arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout
                .select_dialog_item);
        arrayAdapter.add(getString(R.string.assisted_transfer));
        arrayAdapter.add(getString(R.string.blind_transfer));


        // If 3 way, don't show the menu
        try {
            ((CallActivity) getActivity()).getService();
            // When the foreground line already has more than one participant, the menu is skipped
            // and the assisted path (position 0) runs at once. Any exception here falls through to
            // showing the menu.
            if (IVService.getInstavoipMgr().getParticipantCount(IVService.getInstavoipMgr()
                    .getForegroundLineID()) > 1) {
                transferClicked(0);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final ListPopupWindow popup = new ListPopupWindow(getContext());

        TextView header = (TextView) View.inflate(getActivity(), android.R.layout
                .select_dialog_item, null);
        header.setText("Transfer via");
        header.setTextColor(getResources().getColor(R.color.DarkGray));
        popup.setPromptView(header);
        popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
        popup.setAdapter(arrayAdapter);
        // Anchored to the bottom view of the call layout at full width; as a modal popup, touches
        // outside it dismiss it instead of reaching the call screen.
        popup.setAnchorView(getView().findViewById(R.id.call_layout_bottom_view));

        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setModal(true);

        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection runs the transfer before the popup closes.
                transferClicked(position);
                popup.dismiss();
            }
        });

        popup.show();
    }

    /**
     * Second step of an assisted transfer: clears the flag and posts CallTransferUIEvent with the
     * other line and this line, the same event the two-line branch of transferClicked sends.
     */
    private void completeAssistedTransfer() {
        Log.e(TAG, "assistTransfer TransferNumber, line " + mLineID + " to " + AndroidSoftphone
                .otherLine(mLineID));
        Log.d(TAG, "4 assistTransfer = false");

        assistTransfer = false;

        EventBus.getDefault().post(new CallTransferUIEvent(AndroidSoftphone
                .otherLine(mLineID), mLineID));

        // If the failure flag is already set when this runs, it is shown once as a centered toast
        // and cleared.
        if (transferFailed) {
            Toast failedTransfer = Toast.makeText(getContext(), R.string.transfer_failed, Toast
                    .LENGTH_SHORT);
            failedTransfer.setGravity(Gravity.CENTER, 0, 0);
            failedTransfer.show();
            transferFailed = false;
        }
    }

    /**
     * Position 1 (blind) opens the main screen with extras marking a transfer of this line, so the
     * user picks the target there. Position 0 (assisted) either transfers between two existing
     * lines or starts the second call.
     */
    private void transferClicked(int position) {
        switch (position) {

            case 1:
                Intent intent = new Intent(getActivity(), MainActivityTabbed.class);
                intent.putExtra("com.G12communications.G12Mobility.MainActivity.KeyExtraAddOrTransferCall", true);
                intent.putExtra("com.G12communications.G12Mobility.MainActivity.KeyExtraTransferCall", true);
                intent.putExtra("com.G12communications.G12Mobility.MainActivity.KeyExtraTransferLineID", mLineID);
                startActivity(intent);

                break;
            case 0:
                // Lines-in-use count; it defaults to 2 when the service is not connected, so the
                // transfer event is still posted.
                int i;
                try {
                    ((CallActivity) getActivity()).getService();
                    i = IVService.getInstavoipMgr().linesInUseCount();
                    IVService.getInstavoipMgr().getParticipantCount(IVService.getInstavoipMgr()
                            .getForegroundLineID());
                } catch (IVServiceNotConnectedException e) {
                    e.printStackTrace();
                    i = 2;
                }
                // Example: with one line in use, assistTransfer becomes true and the add-call
                // click opens the dialler; once a second line exists, updateAssistedTransferUI
                // shows "complete transfer" and the button calls completeAssistedTransfer. With
                // two lines, the transfer is sent at once.
                if (i == 2) {
                    EventBus.getDefault().post(new CallTransferUIEvent(AndroidSoftphone
                            .otherLine(mLineID), mLineID));
                    if (transferFailed) {
                        Toast failedTransfer = Toast.makeText(getContext(), R.string
                                .transfer_failed, Toast.LENGTH_SHORT);
                        failedTransfer.setGravity(Gravity.CENTER, 0, 0);
                        failedTransfer.show();
                        transferFailed = false;
                    }
                } else {
                    Log.d(TAG, "7 assistTransfer = true");
                    assistTransfer = true;
                    // performClick routes through onClick to addCall, so the same intent is used
                    // as for a normal added call.
                    addCallButton.performClick();
                }
                break;
        }
    }

    /**
     * The label follows the callRecording flag, and the UI config flag MOBILE_ANDROID_RECORD_ALLOW
     * (default true) picks the layout with or without the recording row.
     */
    private void showMoreMenu() {
        Log.d(TAG, "Clicked More!");

        String recordingString;
        if (callRecording) {
            recordingString = getString(R.string.record_end);
        } else {
            recordingString = getString(R.string.record_start);
        }

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View popupView;

        if (User.checkBoolUIConfig("MOBILE_ANDROID_RECORD_ALLOW", true)) {
            popupView = layoutInflater.inflate(R.layout.call_more_popup, null);
            TextView tv = (TextView) popupView.findViewById(R.id.call_more_tv_recording);
            tv.setText(recordingString);
        } else {
            popupView = layoutInflater.inflate(R.layout.call_more_popup_no_recording, null);
        }

        // Each call replaces the static popup and shows it at the bottom centre of the window;
        // only the recording label is set on its content here.
        changeStatusPopUp = new PopupWindow(getContext());
        changeStatusPopUp.setContentView(popupView);
        changeStatusPopUp.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        changeStatusPopUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        changeStatusPopUp.setFocusable(true);
        changeStatusPopUp.showAtLocation(popupView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Updates call info
     */
    protected void updateUI() {
        // Refreshes in a fixed order: other-line banner, service lookup, buttons, transfer state,
        // caller info, then toggle states. A not-connected exception ends the refresh at the point
        // where it is thrown and is only logged.
        try {

            int linesInUse = IVService.getInstavoipMgr().linesInUseCount();

            // With two lines, the banner shows the first participant string of the other line, so
            // that list must not be empty.
            if (linesInUse == 2) {
                otherCallLayout.setVisibility(View.VISIBLE);
                ArrayList<String> otherNameList = IVService.getInstavoipMgr()
                        .getAllParticipantStrings(AndroidSoftphone.otherLine(mLineID));
                otherCallTextView.setText(otherNameList.get(0));
            } else {
                otherCallLayout.setVisibility(View.GONE);
            }

            IVService service = ((CallActivity) getActivity()).getService();

            // This is to switch call to other line. The switch button only shows up when there
            // are two lines in use.
            toggleSwitchCallButton(IVService.getInstavoipMgr().linesInUseCount() == 2);

            updateAssistedTransferUI(service);

            setCallerInfo(service);

            // setChecked fires the checked listeners attached in onCreateView whenever the value
            // changes, so these lines also repost hold, mute and speaker events for the current
            // state.
            if (holdToggleButton != null) {
                holdToggleButton.setChecked(IVService.getInstavoipMgr().isForegroundLineOnHold());
            }
            if (muteToggleButton != null) {
                muteToggleButton.setChecked(IVService.getInstavoipMgr().isAnalogChannelMuted());
            }
            if (speakerToggleButton != null) {
                // Speaker state comes from the service instance rather than the manager.
                speakerToggleButton.setChecked(service.isSpeakerModeOn());
            }

            if (transferButton != null) {
                updateAssistedTransferUI(service);
            }
        } catch (IVServiceNotConnectedException e) {
            AppLog.d(TAG, "Service not connected updating UI");
        }
    }

    /**
     * Four states are checked in order. More than one participant on the foreground line disables
     * Transfer. Two lines without an assisted transfer also disable it. Two lines with
     * assistTransfer set enable it as "complete transfer". Anything else enables plain Transfer;
     * for example, one line with one participant reaches the last branch. transferButton must be
     * bound.
     */
    protected void updateAssistedTransferUI(IVService service) {
        if (IVService.getInstavoipMgr().getParticipantCount(IVService.getInstavoipMgr()
                .getForegroundLineID()) > 1) {
            Log.d(TAG, "tra3");
            transferButton.setText(R.string.transfer);
            transferButton.setEnabled(false);
            transferButton.setAlpha(0.5f);
        } else if (IVService.getInstavoipMgr().linesInUseCount() == 2 && !assistTransfer) {
            Log.d(TAG, "tra1");
            transferButton.setText(R.string.transfer);
            transferButton.setEnabled(false);
            transferButton.setAlpha(0.5f);
        } else if (IVService.getInstavoipMgr().linesInUseCount() == 2 && assistTransfer) {
            Log.d(TAG, "tra2");
            transferButton.setText(R.string.complete_transfer);
            transferButton.setEnabled(true);
            transferButton.setAlpha(1f);

        } else {
            Log.d(TAG, "tra4");
            transferButton.setText(R.string.transfer);
            transferButton.setEnabled(true);
            transferButton.setAlpha(1f);
        }
    }

    /**
     * Listens for call status changes from all lines and UI.
     */
    public void onEventMainThread(CallStatusEvent event) {
        // Any call status change on any line triggers a full redraw of this fragment.
        updateUI();
    }

    /**
     * Listens for foreground line changes from UI
     */
    public void onEventMainThread(ForegroundLineChangeEvent event) {
        // Calls the manager's holdForegroundLine with both arguments false before redrawing; a
        // failure is printed and the redraw still runs.
        Log.e(TAG, "SMA-570 CAFB FLCE");
        try {
            ((CallActivity) getActivity()).getService();
            IVService.getInstavoipMgr().holdForegroundLine(false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateUI();
    }

    /**
     * Listens when service has finished connecting or disconnecting to main activity
     */
    public void onEventMainThread(ServiceConnectedEvent event) {
        // If the views are not bound yet, onCreateView updates the UI itself.
        if (contactHeader == null) {
            return;
        }
        updateUI();
    }

    /**
     * Clears any pending assisted transfer, then posts a merge of this line with the other line.
     */
    private void mergeCall() {
        Log.d(TAG, "5 assistTransfer = false");
        assistTransfer = false;
        EventBus.getDefault().post(new CallMergeCallUIEvent(mLineID,
                AndroidSoftphone.otherLine(mLineID)));
    }

    /**
     * Posts a split request naming this line and the other line.
     */
    private void splitCall() {
        EventBus.getDefault().post(new CallSplitCallUIEvent(mLineID,
                AndroidSoftphone.otherLine(mLineID)));
    }

    private void addCall() {
        // Open the main screen to pick a number for the new call
        Intent intent = new Intent(getActivity(), MainActivityTabbed.class);
        // REORDER_TO_FRONT brings an existing main-screen activity forward instead of stacking a
        // new one. The boolean extra is the same key that the blind transfer sets, here without
        // the transfer-specific extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.G12communications.G12Mobility.MainActivity.KeyExtraAddOrTransferCall", true);
        startActivity(intent);
    }

    /**
     * Looks up the user's other registered devices and lets the user pick one to move the call to
     */
    private void switchPhone() {
        // Only one switch per call: after switchCallFinished sets hasSwitched, the button does
        // nothing until a hangup path clears it.
        if (hasSwitched) {
            return;
        }
        switchCallAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout
                .select_dialog_item);
        // Shown before the thread starts and not cancelable, so the user waits for the lookup to
        // finish.
        pd = new ProgressDialog(getActivity());
        pd.setMessage(getActivity().getString(R.string.locating_phones_pd));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        Thread findPhones = new Thread(new Runnable() {
            @Override
            public void run() {
                // Query for the user's registered endpoints, built from the stored extension and
                // domain.
                String queryString = "mode=registered_endpoint&noNDP=yes&&user=" + User.getExtension()
                        + "&domain=" + User.getDomain();
                // The network call runs on this background thread. Its result is cached for this
                // instance, so a second lookup reuses it even if the devices have changed since.
                if (m_otherPhones == null) {
                    m_otherPhones = SNAPApplication.getApiData("device", "read", queryString);
                }
                // If the fragment detached in the meantime, nothing more runs here or in the
                // UI-thread block below.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        pd.dismiss();

                        //Add this phone's own number first
                        String myNumber = ((TelephonyManager) getActivity()
                                .getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                        // This device's own line number, when the telephony service returns one,
                        // is listed first as "formatted number | model".
                        if (myNumber != null) {
                            switchCallAdapter.add(FormatPhoneNumber.format(myNumber) + " | "
                                    + Build.MODEL);
                        }

                        if (m_otherPhones != null && m_otherPhones.length() > 0) {
                            for (int i = 0; i < m_otherPhones.length(); i++) {
                                try {
                                    JSONObject phone = m_otherPhones.getJSONObject(i);
                                    String userAgent = phone.getString("user_agent");
                                    // The device id is the address-of-record with the sip prefix,
                                    // the domain and the at-sign removed: "sip:1001@" followed by
                                    // the domain becomes 1001.
                                    String device = phone.getString("aor").replace("sip:", "")
                                            .replace(User.getDomain(), "").replace("@", "");
                                    // Both fields are cut to 17 characters plus "..." when longer
                                    // than 18: a 25-character agent becomes 20 characters (17 +
                                    // 3), while one of exactly 18 is kept whole.
                                    if (device.length() > 18) {
                                        device = device.substring(0, 17) + "...";
                                    }
                                    if (userAgent.length() > 18) {
                                        userAgent = userAgent.substring(0, 17) + "...";
                                    }
                                    //Skip this app's own devices and the non-phone endpoints
                                    if (!(User.getExtension() + "m").equals(device)
                                            && !(User.getExtension() + "t").equals(device)
                                            && !device.contains("data")
                                            && !device.contains("screen")
                                            && !device.contains("conference")) {
                                        // Endpoints whose id equals the extension plus "m" or plus
                                        // "t", or that contain data, screen or conference, are
                                        // skipped. For extension 1001, 1001m is dropped and 1001
                                        // is listed.
                                        switchCallAdapter.add(device + " | " + userAgent);
                                    }
                                } catch (JSONException e) {
                                    // A bad entry is logged and skipped, so the rest of the list
                                    // still loads.
                                    Log.e(TAG, "JSONException in SwitchPhone!");
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    Log.e(TAG, "Unhandled Exception in SwitchPhone!");
                                    e.printStackTrace();
                                }
                            }
                        }

                        View listLayout = getActivity().getLayoutInflater()
                                .inflate(R.layout.list_unstyled, null);
                        ListView listView = (ListView) listLayout.findViewById(R.id.listView1);
                        listView.setAdapter(switchCallAdapter);

                        // An empty list shows an informational dialog with only an OK button
                        // instead of a picker.
                        if (switchCallAdapter.getCount() != 0) {
                            String title = getString(R.string.switch_call_from) + " "
                                    + getString(R.string.app_name) + " "
                                    + getString(R.string.to_which_number);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(title);
                            builder.setCancelable(true);
                            builder.setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.setView(listLayout);
                            final AlertDialog alertDialog = builder.create();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {
                                    // The tapped entry text is passed whole; switchCallFinished
                                    // extracts the part before " |".
                                    switchCallFinished(switchCallAdapter.getItem(position));
                                    alertDialog.cancel();
                                }
                            });
                            alertDialog.show();
                        } else {
                            String message = getString(R.string.no_devices_message);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(message);
                            builder.setCancelable(true);
                            builder.setNegativeButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                            builder.create().show();
                        }
                    }
                });
            }
        });
        findPhones.start();
    }

    /**
     * Gets called when user picks a phone to switch to, then switches the call
     *
     * @param newNumber the number you want to switch to
     */
    private void switchCallFinished(final String newNumber) {
        // Marks the switch as done and shows a toast before the request is sent. The request runs
        // on its own thread, and its API result is not inspected.
        Toast.makeText(getActivity(), "Call Switched to " + newNumber, Toast.LENGTH_SHORT).show();
        hasSwitched = true;
        Thread sendCall = new Thread(new Runnable() {
            @Override
            public void run() {
                Random r = new Random();
                String user = User.getExtension();
                String domain = User.getDomain();
                // Takes the text before " |", which every adapter entry contains, and keeps only
                // hyphens, question marks, digits and lowercase letters: "1001 | agent" gives
                // 1001.
                String stringOriginNumber = newNumber.substring(0, newNumber.indexOf(" |")).replaceAll("[^-?0-9a-z]+", "");
                // The call id is the domain plus a random non-negative int, so repeated switches
                // get distinct ids with high probability.
                String stringCallId = "switchPhone_" + domain + "_" + Math.abs(r.nextInt(Integer.MAX_VALUE));
                String stringUid = user + "@" + domain;
                // The destination is the MoveMyCall SIP address in the user's domain, and the
                // origination is the number picked above.
                String stringDestination = "sip:MoveMyCall@" + domain;

                String query = "callid=" + stringCallId + "&uid=" + stringUid + "&origination="
                        + stringOriginNumber + "&destination=" + stringDestination;

                SNAPApplication.getApiData("call", "call", query);
            }
        });
        sendCall.start();
    }

    /**
     * Builds a searchable contact picker: server contacts followed by phone contacts, in a list
     * under a search field. Any exception while building it is printed and no dialog appears.
     */
    public void showContacts() {
        try {
            //Create an aggregate list of both contacts lists concatenated together
            final ArrayList<Contact> aggregateContacts = new ArrayList<Contact>(ServerContact
                    .serverContacts);
            // Server contacts come first, then phone contacts, in one combined list.
            aggregateContacts.addAll(PhoneContact.myPhoneContacts);

            //Populate the list with all contacts
            //it will be filtered as the user types
            contactAdapter = new CallAutocompleteAdapter(getActivity(), aggregateContacts);
            contactAdapter.getFilter().filter("");

            //Create a dialog to show filtered contacts
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            //Create an editText at top of control to allow autocomplete until user selects
            // entry
            LinearLayout ll = new LinearLayout(getActivity());
            // Padding is in raw pixels, not density-independent units.
            ll.setPadding(8, 8, 8, 8);
            final EditText editText = new EditText(getActivity());

            //Create a listView to control the contact adapter
            final ListView listView = new ListView(getActivity());

            editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(editText);
            ll.addView(listView);

            builder.setView(ll);

            // The list uses this adapter, which is filtered on each text change; contactClicked
            // later reads its items by filtered position.
            callAutocompleteAdapter = new CallAutocompleteAdapter(getActivity(), aggregateContacts);
            listView.setAdapter(callAutocompleteAdapter);

            //Add item click listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    contactClicked(position);
                }
            });

            //Show the keyboard when the editText gets focus
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        // Relies on currentContactDialog, which is assigned from builder.show()
                        // below.
                        currentContactDialog.getWindow().setSoftInputMode(WindowManager
                                .LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            //Create a text watcher for changes related to the editText
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    //Set the contact adapter to filter based on the text entered by user
                    callAutocompleteAdapter.getFilter().filter(s);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Stored so contactClicked and the focus listener can reach the dialog.
            currentContactDialog = builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a picked contact into a call. Numbers are collected in the order extension, work,
     * home, cell, and only exact empty strings are skipped. Two or more numbers open a chooser
     * that places the call through callNumber, exactly one acts at once, and none does nothing.
     */
    public void contactClicked(int position) {

        //dismiss dialog before continuing
        if (currentContactDialog != null) {
            currentContactDialog.dismiss();
        }

        // The position indexes the filtered adapter, matching what the list showed.
        final Contact contact = callAutocompleteAdapter.getItem(position);

        ArrayList<AutocompleteDialogNumber> pickNumber = new ArrayList<>();

        //skip empty values so nothing is placed in the dialog that is not valid
        //the item should be passed to the dialog as a AutocompleteDialogNumber
        //Adds a dialog item for each number available in contact entry
        if (!"".equals(contact.getExtension())) {
            pickNumber.add(new AutocompleteDialogNumber(contact.getExtension(),
                    getResources().getDrawable(R.drawable
                            .ic_work_black_24dp)));
        }
        if (!"".equals(contact.getWorkNumber())) {
            pickNumber.add(new AutocompleteDialogNumber(contact.getWorkNumber(),
                    getResources().getDrawable(R.drawable
                            .ic_work_black_24dp)));
        }
        if (!"".equals(contact.getHomeNumber())) {
            pickNumber.add(new AutocompleteDialogNumber(contact.getHomeNumber(),
                    getResources().getDrawable(R.drawable
                            .ic_home_black_24dp)));
        }
        if (!"".equals(contact.getCellNumber())) {
            pickNumber.add(new AutocompleteDialogNumber(contact.getCellNumber(),
                    getResources().getDrawable(R.drawable

                            .ic_call_black_24dp)));
        }

        //Creates an dialog allowing a pick between all contact numbers
        if (pickNumber.size() > 1) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.setTitle(R.string.autocomplete_dialog_title);
            dialog.setContentView(R.layout.dialog_call_autocomplete);

            ListView lv = (ListView) dialog.findViewById(R.id.lv);
            AutocompleteNumberAdapter adapter = new AutocompleteNumberAdapter(getActivity(),
                    pickNumber);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position,
                                        long id) {
                    AutocompleteDialogNumber selectedNumber = (AutocompleteDialogNumber) parent
                            .getItemAtPosition
                                    (position);

                    String number = selectedNumber.getNumber();
                    // ableToPlaceCall gates each attempt; the chooser closes whether or not a call
                    // is placed.
                    if (SNAPApplication.ableToPlaceCall(getActivity())) {
                        callNumber(number);
                    }
                    dialog.dismiss();
                }
            });

            dialog.setCancelable(true);
            dialog.show();
        }

        //Called a contact where only one number is on file
        else if (pickNumber.size() == 1) {
            String number = pickNumber.get(0).getNumber();
            if (SNAPApplication.ableToPlaceCall(getActivity())) {
                // getBoolean returns false when the key is absent, so the plain call path runs
                // unless the arguments carry the transfer flag. On the transfer path,
                // CallTransferUIEvent for the other line and this line is posted instead of
                // calling the number.
                Bundle extras = getArguments();
                final String KeyTransferCall = "DialerFragment_Key_Transfer_Call";
                final String KeyTransferLineID = "DialerFragment_Key_Transfer_LineID";
                if (extras.getBoolean(KeyTransferCall)) {
                    extras.getInt(KeyTransferLineID);
                    EventBus.getDefault().post(new CallTransferUIEvent(AndroidSoftphone
                            .otherLine(mLineID), mLineID));
                } else {
                    // A single-number call is posted directly, without callNumber's participant
                    // toast or layout change.
                    EventBus.getDefault().post(new PlaceCallUIEvent(number));
                }
            }
        }
    }

    private void callNumber(String number) {
        // Shows any pending too-many-calls message before the new call is placed, then hides the
        // right button area.
        checkMaxParticipantsError();
        rightButtonLayout.setVisibility(View.GONE);
        AppLog.d(TAG, "UI event to place call to number: " + number);
        EventBus.getDefault().post(new PlaceCallUIEvent(number));
    }

    private void checkMaxParticipantsError() {
        // One-shot: the flag is cleared before the toast, so each failure is reported once.
        if (AndroidSoftphone.showParticipantListFullMessage) {
            AndroidSoftphone.showParticipantListFullMessage = false;

            String maxError;
            maxError = getString(R.string.call_failed_too_many_calls);

            Toast.makeText(getContext(), maxError, Toast.LENGTH_LONG).show();
        }
    }

    // Utility method to enable or disable an entire ViewGroup

    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        // Recurses through every descendant but leaves the group passed in unchanged: for a layout
        // holding a row of two buttons, the row and both buttons change and the layout does not.
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) view, enabled);
            }
        }
    }

    public void onSensorChanged(SensorEvent event) {
        // Window attributes are read before the type check and written back only in the proximity
        // branches.
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();

        // throw away the event if not the proximity sensor
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Object close to speaker
            if (event.values[0] == 0.0) {
                // Set Window brightness to lowest value
                params.screenBrightness = 0.005f;
                // A reading of exactly 0 counts as near: the window drops to 0.005 brightness.
                getActivity().getWindow().setAttributes(params);

                // Disabled views ignore clicks, so touches while the sensor is covered do not
                // trigger call buttons.
                enableDisableViewGroup((ViewGroup) currentView, false);

                AppLog.d(TAG, "Proximity Sensor detecting object close to speaker");

                // Object far from speaker, or not detected (on tablet)
            } else {
                // Set window brightness to auto
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                // Any non-zero distance restores system-controlled brightness and re-enables the
                // views.
                getActivity().getWindow().setAttributes(params);

                enableDisableViewGroup((ViewGroup) currentView, true);

                AppLog.d(TAG, "Proximity Sensor not detecting object");

            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Chooses between the plain speaker toggle and the multi-output button. Below API 11, or with
     * the Bluetooth adapter off, the speaker toggle is shown and mirrors the speaker flag; through
     * onCheckedChanged this also posts speaker or handset when the state changes. Otherwise, on
     * the first call or whenever a headset is connected, the multi-output button replaces it and
     * output moves to Bluetooth unless already there. An already initialized button with no
     * headset is left as it is.
     */
    protected void enableBluetoothButton() {
        if (Build.VERSION.SDK_INT < 11 || !BluetoothHeadsetUtils.isBluetoothAdapterEnabled()) {
            speakerToggleButton.setVisibility(View.VISIBLE);
            allAudioToggleButton.setVisibility(View.GONE);

            if (speaker) {
                speakerToggleButton.setChecked(true);
            } else {
                speakerToggleButton.setChecked(false);
            }
        } else if (!bluetoothInitialized || BluetoothHeadsetUtils.bluetoothHeadsetConnected) {
            // Marks the multi-output setup done, so later calls act only when a headset is
            // connected.
            bluetoothInitialized = true;
            speakerToggleButton.setVisibility(View.GONE);
            allAudioToggleButton.setVisibility(View.VISIBLE);
            if (!bluetooth) {
                changeAudioType(1);
            }
        }

    }

    /**
     * Re-evaluates the audio control whenever a status request event arrives.
     */
    public void onEventMainThread(RequestBluetoothStatus event) {
        enableBluetoothButton();
    }

    /**
     * A connecting headset switches to Bluetooth only while the speaker toggle is still the
     * visible control, that is, before the multi-output button has taken over. A disconnect
     * re-runs the selection and restores the speaker toggle from the speaker flag, which reposts
     * the output when the checked state changes.
     */
    public void onEventMainThread(BluetoothHeadsetEvent bluetoothHeadsetEvent) {
        if (bluetoothHeadsetEvent.isConnected()) {
            if (speakerToggleButton.getVisibility() == View.VISIBLE) {
                enableBluetoothButton();
                changeAudioType(1);
            }
        } else {
            enableBluetoothButton();
            if (speaker) {
                speakerToggleButton.setChecked(true);
            } else {
                speakerToggleButton.setChecked(false);
            }
        }
    }

    /**
     * Every registered instance receives this event and hangs up its own line, after clearing the
     * recording flag and this instance's switch guard.
     */
    public void onEventMainThread(MediaButtonHeadsetHookPressUIEvent buttonEvent) {
        callRecording = false;
        hasSwitched = false;
        EventBus.getDefault().post(new CallHangupUIEvent(mLineID));
    }

    /**
     * Maps menu ids to states 1 Bluetooth, 2 speaker and 3 handset; an unknown id leaves -1, which
     * changeAudioType ignores.
     */
    public void onClickAudioMenu(int id) {

        int state = -1;
        switch (id) {
            case R.id.call_audio_menu_bluetooth:
                state = 1;
                break;
            case R.id.call_audio_menu_speaker:
                state = 2;
                break;
            case R.id.call_audio_menu_handset:
                state = 3;
                break;
        }
        changeAudioType(state);
    }

    /**
     * Each state acts only when it changes something. It sets the flags, shows the matching icon
     * and the same text for on and off (so the label does not depend on the checked state), then
     * toggle() fires onCheckedChanged, which posts the output chosen by the flags. Example: from
     * speaker, state 3 clears both flags and the toggle posts Handset; state 3 from handset does
     * nothing.
     */
    private void changeAudioType(int state) {
        if (state == 1) {
            if (!bluetooth) {
                bluetooth = true;
                speaker = false;
                allAudioToggleButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.toggle_bluetooth), null, null);
                allAudioToggleButton.setTextOff(getResources().getText(R.string.bluetooth));
                allAudioToggleButton.setTextOn(getResources().getText(R.string.bluetooth));
                allAudioToggleButton.toggle();
            }
        } else if (state == 2) {
            if (!speaker) {
                bluetooth = false;
                speaker = true;
                allAudioToggleButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.toggle_speaker_bluetooth_avail), null, null);
                allAudioToggleButton.setTextOff(getResources().getText(R.string.speaker));
                allAudioToggleButton.setTextOn(getResources().getText(R.string.speaker));
                allAudioToggleButton.toggle();
            }
        } else if (state == 3) {
            // Handset is selected only when speaker or Bluetooth is currently set.
            if (speaker || bluetooth) {
                bluetooth = false;
                speaker = false;
                allAudioToggleButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
                        .getDrawable(R.drawable.toggle_handset), null, null);
                allAudioToggleButton.setTextOff(getResources().getText(R.string.handset));
                allAudioToggleButton.setTextOn(getResources().getText(R.string.handset));
                allAudioToggleButton.toggle();
            }
        }
    }

}
