/*
 * Handles push messages from Firebase Cloud Messaging and acts only when the default preferences
 * report a logged-in user. Call pushes go to handleIncomingCall, which starts IVService in the
 * foreground if it is not running; otherwise it reads the last account status and then
 * reconfigures, restarts the accounts or opens the call screen. Chat pushes become one local
 * notification per message id. startCallActivity raises the static incomingPushCall flag for about
 * five seconds, brings MainActivityTabbed forward in a new task and wakes the screen. Both static
 * fields are shared by every instance of this service in the process.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.User;
import com.minovex.instavoip.callmgr.Account;

import java.util.HashMap;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Ids of chat messages already shown, so a repeated push with the same "id" is dropped.
     * Entries are only ever added. A chat push with no "id" key uses a null key, which HashMap
     * accepts, so only the first such push is shown.
     */
    public static final Map<String, Boolean> messageMap = new HashMap<>();

    /**
     * Set to true by startCallActivity and set back to false by a background thread about five
     * seconds later. Being public and static, other code can read it to tell that a launch came
     * from a push.
     */
    public static boolean incomingPushCall = false;


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default is true, so a missing "logged_in" key counts as logged in and the message is
        // processed.
        if (!preferences.getBoolean("logged_in", true)) {
            // If no one is logged in. Ignore the message
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // The call check runs first, so a payload that has both "alert"="call" and
            // "type"="chat" is handled only as a call.
            if (remoteMessage.getData().containsKey("alert") && remoteMessage.getData().get("alert").equals("call")){
                handleIncomingCall(remoteMessage);
            } else if (remoteMessage.getData().containsKey("type") && remoteMessage.getData().get("type").equals("chat")) {
                // Chat has three gates in order: the flag in the user preferences file (enabled
                // when missing), then the duplicate-id check, then User.chatEnabled().
                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
                if (!sharedPreferences.getBoolean(getString(R.string.user_preferences_chat_enabled), true)) {
                    // check if user enable/disable the chat in shared preferences
                    return;
                }
                String messageId = remoteMessage.getData().get("id");
                if (!messageMap.containsKey(messageId)) {
                    // check if user enable/disable the chat in new preferences
                    if (!User.chatEnabled()) {
                        // Returning here happens before the id is recorded. If chat is turned back
                        // on, a later push with the same id is still shown.
                        return;
                    }
                    // The id is recorded before the lookups and the notification, so an exception
                    // further down still marks it as seen.
                    messageMap.put(messageId, Boolean.TRUE);
                    String sender = remoteMessage.getData().get("from_uid");
                    String senderNumber;
                    // Strips any part from the "@" onward, so "1234@host" becomes "1234". A value
                    // without "@" is used whole.
                    if (sender.contains("@")) {
                        senderNumber = sender.substring(0, sender.indexOf("@"));
                    } else {
                        senderNumber = sender;
                    }
                    // A server contact wins over a device contact. If neither matches, the raw
                    // from_uid, including any "@" part, becomes the notification title.
                    Contact serverContact = ServerContact.getContactForNumber(senderNumber);
                    if (serverContact != null) {
                        sender = serverContact.getWholeName();
                    } else {
                        Contact contact = PhoneContact.getContactForNumber(senderNumber);
                        if (contact != null) {
                            sender = contact.getWholeName();
                        }
                    }
                    SNAPApplication.sendNotification(this, sender, remoteMessage.getData().get("text"), 2, "chat_tab");
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // The notification payload is only logged here and is not acted on.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyFirebaseJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow() {
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list. The match compares fully qualified class
        // names, so only this exact service class counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a push for an incoming call: starts the VoIP service if needed, or checks the
     * registration status of the running service and reacts to it.
     */
    private void handleIncomingCall(RemoteMessage remoteMessage) {
        Log.w(TAG, "SMA885 - handleIncomingCall start of method");
        // With the service running, NOT_CONFIGURED reconfigures and an error status restarts the
        // accounts. Any other status except PROXY_REGISTERED brings up the call screen so the user
        // sees the call.
        if (isMyServiceRunning(IVService.class)) { // check if service is running
            Log.d(TAG, "SMA885 - Incoming Call via Push - voip service is running, checking status.");
            try {
                // get the most recent status
                AccountStatusChangeEvent mostRecentStatus = IVService.getInstavoipMgr().getLastKnownStatusEvent(0);
                if (mostRecentStatus.getStatus() == Account.Status.NOT_CONFIGURED) {
                    Log.w(TAG, "SMA885 - Handle Incoming Call - Last status NOT_CONFIGURED. Reconfiguring.");
                    IVService.getInstavoipMgr().reconfigureAccounts();
                } else if (mostRecentStatus.isError()) {
                    Log.w(TAG, "SMA885 - Handle Incoming Call - Last status ERROR. Restarting accounts.");
                    IVService.getInstavoipMgr().getInstaVoIP().phoneLineManager().restartAllAccounts();
                } else if (mostRecentStatus.getStatus() != Account.Status.PROXY_REGISTERED) {
                    Log.w(TAG, "SMA885 - Handle Incoming Call - Last status NOT PROXY REGISTERED.");
                    startCallActivity();
                } else {
                    Log.w(TAG, "SMA885 - Handle Incoming Call - Last status good, do nothing.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "SMA885 - Handle Incoming Call - ERROR RETRIEVING STATUS");
                startCallActivity();
            }
        } else {
            Log.w(TAG, "SMA885 - Handle Incoming Call - MyService not running - new ForegroundService");
            Intent serviceIntent = new Intent(getApplicationContext(), IVService.class);
            // startForegroundService is used so the start is allowed from the background on newer
            // Android versions. The call screen opens at once, without waiting for the service to
            // come up.
            ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
            startCallActivity();
        }
    }

    private void startCallActivity() {
        Log.w(TAG, "SMA885 - startCallActivity()");
        // The flag is raised before the activity starts, so the activity already sees true when it
        // launches.
        incomingPushCall = true;
        // Clears the incoming push call flag after a timeout in a background thread
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                incomingPushCall = false;
            }
        }).start();

        Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivityTabbed.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on.
        // acquire(5000) releases the lock on its own after the same five seconds the flag lasts.
        @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                                                                                      PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "SNAPmobile:");
        wakeLock.acquire(5000);
    }

}
