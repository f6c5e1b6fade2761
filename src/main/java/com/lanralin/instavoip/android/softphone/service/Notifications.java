/*
 * Holds, in one enum instance, the state behind the ongoing status notification of the VoIP
 * service, and also posts missed-call notifications. buildNotification records the context and
 * service, creates the low-importance channel on Android O and later, and keeps the builder. After
 * that, EventBus events for account status, hold, participant, call status and missed-call count
 * rewrite the stored text and icon fields, and updateAndNotify reposts the builder under
 * IVService.fgServiceID. The body text comes from the resource id mNotificationText, or from the
 * literal mNotificationTextString when that id is 0. The handlers use mService, mContext and
 * mBuilder, and only buildNotification sets all three, so it has to run before events arrive.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.NotificationUpdateNumber;
import com.lanralin.instavoip.android.softphone.events.ParticipantUpdatedEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHoldUIEvent;
import com.lanralin.instavoip.android.softphone.exception.AccountNotEnabledException;
import com.lanralin.instavoip.android.softphone.exception.NoAccountsConfiguredException;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.minovex.instavoip.callmgr.Account;

import de.greenrobot.event.EventBus;

public enum Notifications {
    INSTANCE;

    public static final String TAG = "Notifications";

    // Used as ids for notification grouping on push notifications FCM
    public static final String CHAT_CHANNEL_ID = "1";
    public static final String GROUP_KEY_CHAT_NOTIFICATION = "notification_chat";

    /**
     * Set only by buildNotification. Every event handler reads the call manager through it.
     */
    IVService mService = null;

    // Objects which stick around between notifications
    private Context mContext;
    private String mNotificationTextString = "";
    /**
     * Resource id for the body text. The value 0 means the literal mNotificationTextString is used
     * instead; any non-zero id takes priority over that string.
     */
    private int mNotificationText = R.string.app_name;

    /**
     * The large icon changes with call and account state. Every shown assignment keeps the small
     * icon at notification_app_icon.
     */
    private int mNotificationIconLarge = R.drawable.account_unregistered;
    private int mNotificationIconSmall = R.drawable.notification_app_icon;

    private String mNotificationTarget = "minovex.instavoip.android.softphone.MainActivityTabbed";

    // Objects which need recreation when any part of the notification changes
    private NotificationCompat.Builder mBuilder = null;
    private NotificationManager mNotificationManager = null;
    private Notification mNotification = null;
    private boolean activeAccount = false;
    /**
     * Shared by the missed-call and status builders, and each of them replaces it. Both use
     * request code 1 with FLAG_UPDATE_CURRENT, so for equal intents the system hands back the same
     * PendingIntent and replaces its extras.
     */
    private PendingIntent pi;

    /**
     * The value -1 means no count. Any value of 0 or more is passed to setNumber on the builder.
     */
    private int mNotificationNumber=-1;
    /**
     * Only logs. Subscribing to EventBus happens lazily through register, which is called from
     * each public building method.
     */
    Notifications()
    {
        AppLog.d(TAG, "Registering for events");
    }

    public Context getContext()
    {
        return this.mContext;
    }

    /**
     * The isRegistered guard stops the single instance from being subscribed a second time when
     * several building methods are called.
     */
    private static void register()
    {
        if(!EventBus.getDefault().isRegistered(INSTANCE)) {
            EventBus.getDefault().register(INSTANCE);
        }
    }


    /**
     * If no notification manager has been stored yet, the exception on cancelAll is caught and the
     * unregister line is skipped.
     */
    public static void cleanup()
    {
        try {
            INSTANCE.mNotificationManager.cancelAll();
            EventBus.getDefault().unregister(INSTANCE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates a missed call Notification.
     */
    public void missedCallNotification(final Intent target, Context context) {
        register();

        this.mContext = context;

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored caller label, or "unknown", is appended straight after the missed-call
        // prefix.
        String lastCallDisplay = settings.getString("SP_LAST_INCOMING_CALL", "unknown");

        Intent t = target;

        // With no target, a launcher-style intent that brings the existing MainActivityTabbed to
        // the front is used. buildNotification builds the same intent.
        if(target == null){
            t = new Intent(context, MainActivityTabbed.class);
            t.setAction(Intent.ACTION_MAIN);
            t.addCategory(Intent.CATEGORY_LAUNCHER);
            t.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }
        // The builder that follows is a local variable that shadows the mBuilder field, so the
        // status notification's builder and fields are left unchanged.
        pi = PendingIntent.getActivity(context,1,t,PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the new notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext, CHAT_CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification_app_icon)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(this.mContext.getResources().getString(R.string.notification_missed_call) + lastCallDisplay)
                        .setContentIntent(pi)
                        .setGroup(GROUP_KEY_CHAT_NOTIFICATION)
                .setPriority(Notification.PRIORITY_DEFAULT);

        // Issue the notification
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // notificationId is a unique int for each notification that you must define
        notificationManager.notify(3, mBuilder.build());

        // Besides the notification posted under id 3 above, the same title and text also go
        // through SNAPApplication.sendNotification with 3 and "call_history"; the chat path passes
        // 2 and "chat_tab".
        SNAPApplication.sendNotification(context, context.getResources().getString(R.string.app_name), this.mContext.getResources().getString(R.string.notification_missed_call) + lastCallDisplay, 3, "call_history");
    }


    /**
     * Creates a Notification.
     *
     * @param target
     *            is the notification target.
     */
    public Notification buildNotification(Intent target, Context context, IVService service) {
        register();

        // These references stay in place for every later event handler and for
        // rebuildNotification.
        this.mService = service;
        this.mContext = context;
        this.mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = context.getResources();
        Intent tempTarget = target;

        if(target == null){
            tempTarget = new Intent(context, MainActivityTabbed.class);
            tempTarget.setAction(Intent.ACTION_MAIN);
            tempTarget.addCategory(Intent.CATEGORY_LAUNCHER);
            tempTarget.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }

        // Fall back to the app name when no status text resource is set.
        String contentText = mNotificationTextString;
        if (mNotificationText == 0) {
            // getString(0) would throw, so the custom text string is kept, or the app name is used
            // when it is empty.
            if (contentText.length() == 0) {
                // Writing the id back to the field means a later updateAndNotify, which falls back
                // to getString(mNotificationText) when the string is empty, gets a valid resource
                // id.
                mNotificationText = R.string.app_name;
                contentText = res.getString(mNotificationText);
            }
        } else {
            contentText = res.getString(mNotificationText);
        }

        pi = PendingIntent.getActivity(context,1,tempTarget,PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder is created without a channel. The channel is attached below only on Android
        // O and later, so older versions use the legacy path.
        mBuilder = new NotificationCompat.Builder(context)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(contentText)
                .setSmallIcon(mNotificationIconSmall)
                .setLargeIcon(BitmapFactory.decodeResource(res,mNotificationIconLarge))
                .setContentIntent(pi)
                .setBadgeIconType(0); // Hide badge on app icon for status notification

        // For example, after a NotificationUpdateNumber of 2, a plain rebuild carries the count 2
        // into the new builder.
        if (mNotificationNumber>=0) {
            mBuilder.setNumber(mNotificationNumber);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelName = context.getString(R.string.app_name);
            String channelDescription = channelName + " Connection Status";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("20080922", channelName, importance);
            channel.setShowBadge(false);
            channel.setDescription(channelDescription);

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library.
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            // The status notification goes on this channel, which has low importance and no badge,
            // rather than on CHAT_CHANNEL_ID.
            mBuilder.setChannelId("20080922");
        }

        // Adjust the notification icon and text based on the foreground call status.
        CallStatusEvent.CallStatus cs = service.getInstavoipMgr().getLastForegoundCallStatusEvent();
        // With no foreground call status yet, the account-status text chosen earlier stays. The
        // overrides below change only the builder and not the fields, so the next updateAndNotify
        // replaces them with the field values.
        if (cs != null)
        switch ( cs ) {
            case ACTIVE:
                if (mService.getInstavoipMgr().isForegroundLineOnHold()) {
                    mBuilder.setContentText(mContext.getResources().getString(R.string.notification_on_hold));
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.account_hold));
                } else {
                    // With more than one line in use, the text names no participant.
                    if (mService.getInstavoipMgr().linesInUseCount() > 1) {
                        mBuilder.setContentText(mContext.getResources().getString(R.string.notification_on_multiple_calls));
                    } else {
                        mBuilder.setContentText(mContext.getResources().getString(R.string.notification_on_call) + mService.getInstavoipMgr().getMainParticipantOnForegroundLine().getDisplayString());
                    }
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.account_registered));
                }
                break;

            case INCOMING:
                mBuilder.setContentText(mContext.getResources().getString(R.string.notification_incoming_call) + mService.getInstavoipMgr().getMainParticipantOnForegroundLine().getDisplayString());
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.account_inbound));
                break;

            case OUTGOING:
            case OUTGOING_RINGBACK:
                mBuilder.setContentText( mContext.getResources().getString(R.string.notification_outgoing_call) + mService.getInstavoipMgr().getMainParticipantOnForegroundLine().getDisplayString() );
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.account_outbound));
                break;
        }

        mNotification = mBuilder.build();

        return mNotification;
    }


    /**
     * Passing -1 clears any stored count. For example, a count of 2 from NotificationUpdateNumber
     * is dropped, and the new builder gets no number.
     */
    public Notification rebuildNotification(Intent target) {
        return rebuildNotification(target, -1);
    }


    public Notification rebuildNotification(Intent target, int number) {
        register();

        mNotificationNumber = number;

        // The old status notification is cancelled, and the rebuilt one is only returned, not
        // posted. It reuses the context and service from the last buildNotification.
        mNotificationManager.cancel(IVService.fgServiceID);
        return buildNotification(target, mContext, mService);
    }


    /**
     * Subscribe to account status change events.
     */
    AccountStatusChangeEvent mlastAccountStatus = null; ///< The last status handled
    public void onEvent(AccountStatusChangeEvent e)
    {
        AppLog.d(TAG, "AccountStatusChangeEvent handled");
        int defaultSipID;
        try {
            // Any exception here, including having no default account, shows a CREATE_FAILURE
            // error for the event's account. It then leaves defaultSipID at -1, so only an event
            // whose account id is -1 passes the check below.
            defaultSipID = DatabaseManager.getInstance().getSipIDForDefaultAccount();
        } catch (Exception ndae)
        {
            // No default account: show an account creation error.
            accountStatusChange(new AccountStatusChangeEvent(e.getAccountID(),Account.Error.CREATE_FAILURE));
            updateAndNotify();
            defaultSipID=-1;
        }

        if(e != null)
        {
            // Only the default account's events change the notification. They are also remembered
            // so that setNotificationForCallStatus can replay them when a call ends.
            if(defaultSipID == e.getAccountID()) {
                mlastAccountStatus = e;
                accountStatusChange(e);
                updateAndNotify();
            }
        }
    }


    /**
     * Subscribe to put on hold/putoff hold events.
     */
    public void onEvent(CallHoldUIEvent e) {

        // Hold changes on lines other than the foreground line are ignored. Setting
        // mNotificationText to 0 makes updateAndNotify show the literal string.
        if (e.getLineID() == mService.getInstavoipMgr().getForegroundLineID()) {
            if (e.getHoldStatus()) {
                mNotificationIconLarge = R.drawable.account_hold;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                mNotificationTextString = mContext.getResources().getString(R.string.notification_on_hold);
                mNotificationText = 0;
            } else {
                String label = mService.getInstavoipMgr().getMainParticipantOnForegroundLine().getDisplayString();
                mNotificationIconLarge = R.drawable.account_registered;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                mNotificationTextString = mContext.getResources().getString(R.string.notification_on_call) + label;
                mNotificationText = 0;

            }
            updateAndNotify();
        }
    }


    /**
     * Subscribe to call status change events.
     */
    public void onEvent(ParticipantUpdatedEvent ue) {
        // The foreground line's status is read again so that a changed participant name refreshes
        // the call text.
        setNotificationForCallStatus(
                mService.getInstavoipMgr().getLineStatus(mService.getInstavoipMgr().getForegroundLineID()) );
    }


    /**
     * Subscribe to notification number events.
     *
     * Update the missed call count number in the notification bar
     */
    public void onEvent(NotificationUpdateNumber nune) {
        // The count stays in place across later buildNotification calls until
        // rebuildNotification(target) resets it to -1.
        mNotificationNumber = nune.getNumber();
        updateAndNotify();
    }



    /**
     * Set the call status onscreen (notification bar) for the notification
     * @param status The status of the call.
     */
    public void setNotificationForCallStatus(CallStatusEvent.CallStatus status)
    {
        // The icons are reset first, so the end-of-call cases below begin from the registered
        // icon.
        mNotificationIconLarge = R.drawable.account_registered;
        mNotificationIconSmall = R.drawable.notification_app_icon;
        String displayString="";
        try {
            // If there is no participant, the exception leaves the label empty, and the text is
            // only the resource prefix.
            displayString = mService.getInstavoipMgr().getMainParticipantOnForegroundLine().getDisplayString();
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        switch ( status ) {
            case ACTIVE:
                mNotificationIconLarge = R.drawable.account_registered;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                // Two or more lines in use show the multiple-calls text instead of the name.
                if (mService.getInstavoipMgr().linesInUseCount() > 1 )  {
                    mNotificationTextString = mContext.getResources().getString(R.string.notification_on_multiple_calls);
                } else {
                    mNotificationTextString = mContext.getResources().getString(R.string.notification_on_call) + displayString;
                }
                mNotificationText = 0;
                break;

            case INCOMING:
                mNotificationIconLarge = R.drawable.account_inbound;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                mNotificationTextString = mContext.getResources().getString(R.string.notification_incoming_call) + displayString;
                mNotificationText = 0;
                break;

            case OUTGOING:
            case OUTGOING_RINGBACK:
                mNotificationIconLarge = R.drawable.account_outbound;
                mNotificationIconSmall = R.drawable.notification_app_icon;
                mNotificationTextString = mContext.getResources().getString(R.string.notification_outgoing_call) + displayString;
                mNotificationText = 0;
                break;

            case NONE:    /* Fall through */
            case FAILED:  /* Fall through */
            case HANGUP:  /* Fall through */
            case IDLE:
                // Replays the stored account status, which reruns accountStatusChange and posts an
                // update. If no status is stored, only the icon reset above applies, and the text
                // fields keep their previous values.
                if (mlastAccountStatus != null) {
                    onEvent(mlastAccountStatus);
                }
                break;
        }
        // Runs for every status. When a stored account status is replayed, the notification is
        // posted twice.
        updateAndNotify();
    }


    /**
     * Subscribe to call status change UI events.
     */
    public void onEvent(CallStatusEvent ce) {
        setNotificationForCallStatus(ce.getCallStatus());
    }


    /**
     * Set the status of the accounts onscreen (notification bar) for the notification
     * @param evt The account status change info.
     */
    private void accountStatusChange(AccountStatusChangeEvent evt) {
        // While any line is in use, account status leaves the fields as they are, so the call text
        // is not overwritten.
        if (mService.getInstavoipMgr().linesInUseCount() > 0)
        {
            // Don't change the notification bar if calls are in progress
            return;
        }

        if (evt.isError()) {
            mNotificationIconLarge = R.drawable.account_error;
            mNotificationIconSmall = R.drawable.notification_app_icon;
            // Only the resource id is set; the old literal string is not cleared. updateAndNotify
            // still uses the resource because the id is non-zero.
            mNotificationText = IVUtils.getResourceStringForAccountError(evt.getError());
        } else {
            Account.Status status = evt.getStatus();
            // Registered states get the registered icon. Configuring, registering and
            // not-configured states get the unregistered icon. Any other status gets the error
            // icon and the unknown text.
            switch(status) {
                case CONFIGURED:
                    mNotificationText = R.string.account_status_configured;
                    mNotificationIconLarge = R.drawable.account_registered;
                    mNotificationIconSmall = R.drawable.notification_app_icon;
                    break;

                case CONFIGURING:
                    mNotificationText = R.string.account_status_configuring;
                    mNotificationIconLarge = R.drawable.account_unregistered;
                    mNotificationIconSmall = R.drawable.notification_app_icon;
                    break;

                case NOT_CONFIGURED:
                    mNotificationText = R.string.account_status_not_configured;
                    mNotificationIconLarge = R.drawable.account_unregistered;
                    mNotificationIconSmall = R.drawable.notification_app_icon;
                    break;

                case P2P_REGISTERED:
                    mNotificationText = R.string.account_status_p2p_registered;
                    mNotificationIconLarge = R.drawable.account_registered;
                    mNotificationIconSmall = R.drawable.notification_app_icon;
                    break;


                case PROXY_REGISTERED:
                    mNotificationText = R.string.account_status_registered;
                    mNotificationIconLarge = R.drawable.account_registered;
                    mNotificationIconSmall = R.drawable.notification_app_icon;
                    break;


                case PROXY_REGISTERING:
                    mNotificationText = R.string.account_status_registering;
                    mNotificationIconLarge = R.drawable.account_unregistered;
                    mNotificationIconSmall = R.drawable.notification_app_icon;
                    break;

                default:
                    mNotificationText = R.string.account_status_unknown;
                    mNotificationIconLarge = R.drawable.account_error;
                    mNotificationIconSmall = R.drawable.notification_app_icon;
                    break;
            }
        }
    }


    /**
     * Actually do the change and turn on the notification.
     */
    private void updateAndNotify()
    {
        String body=mNotificationTextString;

        // For example, after a hold event (id 0, string set) the string is shown. After an account
        // status event (id set) the resource is shown, even though the string still holds the old
        // call text.
        if (mNotificationTextString.length() > 0 && mNotificationText == 0) {
            body = mNotificationTextString;
        } else {
            body = mContext.getResources().getString(mNotificationText);
        }


        // This updates the builder made by buildNotification, so it depends on buildNotification
        // having run at least once.
        mBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(body)
                .setSmallIcon(mNotificationIconSmall).setContentIntent(pi)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mNotificationIconLarge));

        // A value of -1 leaves whatever number the builder already holds.
        if (mNotificationNumber>=0) {
            mBuilder.setNumber(mNotificationNumber);
        }

        try {
            // Only an existing, enabled default account allows a repost. Both checked exceptions
            // count as inactive, and any other exception propagates to the event handler.
            com.lanralin.instavoip.android.softphone.db.dao.Account defaultAccount = DatabaseManager.getInstance().getDefaultAccount();
            activeAccount = defaultAccount != null && defaultAccount.isAccountEnabled();   // If there is an account, turn on the notification bar.
        } catch (AccountNotEnabledException e) {
            activeAccount = false;
            Log.i(TAG, "Account not enabled", e);
        } catch (NoAccountsConfiguredException e) {
            activeAccount = false;
            Log.i(TAG, "No account configured", e);
        }

        if(activeAccount){
            // Posting under the foreground service id replaces that service's visible notification
            // instead of adding a new one.
            mNotificationManager.notify(IVService.fgServiceID, mBuilder.build());
        }

    }
}
