/*
 * Binds Java, through JavaCPP, to the native RTP audio channel, and to the enum values and factory
 * calls it needs. Each native method forwards straight to the C++ member of the same name, or of
 * the name given by @Name. Java enums wrap native enum objects, and the public wrappers hand those
 * objects over with toCpp(). The nested Factory turns a Java Mode into its native form before the
 * native build, and destroy sends any AudioChannel to the RTP-specific native release.
 */
package com.minovex.instavoip.ve;

import com.minovex.instavoip.VoiceEngine;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Maps this class onto the C++ interface IRtpAudioChannel in the given namespace, so its native
 * methods compile against that interface's members.
 */
@Name("IRtpAudioChannel") @Namespace("minovex::instavoip::ve")
@Platform( include="ive_api_ve_channel_rtp_audio.h" )
public class RtpAudioChannel extends AudioChannel {

    /******************* C++ Class Constructors ******************/

    /**
     * Instances are obtained from Factory.build().
     */
    protected RtpAudioChannel() {}

    /******************* C++ Enums ********************/

    @Name("TelEventMode")
    public static class _TelEventMode extends Pointer  {
        /**
         * Reads the integer held by the native enum object, not any Java-side copy.
         */
        public native int value();
        /**
         * Returns a const reference to the native enumerator for the given integer; the Java enum
         * below calls this once per constant.
         */
        public static native @ByRef @Const _TelEventMode valueOf(int value);
    }

    public enum TelEventMode
    {
        /**
         * These integers are passed to the native valueOf, so they choose which C++ TelEventMode
         * each constant wraps.
         */
        NONE(0), IN_BAND(1), OUT_OF_BAND(2), BOTH(3);

        private final _TelEventMode _value;
        /**
         * Resolves the native object while the enum class initializes, so every later toCpp()
         * reuses that one object instead of calling native code again.
         */
        TelEventMode( int value ) { _value = _TelEventMode.valueOf(value); }
        public int value() { return _value.value(); }
        public _TelEventMode toCpp() { return _value; }
    }

    /******************* C++ Protected Hooks ********************/

    @Name("setOnNamedEventListener")
    protected native void _setOnNamedEventListener( OnNamedEventCallback listener );

    /**
     * Bound to the C++ name without the underscore, so the Java name stays free for a
     * listener-based wrapper.
     */
    @Name("setOnVadChangeListener")
    protected native void _setOnVadChangeListener( OnVadChangeCallback listener );

    /**
     * Starts native playback and takes a callback object for playback events; stopPlayer ends it.
     */
    @Name("startPlayer")
    protected native void _startPlayer( OnPlaybackEventCallback listener );

    /******************* C++ Methods - Protected ********************/

    protected native void changeStreamMode( @ByRef AudioChannel._Mode mode );
    /**
     * The flag methods take AudioChannel._Flag by reference, so callers pass the native enum
     * object, not a Java enum.
     */
    protected native void clearFlag( @ByRef AudioChannel._Flag flag );
    protected native boolean isFlagSet( @ByRef AudioChannel._Flag flag );
    protected native void playTone(@ByRef VoiceEngine._Tone tone) throws Exception;
    protected native void queueRawBuffer( byte[] audio, int size, @ByRef AudioCodecInfo._Codec codec );
    protected native void queueRawFile( String path, @ByRef AudioCodecInfo._Codec codec );
    protected native void setFlag(@ByRef AudioChannel._Flag flag );

    /******************* C++ Methods - Public ********************/

    public native void addToNameServer(String name);
    /**
     * Binds the C++ operator==; because the parameter is AudioChannel, this overloads rather than
     * overrides Object.equals, and calls through an Object-typed argument still use identity.
     */
    @Name("operator==")
    public native boolean equals( AudioChannel channel );
    public native void configureJitterBuffer( int minimumMilliseconds, int maximumMilliseconds );
    public native void configureSrtpEncryptionOptions(boolean encryptRtpPayload,
                                               boolean authenticateRtpHeader,
                                               boolean authenticateRtcpPacket);
    public native void connect(String hostname, int rtpPort);
    /**
     * Same as the two-argument form but also gives the peer's RTCP port explicitly.
     */
    public native void connect(String hostname, int rtpPort, int rtcpPort);
    public native void disableRtpPayloadCallbacks();
    public native void disableSrtpReplayProtection();
    public native void enableRtpPayloadCallbacks();
    public native void enableSrtp(boolean receiverCreatesStreamContexts);
    public native String getPeerAddress();
    public native int getPeerRtcpPort();
    public native int getPeerRtpPort();
    public native int getRxSignalStrengthDb();
    public native int getRxVadVoiceThresholdDb();
    public native int getTxKeepAlivePacketCount();
    public native int getTxKeepAlivePacketInterval();
    public native int getTxSignalStrengthDb();
    public native int getTxToneGain();
    public native int getTxVadVoiceThresholdDb();
    public native int getVolumeRx();
    public native int getVolumeTx();
    public native boolean isMulticast();
    public native boolean isRunning();
    public native boolean isRxMuted();
    public native boolean isTxMuted();
    public native void loadPacketPayloadDefaultMappings();
    public native void muteRx( boolean value );
    public native void muteTx( boolean value );
    public native int packetRxSize();
    public native int packetTxSize();
    public native void playTone(String tone) throws Exception;
    public native void queueBuffer(byte[] audio, int size, String fileName);
    public native void queueFile(String fileName);
    public native void removeFromNameServer();
    public native @ByRef AudioCodecInfo rxCodec();
    /**
     * The casts send these values as unsigned C++ types, so a Java value with the top bit set
     * arrives as a large unsigned number; for example, sequence (short) -1 arrives as 65535.
     */
    public native void setInitialParameters(@Cast("unsigned int") int series, @Cast("unsigned short") short sequence);
    public native void setPacketPayload( int packetTime );
    public native void setPacketRate( int packetTime );
    public native void setPriority( int priority );
    public native void setRxCodec( @ByRef AudioCodecInfo._Codec codec );
    public native void setRxCodec( @ByRef AudioCodecInfo codec );
    public native void setRxDtmfDetectThreshold( int dbo );
    public native void setRxVadVoiceThresholdDb( int dbo );
    /**
     * Takes a key built by SrtpNamedKey.Factory; setSrtpPeerKey below takes the same kind of
     * object for the remote side.
     */
    public native void setSrtpLocalKey(SrtpNamedKey key);
    public native void setSrtpPeerKey(SrtpNamedKey key);
    public native void setTelEventPayload( int payloadType );
    public native void setTxCodec( @ByRef AudioCodecInfo._Codec codec );
    public native void setTxCodec( @ByRef AudioCodecInfo codec );
    public native void setTxDtmfLevel( int attenuation );
    public native void setTxDtmfLevel( int attenuation, int reportingInterval );
    public native void setTxKeepAlivePacketCount( int count );
    public native void setTxKeepAlivePacketInterval( int value );
    public native void setTxToneGain( int value );
    public native void setTxVadVoiceThresholdDb( int dbo );
    public native void setVolumeRx( int value );
    public native void setVolumeTx( int value );
    public native void startTxDtmf( char key );
    public native void stopPlayer();
    public native void stopTone() throws Exception;
    public native void stopTxDtmf();
    /**
     * Frequency and onDuration are cast to unsigned int, so negative Java values reach native code
     * as large values; the five-argument form adds an off time and a cycle count.
     */
    public native void toneGeneratorStart(@Cast("unsigned int") int frequency, int leveldBm0, @Cast("unsigned int") int onDuration ) throws Exception;
    public native void toneGeneratorStart(@Cast("unsigned int") int frequency, int leveldBm0, @Cast("unsigned int") int onDuration, int offDuration, @Cast("unsigned int") int cycles ) throws Exception;
    public native void toneGeneratorStop() throws Exception;
    public native @ByRef AudioCodecInfo txCodec();
    public native String type();

    /******************* C++ Setters - Public ********************/

    private native void setTelEventMode( @ByRef _TelEventMode mode );
    /**
     * Converts the Java enum to its native object; a null mode throws NullPointerException before
     * native code runs.
     */
    public void setTelEventMode( TelEventMode mode ) { setTelEventMode(mode.toCpp()); }

    private native void setPacketPayloadMapping(@ByRef AudioCodecInfo._Codec codec, int packetPayload);
    /**
     * Public form takes the Java Codec and converts it with toCpp() before calling the private
     * native overload.
     */
    public void setPacketPayloadMapping(@ByRef AudioCodecInfo.Codec codec, int packetPayload) {
        setPacketPayloadMapping(codec.toCpp(),packetPayload); }

    /**
     * Creates and destroys native RTP audio channels.
     */
    public static class Factory extends Pointer {
        /**
         * Private native builders take the native mode; the public overloads below are the entry
         * points.
         */
        private native static RtpAudioChannel build(@ByRef AudioChannel._Mode initialMode, String interfaceName, int rtpPort);
        private native static RtpAudioChannel build(@ByRef AudioChannel._Mode initialMode, String interfaceName, int rtpPort, int rtcpPort);
        /**
         * Converts the Java Mode with toCpp() and lets the native factory open the channel on the
         * named interface and RTP port.
         */
        public static RtpAudioChannel build(AudioChannel.Mode initialMode, String interfaceName, int rtpPort) {
            return build( initialMode.toCpp(), interfaceName, rtpPort ); }
        public static RtpAudioChannel build(AudioChannel.Mode initialMode, String interfaceName, int rtpPort, int rtcpPort) {
            return build( initialMode.toCpp(), interfaceName, rtpPort, rtcpPort ); }

        /**
         * Casts to RtpAudioChannel so the native destroy can be called; an AudioChannel of another
         * subclass throws ClassCastException here.
         */
        public static void destroy(AudioChannel channel) {
            destroy( (RtpAudioChannel) channel );
        }

        public native static void destroy(RtpAudioChannel channel);
    }
}
