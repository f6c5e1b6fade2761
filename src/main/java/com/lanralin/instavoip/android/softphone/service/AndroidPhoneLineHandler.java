/*
 * Bridges phone line manager callbacks to the rest of the app. Each overridden callback first
 * offers the event to FPLCallbackOverride and returns at once if it reports it handled. Otherwise
 * it runs the superclass default handling and posts a CallStatusEvent or AccountStatusChangeEvent
 * on the default EventBus, logging any exception raised in that step instead of letting it
 * propagate. Analog driver calls are delegated to the AnalogDriverControl given in the
 * constructor. Account errors also update static proxy failure counters and can re-run account
 * setup. Interface events go to an optional registered InterfaceEventHandler before the fallback
 * handling.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.garnelio.service.FPLCallbackOverride;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Interface;
import com.minovex.instavoip.phonelinemgr.Call;
import com.minovex.instavoip.phonelinemgr.Line;
import com.minovex.instavoip.phonelinemgr.SimplePhoneLineHandler;
import com.minovex.instavoip.ve.AnalogChannel;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Handles FPL callbacks from the phone line manager and posts the resulting
 * events on the EventBus. Each callback can first be intercepted by
 * {@link FPLCallbackOverride}; if the override handles it, no further processing is done.
 */
public class AndroidPhoneLineHandler extends SimplePhoneLineHandler {
    public final String TAG = "InstavoipManager";
    private static HashMap<Long, HashMap<String, String>> headerMap = new HashMap<Long, HashMap<String, String>>();
    private static Integer incomingCallLineID = null;
    /**
     * Optional; it stays null until registerForInterfaceEvents is called, and a later call
     * replaces the earlier handler.
     */
    private InterfaceEventHandler eventHandler;
    /**
     * These counters are static, so every instance shares them. The auth count only grows; the
     * timeout count is reset each time it triggers an account restart in accountError.
     */
    private static int totalProxyAuthFailures = 0;
    private static int totalProxyTimeoutFailures = 0;

    private AnalogDriverControl analogDriverControl;

    /**
     * The given control receives every analog driver start, stop and channel lookup made through
     * this handler, so a null control makes those calls throw.
     */
    public AndroidPhoneLineHandler(AnalogDriverControl analogDriverControl){
        this.analogDriverControl = analogDriverControl;
    }

    public void registerForInterfaceEvents(InterfaceEventHandler eventHandler)
    {
        this.eventHandler = eventHandler;
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public void startAnalogDriver() {
        AppLog.d(TAG, "starting analog driver");
        analogDriverControl.startAnalogDriver();
    }

    @Override
    public void stopAnalogDriver(){
        AppLog.d(TAG, "stopping analog driver");
        analogDriverControl.stopAnalogDriver();
    }

    @Override
    public AnalogChannel getAnalogChannel(short channelID) {
        return analogDriverControl.getAnalogChannel(channelID);
    }

    @Override
    public void accountStatus(short accountID, Account.Status status) {
        AppLog.w(TAG, "accountStatus FPL callback, ID: " + accountID + ", status; " + status.toString());
        // Shared pattern of the callbacks here: a true result from the override skips both the
        // default handling and the event post.
        boolean overrideHandled = FPLCallbackOverride.accountStatus(accountID, status);
        if (overrideHandled) {
            return;
        }
        // Exceptions thrown inside this block are logged and swallowed, so they do not reach the
        // caller of the callback.
        try {
            super.accountStatus(accountID, status);
            // Posted sticky, so the latest account status stays on the EventBus and subscribers
            // that register later still receive it; the call events below are posted non-sticky.
            EventBus.getDefault().postSticky(new AccountStatusChangeEvent(accountID, status));
        } catch(Exception e) {
            AppLog.wtf(TAG, "Error in accountStatus callback", e);
        }
    }

    @Override
    public void callOutgoingRingback(Line line, Call call) {
        AppLog.d(TAG, "callOutgoingRingback FPL callback");
        boolean overrideHandled = FPLCallbackOverride.callOutgoingRingback(line, call);
        if (overrideHandled) {
            return;
        }
        try {
            super.callOutgoingRingback(line, call);
            // The ringback event carries an empty URI, unlike the active, hangup, failed and
            // incoming events, which pass call.uri().
            CallStatusEvent callStatusEvent = new CallStatusEvent(line.id(), CallStatusEvent.CallStatus.OUTGOING_RINGBACK, "", call, null, "");
            EventBus.getDefault().post(callStatusEvent);
        } catch(Exception e){
            AppLog.wtf(TAG, "Error in callOutgoingRingback callback", e);
        }
    }

    @Override
    public void callActive(Line line, Call call, short connID) {
        AppLog.d(TAG, "callActive FPL callback");
        boolean overrideHandled = FPLCallbackOverride.callActive(line, call, connID);
        if (overrideHandled) {
            return;
        }
        try {
            super.callActive(line, call, connID);
            CallStatusEvent callStatusEvent = new CallStatusEvent(line.id(), CallStatusEvent.CallStatus.ACTIVE, call.uri(), call, null, "");
            EventBus.getDefault().post(callStatusEvent);
        } catch(Exception e){
            AppLog.wtf(TAG, "Error in callActive callback", e);
        }
    }

    @Override
    public void callHangup(Line line, Call call, short connID) {
        AppLog.d(TAG, "callHangup FPL callback");
        boolean overrideHandled = FPLCallbackOverride.callHangup(line, call, connID);
        if (overrideHandled) {
            return;
        }
        try {
            super.callHangup(line, call, connID);
            CallStatusEvent callStatusEvent = new CallStatusEvent(line.id(), CallStatusEvent.CallStatus.HANGUP, call.uri(), call, null, "");
            EventBus.getDefault().post(callStatusEvent);
        } catch(Exception e){
            AppLog.wtf(TAG, "Error in callHangup callback", e);
        }
    }

    @Override
    public void callFailed(Line line, com.minovex.instavoip.callmgr.Call.Error error, Call call, short connID) {
        AppLog.d(TAG, "callFailed FPL callback error: " + error.toString());
        boolean overrideHandled = FPLCallbackOverride.callFailed(line, error, call, connID);
        if (overrideHandled) {
            return;
        }
        try {
            super.callFailed(line, error, call, connID);
            // Only the failed event carries the error object; the other call events pass null in
            // that position.
            CallStatusEvent callStatusEvent = new CallStatusEvent(line.id(), CallStatusEvent.CallStatus.FAILED, call.uri(), call, error, "");
            EventBus.getDefault().post(callStatusEvent);
        } catch(Exception e){
            AppLog.wtf(TAG, "Error in callFailed callback", e);
        }
    }

    @Override
    public void accountError(short accountID, Account.Error error) {
        AppLog.w(TAG, "accountError FPL callback ID: " + accountID + " error: " + error.toString());

        // Failure counting and account setup run before the override check, so they happen even
        // when the override handles the error. Errors are matched by their string form.
        if(error.toString().equals("PROXY_AUTH_FAILURE")){
            totalProxyAuthFailures++;
            Log.w(TAG, "total PROXY_AUTH_FAILURE: " + totalProxyAuthFailures);
            // Every auth failure re-runs account setup; the running count is only logged.
            SNAPApplication.setupAccount();
        } else if(error.toString().equals("PROXY_TIMEOUT")){
            totalProxyTimeoutFailures++;
            AppLog.w(TAG, "SMA782 total PROXY_TIMEOUT: " + totalProxyTimeoutFailures);
            // Example: the first PROXY_TIMEOUT raises the count to 1 and does nothing more. The
            // second raises it to 2, which resets it to 0 and re-runs account setup, so setup runs
            // on every second timeout.
            if(totalProxyTimeoutFailures >= 2){
                totalProxyTimeoutFailures = 0;
                AppLog.w(TAG, "SMA782 Exceeded PROXY_TIMEOUT limit. Restarting account.");
                SNAPApplication.setupAccount();
            }
        }

        boolean overrideHandled = FPLCallbackOverride.accountError(accountID, error);
        if (overrideHandled) {
            return;
        }
        try {
            super.accountError(accountID, error);
            // Posted non-sticky, unlike accountStatus, so only subscribers registered at this
            // moment see the error.
            EventBus.getDefault().post(new AccountStatusChangeEvent(accountID, error));
        } catch(Exception e){
            AppLog.wtf(TAG, "Error in accountError callback", e);
        }
    }

    @Override
    public void callIncomingRinging(Line line, Call call, short connID) {
        Log.d(TAG, "SMA885 callIncomingRinging");
        AppLog.d(TAG, "callIncomingRinging FPL callback line: " + line.id() + " URI: " + call.uri());
        boolean overrideHandled = FPLCallbackOverride.callIncomingRinging(line, call, connID);
        if (overrideHandled) {
            return;
        }
        try {
            // The default ringing is skipped when the device ringtone is used
            if(!DeviceRingtone.INSTANCE.usingDeviceRingtone()){
                super.callIncomingRinging(line, call, connID);
            }

            // The INCOMING event is posted whether or not the superclass ringing ran.
            CallStatusEvent callStatusEvent = new CallStatusEvent(line.id(), CallStatusEvent.CallStatus.INCOMING, call.uri(), call, null, "");
            EventBus.getDefault().post(callStatusEvent);
            Log.d(TAG, "SMA885 callIncomingRinging posted new CSE");
        } catch(Exception e){
            AppLog.wtf(TAG, "Error in callIncomingRinging callback", e);
        }
    }

    @Override
    public void lineAllCallsHungup(Line line) {
        boolean overrideHandled = FPLCallbackOverride.lineAllCallsHungup(line);
        if (overrideHandled) {
            return;
        }
        try {
            AppLog.d(TAG, "lineAllCallsHungup FPL event on line [" + line.id() + "]");

            // No superclass call is made here. The IDLE event carries no Call object, so IDLE
            // subscribers must not rely on one.
            CallStatusEvent callStatusEvent = new CallStatusEvent(line.id(), CallStatusEvent.CallStatus.IDLE, "", null, null, "");
            EventBus.getDefault().post(callStatusEvent);
        } catch(Exception e){
            AppLog.wtf(TAG, "Error in lineAllCallsHungup callback", e);
        }
    }

    @Override
    public void callOutgoing(Line line, Call call) {
        boolean overrideHandled = FPLCallbackOverride.callOutgoing(line, call);
        if (overrideHandled) {
            return;
        }
        try {
            AppLog.d(TAG, "callOutgoing FPL event on line [" + line.id() + "]");

            super.callOutgoing(line, call);

            // OUTGOING is posted after the default handling and carries an empty URI.
            CallStatusEvent callStatusEvent = new CallStatusEvent(line.id(), CallStatusEvent.CallStatus.OUTGOING, "", call, null, "");
            EventBus.getDefault().post(callStatusEvent);
        } catch(Exception e){
            AppLog.wtf(TAG, "Error in lineAllCallsHungup callback", e);
        }
    }

    /**
     * Lets the registered {@link InterfaceEventHandler} process the event first and
     * falls back to default handling of chat and transfer events if it was not handled.
     */
    @Override
    public void callmgrInterfaceEventExtraProcessing(Interface.Event event) {
        boolean overrideHandled = FPLCallbackOverride.callmgrInterfaceEventExtraProcessing(event);
        if (overrideHandled) {
            return;
        }

        // Starts true, so the fallback switch runs when no handler is registered; a handler
        // returning true suppresses it.
        boolean eventNotHandled = true;

        if ( eventHandler != null )
            eventNotHandled = ! eventHandler.onInterfaceEvent(event);

        if ( eventNotHandled )
        {
            switch(event.type())
            {
                case DIRECT_CHAT_ERROR:
                    AppLog.d(TAG, "Chat Error");
                    break;
                case DIRECT_CHAT_SENT_OK:
                    AppLog.d(TAG, "Chat Sent OK");
                    break;
                case DIRECT_CHAT_SESSION_CLOSED:
                    AppLog.d(TAG, "Chat session closed ");
                    break;
                case DIRECT_CALL_TRANSFER_FAIL:
                    // Shows a short centred toast built from the application context of the static
                    // softphone instance, which must already be set when this event arrives.
                    Toast transferFailed =
                            Toast.makeText(AndroidSoftphone.androidSoftphone.getApplicationContext(), R.string.transfer_failed, Toast.LENGTH_SHORT);
                    transferFailed.setGravity(Gravity.CENTER, 0, 0);
                    transferFailed.show();

                default:
                    break;
            }
        }

    }

    /**
     * Collects SIP headers by asking the event for the next header name until it returns an empty
     * string; a repeated name keeps its last value. Any exception ends the loop quietly, and the
     * headers gathered so far are returned.
     */
    private HashMap<String,String> buildHeaders(Interface.Event event)
    {
        HashMap<String, String> headers = new HashMap<String, String>();
        String key;
        try {
            while ((key = event.sipNextHeaderName()).compareTo("") != 0)
            {
                AppLog.d(TAG, "Next header: " + key);
                headers.put(key, event.sipHeaderValue(key));
            }
        }
        catch (Exception e)
        {
            AppLog.d(TAG, "No more headers");
        }

        return headers;

    }
}
