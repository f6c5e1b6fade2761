/*
 * Bridges native phone-line events to a Java PhoneLineHandler through JavaCPP. Factory.build
 * creates the native IJniPhoneLineHandler. setAllHelpers then builds one FunctionPointer listener
 * per event, passes each to its native setJniCallback setter and keeps all of them in a list on
 * this object. When native code fires an event, it calls that listener's call method. The listener
 * converts native argument types where needed (status and error structs to Java enums, the DTMF
 * key to a char) and forwards to the matching method of the handler given to setAllHelpers.
 * Factory.destroy releases the native object.
 */
package com.minovex.instavoip.phonelinemgr;

import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Interface;
import com.minovex.instavoip.ve.AnalogChannel;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps onto the native IJniPhoneLineHandler declared in the included header. Extending
 * PhoneLineHandler makes it a handler type on the Java side too, but its own getAnalogChannel only
 * throws; events reach the wired handler through the registered listeners instead.
 */
@Namespace("minovex::instavoip") @Name("IJniPhoneLineHandler")
@Platform(include = "ive_api_plm_jniphonelinehandler.h")
public class JniPhoneLineHandlerHelper extends PhoneLineHandler
{
    /**
     * Protected and empty, so no native object is allocated here; get a usable instance from
     * Factory.build.
     */
    protected JniPhoneLineHandlerHelper() { } //Java can't instantiate c++ classes

    /** Listeners currently installed on the native side, held so they stay reachable. */
    private List<Pointer> _jniListeners = new ArrayList<>();

    /**
     * Records a listener in the given list and returns it unchanged, so setAllHelpers can register
     * and retain each listener in one expression. The list holds strong references, so the
     * listener objects cannot be garbage collected while native code still calls them.
     */
    private static <T extends Pointer> T keep(List<Pointer> kept, T listener) {
        kept.add(listener);
        return listener;
    }

    /**
     * Static entry points for the native object's lifecycle; each helper from build should be
     * passed to destroy once when it is no longer needed.
     */
    public static class Factory extends Pointer
    {
        /**
         * Bound to the native static build function; the public build wrapper just returns its
         * result.
         */
        public native static @Name("build") JniPhoneLineHandlerHelper _build();

        /**
         * The returned helper forwards nothing to Java until setAllHelpers has been called on it,
         * since the listeners are only created there.
         */
        public static JniPhoneLineHandlerHelper build() {
            return _build();
        }

        /**
         * Releases the native object behind helper; the helper and its listeners must not be used
         * for native calls afterwards.
         */
        public native static void destroy(JniPhoneLineHandlerHelper helper);
    }

    /**
     * Wires every native event to handler. For each of the fifteen events, a getListenerFor method
     * creates the listener, keep records it, and the matching native setter installs it. Calling
     * this again installs a fresh set bound to the new handler.
     */
    public void setAllHelpers(PhoneLineHandler handler)
    {
        // A fresh local list rather than appending to _jniListeners, so a second call does not
        // pile up listeners from earlier calls.
        List<Pointer> kept = new ArrayList<>();
        setJniCallbackGetAnalogChannel(keep(kept, getListenerForGetAnalogChannel(handler)));
        setJniCallbackStartAnalogDriver(keep(kept, getListenerForStartAnalogDriver(handler)));
        setJniCallbackStopAnalogDriver(keep(kept, getListenerForStopAnalogDriver(handler)));
        setJniCallbackAccountStatus(keep(kept, getListenerForAccountStatus(handler)));
        setJniCallbackAccountError(keep(kept, getListenerForAccountError(handler)));
        setJniCallbackCallIncomingRinging(keep(kept, getListenerForCallIncomingRinging(handler)));
        setJniCallbackCallOutgoing(keep(kept, getListenerForCallOutgoing(handler)));
        setJniCallbackCallOutgoingRingback(keep(kept, getListenerForCallOutgoingRingback(handler)));
        setJniCallbackCallActive(keep(kept, getListenerForCallActive(handler)));
        setJniCallbackCallHangup(keep(kept, getListenerForCallHangup(handler)));
        setJniCallbackCallFailed(keep(kept, getListenerForCallFailed(handler)));
        setJniCallbackCallDtmfStarted(keep(kept, getListenerForCallDtmfStarted(handler)));
        setJniCallbackCallDtmfStopped(keep(kept, getListenerForCallDtmfStopped(handler)));
        setJniCallbackLineAllCallsHungup(keep(kept, getListenerForLineAllCallsHungup(handler)));
        setJniCallbackCallmgrInterfaceEventExtraProcessing(keep(kept, getListenerForCallmgrInterfaceEventExtraProcessing(handler)));
        // The field switches to the new list only after all fifteen setters have run, so listeners
        // from an earlier call stay reachable until their replacements are installed and become
        // collectable after this line.
        _jniListeners = kept;
    }

    /**
     * Creates the listener for one event; every getListenerFor method follows this pattern,
     * returning a new listener bound to handler. The listener classes are non-static inner
     * classes, so each listener also holds a reference to this helper.
     */
    protected GetAnalogChannelJniListener getListenerForGetAnalogChannel(PhoneLineHandler handler) {
        return new GetAnalogChannelJniListener(handler);
    }

    protected StartAnalogDriverJniListener getListenerForStartAnalogDriver(PhoneLineHandler handler) {
        return new StartAnalogDriverJniListener(handler);
    }

    protected StopAnalogDriverJniListener getListenerForStopAnalogDriver(PhoneLineHandler handler) {
        return new StopAnalogDriverJniListener(handler);
    }

    /**
     * The two account listeners receive native structs and convert them to Java enums before
     * forwarding, so handlers only see Account.Status and Account.Error.
     */
    protected AccountStatusJniListener getListenerForAccountStatus(PhoneLineHandler handler) {
        return new AccountStatusJniListener(handler);
    }

    protected AccountErrorJniListener getListenerForAccountError(PhoneLineHandler handler) {
        return new AccountErrorJniListener(handler);
    }

    protected CallIncomingRingingJniListener getListenerForCallIncomingRinging(PhoneLineHandler handler) {
        return new CallIncomingRingingJniListener(handler);
    }

    protected CallOutgoingJniListener getListenerForCallOutgoing(PhoneLineHandler handler) {
        return new CallOutgoingJniListener(handler);
    }

    protected CallOutgoingRingbackJniListener getListenerForCallOutgoingRingback(PhoneLineHandler handler) {
        return new CallOutgoingRingbackJniListener(handler);
    }

    protected CallActiveJniListener getListenerForCallActive(PhoneLineHandler handler) {
        return new CallActiveJniListener(handler);
    }

    protected CallHangupJniListener getListenerForCallHangup(PhoneLineHandler handler) {
        return new CallHangupJniListener(handler);
    }

    protected CallFailedJniListener getListenerForCallFailed(PhoneLineHandler handler) {
        return new CallFailedJniListener(handler);
    }

    protected CallDtmfStartedJniListener getListenerForCallDtmfStarted(PhoneLineHandler handler) {
        return new CallDtmfStartedJniListener(handler);
    }

    protected CallDtmfStoppedJniListener getListenerForCallDtmfStopped(PhoneLineHandler handler) {
        return new CallDtmfStoppedJniListener(handler);
    }

    protected LineAllCallsHungupJniListener getListenerForLineAllCallsHungup(PhoneLineHandler handler) {
        return new LineAllCallsHungupJniListener(handler);
    }

    protected CallmgrInterfaceEventExtraProcessingJniListener getListenerForCallmgrInterfaceEventExtraProcessing(PhoneLineHandler handler) {
        return new CallmgrInterfaceEventExtraProcessingJniListener(handler);
    }

    /**
     * Do not call this method! It always throws; the handler passed to setAllHelpers supplies the analog channel.
     */
    @Override
    public AnalogChannel getAnalogChannel(@Cast("unsigned char") short channelId) throws UnsupportedOperationException {
        // Exists only to satisfy the abstract method of PhoneLineHandler. Channel requests from
        // native code go through GetAnalogChannelJniListener to the wired handler rather than
        // through this method.
        throw new UnsupportedOperationException();
    }

    /**
     * Each native setter installs one callback on the native helper; its argument is a
     * FunctionPointer whose call method native code invokes. Within this class they are called
     * only from setAllHelpers, which also keeps each argument reachable.
     */
    protected native void setJniCallbackGetAnalogChannel(GetAnalogChannelCallback helper);
    protected native void setJniCallbackStartAnalogDriver(StartAnalogDriverCallback helper);
    protected native void setJniCallbackStopAnalogDriver(StopAnalogDriverCallback helper);
    protected native void setJniCallbackAccountStatus(AccountStatusCallback helper);
    protected native void setJniCallbackAccountError(AccountErrorCallback helper);
    protected native void setJniCallbackCallIncomingRinging(CallIncomingRingingCallback helper);
    protected native void setJniCallbackCallOutgoing(CallOutgoingCallback helper);
    protected native void setJniCallbackCallOutgoingRingback(CallOutgoingRingbackCallback helper);
    protected native void setJniCallbackCallActive(CallActiveCallback helper);
    protected native void setJniCallbackCallHangup(CallHangupCallback helper);
    protected native void setJniCallbackCallFailed(CallFailedCallback helper);
    protected native void setJniCallbackCallDtmfStarted(CallDtmfStartedCallback helper);
    protected native void setJniCallbackCallDtmfStopped(CallDtmfStoppedCallback helper);
    protected native void setJniCallbackLineAllCallsHungup(LineAllCallsHungupCallback helper);
    protected native void setJniCallbackCallmgrInterfaceEventExtraProcessing(CallmgrInterfaceEventExtraProcessingCallback helper);


    /** Callback object used by JNI. */
    private class GetAnalogChannelCallback extends FunctionPointer
    {
        /**
         * allocate creates the native function pointer that forwards to call. It runs in the
         * constructor, so every listener subclass gets a native pointer through its implicit super
         * constructor call, before setAllHelpers passes it on.
         */
        protected GetAnalogChannelCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * The native signature takes an unsigned char channel id. JavaCPP carries it in a Java
         * short, which holds the full 0 to 255 range without going negative; the listener subclass
         * overrides this method to supply the result.
         */
        protected native AnalogChannel call(@Cast("unsigned char") short channelId);
    }

    /**
     * Concrete callback for channel lookups: the overriding call method here is what native code
     * reaches once this object is registered.
     */
    private class GetAnalogChannelJniListener extends GetAnalogChannelCallback
    {
        /**
         * The handler this listener forwards to; set once in the constructor, like the matching
         * field in every listener below.
         */
        private PhoneLineHandler _listener;

        protected GetAnalogChannelJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        /**
         * Returns whatever the wired handler returns, so the AnalogChannel the handler picks for
         * channelId goes straight back to native code.
         */
        @Override protected AnalogChannel call(short channelId) {
            return _listener.getAnalogChannel(channelId);
        }
    }

    /** Callback object used by JNI. */
    private class StartAnalogDriverCallback extends FunctionPointer
    {
        /**
         * Same construction as every callback here: allocate the native pointer first, then the
         * listener subclass supplies the call body.
         */
        protected StartAnalogDriverCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * No arguments and no result; the driver start and stop events only signal the handler.
         */
        protected native void call();
    }

    private class StartAnalogDriverJniListener extends StartAnalogDriverCallback
    {
        private PhoneLineHandler _listener;

        protected StartAnalogDriverJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call() {
            // Forwards with no conversion, so whatever the handler's startAnalogDriver does runs
            // directly inside the native callback.
            _listener.startAnalogDriver();
        }
    }

    /** Callback object used by JNI. */
    private class StopAnalogDriverCallback extends FunctionPointer
    {
        protected StopAnalogDriverCallback() {
            allocate();
        }

        private native void allocate();

        protected native void call();
    }

    private class StopAnalogDriverJniListener extends StopAnalogDriverCallback
    {
        private PhoneLineHandler _listener;

        protected StopAnalogDriverJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call() {
            // Mirror of the start listener, forwarding to stopAnalogDriver.
            _listener.stopAnalogDriver();
        }
    }

    /** Callback object used by JNI. */
    private class AccountStatusCallback extends FunctionPointer
    {
        protected AccountStatusCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * Status arrives by const reference to the native struct; Account._Status is its JavaCPP
         * mapping, converted in the listener.
         */
        protected native void call(@Cast("unsigned char") short channelId, @ByRef @Const Account._Status status);
    }

    private class AccountStatusJniListener extends AccountStatusCallback
    {
        private PhoneLineHandler _listener;

        protected AccountStatusJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(short channelId, Account._Status status) {
            // Account.Status.valueOf turns the native struct into the Java enum used by the
            // handler API; channelId passes through unchanged.
            _listener.accountStatus(channelId, Account.Status.valueOf(status));
        }
    }

    /**
     * Callback for account errors, built like the others: allocate in the constructor, and call
     * overridden by AccountErrorJniListener.
     */
    private class AccountErrorCallback extends FunctionPointer
    {
        protected AccountErrorCallback() {
            allocate();
        }

        private native void allocate();

        protected native void call(@Cast("unsigned char") short channelId, @ByRef @Const Account._Error error);
    }

    private class AccountErrorJniListener extends AccountErrorCallback
    {
        private PhoneLineHandler _listener;

        protected AccountErrorJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(short channelId, Account._Error e) {
            // Same conversion as for status, through Account.Error.valueOf.
            _listener.accountError(channelId, Account.Error.valueOf(e));
        }
    }

    /** Callback object used by JNI. */
    private class CallIncomingRingingCallback extends FunctionPointer
    {
        protected CallIncomingRingingCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * Line and Call are passed by native reference, so the Java objects the listener receives
         * address the native line and call rather than copies.
         */
        protected native void call(@ByRef Line line, @ByRef Call call, @Cast("unsigned char") short channelId);
    }

    private class CallIncomingRingingJniListener extends CallIncomingRingingCallback
    {
        private PhoneLineHandler _listener;

        protected CallIncomingRingingJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Line line, Call call, short channelId) {
            // The arguments reach the handler in the same order: line, call, then channel id. The
            // default handler plays the ringback tone on the line.
            _listener.callIncomingRinging(line, call, channelId);
        }
    }

    /** Callback object used by JNI. */
    private class CallOutgoingCallback extends FunctionPointer
    {
        protected CallOutgoingCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * Outgoing events carry no channel id, unlike the ringing, active, hangup and failed
         * events.
         */
        protected native void call(@ByRef Line line, @ByRef Call call);
    }

    private class CallOutgoingJniListener extends CallOutgoingCallback
    {
        private PhoneLineHandler _listener;

        protected CallOutgoingJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Line line, Call call) {
            _listener.callOutgoing(line, call);
        }
    }

    /** Callback object used by JNI. */
    private class CallOutgoingRingbackCallback extends FunctionPointer
    {
        protected CallOutgoingRingbackCallback() {
            allocate();
        }

        private native void allocate();

        protected native void call(@ByRef Line line, @ByRef Call call);
    }

    private class CallOutgoingRingbackJniListener extends CallOutgoingRingbackCallback
    {
        private PhoneLineHandler _listener;

        protected CallOutgoingRingbackJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Line line, Call call) {
            // The default handler plays the ringback tone on the line for this event.
            _listener.callOutgoingRingback(line, call);
        }
    }

    /** Callback object used by JNI. */
    private class CallActiveCallback extends FunctionPointer
    {
        protected CallActiveCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * The channel id matters to the default handler: PhoneLineHandler.callActive stops the
         * tone only when it is 0.
         */
        protected native void call(@ByRef Line line, @ByRef Call call, @Cast("unsigned char") short channelId);
    }

    private class CallActiveJniListener extends CallActiveCallback
    {
        private PhoneLineHandler _listener;

        protected CallActiveJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Line line, Call call, short channelId) {
            _listener.callActive(line, call, channelId);
        }
    }

    /** Callback object used by JNI. */
    private class CallHangupCallback extends FunctionPointer
    {
        protected CallHangupCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * As with callActive, the default handler stops the tone on hangup only for channel 0.
         */
        protected native void call(@ByRef Line line, @ByRef Call call, @Cast("unsigned char") short channelId);
    }

    private class CallHangupJniListener extends CallHangupCallback
    {
        private PhoneLineHandler _listener;

        protected CallHangupJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Line line, Call call, short channelId) {
            _listener.callHangup(line, call, channelId);
        }
    }

    /** Callback object used by JNI. */
    private class CallFailedCallback extends FunctionPointer
    {
        protected CallFailedCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * Native argument order is line, error, call, channel. The listener keeps this order and
         * converts only the error.
         */
        protected native void call(@ByRef Line line, @ByRef @Const com.minovex.instavoip.callmgr.Call._Error error, @ByRef Call call, @Cast("unsigned char") short channelId);
    }

    private class CallFailedJniListener extends CallFailedCallback {
        private PhoneLineHandler _listener;

        protected CallFailedJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Line line, com.minovex.instavoip.callmgr.Call._Error e, Call call, short channelId) {
            // callmgr.Call.Error.valueOf maps the native error struct to the Java enum. The
            // phonelinemgr Call passed alongside is a different type from
            // com.minovex.instavoip.callmgr.Call.
            _listener.callFailed(line, com.minovex.instavoip.callmgr.Call.Error.valueOf(e), call, channelId);
        }
    }

    /** Callback object used by JNI. */
    private class CallDtmfStartedCallback extends FunctionPointer
    {
        protected CallDtmfStartedCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * The native char key is carried in a Java short through the cast annotation.
         */
        protected native void call(@ByRef Line line, @ByRef Call call, @Cast("char") short key);
    }

    private class CallDtmfStartedJniListener extends CallDtmfStartedCallback
    {
        private PhoneLineHandler _listener;

        protected CallDtmfStartedJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Line line, Call call, short key) {
            // The short is narrowed to a Java char for the handler; a key value of 53, for
            // example, arrives as '5'.
            _listener.callDtmfStarted(line, call, (char)key);
        }
    }

    /** Callback object used by JNI. */
    private class CallDtmfStoppedCallback extends FunctionPointer
    {
        protected CallDtmfStoppedCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * The stop event names no key, only the line and call.
         */
        protected native void call(@ByRef Line line, @ByRef Call call);
    }

    private class CallDtmfStoppedJniListener extends CallDtmfStoppedCallback
    {
        private PhoneLineHandler _listener;

        protected CallDtmfStoppedJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Line line, Call call) {
            _listener.callDtmfStopped(line, call);
        }
    }

    /** Callback object used by JNI. */
    private class LineAllCallsHungupCallback extends FunctionPointer
    {
        protected LineAllCallsHungupCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * Carries only the Line, with no Call or channel id.
         */
        protected native void call(@ByRef Line line);
    }

    private class LineAllCallsHungupJniListener extends LineAllCallsHungupCallback
    {
        private PhoneLineHandler _listener;

        protected LineAllCallsHungupJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Line line) {
            _listener.lineAllCallsHungup(line);
        }
    }

    /** Callback object used by JNI. */
    private class CallmgrInterfaceEventExtraProcessingCallback extends FunctionPointer
    {
        protected CallmgrInterfaceEventExtraProcessingCallback() {
            allocate();
        }

        private native void allocate();

        /**
         * The call manager Interface.Event is passed by reference and is not converted.
         */
        protected native void call(@ByRef Interface.Event event);
    }

    private class CallmgrInterfaceEventExtraProcessingJniListener extends CallmgrInterfaceEventExtraProcessingCallback
    {
        private PhoneLineHandler _listener;

        protected CallmgrInterfaceEventExtraProcessingJniListener(PhoneLineHandler handler) {
            _listener = handler;
        }

        @Override protected void call(Interface.Event event) {
            // Forwarded unchanged, so the handler receives the same event wrapper the native
            // callback passed in.
            _listener.callmgrInterfaceEventExtraProcessing(event);
        }
    }
}
