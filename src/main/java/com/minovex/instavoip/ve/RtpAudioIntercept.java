package com.minovex.instavoip.ve;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Binds to the C++ RtpAudioIntercept. Get the shared instance through instance().
 */
@Name("RtpAudioIntercept") @Namespace("minovex::instavoip::ve")
@Platform( include="ive_api_ve_channel_rtp_audio_intercept.h" )
public class RtpAudioIntercept extends Pointer
{
    /**
     * Assigned in setOnRtpRecvEventListener.
     */
    private OnRtpRecvEventListener _recvListener;

    /**
     * Assigned in setOnRtpSendEventListener.
     */
    private OnRtpSendEventListener _sendListener;

    /**
     * Callbacks currently registered on the native side, held so they stay reachable. Static,
     * because instance() returns a new wrapper on each call.
     */
    private static OnRtpSendEventCallback _sendCallback;
    private static OnRtpRecvEventCallback _recvCallback;

    /******************* C++ Class Constructors ******************/

    protected RtpAudioIntercept() {}

    /** Returns the shared native instance. */
    public static native @ByRef RtpAudioIntercept instance();

    /******************* C++ Protected Hooks - Kept Local ********************/

    @Name("setOnRtpSendEventListener")
    private native void    _setOnRtpSendEventListener   ( OnRtpSendEventCallback   listener );

    /**
     * Only one receive callback is held on the native side through this hook. Calling it again
     * passes a new one.
     */
    @Name("setOnRtpRecvEventListener")
    private native void    _setOnRtpRecvEventListener   ( OnRtpRecvEventCallback   listener );


    /******************* C++ Methods - Public ********************/

    public native void recvDecryptedBuffer(BytePointer encryptedBuffer, int encryptedBufferBytes);

    public native void registerCallbacks();

    public native void sendEncryptedBuffer(BytePointer encryptedBuffer, int encryptedBufferBytes);


    /******************* C++ Setters - Public ********************/

    public void setOnRtpSendEventListener(OnRtpSendEventListener listener) {
        // The listener is stored before the native callback is registered, so events arriving just
        // after registration already find it. Passing null still registers a callback, and that
        // callback then drops every event.
        _sendListener = listener;
        // The callback reads _sendListener when each event arrives, so a later call to this setter
        // also redirects callbacks registered earlier.
        _sendCallback = new OnRtpSendEventJniListener();
        _setOnRtpSendEventListener(_sendCallback);
    }

    public void setOnRtpRecvEventListener(OnRtpRecvEventListener listener) {
        // The field is set first for the same reason as in setOnRtpSendEventListener.
        _recvListener = listener;
        _recvCallback = new OnRtpRecvEventJniListener();
        _setOnRtpRecvEventListener(_recvCallback);
    }


    /******************* C++ Callbacks Invoked by JNI ****************/

    /**
     * Native function pointer for receive events.
     */
    protected class OnRtpRecvEventCallback extends FunctionPointer
    {
        /**
         * allocate() creates the native function pointer that routes C++ calls into call().
         */
        protected OnRtpRecvEventCallback() { allocate(); }
        private final native void allocate();
        /**
         * The parameter order and types must match the native receive callback signature.
         */
        protected native void call(int rtpPayloadBytes, BytePointer rtpPayload, int rtpPayloadType);
    }

    /**
     * Forwards native receive events to the registered listener, if any.
     */
    protected class OnRtpRecvEventJniListener extends OnRtpRecvEventCallback
    {
        /**
         * This is an inner class, not a static one, so it reads the current _recvListener of its
         * enclosing intercept.
         */
        protected void call(int rtpPayloadBytes, BytePointer rtpPayload, int rtpPayloadType)
        {
            // With no listener registered, receive events are discarded.
            if(_recvListener != null) _recvListener.OnRtpRecvEvent(rtpPayloadBytes, rtpPayload, rtpPayloadType );
        }
    }

    /**
     * Base class for receive event listeners that clients can register.
     */
    public abstract static class OnRtpRecvEventListener {
        public abstract void OnRtpRecvEvent(int rtpPayloadBytes, BytePointer rtpPayload, int rtpPayloadType);
    }

    /**
     * Send side of the hooks. The argument layout is the same as OnRtpRecvEventCallback.
     */
    protected class OnRtpSendEventCallback extends FunctionPointer
    {
        protected OnRtpSendEventCallback() { allocate(); }
        private final native void allocate();
        protected native void call(int rtpPayloadBytes, BytePointer rtpPayload, int rtpPayloadType);
    }

    protected class OnRtpSendEventJniListener extends OnRtpSendEventCallback
    {
        protected void call(int rtpPayloadBytes, BytePointer rtpPayload, int rtpPayloadType)
        {
            // With no listener registered, send events are discarded.
            if(_sendListener != null) _sendListener.OnRtpSendEvent(rtpPayloadBytes, rtpPayload, rtpPayloadType);
        }
    }

    public abstract static class OnRtpSendEventListener {
        public abstract void OnRtpSendEvent(int rtpPayloadBytes, BytePointer rtpPayload, int rtpPayloadType);
    }
}
