/*
 * Owns the process-wide voice engine for the service. The constructor merges device audio
 * properties: built-in defaults, then the device database entry, then app custom properties. It
 * then initialises the engine at the resulting sampling rate, builds the audio channel group,
 * starts the phone line manager with a handler that calls back into this object, and registers on
 * EventBus. Engine call-state events arrive through onEvent on the posting thread and keep
 * LineManager, hold flags, start times and per-line participants current. UI requests arrive
 * through onEventBackgroundThread and become line operations. The static engine and channel group
 * references are null after shutdown(), which must be the final call.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.garnelio.objects.ParticipantBuilder;
import com.garnelio.service.IVCustomUtils;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.AppConstants;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.devices.DeviceDatabase;
import com.lanralin.instavoip.android.softphone.devices.DeviceProperties;
import com.lanralin.instavoip.android.softphone.devices.DevicePropertiesTyped;
import com.lanralin.instavoip.android.softphone.dialpad.DialPadEnums;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.events.MissedCallEvent;
import com.lanralin.instavoip.android.softphone.events.NetworkTypeChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ParticipantUpdatedEvent;
import com.lanralin.instavoip.android.softphone.events.ShowUIMessageEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AccountReconfigureUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AccountRestartUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallAnswerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHoldUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMergeCallUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallMuteUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSwitchLinesUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.DTMFEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.exception.AccountNotEnabledException;
import com.lanralin.instavoip.android.softphone.exception.InvalidSipURIException;
import com.lanralin.instavoip.android.softphone.exception.NoAccountsConfiguredException;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.lanralin.instavoip.android.softphone.objects.SipURI;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.LineManager;
import com.lanralin.instavoip.android.softphone.utils.SoftphoneUtils;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.PhoneLineManager;
import com.minovex.instavoip.callmgr.Interface;
import com.minovex.instavoip.phonelinemgr.Line;
import com.minovex.instavoip.ve.AnalogChannel;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.ISystemChannelGroup;
import com.minovex.instavoip.ve.android.SystemChannelGroup;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts and stops the InstaVoIP engine, keeps the state of its lines (through LineManager) and
 * turns the UI events into engine actions. Built by IVService only.
 */
public class InstavoipManager implements AnalogDriverControl, InterfaceEventHandler {
    private static final String TAG = "InstavoipManager";

    /**
     * Runs the line bookkeeping before the screens' handlers of the same event.
     */
    private static final int EVENT_PRIORITY = 100;
    /**
     * Tone length for keys sent without duration tracking; the handling background thread sleeps
     * this long.
     */
    private static final long DTMF_TONE_MS = 150;

    /**
     * Static so getInstaVoIP() serves code without a manager reference; set by the constructor,
     * null after shutdown().
     */
    private static InstaVoIP instaVoIP;
    /**
     * Static mirror of mSysChannelGroup, updated with it in buildSysChannelGroup,
     * enableEchoCanceller and shutdown.
     */
    private static ISystemChannelGroup sysChannelGroup;

    private final IVService mService;
    private final Context mContext;
    private final AudioManager mAudioMgr;
    private final DevicePropertiesTyped mDeviceProperties;
    /**
     * Read once from the app properties; line ids run from 0 to this value minus one.
     */
    private final int mNumberOfLines;
    private final AndroidPhoneLineHandler mPhoneLineHandler;
    private final LineManager mLineManager;
    /** The audio group this manager drives; null once shut down. */
    private ISystemChannelGroup mSysChannelGroup;

    /**
     * Written on the posting thread and read by UI code, so both sides lock on the map itself.
     */
    private final Map<Integer, AccountStatusChangeEvent> mAccountStatus = new HashMap<>();
    /**
     * Hold flag per line id. lineEnded clears the entry when the line ends.
     */
    private final Map<Integer, Boolean> mHoldState = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
    /**
     * Wall-clock milliseconds when a line first became ACTIVE. lineEnded removes it and uses it
     * for the history date and duration.
     */
    private final Map<Integer, Long> mCallStartTime = Collections.synchronizedMap(new HashMap<Integer, Long>());
    /**
     * Participant recorded per line for the history row written by lineEnded; no entry means no
     * row is written.
     */
    private final Map<Integer, Participant> mLastParticipant = Collections.synchronizedMap(new HashMap<Integer, Participant>());
    /** The participant of a call being placed, until its line is known. */
    private Participant mPendingOutgoing;

    /**
     * Order matters here. The engine is initialised with the sampling rate before the channel
     * group is built from the same properties. The line handler is initialised before
     * phoneLineManager().init receives it. Failures in account configuration are only logged, so
     * the manager exists even without working accounts.
     */
    public InstavoipManager(IVService service, AudioManager audioMgr) throws Exception {
        mService = service;
        mContext = service.getApplicationContext();
        mAudioMgr = audioMgr;

        instaVoIP = InstaVoIP.instance();

        DeviceProperties properties = getDefaults();
        DeviceDatabase deviceDatabase = DeviceDatabase.loadProperties(mContext);
        if (deviceDatabase != null) {
            // Overlays apply in this order, so custom properties are applied last.
            properties.overlay(deviceDatabase.getDeviceProperties());
        }
        DeviceProperties custom = AndroidSoftphone.getCustomDeviceProperties();
        if (custom != null) {
            properties.overlay(custom);
        }
        mDeviceProperties = new DevicePropertiesTyped(properties);
        mDeviceProperties.log();

        instaVoIP.init(mDeviceProperties.getSamplingRate());
        buildSysChannelGroup(mDeviceProperties.getEchoCanceller());

        mPhoneLineHandler = new AndroidPhoneLineHandler(this);
        mPhoneLineHandler.init();
        mPhoneLineHandler.registerForInterfaceEvents(this);

        mNumberOfLines = AndroidSoftphone.getIntegerProperty(AppConstants.PROPERTIES_NUMBER_OF_PHONE_LINES,
                AppConstants.DEFAULT_NUMBER_OF_PHONE_LINES);
        // The three integer properties passed are, in order, the maximum number of enabled
        // accounts, the line count and the analog channel count.
        instaVoIP.phoneLineManager().init(
                AndroidSoftphone.getIntegerProperty(AppConstants.PROPERTIES_MAX_ENABLED_VOIP_ACCOUNTS,
                        AppConstants.DEFAULT_MAX_ENABLED_VOIP_ACCOUNTS),
                mNumberOfLines,
                AndroidSoftphone.getIntegerProperty(AppConstants.PROPERTIES_NUMBER_OF_ANALOG_CHANNELS,
                        AppConstants.DEFAULT_NUMBER_OF_ANALOG_CHANNELS),
                mPhoneLineHandler,
                PhoneLineManager.AnalogDriverActivationMode.WHEN_LINE_IN_USE,
                PhoneLineManager.LineSelectionMethod.ACCOUNT_LINE_FIRST_AVAILABLE);

        mLineManager = new LineManager(instaVoIP);
        // Each line id from 0 to mNumberOfLines - 1 gets a LineManager entry before any call.
        // lineEnded calls the same addLine(id) to reset a line.
        for (int i = 0; i < mNumberOfLines; i++) {
            mLineManager.addLine(i);
        }

        IVService.loadAndroidTrustedCAStore();
        if (AndroidSoftphone.usingRtpCallback()) {
            IVCustomUtils.configureRtpAudioIntercept();
        }

        // A sticky registration delivers the last sticky event of each handled type at once.
        // EVENT_PRIORITY orders this object ahead of lower-priority subscribers in the same thread
        // mode.
        EventBus.getDefault().registerSticky(this, EVENT_PRIORITY);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The group was just built with the device-property canceller. This rebuilds it with AEC
        // or none according to the saved preference, which defaults to off.
        enableEchoCanceller(prefs.getBoolean("echocancellation.enable", false));
        try {
            reconfigureAccounts();
        } catch (Exception e) {
            AppLog.e(TAG, "Error configuring accounts", e);
        }
    }

    /**
     * Also updates the static reference. If the factory throws, the fields keep their earlier
     * values, which enableEchoCanceller has set to null before calling this.
     */
    private void buildSysChannelGroup(AudioChannel.EchoCanceller echoCanceller) throws Exception {
        mSysChannelGroup = SystemChannelGroup.Factory.build(mDeviceProperties.getDriver(),
                mDeviceProperties.getSamplingRate(), echoCanceller,
                mDeviceProperties.getAudioSource(), mDeviceProperties.getStreamType());
        mSysChannelGroup.getMainChannel().setVolumeTx(mDeviceProperties.getTxAudioGain());
        mSysChannelGroup.getMainChannel().setVolumeRx(mDeviceProperties.getRxAudioGain());
        sysChannelGroup = mSysChannelGroup;
    }

    public static InstaVoIP getInstaVoIP() {
        return instaVoIP;
    }

    public static ISystemChannelGroup getSysChannelGroup() {
        return sysChannelGroup;
    }

    /**
     * A new object on each call, every field filled, for the device database to overlay.
     */
    public static DeviceProperties getDefaults() {
        DeviceProperties defaults = new DeviceProperties();
        defaults.driver = DevicePropertiesTyped.AudioDriver_JNI_DRIVER;
        defaults.samplingRate = DevicePropertiesTyped.SamplingRate_WIDEBAND_16_KHZ;
        defaults.echoCanceller = DevicePropertiesTyped.EchoCanceller_NONE;
        defaults.audioSource = DevicePropertiesTyped.AudioSource_VOICE_COMMUNICATION;
        defaults.streamType = DevicePropertiesTyped.StreamType_STREAM_VOICE_CALL;
        defaults.txAudioGain = "0";
        defaults.rxAudioGain = "0";
        return defaults;
    }

    public static void loadRootCertificate(byte[] der) {
        // Requires a live engine: before construction or after shutdown() instaVoIP is null and
        // this throws NullPointerException.
        instaVoIP.callManager().sipService().loadRootCertificateFromMemory(der, der.length);
    }

    //region AnalogDriverControl

    @Override
    public synchronized void startAnalogDriver() {
        // Null after shutdown() or after a failed rebuild in enableEchoCanceller; the request is
        // then ignored.
        if (mSysChannelGroup == null) {
            return;
        }
        try {
            // Communication mode is set before audio starts so the platform treats the streams as
            // a call.
            mAudioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mSysChannelGroup.start();
        } catch (Exception e) {
            AppLog.e(TAG, "Error starting the analog driver", e);
        }
    }

    @Override
    public synchronized void stopAnalogDriver() {
        if (mSysChannelGroup == null) {
            return;
        }
        try {
            mSysChannelGroup.stop();
        } catch (Exception e) {
            AppLog.e(TAG, "Error stopping the analog driver", e);
        }
        // Runs even when stopping threw, so the softphone's audio-mode check follows every driver
        // stop.
        AndroidSoftphone.androidSoftphone.checkAudioMode();
    }

    @Override
    public synchronized AnalogChannel getAnalogChannel(short sChannelID) {
        if (mSysChannelGroup == null) {
            return null;
        }
        try {
            // Channel 0 is the main channel, and any other id is looked up among the other
            // channels. A failed lookup gives the engine null.
            return sChannelID == 0 ? mSysChannelGroup.getMainChannel() : mSysChannelGroup.getOtherChannel(sChannelID);
        } catch (Exception e) {
            AppLog.e(TAG, "No analog channel " + sChannelID, e);
            return null;
        }
    }

    //endregion

    /**
     * Chat messages from the far end are shown to the user; everything else gets the handler's
     * default handling.
     */
    @Override
    public boolean onInterfaceEvent(Interface.Event interfaceEvent) {
        if (interfaceEvent.type() == Interface.Event.Type.DIRECT_CHAT_INCOMING) {
            String from = interfaceEvent.fromUri();
            String message = interfaceEvent.chatMessageString();
            AppLog.i(TAG, "Chat message from " + from + ": " + message);
            EventBus.getDefault().post(new ShowUIMessageEvent(from, message));
            // Returning true marks the chat event as consumed.
            return true;
        }
        return false;
    }

    //region line state

    public int linesInUseCount() {
        return mLineManager.getTotalInUse();
    }

    /**
     * Counts only lines whose last status is in use, so an ended line that still lists
     * participants adds nothing. The place-call handler refuses a new call once this reaches 2.
     */
    public int totalParticipants() {
        int total = 0;
        for (int i = 0; i < mNumberOfLines; i++) {
            if (CallStatusEvent.inUse(getLineStatus(i))) {
                total += mLineManager.getParticipantCount(i);
            }
        }
        return total;
    }

    public int getForegroundLineID() {
        return mLineManager.getForegroundLineId();
    }

    public CallStatus getLineStatus(int lineID) {
        return mLineManager.getLastStatusForLine(lineID);
    }

    public CallStatus getLastForegoundCallStatusEvent() {
        return mLineManager.getLastStatusOfForegroundLine();
    }

    public boolean isForegroundLineOnHold() {
        // Boolean.TRUE.equals treats a missing entry as not on hold.
        return Boolean.TRUE.equals(mHoldState.get(getForegroundLineID()));
    }

    public boolean isAnalogChannelMuted() {
        try {
            return mLineManager.isMuted(getForegroundLineID());
        } catch (NullPointerException e) {
            return false;
        }
    }

    public Participant getMainParticipant(int lineID) {
        Participant participant = mLineManager.getFirstParticipantOnLine(lineID);
        // Never null: a line with no participant gets a placeholder built from "" and "unknown".
        return participant != null ? participant : new Participant("", "unknown");
    }

    public Participant getMainParticipantOnForegroundLine() {
        return getMainParticipant(getForegroundLineID());
    }

    public ArrayList<String> getAllParticipantStrings(int lineID) {
        ArrayList<String> result = new ArrayList<>();
        for (Participant participant : mLineManager.getParticipantList(lineID)) {
            result.add(participant.getDisplayString());
        }
        // Guarantees at least one entry, the placeholder from getMainParticipant, when the line
        // lists nobody.
        if (result.isEmpty()) {
            result.add(getMainParticipant(lineID).getDisplayString());
        }
        return result;
    }

    public int getParticipantCount(int lineID) {
        return mLineManager.getParticipantCount(lineID);
    }

    public long getCallStartTime(int lineID) {
        Long start = mCallStartTime.get(lineID);
        // 0 when the line never became ACTIVE or has already ended.
        return start != null ? start : 0;
    }

    public int getTotalNumberOfLines() {
        return mNumberOfLines;
    }

    public AccountStatusChangeEvent getLastKnownStatusEvent(int accountID) {
        synchronized (mAccountStatus) {
            return mAccountStatus.get(accountID);
        }
    }

    public DevicePropertiesTyped getDeviceProperties() {
        return mDeviceProperties;
    }

    //endregion

    //region actions

    public void hangupLine(int lineID) {
        // IDLE lines are skipped, so shutdown() can call this for every line id.
        if (getLineStatus(lineID) != CallStatus.IDLE) {
            mLineManager.hangupLine(lineID);
        }
    }

    /**
     * Records the hold state of the foreground line; with updateLine the line itself is put on or
     * taken off hold too.
     */
    public void holdForegroundLine(boolean hold, boolean updateLine) {
        int lineID = getForegroundLineID();
        if (updateLine) {
            setHold(lineID, hold);
        } else {
            mHoldState.put(lineID, hold);
        }
    }

    private void setHold(int lineID, boolean hold) {
        // The engine call comes first, so if holdOn or holdOff throws, the recorded flag keeps its
        // old value.
        Line line = instaVoIP.phoneLineManager().line(lineID);
        if (hold) {
            line.holdOn();
        } else {
            line.holdOff();
        }
        mHoldState.put(lineID, hold);
    }

    /**
     * Pushes the database's STUN server, codecs and accounts into the engine and registers the
     * accounts that changed.
     */
    public void reconfigureAccounts() {
        IVUtils.configureStun(instaVoIP);
        IVUtils.configureCodecs(mContext, instaVoIP);
        // STUN and codecs are pushed on every call. The account update and activation steps run
        // only when configureAccounts reports a change.
        if (IVUtils.configureAccounts(instaVoIP, mContext)) {
            PhoneLineManager phoneLineManager = instaVoIP.phoneLineManager();
            phoneLineManager.updateAccounts();
            // With no active account in the database, every engine account is deactivated instead
            // of being left registered.
            if (DatabaseManager.getInstance().haveActiveAccount()) {
                phoneLineManager.activateAllAccounts();
            } else {
                phoneLineManager.deactivateAllAccounts();
            }
        }
    }

    /**
     * Sends through the default account; false when it could not be sent.
     */
    public boolean sendChatMessage(String message, String address) {
        try {
            // Throws, and so returns false, when there is no default account; that failure is
            // logged together with any send error.
            int sipID = DatabaseManager.getInstance().getSipIDForDefaultAccount();
            instaVoIP.phoneLineManager().sendChatMessage(toSipUri(address), message, sipID);
            return true;
        } catch (Exception e) {
            AppLog.e(TAG, "Error sending chat message", e);
            return false;
        }
    }

    public synchronized void enableEchoCanceller(boolean enable) {
        // A running group is never rebuilt mid-call. The constructor applies the saved preference
        // when the manager is next built.
        if (mSysChannelGroup == null || mSysChannelGroup.isStarted()) {
            return;
        }
        try {
            SystemChannelGroup.Factory.destroy(mSysChannelGroup);
            mSysChannelGroup = null;
            sysChannelGroup = null;
            // If the rebuild throws, both references stay null. startAnalogDriver and
            // getAnalogChannel then do nothing until a later rebuild succeeds.
            buildSysChannelGroup(enable ? AudioChannel.EchoCanceller.AEC : AudioChannel.EchoCanceller.NONE);
        } catch (Exception e) {
            AppLog.e(TAG, "Error rebuilding the audio group", e);
        }
    }

    public void setRingMode() {
        mAudioMgr.setMode(AudioManager.MODE_RINGTONE);
    }

    public void shutdown() {
        // Unregistering first stops new UI and engine events from reaching a manager that is being
        // torn down.
        EventBus.getDefault().unregister(this);
        for (int i = 0; i < mNumberOfLines; i++) {
            try {
                // Each line gets its own try, so one failing hangup does not skip the rest.
                hangupLine(i);
            } catch (Exception e) {
                AppLog.w(TAG, "Error hanging up line " + i);
            }
        }
        // Accounts are deactivated before the line manager is destroyed, then the handler, then
        // the audio group, then the engine is cleaned up.
        PhoneLineManager phoneLineManager = instaVoIP.phoneLineManager();
        phoneLineManager.deactivateAllAccounts();
        phoneLineManager.destroy();
        mPhoneLineHandler.destroy();
        synchronized (this) {
            try {
                mSysChannelGroup.stop();
            } catch (Exception e) {
                AppLog.w(TAG, "Error stopping the audio group");
            }
            if (mSysChannelGroup != null) {
                SystemChannelGroup.Factory.destroy(mSysChannelGroup);
            }
            mSysChannelGroup = null;
            sysChannelGroup = null;
        }
        IVUtils.cleanUp();
        instaVoIP.cleanUp();
        // From here on the static getInstaVoIP() returns null.
        instaVoIP = null;
    }

    /**
     * A bare number or user goes to the default account's domain.
     */
    private String toSipUri(String number) throws NoAccountsConfiguredException, AccountNotEnabledException {
        // For example, "1001" becomes "sip:1001@" followed by the default account's domain.
        // "user@host" and anything starting with "sip:" or "sips:" pass through unchanged.
        if (number.startsWith("sip:") || number.startsWith("sips:") || number.contains("@")) {
            return number;
        }
        Account account = DatabaseManager.getInstance().getDefaultAccount();
        // Needs a default account, as the declared exceptions show; every caller here catches
        // them.
        return "sip:" + number + "@" + account.getDomainName();
    }

    //endregion

    //region engine events (posting thread, before the screens)

    public void onEvent(AccountStatusChangeEvent ev) {
        synchronized (mAccountStatus) {
            // Only the latest event per account is kept.
            mAccountStatus.put(ev.getAccountID(), ev);
        }
    }

    public void onEvent(CallStatusEvent ev) {
        int lineID = ev.getLineID();
        switch (ev.getCallStatus()) {
            case INCOMING: {
                // The line is registered with the call first, then a participant is built from the
                // caller's SIP URI. An unparsable URI becomes a participant holding the raw
                // string.
                mLineManager.addLine(lineID, ev.getCall());
                String uri = ev.getURI();
                Participant participant;
                try {
                    participant = ParticipantBuilder.buildParticipant(new SipURI(uri));
                } catch (InvalidSipURIException e) {
                    participant = new Participant(uri, "");
                }
                // The raw URI is added even when the builder parsed it, so the participant always
                // carries what the engine reported.
                participant.addUri(uri);
                mLineManager.addParticipantToLine(participant, lineID);
                mLastParticipant.put(lineID, participant);
                mLineManager.setLineStatus(ev);
                // Posted after the participant and status are stored, so listeners read the new
                // state.
                EventBus.getDefault().post(new ParticipantUpdatedEvent());
                break;
            }
            case OUTGOING:
                // This branch and the code after sendCall in the place-call handler both claim
                // mPendingOutgoing under the same lock. Whichever runs first attaches the
                // participant, and the other finds null. Without a pending participant, only the
                // call is attached to the existing line.
                synchronized (this) {
                    if (mPendingOutgoing != null) {
                        mLineManager.addLine(lineID, ev.getCall());
                        mLineManager.addParticipantToLine(mPendingOutgoing, lineID);
                        mLastParticipant.put(lineID, mPendingOutgoing);
                        mPendingOutgoing = null;
                    } else {
                        mLineManager.addCallToLine(lineID, ev.getCall());
                    }
                }
                mLineManager.addUriToParticipant(ev.getCall().uri(), lineID);
                mLineManager.setLineStatus(ev);
                break;
            case ACTIVE:
                // Only the first ACTIVE sets the start, so later ACTIVE events on the same call
                // keep the original start and duration.
                if (!mCallStartTime.containsKey(lineID)) {
                    mCallStartTime.put(lineID, System.currentTimeMillis());
                }
                mLineManager.addUriToParticipant(ev.getCall().uri(), lineID);
                mLineManager.setLineStatus(ev);
                break;
            case IDLE:
                mLineManager.setLineStatus(ev);
                // The call type is read here, before lineEnded resets the line with
                // addLine(lineID).
                lineEnded(lineID, mLineManager.getCallType(lineID), ev);
                break;
            default:
                mLineManager.setLineStatus(ev);
                break;
        }
    }

    /**
     * Records the finished call and clears the line for the next one. A line that a merge frees
     * has no event (and is never missed).
     */
    private void lineEnded(int lineID, CallTypes callType, CallStatusEvent ev) {
        // Removing from the per-line maps lets the next call on this line start fresh.
        Participant participant = mLastParticipant.remove(lineID);
        Long start = mCallStartTime.remove(lineID);
        mHoldState.remove(lineID);
        mLineManager.addLine(lineID);

        // No history row without a recorded participant and a call type. A second lineEnded for
        // the same line finds the participant gone and writes nothing.
        if (participant != null && callType != null) {
            // Start 10 000 ms before now gives 10 seconds; integer division drops the remainder,
            // so 1 999 ms gives 1.
            long duration = start != null ? (System.currentTimeMillis() - start) / 1000 : 0;
            History history = new History(participant.getNumber(), participant.getDisplayString(),
                    new Date(start != null ? start : System.currentTimeMillis()), duration, callType);
            try {
                DatabaseManager.getInstance().insertItem(History.class, history);
            } catch (SQLException e) {
                AppLog.e(TAG, "Error saving call history", e);
            }
            if (callType == CallTypes.INBOUND_MISSED) {
                // MissedCallEvent wraps the IDLE event that ended the line.
                EventBus.getDefault().post(new MissedCallEvent(ev));
            }
        }

        // The remaining call, if any, comes to the foreground.
        int other = AndroidSoftphone.otherLine(lineID);
        // Switches only when the ended line was in the foreground and the other line is within the
        // configured count and still in use.
        if (other < mNumberOfLines && CallStatusEvent.inUse(getLineStatus(other)) && getForegroundLineID() == lineID) {
            try {
                mLineManager.foregroundLine(other);
            } catch (Exception e) {
                AppLog.w(TAG, "Error bringing line " + other + " to the foreground");
            }
        }
    }

    //endregion

    //region UI events

    public void onEventBackgroundThread(CallAnswerUIEvent ev) {
        try {
            int lineID = ev.getLineID();
            // Only a line still ringing is answered, so a tap after the caller has hung up does
            // nothing.
            if (getLineStatus(lineID) == CallStatus.INCOMING) {
                instaVoIP.phoneLineManager().line(lineID).accept();
                mLineManager.foregroundLine(lineID);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error answering call", e);
        }
    }

    public void onEventBackgroundThread(CallRejectUIEvent ev) {
        try {
            if (getLineStatus(ev.getLineID()) == CallStatus.INCOMING) {
                mLineManager.rejectCallOnLine(ev.getLineID());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error rejecting call", e);
        }
    }

    public void onEventBackgroundThread(CallHangupUIEvent ev) {
        try {
            // A negative line id means the foreground line.
            if (ev.getLineID() < 0) {
                if (getLastForegoundCallStatusEvent() != CallStatus.IDLE) {
                    mLineManager.hangupForegroundLine();
                }
            } else {
                hangupLine(ev.getLineID());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error hanging up call", e);
        }
    }

    public void onEventBackgroundThread(CallHoldUIEvent ev) {
        try {
            setHold(ev.getLineID(), ev.getHoldStatus());
        } catch (Exception e) {
            AppLog.e(TAG, "Error changing hold", e);
        }
    }

    public void onEventBackgroundThread(CallMuteUIEvent ev) {
        try {
            Line line = instaVoIP.phoneLineManager().line(ev.getLineID());
            if (ev.getMuteState()) {
                line.muteOn();
            } else {
                line.muteOff();
            }
            mLineManager.setMuteState(ev.getLineID(), ev.getMuteState());
        } catch (Exception e) {
            AppLog.e(TAG, "Error changing mute", e);
        }
    }

    public void onEventBackgroundThread(CallSwitchLinesUIEvent ev) {
        try {
            mLineManager.foregroundLine(ev.getLineID());
        } catch (Exception e) {
            AppLog.e(TAG, "Error switching lines", e);
        }
    }

    public void onEventBackgroundThread(CallTransferUIEvent ev) {
        try {
            Line source = instaVoIP.phoneLineManager().line(ev.getSourceLineID());
            if (ev.isLineToLineTransfer()) {
                source.transferTo(instaVoIP.phoneLineManager().line(ev.getDestinationLineID()));
            } else if (ev.isUriTransfer()) {
                source.transferTo(toSipUri(ev.getParticipant().getNumber()));
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error transferring call", e);
        }
    }

    public void onEventBackgroundThread(CallMergeCallUIEvent ev) {
        try {
            // The second line's call type is read before merging because lineEnded resets that
            // line. The freed line is then recorded like an ended call, with no event.
            CallTypes mergedType = mLineManager.getCallType(ev.getLineID2());
            mLineManager.mergeLines(ev.getLineID(), ev.getLineID2());
            lineEnded(ev.getLineID2(), mergedType, null);
            EventBus.getDefault().post(new ParticipantUpdatedEvent());
        } catch (Exception e) {
            AppLog.e(TAG, "Error merging calls", e);
        }
    }

    /**
     * Keys sent with their duration tracked start on press and stop on release; others sound for
     * a fixed time.
     */
    public void onEventBackgroundThread(DTMFEvent ev) {
        DialPadEnums key = ev.getKeyPressed();
        // Keys without a tone, such as back, call and contacts, are ignored, as is any foreground
        // line that is not ACTIVE.
        if (!key.isDtmf() || getLastForegoundCallStatusEvent() != CallStatus.ACTIVE) {
            return;
        }
        try {
            Line line = instaVoIP.phoneLineManager().line(getForegroundLineID());
            if (ev.isTrackDuration()) {
                if (ev.isButtonDown()) {
                    line.startDtmf(key.getKey());
                } else {
                    line.stopDtmf();
                }
            } else {
                line.startDtmf(key.getKey());
                // Blocks this background thread for the tone length, so keys sent this way sound
                // one after another.
                Thread.sleep(DTMF_TONE_MS);
                line.stopDtmf();
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error sending DTMF", e);
        }
    }

    public void onEventBackgroundThread(PlaceCallUIEvent ev) {
        try {
            // A third participant, or no free line, is refused; the flag is left set for the UI to
            // show its message.
            if (totalParticipants() >= 2 || SoftphoneUtils.areAllLinesBusy(mService)) {
                AndroidSoftphone.showParticipantListFullMessage = true;
                return;
            }
            int sipID = DatabaseManager.getInstance().getSipIDForDefaultAccount();
            Participant participant = ev.getParticipant();
            HashMap<String, String> headers = ev.getAdditionalHeaders();
            com.minovex.instavoip.callmgr.Account account = instaVoIP.phoneLineManager().account(sipID);
            // Extra headers are set on the account only around sendCall and removed in the finally
            // block, so they do not go out with later requests from the same account.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    account.sipReplaceHeader(header.getKey(), header.getValue());
                }
            }
            Line line;
            synchronized (this) {
                // Set before sendCall so that an OUTGOING event arriving before sendCall returns
                // can attach the participant.
                mPendingOutgoing = participant;
            }
            try {
                line = instaVoIP.phoneLineManager().sendCall(toSipUri(participant.getNumber()), sipID);
            } finally {
                if (headers != null) {
                    for (String name : headers.keySet()) {
                        account.sipRemoveHeader(name);
                    }
                }
            }
            int lineID = line.id();
            synchronized (this) {
                // If the field is still set, no OUTGOING event claimed it, so the participant is
                // attached to the line here.
                if (mPendingOutgoing != null) {
                    mPendingOutgoing = null;
                    mLineManager.addLine(lineID);
                    mLineManager.addParticipantToLine(participant, lineID);
                    mLastParticipant.put(lineID, participant);
                }
            }
            mLineManager.foregroundLine(lineID);
        } catch (Exception e) {
            // Cleared on any failure so a later OUTGOING event cannot pick up this participant.
            synchronized (this) {
                mPendingOutgoing = null;
            }
            AppLog.e(TAG, "Error placing call", e);
        }
    }

    public void onEventBackgroundThread(AccountReconfigureUIEvent ev) {
        try {
            reconfigureAccounts();
        } catch (Exception e) {
            AppLog.e(TAG, "Error reconfiguring accounts", e);
        }
    }

    public void onEventBackgroundThread(AccountRestartUIEvent ev) {
        try {
            // A negative account id restarts every account.
            if (ev.getAccountID() < 0) {
                instaVoIP.phoneLineManager().restartAllAccounts();
            } else {
                instaVoIP.phoneLineManager().restartAccount(ev.getAccountID());
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Error restarting accounts", e);
        }
    }

    /**
     * Codecs and account usability depend on the network type.
     */
    public void onEventBackgroundThread(NetworkTypeChangeEvent ev) {
        try {
            // Reconfiguring before the restart lets the accounts register again with codecs and
            // settings for the new network.
            reconfigureAccounts();
            instaVoIP.phoneLineManager().restartAllAccounts();
        } catch (Exception e) {
            AppLog.e(TAG, "Error restarting accounts after a network change", e);
        }
    }

    //endregion
}
