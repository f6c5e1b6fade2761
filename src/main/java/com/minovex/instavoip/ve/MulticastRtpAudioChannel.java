/*
 * Binds the native IMulticastRtpAudioChannel through JavaCPP. Factory builds channels from a
 * multicast group and a local endpoint, and enums mirror native enum wrappers. The rest forwards
 * peer control, payload mapping, DTMF and the shared AudioChannel API to native code. For events,
 * setOnMulticastEventListener stores the listener in a static map keyed by channel and installs a
 * native callback, which looks the listener up by the channel it is handed. Both static maps share
 * the lock on _eventListenerList, and Factory.destroy clears a channel's entries after freeing it.
 */
package com.minovex.instavoip.ve;

import com.minovex.instavoip.VoiceEngine;

import java.util.HashMap;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "ive_api_ve_channel_multicast_rtp_audio.h")
@Namespace("minovex::instavoip::ve")
@Name("IMulticastRtpAudioChannel")
public class MulticastRtpAudioChannel
    extends AudioChannel
{


    protected MulticastRtpAudioChannel()
    {
    }

    public static class Factory
            extends Pointer
    {
        /**
         * Offers four build forms, where the group port and the ttl are each optional; every form
         * converts Mode with toCpp and forwards the rest unchanged to the matching private native
         * build.
         */
        public static MulticastRtpAudioChannel build(AudioChannel.Mode mode, String groupIP, String localIP, int localPort) { return build(mode.toCpp(), groupIP, localIP, localPort); }
        public static MulticastRtpAudioChannel build(AudioChannel.Mode mode, String groupIP, String localIP, int localPort, int ttl) { return build(mode.toCpp(), groupIP, localIP, localPort, ttl); }
        public static MulticastRtpAudioChannel build(AudioChannel.Mode mode, String groupIP, int groupPort, String localIP, int localPort) { return build(mode.toCpp(), groupIP, groupPort, localIP, localPort); }
        public static MulticastRtpAudioChannel build(AudioChannel.Mode mode, String groupIP, int groupPort, String localIP, int localPort, int ttl) { return build(mode.toCpp(), groupIP, groupPort, localIP, localPort, ttl); }
        /**
         * Frees the native channel first, then drops its listener and callback entries under the
         * shared lock. The cast throws ClassCastException for any other channel type before either
         * map is touched.
         */
        public static void destroy(AudioChannel resource)
        {
            MulticastRtpAudioChannel.Factory.destroy((MulticastRtpAudioChannel)resource);
            synchronized (_eventListenerList) {
                _eventListenerList.remove(resource);
                // Removing the callback drops the reference held here, so the callback wrapper
                // becomes collectable along with its native function pointer.
                _eventCallbackList.remove(resource);
            }
        }

        private static native MulticastRtpAudioChannel build(@ByRef AudioChannel._Mode mode, String groupIP, String localIP, int localPort);
        private static native MulticastRtpAudioChannel build(@ByRef AudioChannel._Mode mode, String groupIP, String localIP, int localPort, int ttl);
        private static native MulticastRtpAudioChannel build(@ByRef AudioChannel._Mode mode, String groupIP, int groupPort, String localIP, int localPort);
        private static native MulticastRtpAudioChannel build(@ByRef AudioChannel._Mode mode, String groupIP, int groupPort, String localIP, int localPort, int ttl);

        public static native void destroy(MulticastRtpAudioChannel resource);
    }



    /**
     * Thin wrapper over the native MulticastEventType enum; valueOf returns a const reference from
     * native code.
     */
    @Name("MulticastEventType")
    public static class _MulticastEventType
            extends Pointer
    {
        public native int value();
        @ByRef
        @Const public static native _MulticastEventType valueOf(int value);
    }
    /**
     * Each constant fetches its native counterpart once, in its constructor, and value() reads the
     * number back from that native object, not from the int given here.
     */
    public enum MulticastEventType
    {
        NONE(0),
        NEW(1),
        EXPIRED(2),
        RENEWED(3),
        ENDED(4),
        FULL(5),
        ERROR_OCCURRED(6);

        private MulticastEventType(int value)
        {
            _value = _MulticastEventType.valueOf(value);
        }

        private final _MulticastEventType _value;

        public int value() { return _value.value(); }
        public _MulticastEventType toCpp() { return _value; }
        /**
         * Scans the constants in order, and an unmatched value falls back to NONE, so 9 gives NONE
         * just as 0 does.
         */
        public static MulticastEventType valueOf(int value)
        {
            for (MulticastEventType e : MulticastEventType.values())
                if (e.value() == value)
                    return e;

            return MulticastEventType.NONE;
        }

        /**
         * Runs the same scan but compares native values; a null argument throws
         * NullPointerException.
         */
        public static MulticastEventType valueOf(_MulticastEventType value)
        {
            for (MulticastEventType e : MulticastEventType.values())
                if (e.value() == value.value())
                    return e;

            return MulticastEventType.NONE;
        }
    }

    /**
     * Inner wrapper for native IMulticastEvent. type() converts through
     * MulticastEventType.valueOf, so an unknown native type reads as NONE.
     */
    @Name("IMulticastEvent")
    public class MulticastEvent
            extends Pointer
    {
        public native void destroy();

        @ByRef
        @Const @Name("type")
        public native _MulticastEventType _type();
        public MulticastEventType type() { return MulticastEventType.valueOf(_type()); }

        @Name("address")
        public native String getIPAddress();
        public native int port();
        public native MulticastRtpAudioChannel channel();
    }



    /**
     * Both valueOf forms fall back to ACCEPT_ALL for unknown numbers, so 7 gives ACCEPT_ALL; a
     * null native value throws NullPointerException.
     */
    public enum MulticastDefaultStreamAction
    {
        ACCEPT_ALL ( 0 ),
        REJECT_ALL ( 1 );

        private MulticastDefaultStreamAction(int value)  { _value = _MulticastDefaultStreamAction.valueOf(value); }

        private final _MulticastDefaultStreamAction _value;

        public int value() { return _value.value(); }
        public _MulticastDefaultStreamAction toCpp() { return _value; }
        public static MulticastDefaultStreamAction valueOf(int value)
        {
            for (MulticastDefaultStreamAction e : MulticastDefaultStreamAction.values()) {
                if (e.value() == value) {
                    return e;
                }
            }
            return MulticastDefaultStreamAction.ACCEPT_ALL;
        }
        public static MulticastDefaultStreamAction valueOf(_MulticastDefaultStreamAction value)
        {
            for (MulticastDefaultStreamAction e : MulticastDefaultStreamAction.values()) {
                if (e.value() == value.value()) {
                    return e;
                }
            }
            return MulticastDefaultStreamAction.ACCEPT_ALL;
        }
    }

    @Name("MulticastDefaultStreamAction")
    public static class _MulticastDefaultStreamAction
            extends Pointer
    {
        public native int value();
        @ByRef
        @Const public static native _MulticastDefaultStreamAction valueOf(int value);
    }


    // Java listeners per channel; native callbacks look them up here
    private static HashMap<MulticastRtpAudioChannel, MulticastRtpAudioChannel.OnMulticastEventListener> _eventListenerList = new HashMap<MulticastRtpAudioChannel, MulticastRtpAudioChannel.OnMulticastEventListener>();
    // Native callback objects per channel, kept reachable while installed
    private static HashMap<MulticastRtpAudioChannel, OnMulticastEventCallback> _eventCallbackList = new HashMap<MulticastRtpAudioChannel, OnMulticastEventCallback>();
    /**
     * Implementations are called from the native callback path, after the map lock has been
     * released.
     */
    public abstract static class OnMulticastEventListener
    {
        public abstract void OnMulticastEvent(MulticastRtpAudioChannel channel, MulticastRtpAudioChannel.MulticastEvent event);
    }

    /**
     * allocate() creates the native function pointer that invokes call(), so the constructor must
     * run it before the object can be installed.
     */
    private class OnMulticastEventCallback
            extends FunctionPointer {
        protected OnMulticastEventCallback() {
            allocate();
        }

        private native void allocate();

        protected native void call(MulticastRtpAudioChannel channel, MulticastEvent event);
    }

    public class OnMulticastEventJniListener
            extends OnMulticastEventCallback {

        public OnMulticastEventJniListener()
        {
            super();
        }

        /**
         * Reads the listener under the lock but invokes it after release, so a slow listener does
         * not block setOnMulticastEventListener or Factory.destroy. The lookup matches even when
         * native code passes a different wrapper object, because JavaCPP Pointer equality and hash
         * use the native address. A destroyed or never-registered channel finds null, and the
         * event is dropped.
         */
        protected void call(MulticastRtpAudioChannel channel, MulticastEvent event) {

            OnMulticastEventListener multicastEventListener;
            synchronized (_eventListenerList) {
                multicastEventListener = _eventListenerList.get(channel);
            }

            if (multicastEventListener != null) {

                multicastEventListener.OnMulticastEvent(channel, event);
            }
        }

    }

    /**
     * Stores the listener before installing the native callback, so an event fired right after
     * installation already finds it. The callback is then kept in _eventCallbackList so it stays
     * reachable while installed. A second call replaces both entries, and a null listener is
     * stored, so its events are dropped.
     */
    public void setOnMulticastEventListener(OnMulticastEventListener listener) {

        synchronized (_eventListenerList) {
            _eventListenerList.put(this, listener);
        }
        // Creates a fresh callback per call, which dispatches by the channel that native code
        // passes, not by the instance that created it.
        OnMulticastEventJniListener callback = new OnMulticastEventJniListener();
        _setOnMulticastEventListener(callback);
        synchronized (_eventListenerList) {
            _eventCallbackList.put(this, callback);
        }
    }
    @Name("setOnMulticastEventListener")
    private native void _setOnMulticastEventListener(OnMulticastEventCallback listener);

    /**
     * Both values cross as unsigned, so a sequence of 65535 is passed as (short) -1 and a
     * timestamp above Integer.MAX_VALUE as a negative int.
     */
    public native void setInitialParameters(@Cast("unsigned int") int timestamp, @Cast("unsigned short") short sequence);

    public native void acceptPeer(String address, int port, int timeoutSec);
    public native void allowPeer(String address, int port, int timeoutSec);
    public native void blockPeer(String address, int port);
    public native void rejectPeer(String address, int port);
    public native void removePeer(String address, int port);

    public native void removeAllPeers();

    public native void setBackgroundListenEnabled(boolean enable);

    public native void configureJitterBuffer(int minPackets, int maxPackets);


    public native void setPacketRate(int packetRate);


    /**
     * Converts to the native enum wrapper with toCpp; a null action throws NullPointerException.
     */
    public void setNewStreamDefaultAction(MulticastDefaultStreamAction action) { setNewStreamDefaultAction(action.toCpp()); }
    private native void setNewStreamDefaultAction(@ByRef _MulticastDefaultStreamAction action);



    private native void setPacketPayloadMapping(@ByRef AudioCodecInfo._Codec codec,int payload);
    /**
     * Converts the Java Codec with toCpp for the private native overload; a null codec throws
     * NullPointerException.
     */
    public void setPacketPayloadMapping(@ByRef AudioCodecInfo.Codec codec,int payload) { setPacketPayloadMapping(codec.toCpp(), payload); }

    public native void loadPacketPayloadDefaultMappings();
    public native void setPacketPayload(int payload);




    /**
     * Uses the telephone-event mode types from RtpAudioChannel and converts the Java enum with
     * toCpp before the native call.
     */
    private native void setTelEventMode(@ByRef RtpAudioChannel._TelEventMode mode);
    public void setTelEventMode(RtpAudioChannel.TelEventMode mode) { setTelEventMode(mode.toCpp()); }
    public native void setTelEventPayload(int payload);

    public native void startTxDtmf(char code);
    public native void stopTxDtmf();

    public native void setPriority(int priority);


    /**
     * Protected hooks bound to the native setter names, taking AudioChannel's callback types, as
     * in the other channel types.
     */
    @Override @Name("setOnNamedEventListener")
    protected native void _setOnNamedEventListener(AudioChannel.OnNamedEventCallback callback);
    @Override @Name("setOnVadChangeListener")
    protected native void _setOnVadChangeListener(AudioChannel.OnVadChangeCallback callback);
    @Override @Name("startPlayer")
    protected native void _startPlayer(AudioChannel.OnPlaybackEventCallback callback);
    @Override public native void stopPlayer();

    @Override public native void addToNameServer(String name);
    @Override public native void removeFromNameServer();

    @Override protected native void changeStreamMode(@ByRef AudioChannel._Mode mode);

    @Override protected native void setFlag(@ByRef AudioChannel._Flag flag);
    @Override protected native void clearFlag(@ByRef AudioChannel._Flag flag);
    @Override protected native boolean isFlagSet(@ByRef AudioChannel._Flag flag);

    /**
     * This operator== overload is not what the static HashMaps call, since they use
     * equals(Object).
     */
    @Override @Name("operator==")
    public native boolean equals(AudioChannel channel);

    @Override public native int getTxToneGain();
    @Override public native void setTxToneGain(int gain);

    @Override public native int getVolumeRx();
    @Override public native void setVolumeRx(int volume);
    @Override public native int getVolumeTx();
    @Override public native void setVolumeTx(int volume);

    @Override public native boolean isRunning();
    @Override public native boolean isRxMuted();
    @Override public native boolean isTxMuted();
    @Override public native void muteRx(boolean mute);
    @Override public native void muteTx(boolean mute);

    @Override public native int packetRxSize();
    @Override public native int packetTxSize();

    @Override protected native void playTone(@ByRef VoiceEngine._Tone tone) throws Exception;
    @Override public native void playTone(String filename) throws Exception;
    @Override public native void stopTone() throws Exception;

    @Override public native void queueBuffer(byte[] buffer, int length, String format);
    @Override public native void queueFile(String filename);
    @Override protected native void queueRawBuffer(byte[] buffer, int length, @ByRef AudioCodecInfo._Codec codec);
    @Override protected native void queueRawFile(String filename, @ByRef AudioCodecInfo._Codec codec);

    @Override public native @ByRef AudioCodecInfo rxCodec();
    @Override public native void setRxCodec(@ByRef AudioCodecInfo._Codec codec);
    @Override public native void setRxCodec(@ByRef AudioCodecInfo codec);
    @Override public native @ByRef AudioCodecInfo txCodec();
    @Override public native void setTxCodec(@ByRef AudioCodecInfo._Codec codec);
    @Override public native void setTxCodec(@ByRef AudioCodecInfo codec);

    @Override public native void setRxDtmfDetectThreshold(int threshold);
    @Override public native void setTxDtmfLevel(int level);
    @Override public native void setTxDtmfLevel(int lowLevel, int highLevel);

    /**
     * Frequency and duration are unsigned int natively, so values above Integer.MAX_VALUE must be
     * passed as negative ints.
     */
    @Override public native void toneGeneratorStart(@Cast("unsigned int") int frequency, int level, @Cast("unsigned int") int duration)
            throws Exception;
    @Override public native void toneGeneratorStart(@Cast("unsigned int") int frequency1, int level1, @Cast("unsigned int") int frequency2, int level2,
            @Cast("unsigned int") int duration) throws Exception;
    @Override public native void toneGeneratorStop() throws Exception;

    @Override public native String type();
}
