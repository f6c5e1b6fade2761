/*
 * Main softphone screen base: it starts and binds IVService, listens on EventBus while resumed,
 * and turns call, account and UI events into launching CallActivity, showing dialogs or finishing.
 * onResume registers for events, binds the service and reads the add/transfer extras from the
 * current intent. onPause may deregister the default account, then unregisters and unbinds in
 * reverse order. mIVService is the shared link to the service: it is set in onServiceConnected and
 * cleared on disconnect, and checkCallStatus and the event handlers depend on it. Back presses
 * first pop screens counted by addBackstack, then apply a press-twice-to-exit rule.
 */
package com.lanralin.instavoip.android.softphone;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ServiceConnectedEvent;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.DTMFAddContactEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.service.MyFirebaseMessagingService;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.MessageUtils;
import com.lanralin.snapmobileandroid.R;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Call;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements ServiceConnection,ServiceAttachedActivity,GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {


    private final String TAG = "MainActivity";
    /**
     * Intent extra keys read by onResume; KeyExtraEXIT makes the activity finish as soon as it
     * resumes.
     */
    public static final String KeyExtraEXIT = "com.G12communications.G12Mobility.MainActivity.KeyExtraExit";
    public static final String KeyExtraAddOrTransferCall = "com.G12communications.G12Mobility.MainActivity.KeyExtraAddOrTransferCall";
    public static final String KeyExtraTransferCall = "com.G12communications.G12Mobility.MainActivity.KeyExtraTransferCall";
    public static final String KeyExtraTransferLineID = "com.G12communications.G12Mobility.MainActivity.KeyExtraTransferLineID";
    public static enum Notify {
        ACTION_BACK_BUTTON
    }

    public GoogleApiClient mGoogleApiClient;
    public Location mLastLocation;
    /**
     * Set in onServiceConnected and set back to null in onServiceDisconnected; getService throws
     * while it is null.
     */
    protected IVService mIVService;
    /**
     * Set as soon as binding is requested, not when the connection arrives, so doUnbindService
     * unbinds even if onServiceConnected never ran.
     */
    protected boolean mIsServiceBound;
    /**
     * Counts screens pushed through addBackstack; onBackPressed pops one per press while it is
     * positive and only applies the exit rule at zero.
     */
    private int screenStackSize=0;




    /**
     * These three values are filled from the intent in onResume; mTransferLineID stays -1 when the
     * extra is absent.
     */
    protected boolean mAddOrTransferCall = false;
    protected boolean mTransferCall = false;
    protected int mTransferLineID = -1;
    protected boolean mCheckStatusOnServiceConnected = false;
    /**
     * When true, onServiceConnected skips checkCallStatus, so a running call does not bring up the
     * call screen.
     */
    protected boolean mAllowCallInBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // start the iv service
        ContextCompat.startForegroundService(getApplicationContext(), new Intent(getApplicationContext(), IVService.class));

    }






    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads every extra from getIntent(), so without this a reused activity would
        // keep acting on the old intent's extras.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events are received only between onResume and onPause; a message posted while paused is
        // picked up later as a sticky event by checkForMessages.
        EventBus.getDefault().register(this);
        doBindService();


        // The binding started just above is released in onPause, which runs while the activity
        // finishes.
        if (getIntent().getBooleanExtra(KeyExtraEXIT, false)) {
            finish();
        } else {
            // activate the default account
            try {
                // The default account is reactivated on every resume; any failure, such as no
                // default account, is printed and ignored.
                int currentActiveAccount = DatabaseManager.getInstance().getSipIDForDefaultAccount();
                InstavoipManager.getInstaVoIP().phoneLineManager().account(currentActiveAccount).activate();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // These flags are only ever raised here, so an intent without the extras leaves an
            // earlier true value in place.
            if (getIntent().getBooleanExtra(KeyExtraAddOrTransferCall, false)) {
                mAddOrTransferCall = true;
            }
            if (getIntent().getBooleanExtra(KeyExtraTransferCall, false)) {
                mTransferCall = true;
            }
            mTransferLineID = getIntent().getIntExtra(KeyExtraTransferLineID, -1);

            mAllowCallInBackground = AndroidSoftphone.getBooleanProperty("allow_call_in_background", false);

            if (AndroidSoftphone.showParticipantListFullMessage) {
                // The one-shot flag is cleared before the toast, so the warning appears once per
                // time it is set.
                AndroidSoftphone.showParticipantListFullMessage = false;
                String message = getString(R.string.call_failed_too_many_calls);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

            AndroidSoftphone.androidSoftphone.checkAudioMode();
        }

    }




    /**
     * Removes every double quote from the caller ID string, so "100" in quotes becomes 100. Unlike
     * getNameOnActiveLine it catches nothing, so the service must be bound and a foreground
     * participant must exist.
     */
    public String getCallerIDOnActiveLine()
    {
        return mIVService.getInstavoipMgr().getMainParticipantOnForegroundLine().getCallerIDString().replace("\"","");
    }
    public String getNameOnActiveLine()
    {
        // A null service, manager or participant yields an empty string instead of an exception.
        try {
            return mIVService.getInstavoipMgr().getMainParticipantOnForegroundLine().getDisplayString();
        }catch (NullPointerException e){
            return "";
        }
    }

    /**
     * True only for OUTGOING_RINGBACK, OUTGOING, INCOMING and ACTIVE. An unbound service, a null
     * status or a NullPointerException from the manager all give false.
     */
    public boolean onCall() {
        try {
            if (mIVService != null) {
                CallStatusEvent.CallStatus foregroundCallStatus = mIVService.getInstavoipMgr().getLastForegoundCallStatusEvent();

                if (foregroundCallStatus == null) {
                    return false;
                }

                if (foregroundCallStatus == CallStatusEvent.CallStatus.OUTGOING_RINGBACK
                || foregroundCallStatus == CallStatusEvent.CallStatus.OUTGOING
                || foregroundCallStatus == CallStatusEvent.CallStatus.INCOMING
                || foregroundCallStatus == CallStatusEvent.CallStatus.ACTIVE) {
                    return true;
                }

            }
        }catch (NullPointerException e){
            return false;
        }
        return  false;
    }
    /**
     * Needs mIVService to be non-null. It maps OUTGOING_RINGBACK and OUTGOING to the OUTGOING call
     * screen, INCOMING to INCOMING and ACTIVE to ACTIVE. A status such as HANGUP, with no back
     * press, launches nothing and leaves both flags unchanged.
     */
    public void checkCallStatus()
    {

        InstavoipManager instavoipMgr = mIVService.getInstavoipMgr();
        if (instavoipMgr != null) {
            CallStatusEvent.CallStatus foregroundCallStatus = instavoipMgr.getLastForegoundCallStatusEvent();
            int foregroundLineID = mIVService.getInstavoipMgr().getForegroundLineID();
            boolean isBackPressed = CallActivity.callBackPressed;
            boolean isOnCall = false;

            // After the user has backed out of the call screen, this branch consumes
            // CallActivity.callBackPressed instead of reopening that screen. The next check can
            // then open it again.
            if (foregroundCallStatus != null && !isBackPressed) {
                if (foregroundCallStatus == CallStatusEvent.CallStatus.OUTGOING_RINGBACK
                        || foregroundCallStatus == CallStatusEvent.CallStatus.OUTGOING) {
                    AppLog.d(TAG, "Main Activity detected call in progress, switching to CallActivity");
                    startCallActivity(CallActivity.CallActivityType.OUTGOING, foregroundLineID);
                    isOnCall = true;
                }
                else if (foregroundCallStatus == CallStatusEvent.CallStatus.INCOMING) {
                    startCallActivity(CallActivity.CallActivityType.INCOMING, foregroundLineID);
                    isOnCall = true;
                }
                else if (foregroundCallStatus == CallStatusEvent.CallStatus.ACTIVE) {
                    startCallActivity(CallActivity.CallActivityType.ACTIVE, foregroundLineID);
                    isOnCall = true;
                }
            }
            else {
                CallActivity.callBackPressed = false;
                mCheckStatusOnServiceConnected = true;
            }
            // Waiting messages are shown only when no call screen was just launched, so a dialog
            // does not appear behind it.
            if (!isOnCall) {
                checkForMessages();
            }
        }

    }

    /**
     * See if there is a waiting message that we can now dispaly, and then show it and
     * remove it if so.
     */
    private void checkForMessages() {
        // Removed before it is shown, so each sticky message is displayed once.
        ShowUIMessageEvent message = EventBus.getDefault().getStickyEvent(ShowUIMessageEvent.class);
        if (message != null) {
            EventBus.getDefault().removeStickyEvent(ShowUIMessageEvent.class);
            MessageUtils.showMessageDialog(this, message);
        }
    }

    // deregister the default account when leaving without calls
    @Override
    protected void onPause() {
        // Deregisters only when all four hold: the unregister.enable preference is on, there are
        // no participants, no lines are in use and no push call is pending. For example, with the
        // preference on and one line in use, the account stays registered.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isUnregisterOnBackground = prefs.getBoolean("unregister.enable",false);
        boolean noCallsOnBackground = IVService.getInstavoipMgr().totalParticipants() <= 0;
        boolean noLinesInUse = IVService.getInstavoipMgr().linesInUseCount() <= 0;
        boolean shouldUnregister = isUnregisterOnBackground && noCallsOnBackground && noLinesInUse && !MyFirebaseMessagingService.incomingPushCall;
        if (shouldUnregister)
        {
            if (DatabaseManager.getInstance().haveActiveAccount()) {
                try {
                    int currentActiveAccount = DatabaseManager.getInstance().getSipIDForDefaultAccount();
                    Account acct = InstavoipManager.getInstaVoIP().phoneLineManager().account(currentActiveAccount);
                    Log.d(TAG,"SMA885 Deregistering");

                    acct.deactivate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // After the optional deregistration, this undoes what onResume set up: event registration
        // and the service binding.
        super.onPause();


        EventBus.getDefault().unregister(this);
        doUnbindService();
        AndroidSoftphone.androidSoftphone.checkAudioMode();
    }



    /**
     * True only when the first running task's top activity belongs to another package; an empty
     * task list or this app on top gives false.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the keep-screen-on window flag, then asks the application object to recheck the
        // audio mode.
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AndroidSoftphone.androidSoftphone.checkAudioMode();
    }

    /**
     * Call this for every screen pushed onto the back stack, or back presses will pop too few or
     * too many levels.
     */
    public void addBackstack()
    {
        screenStackSize++;
    }
    @Override
    public void onBackPressed()
    {
        if (screenStackSize > 0)
        {
            // Leaving a pushed screen also ends any assisted transfer that was in progress.
            if (CallActiveFragmentBase.assistTransfer)
            {
                Log.d(TAG,"2 assistTransfer = false");
                CallActiveFragmentBase.assistTransfer = false;
            }
            screenStackSize--;
            super.onBackPressed();
            return;
        }

        // Check to see if they want a "hit back again to exit" warning
        boolean showBackToExit = AndroidSoftphone.getBooleanProperty("warn_user_before_exit", AppConstants.DEFAULT_WARN_USER_BEFORE_EXIT);

        // The task goes to the background, without finishing, when the warning is off or a second
        // press comes within 5000 ms. Example: a press at t=0 shows the toast; a press at t=3000
        // passes 0+5000>3000 and leaves. After 5 s the timer has reset the time to 0, so the next
        // press warns again.
        if (showBackToExit == false || mLastBackPressTime != 0 && mLastBackPressTime + mBackPressExitWarnTimeInMills > System.currentTimeMillis()  ) {
            moveTaskToBack(true);
        } else {
            // Show a toast to tell them to hit back again, set a timer to reset the ability to exit.
            Toast.makeText(this, R.string.main_exit_warning, Toast.LENGTH_SHORT).show();
            mLastBackPressTime = System.currentTimeMillis();
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    mLastBackPressTime = 0;
                }
            };
            // The reset runs on the executor thread after 5 seconds, matching
            // mBackPressExitWarnTimeInMills.
            mBackPressResetTimer.schedule(task,5, TimeUnit.SECONDS);

        }

    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    private void startCallActivity(CallActivity.CallActivityType type, int lineID) {
        Intent callActivityIntent = new Intent(MainActivity.this, CallActivity.class);
        // The call type is sent as its enum ordinal, so the order of CallActivityType's constants
        // is part of what CallActivity decodes.
        callActivityIntent.putExtra("com.G12communications.G12Mobility.CallActivity.key_call_type", type.ordinal());
        callActivityIntent.putExtra("com.G12communications.G12Mobility.CallActivity.key_line_id", lineID);
        startActivity(callActivityIntent);
    }


    /**
     * Messages posted while this activity is registered are shown at once; sticky ones left from
     * earlier are handled by checkForMessages.
     */
    public void onEventMainThread(ShowUIMessageEvent message) {
        MessageUtils.showMessageDialog(this, message);
    }


    // a listener for changing main UI content based on current call status
    public void onEventMainThread(CallStatusEvent event) {

        try {

            // A failed or hung-up call clears the pending-push flag, which lets onPause deregister
            // again.
            if ( (event.getCallStatus() == CallStatusEvent.CallStatus.FAILED) || (event.getCallStatus() == CallStatusEvent.CallStatus.HANGUP) )
            {
                MyFirebaseMessagingService.incomingPushCall = false;
            }
            // In add-call mode, not transfer mode, only a hangup on the foreground line finishes
            // this screen and other statuses are ignored. getService throws into the catch below
            // when the service is unbound.
            if (mAddOrTransferCall && mTransferCall == false) {
                // throws when the service is not bound
                getService();
                if (event.getLineID() == IVService.getInstavoipMgr().getForegroundLineID() && event.getCallStatus() == CallStatusEvent.CallStatus.HANGUP) {
                    finish();
                }
            } else if (event.getCallStatus() == CallStatusEvent.CallStatus.OUTGOING) {
                startCallActivity(CallActivity.CallActivityType.OUTGOING, event.getLineID());
            } else if (event.getCallStatus() == CallStatusEvent.CallStatus.INCOMING) {
                TelephonyManager telephony = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);  //Fetching the phone manager
                int phoneState =  telephony.getCallState();
                // While a regular phone call is in progress, an incoming VoIP call is rejected by
                // posting CallRejectUIEvent instead of opening the call screen.
                if (phoneState != 2) // 2: Off hook
                    startCallActivity(CallActivity.CallActivityType.INCOMING,event.getLineID());
                else
                {
                    EventBus.getDefault().post(new CallRejectUIEvent(event.getLineID()));
                }
            } else if (event.getCallStatus() == CallStatusEvent.CallStatus.FAILED) {
                // The failure code is mapped to a message through the Call.Error type and shown
                // under the call-failed title.
                MessageUtils.showMessageDialog(this, R.string.call_failed_message_title, Call.Error.class, event.getError());
            }
        } catch (IVServiceNotConnectedException e) {
            e.printStackTrace();
        }
    }

    // a listener for changing call availability based on current account status
    public void onEventMainThread(AccountStatusChangeEvent event) {

        // This activity must be a MainActivityTabbed or these casts throw. On error, availability
        // 2 is set first, and the status check below can then override it with 1 or 3.
        if (event.isError()) {
            MessageUtils.getTypedMessageResourceID(Account.Error.class, event.getError());
            ((MainActivityTabbed)this).changeCallAvailability(2);
        }

        if (event.getStatus().equals(Account.Status.CONFIGURED)) {
            ((MainActivityTabbed)this).changeCallAvailability(1);

        } else if (event.getStatus().equals(Account.Status.CONFIGURING)) {
            ((MainActivityTabbed)this).changeCallAvailability(3);
        }
    }

    /**
     * Any transfer request from the UI closes this screen.
     */
    public void onEventMainThread(CallTransferUIEvent event) {
        finish();
    }

    /**
     * Acts only in add/transfer mode. With a call in progress it shows the call screen, brings
     * CallActivity to the front and then leaves add mode. The back-press logic then pops the
     * add-call screen, or applies the exit rule when no screen was pushed.
     */
    public void onEventMainThread(PlaceCallUIEvent event) {

        AppLog.d(TAG, "Received PlaceCallEvent");

        if (mAddOrTransferCall) {

            if (onCall() == true)
            {
                checkCallStatus();

                Intent transferIntent = new Intent(this, CallActivity.class);
                transferIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(transferIntent);
            }
            mAddOrTransferCall = false;
            onBackPressed();

        }
    }

    public void onEventMainThread(DTMFAddContactEvent event) {

        // Only the device-contacts setting does anything here; it opens the system insert-contact
        // screen with the number filled in and the configured phone type, which defaults to
        // Internet.
        boolean useInternalContacts = AndroidSoftphone.getBooleanProperty("use_internal_contacts");
        String phoneType = AndroidSoftphone.getStringProperty("device_contacts_phone_type", "Internet");
        if (useInternalContacts == false) //Using phone contacts
        {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.dir/contact");
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, event.getNumber());

            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                    phoneType);


            startActivity(intent);
        }
    }


    /**
     * These are static, so all instances share one single-thread timer and one last-press time.
     * The timer thread writes that time, and the UI thread reads it.
     */
    private final static ScheduledExecutorService mBackPressResetTimer = Executors.newSingleThreadScheduledExecutor();
    public final static long mBackPressExitWarnTimeInMills = 5000;
    private static long mLastBackPressTime =0;


    // perform binding Service to UI component
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // The binder is cast to IVServiceBinder, so this only works for the service bound in
        // doBindService.
        mIVService = ((IVService.IVServiceBinder) service).getService();
        // Hands this activity to the service through setVolumeControl.
        mIVService.setVolumeControl(this);

        // if adding call, don't check for call display
        if (mAddOrTransferCall == false &&  mAllowCallInBackground == false) {
            checkCallStatus();
        }

        // Posted after the status check so that listeners learn the service is ready once any call
        // screen has been requested.
        EventBus.getDefault().post(new ServiceConnectedEvent(true));

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Listeners are told the service is gone before the reference is cleared.
        EventBus.getDefault().post(new ServiceConnectedEvent(false));
        mIVService = null;
    }

    @Override
    public IVService getService() throws IVServiceNotConnectedException {
        // Callers use this to find out whether the service is bound: it throws rather than
        // returning null.
        if (mIVService == null)
            throw new IVServiceNotConnectedException();
        return mIVService;
    }

    // methods to bind/unbind the Service to current UI component
    void doBindService() {

        bindService(new Intent(getApplicationContext(), IVService.class), this, Context.BIND_AUTO_CREATE);
        mIsServiceBound = true;
    }

    void doUnbindService() {
        // The guard prevents a second unbindService call, which Android rejects with an
        // IllegalArgumentException.
        if (mIsServiceBound) {
            unbindService(this);
            mIsServiceBound = false;
        }

    }

    /**
     * The bottom-left button posts a hangup with -1 as the line ID, and the bottom-right button
     * closes this screen.
     */
    View.OnClickListener addCallButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.call_bottom_left_button) {
                EventBus.getDefault().post(new CallHangupUIEvent(-1));

            }else if (id == R.id.call_bottom_right_button) {
                finish();
            }

        }
    };


    /**
     * The Google API client callbacks have empty bodies.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
