/*
 * Hosts the call screen for up to two phone lines, 0 and 1, each shown by one fragment tagged by
 * its line. The activity binds to IVService and acts as its own ServiceConnection. While resumed,
 * it receives EventBus events for call status, foreground line changes and keypad requests. It
 * turns each line status into an add, replace, hide or remove of line fragments, or into finishing
 * the screen. Static fields hold the last shown line and call type; instance state saves them, and
 * checkCallState re-applies them once the service is bound. A call-recording toggle runs its API
 * calls on a background thread.
 */
package com.lanralin.instavoip.android.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallKeypadUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.DeviceRingtone;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.MyFirebaseMessagingService;
import com.lanralin.instavoip.android.softphone.service.Notifications;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.MessageUtils;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.User;
import com.garnelio.call.CallActiveFragment;
import com.garnelio.call.IncomingFragment;
import com.garnelio.call.OutgoingFragment;
import com.garnelio.service.NotificationIntent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to bindService as the ServiceConnection, and getService exposes the bound service
 * to fragments and event handlers.
 */
public class CallActivity extends AppCompatActivity implements ServiceConnection, ServiceAttachedActivity {

    private static final String TAG = "CallActivity";

    /**
     * getTagForLine maps line IDs to these fragment tags; any other ID maps to an empty tag.
     */
    public static final String TAG_LINE_0 = "Line_0_Fragment";
    public static final String TAG_LINE_1 = "Line_1_Fragment";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; getService throws while
     * it is null.
     */
    private IVService mIVService;
    /**
     * Set in doBindService so that doUnbindService only calls unbindService after a bind.
     */
    private boolean mIsServiceBound;
    /**
     * Set when checkCallState runs before the service is connected; onServiceConnected then runs
     * the check once and clears the flag.
     */
    private boolean mCheckCallStateOnServiceConnected = false;
    ProgressDialog pd;

    /**
     * The ordinals are stored as ints under KeyCallType and read back with values()[ordinal], so
     * INCOMING=0, OUTGOING=1, ACTIVE=2; reordering the constants changes what stored values mean.
     */
    public enum CallActivityType {
        INCOMING,
        OUTGOING,
        ACTIVE
    }

    public static final String KeyCallType = "com.G12communications.G12Mobility.CallActivity.key_call_type";
    public static final String KeyLineID = "com.G12communications.G12Mobility.CallActivity.key_line_id";

    /**
     * Static, so the value outlives this instance; switchFragment updates it, onSaveInstanceState
     * saves it, and checkCallState reads it. It is -1 before any line has been shown.
     */
    public static int mLastDisplayedLine = -1;
    public static CallActivityType mLastCallType = CallActivityType.OUTGOING;
    /**
     * Read and cleared in changeStatus on FAILED or HANGUP: while false, ending a call shown by an
     * IncomingFragment posts a missed-call notification.
     */
    public static boolean userHangup;
    /**
     * Set when back leaves the call screen with no fragment back stack; nothing in this class
     * resets it.
     */
    public static boolean callBackPressed = false;

    public static final String KeyDisplayInfo = "com.G12communications.G12Mobility.CallActivity.key_display_info";
    AudioManager mAudioMgr = null;
    /**
     * Non-null while a message dialog opened by onEventMainThread is showing; finish_activity will
     * not finish while it is set.
     */
    AlertDialog mShowingAlertDialog = null;
    /**
     * Records a finish request that a showing dialog deferred, so that alertDismissListener can
     * complete it.
     */
    private boolean mFinished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "SMA885 - CallActivity OnCreate");
        // The theme is applied before super.onCreate so that the window is created with it.
        SNAPApplication.setTheme(this);
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // These flags let the call screen wake the display, stay on, and show over the lock
        // screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // we need to create the service...
        doBindService();
        // Taken from the application context so that the manager is not tied to this activity
        // instance.
        mAudioMgr = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);

        // Defaults used when the intent has no extras: an outgoing screen for line -1, which maps
        // to an empty fragment tag.
        CallActivityType type = CallActivityType.OUTGOING;
        int lineID = -1;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A fresh start reads the intent extras, while a recreated activity reads the values
        // onSaveInstanceState wrote. Bundle.getInt returns 0 for a missing key, so extras that
        // lack the type give values()[0], INCOMING.
        if (savedInstanceState == null) {

            if (extras != null) {
                int thisType = extras.getInt(KeyCallType);
                lineID = extras.getInt(KeyLineID);
                type = CallActivityType.values()[thisType];
            }
        } else {
            int retrievedType = savedInstanceState.getInt(KeyCallType);
            type = CallActivityType.values()[retrievedType];
            lineID = savedInstanceState.getInt(KeyLineID);
        }

        // Also records the type in mLastCallType and the line in mLastDisplayedLine.
        displayFragment(lineID, type, false);
    }

    @Override
    public void onBackPressed() {
        // Back-stack entries come from the keypad pushed in presentKeyPad, so back closes the
        // keypad first and clears the assist-transfer flag.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            Log.d(TAG, "1 assistTransfer = false");
            CallActiveFragmentBase.assistTransfer = false;
            getSupportFragmentManager().popBackStack();
        } else {
            // With nothing to pop, the main tabbed activity is brought forward with
            // REORDER_TO_FRONT. This activity is not finished, so the call screen stays in the
            // task.
            callBackPressed = true;
            Intent intent = new Intent(this, MainActivityTabbed.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys go through the service and return true so the system does not also handle
        // them. If the service is not connected, the exception is printed and the key falls
        // through to super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            try {
                getService().adjustStreamVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            } catch (IVServiceNotConnectedException e) {
                e.printStackTrace();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            try {
                if (IVService.getInstavoipMgr().linesInUseCount() != 0){
                    if (IVService.getInstavoipMgr().getLineStatus(0) == CallStatusEvent.CallStatus.INCOMING) {
                        DeviceRingtone.INSTANCE.stopAndroidRingtone();
                    } else if (IVService.getInstavoipMgr().linesInUseCount() >= 1) {
                        if (IVService.getInstavoipMgr().getLineStatus(1) == CallStatusEvent.CallStatus.INCOMING){
                            DeviceRingtone.INSTANCE.stopAndroidRingtone();
                        }
                    }
                }
                getService().adjustStreamVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            } catch (IVServiceNotConnectedException e) {
                e.printStackTrace();
            }
        }
        // if it's something we don't care about just call the super class
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onAttachedToWindow() {
        // Passing the same bits as value and mask sets all four flags, which adds fullscreen to
        // the flags set in onCreate.
        this.getWindow().setFlags((WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON), (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the binding made in onCreate; after that, volume keys control the ring stream
        // again.
        doUnbindService();

        setVolumeControlStream(AudioManager.STREAM_RING);
    }

    @Override
    public void onResume() {
        // The comment below explains this call: when the service is not bound yet, checkCallState
        // only sets the flag that onServiceConnected acts on.
        super.onResume();

        // the service isn't available until connected, and by then resume has been called and we won't know if we should finish or not.
        // so, let's wait one time and check the call state.
        checkCallState();

        // Registered here and unregistered in onPause, so the onEventMainThread handlers run only
        // while the activity is in the foreground. Status changes that happen while it is paused
        // are picked up by checkCallState instead.
        EventBus eventBus = EventBus.getDefault();
        eventBus.register(this);

        // One-shot flag: it is cleared before the toast is shown so that the message appears once.
        if (AndroidSoftphone.showParticipantListFullMessage) {
            AndroidSoftphone.showParticipantListFullMessage = false;

            String text = getString(R.string.call_failed_too_many_calls);
            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the static values, so a recreated activity rebuilds the last line and type shown.
        savedInstanceState.putInt(KeyLineID, mLastDisplayedLine);
        savedInstanceState.putInt(KeyCallType, mLastCallType.ordinal());
    }

    /**
     * Runs changeStatus with the service's current status for mLastDisplayedLine. For example, if
     * the call ended while the activity was paused and no lines remain, the IDLE status finishes
     * the activity.
     */
    public void checkCallState() {
        if (mIVService != null) {
            // re-apply the current status of the displayed line
            CallStatusEvent.CallStatus phoneState = IVService.getInstavoipMgr().getLineStatus(mLastDisplayedLine);
            changeStatus(mLastDisplayedLine, phoneState);
        } else {
            mCheckCallStateOnServiceConnected = true;
            AppLog.d(TAG, "Service is null while checking call state");
        }
    }

    /**
     * Builds and commits its own transaction; fade is passed as the delete argument, so true also
     * removes the old line's fragment.
     */
    private void switchFragment(int lineID, boolean fade) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        switchFragment(lineID, fragmentTransaction, fade);

        fragmentTransaction.commit();
    }

    // switches between line fragments
    private void switchFragment(int lineID, FragmentTransaction xaction, boolean delete) {
        // The old tag belongs to the line that AndroidSoftphone.otherLine returns for lineID; only
        // these two tagged fragments are touched.
        String newTag = getTagForLine(lineID);
        String oldTag = getTagForLine(AndroidSoftphone.otherLine(lineID));

        // I want to toggle which one is visible to switch
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(oldTag);
        // Hidden fragments stay attached and keep their state unless delete also removes them.
        if (fragment != null) {
            xaction.hide(fragment);
            if (delete) {
                xaction.remove(fragment);
            }
        }

        Fragment newFragment = getSupportFragmentManager().findFragmentByTag(newTag);
        if (newFragment != null) {
            xaction.show(newFragment);
        }
        // Updated when the transaction is built, before the caller commits it.
        mLastDisplayedLine = lineID;
    }

    //shows or hides the keypad.
    private void presentKeyPad(int lineID, boolean show) {
        String fragmentTag = getTagForLine(lineID);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Showing requires the line's fragment to exist; otherwise nothing is added and an empty
        // transaction is committed.
        if (show) {
            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                // show keypad, passing the lineID
                Fragment keypadframent = DialerTextFragment.newInstance(true, false, -1, lineID);
                // The keypad is added without a tag and pushed on the back stack under the line's
                // tag, so onBackPressed or a hide request pops it.
                transaction.add(android.R.id.content, keypadframent);
                transaction.addToBackStack(fragmentTag);
            }
        } else {
            // hide keypad
            fragmentManager.popBackStack();
        }

        // In the hide path this commits an empty transaction, since popBackStack above did the
        // work.
        transaction.commit();
    }

    private void displayFragment(int lineID, CallActivityType type, boolean fade) {
        String fragmentTag = getTagForLine(lineID);

        // Get the fragment manager to make transaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment activeFrament = fragmentManager.findFragmentByTag(fragmentTag);
        // True only when the service is bound and more than one line is in use; it is passed to
        // new incoming and outgoing fragments.
        boolean conferenceEnabled = false;
        if (mIVService != null && IVService.getInstavoipMgr().linesInUseCount() > 1) {
            conferenceEnabled = true;
        }

        // With no fragment under this line's tag, a new one of the requested type is added under
        // that tag.
        if (activeFrament == null) {
            switch (type) {
                case ACTIVE: {
                    // Create the fragment
                    Fragment fragment = CallActiveFragment.newInstance(lineID);
                    transaction.add(android.R.id.content, fragment, fragmentTag);
                }
                break;

                case INCOMING: {
                    // Create the fragment
                    Fragment fragment = IncomingFragment.newInstance(lineID, conferenceEnabled);
                    transaction.add(android.R.id.content, fragment, fragmentTag);
                }
                break;

                case OUTGOING: {
                    // Create the fragment
                    Fragment fragment = OutgoingFragment.newInstance(lineID, conferenceEnabled);
                    transaction.add(android.R.id.content, fragment, fragmentTag);
                }
                break;
            }
        } else {
            // An existing fragment of the right class is kept as it is. A wrong one is replaced,
            // and replace on android.R.id.content removes every fragment in that container,
            // including the other line's fragment and any keypad.
            switch (type) {
                case ACTIVE: {
                    // if the existing fragment isn't right,then replace with new one
                    if (!(activeFrament instanceof CallActiveFragment)) {
                        // Create the fragment
                        Fragment fragment = CallActiveFragment.newInstance(lineID);
                        transaction.replace(android.R.id.content, fragment, fragmentTag);
                    }
                }
                break;

                case INCOMING: {
                    // if the existing fragment isn't right,then replace with new one
                    if (!(activeFrament instanceof IncomingFragment)) {
                        // Create the fragment
                        Fragment fragment = IncomingFragment.newInstance(lineID, conferenceEnabled);
                        transaction.replace(android.R.id.content, fragment, fragmentTag);
                    }
                }
                break;

                case OUTGOING: {
                    // if the existing fragment isn't right,then replace with new one
                    if (!(activeFrament instanceof OutgoingFragment)) {
                        // Create the fragment
                        Fragment fragment = OutgoingFragment.newInstance(lineID, conferenceEnabled);
                        transaction.replace(android.R.id.content, fragment, fragmentTag);
                    }
                }
                break;
            }
        }

        // The same transaction then hides the other line's fragment and shows this line's, so one
        // commit covers the add or replace and the switch.
        mLastCallType = type;
        switchFragment(lineID, transaction, false);
        transaction.commit();
    }

    /**
     * lineId is not read; when the service is bound this resets its state and finishes the whole
     * activity, and when it is not bound it does nothing.
     */
    public void endFragmentOnLine(int lineId) {
        if (mIVService != null) {
            mIVService.resetIVP();
            finish();
        }
    }

    /**
     * Shows the keypad over the given line or pops it, as the event requests.
     */
    public void onEventMainThread(CallKeypadUIEvent event) {
        AppLog.d(TAG, "Received keypad event, requested state: " + event.getKeypadEnabled());
        presentKeyPad(event.getLineID(), event.getKeypadEnabled());
    }

    /**
     * Returns true only when IDLE arrives with no lines left and the activity finishes. Every
     * other outcome returns false, including a null status and an unbound service, and
     * onEventMainThread then may show a pending message.
     */
    public boolean changeStatus(int lineID, CallStatusEvent.CallStatus newStatus) {
        try {
            // Called only for its exception: when unbound, control jumps to the catch and the
            // method returns false before reading any line state.
            getService();	// throws exception
            int foreground = IVService.getInstavoipMgr().getForegroundLineID();

            // no status known for this line
            if (newStatus == null) {
                return false;
            }

            switch (newStatus) {
                case FAILED:
                case HANGUP:
                    Log.d(TAG, "SMA-440 - Received call Failed or Hangup notification.");
                    // A failed or ended call clears the incoming-push flag for any line.
                    MyFirebaseMessagingService.incomingPushCall = false;
                    // identify if the current lineID is IncomingFragment
                    String newTag = getTagForLine(lineID);
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(newTag);
                    // check is the above fragment is IncomingFragment
                    if (fragment instanceof IncomingFragment){
                        if (userHangup) {
                            // userHangup is true
                        } else {
                            Log.d(TAG, "SMA-440 MISSED CALL DETECTED");
                            Intent intent = NotificationIntent.getOngoingNotificationIntent();
                            Notifications.INSTANCE.missedCallNotification(intent, getApplicationContext());
                        }
                    }
                    userHangup = false;

                    AppLog.d(TAG, "Received call hangup or failed event");
                    getService();
                    int linesInUse = IVService.getInstavoipMgr().linesInUseCount();
                    if (linesInUse == 1 && lineID == foreground) {
                        if (fragment instanceof OutgoingFragment ||
                            fragment instanceof IncomingFragment ||
                            fragment instanceof CallActiveFragment) {
                            AppLog.d(TAG, "hangup detected on active line and one call still active");

                            foreground = AndroidSoftphone.otherLine(foreground);
                            CallSwitchLinesUIEvent event = new CallSwitchLinesUIEvent(foreground);
                            EventBus.getDefault().post(event);
                        } else {
                            // no call fragment is shown for this line, so let's do nothing.
                        }
                    } else if (linesInUse == 1 && lineID != foreground) {
                        // an inactive line hungup, so just destroy it.
                        switchFragment(AndroidSoftphone.otherLine(lineID), true);
                    } else if (linesInUse == 0) {
                        // we cleanup bluetooth connection if the linesInUse is zero.
                        IVService.cleanupBluetooth();
                    } else {
                        // more than one line in use... no-op.
                    }
                    break;

                // IDLE with no lines left finishes the screen and returns true; with one line left
                // it either moves the foreground or posts a hangup event for this line.
                case IDLE:
                    AppLog.d(TAG, "Received call idle status, closing activity");
                    getService();
                    linesInUse = IVService.getInstavoipMgr().linesInUseCount();
                    if (linesInUse == 0) {
                        AppLog.d(TAG, "lines in use count is 0");
                        finish_activity();
                        return true;
                    } else if (linesInUse == 1 && lineID == foreground) {
                        AppLog.d(TAG, "lines in use count is 1, and current line is foreground");
                        foreground = AndroidSoftphone.otherLine(foreground);
                        CallSwitchLinesUIEvent event = new CallSwitchLinesUIEvent(foreground);
                        EventBus.getDefault().post(event);
                    } else if (linesInUse == 1) {
                        AppLog.d(TAG, "lines in use count is 1, and current line is not foreground");
                        // close this down
                        CallHangupUIEvent event = new CallHangupUIEvent(lineID);
                        EventBus.getDefault().post(event);
                    }
                    break;

                // Active and incoming states are displayed for any line, foreground or not, and
                // the activity stays open.
                case ACTIVE:
                    displayFragment(lineID, CallActivityType.ACTIVE, false);
                    break;

                case INCOMING:
                    displayFragment(lineID, CallActivityType.INCOMING, false);
                    break;

                case OUTGOING:	// fall through
                case OUTGOING_RINGBACK:
                    // Plain OUTGOING is displayed only for the foreground line, while
                    // OUTGOING_RINGBACK is displayed for either line.
                    if ((newStatus == CallStatusEvent.CallStatus.OUTGOING && lineID == foreground) || newStatus == CallStatusEvent.CallStatus.OUTGOING_RINGBACK) {
                        displayFragment(lineID, CallActivityType.OUTGOING, false);
                    }
                    break;

                default:    // some other new state
                    return false;
            }
            return false;
        } catch (IVServiceNotConnectedException e) {
            return false;
        }
    }

    /**
     * The sticky ShowUIMessageEvent is removed before its dialog is shown, so each message appears
     * once. The dismiss listener then completes any finish that was deferred.
     */
    public void onEventMainThread(CallStatusEvent event) {
        if (!changeStatus(event.getLineID(), event.getCallStatus())) {
            ShowUIMessageEvent message = EventBus.getDefault().getStickyEvent(ShowUIMessageEvent.class);
            if (message != null) {
                EventBus.getDefault().removeStickyEvent(ShowUIMessageEvent.class);
                mShowingAlertDialog = MessageUtils.showMessageDialog(this, message);
                mShowingAlertDialog.setOnDismissListener(alertDismissListener);
            }
        }
    }

    /**
     * Sets mFinished first. When a dialog is showing, only that flag is set, and
     * alertDismissListener calls back here after dismissal. Otherwise the activity finishes and
     * the main tabbed activity is brought forward.
     */
    private void finish_activity() {
        mFinished = true;
        if (mShowingAlertDialog == null) {
            AppLog.w(TAG, "calling finish");
            finish();
            Intent intent = new Intent(this, MainActivityTabbed.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            AppLog.w(TAG, "Showing alert dialog when finish_activity was called, can't finish");
        }
    }

    /**
     * Clears the dialog reference before retrying, so the retried finish_activity sees no dialog
     * and proceeds.
     */
    DialogInterface.OnDismissListener alertDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            mShowingAlertDialog = null;
            if (mFinished) {
                finish_activity();
            }
        }
    };

    /**
     * Shows the fragment matching the new foreground line's status. When that line is IDLE, the
     * remaining line is redisplayed, or the screen finishes if no lines remain; a null status does
     * nothing.
     */
    public void onEventMainThread(ForegroundLineChangeEvent event) {
        int newFgLine = event.getLineID();
        try {
            getService();
            CallStatusEvent.CallStatus status = IVService.getInstavoipMgr().getLineStatus(newFgLine);
            if (status != null) {
                if (status == CallStatusEvent.CallStatus.ACTIVE) {
                    displayFragment(newFgLine, CallActivityType.ACTIVE, false);
                } else if (status == CallStatusEvent.CallStatus.OUTGOING_RINGBACK || status == CallStatusEvent.CallStatus.OUTGOING) {
                    displayFragment(newFgLine, CallActivityType.OUTGOING, false);
                } else if (status == CallStatusEvent.CallStatus.INCOMING) {
                    displayFragment(newFgLine, CallActivityType.INCOMING, false);
                } else if (status == CallStatusEvent.CallStatus.IDLE) {
                    // one of the lines has hungup. We need to recreate the other one
                    getService();
                    int linesInUse = IVService.getInstavoipMgr().linesInUseCount();
                    // With exactly one call left, the other line's fragment is rebuilt for its
                    // status. An unmatched status only switches to it and removes the old line's
                    // fragment.
                    if (linesInUse == 1) {
                        // recreate this line
                        getService();
                        CallStatusEvent.CallStatus remainingCallStatus = IVService.getInstavoipMgr().getLineStatus(AndroidSoftphone.otherLine(newFgLine));
                        if (remainingCallStatus != null) {
                            if (remainingCallStatus == CallStatusEvent.CallStatus.ACTIVE) {
                                displayFragment(AndroidSoftphone.otherLine(newFgLine), CallActivityType.ACTIVE, true);
                            } else if (remainingCallStatus == CallStatusEvent.CallStatus.OUTGOING_RINGBACK || remainingCallStatus == CallStatusEvent.CallStatus.OUTGOING) {
                                displayFragment(AndroidSoftphone.otherLine(newFgLine), CallActivityType.OUTGOING, true);
                            } else if (remainingCallStatus == CallStatusEvent.CallStatus.INCOMING) {
                                displayFragment(AndroidSoftphone.otherLine(newFgLine), CallActivityType.INCOMING, true);
                            } else {
                                switchFragment(AndroidSoftphone.otherLine(newFgLine), true);
                            }
                        }
                    } else if (linesInUse == 0) {
                        finish_activity();
                    }
                }
            }
        } catch (IVServiceNotConnectedException e) {
            AppLog.e(TAG, "Service not connected in CallActivity when attempting to switch lines");
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is the service's own IVServiceBinder, and ServiceConnectedEvent lets other
        // subscribers know the service is available.
        mIVService = ((IVService.IVServiceBinder) binder).getService();

        ServiceConnectedEvent event = new ServiceConnectedEvent(true);
        EventBus.getDefault().post(event);

        // Runs the check deferred from onResume once and then clears the flag, so later
        // reconnections do not repeat it.
        if (mCheckCallStateOnServiceConnected) {
            // dont' check more than once
            checkCallState();
            mCheckCallStateOnServiceConnected = false;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Dropping the reference makes getService throw until the service connects again.
        mIVService = null;

        ServiceConnectedEvent event = new ServiceConnectedEvent(false);
        EventBus.getDefault().post(event);
    }

    @Override
    public IVService getService() throws IVServiceNotConnectedException {
        if (mIVService == null) {
            throw new IVServiceNotConnectedException();
        }
        return mIVService;
    }

    /**
     * BIND_AUTO_CREATE starts IVService if it is not running, so the binding keeps it alive while
     * this activity exists.
     */
    private void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(getApplicationContext(), IVService.class), this,	Context.BIND_AUTO_CREATE);
        mIsServiceBound = true;
    }

    private void doUnbindService() {
        // The flag makes repeated calls unbind only once.
        if (mIsServiceBound) {
            // Detach our existing connection.
            unbindService(this);
            mIsServiceBound = false;
        }
    }

    /**
     * Its View parameter is the shape an XML onClick handler needs; it only logs and starts the
     * recording toggle.
     */
    public void moreRecord(View v){
        Log.d(TAG, "Clicked RecordCall");
        recordCall();
    }

    /**
     * If dismissing the shared status popup throws, the exception is printed and back is pressed,
     * but the toggle still goes ahead.
     */
    private void recordCall(){
        // change the status pop up to go away
        try {
            CallActiveFragmentBase.changeStatusPopUp.dismiss();

        } catch (Exception e) {
            // statusPopUp not instantiated, we should back out and eat this error.
            e.printStackTrace();
            onBackPressed();
        }

        // Should We be turning recording on or off?
        boolean startRecording = !CallActiveFragmentBase.callRecording;
        // Set loading text
        String pdMessage;
        if (startRecording) {
            pdMessage = getString(R.string.enabling_recording_pd);
        } else{
            pdMessage = getString(R.string.disabling_recording_pd);
        }

        // Start spinner
        pd = new ProgressDialog(this);
        pd.setMessage(pdMessage);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        final Activity activity = this;
        (new Thread(new Runnable() {

            // Set only when the call list request returns null; a JSONException part way through
            // the list leaves it false.
            boolean errored = false;

            @Override
            public void run() {
                String extension = User.getExtension();
                String domain = User.getDomain();
                // For example, extension 101 and domain d give the address sip:101m@d, which
                // filters the call list request.
                String aor = "sip:" + extension + "m@" + domain;

                // Each call returned gets a record_on or record_off request for its orig_callid;
                // an empty array sends none.
                JSONArray response = SNAPApplication.getApiData("call", "read", "user=" + extension + "&domain=" + domain + "&aor=" + aor);

                if (response != null) {
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject call = response.getJSONObject(i);
                            String record_api_req;
                            if (startRecording) {
                                record_api_req = "record_on";
                            } else{
                                record_api_req = "record_off";
                            }
                            String orig_callid = call.getString("orig_callid");
                            String params = "uid=" + extension + "@" + domain + "&callid=" + orig_callid;

                            SNAPApplication.getApiData("call", record_api_req, params);

                            Log.d(TAG, record_api_req + " " + orig_callid + " " + params);
                            Log.d(TAG, call.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    errored = true;
                }

                // Dismissing the dialog and changing views must happen on the main thread, so this
                // work is posted back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pd.dismiss();
                        if (!errored) {
                            // The record icon follows the flag's current value, which was already
                            // flipped when the thread started.
                            if (!CallActiveFragmentBase.callRecording) {
                                findViewById(R.id.callbar_record_image).setVisibility(View.INVISIBLE);
                            } else {
                                findViewById(R.id.callbar_record_image).setVisibility(View.VISIBLE);
                            }
                        } else {
                            // On error the flag goes back to its value before the toggle, and the
                            // user sees a short error toast.
                            CallActiveFragmentBase.callRecording = !startRecording;
                            Toast.makeText(activity, getString(R.string.error_recording), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        })).start();

        // Change the status of the active call
        CallActiveFragmentBase.callRecording = !CallActiveFragmentBase.callRecording;
    }

    /**
     * Dismisses the status popup and then acts like back: it pops the keypad if shown, or else
     * brings the main screen forward.
     */
    public void moreHideCall(View v){
        // change the status pop up to go away
        try {
            CallActiveFragmentBase.changeStatusPopUp.dismiss();
        } catch (Exception e) {
            // statusPopUp not instantiated, we should back out and eat this error.
            e.printStackTrace();
        }
        Log.d(TAG, "Clicked HideCall");
        onBackPressed();
    }

    /**
     * The audio-route handlers for handset, speaker and Bluetooth have empty bodies, so their
     * clicks do nothing.
     */
    public void handsetAudioMenu(View v){
    }

    public void speakerAudioMenu(View v){
    }

    public void bluetoothAudioMenu(View v){
    }

    /**
     * Only line IDs 0 and 1 have tags; any other ID, such as the default -1, returns an empty
     * string.
     */
    private String getTagForLine(int lineID) {
        String tag = "";
        if (lineID == 0) {
            tag = TAG_LINE_0;
        } else if (lineID == 1) {
            tag = TAG_LINE_1;
        }
        return tag;
    }
}
