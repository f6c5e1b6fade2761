/*
 * Binds the native analog channel, the channel of a system channel group that carries the device's
 * microphone and speaker, as a JavaCPP peer of AudioChannel. Every channel operation is declared
 * native with @Override, so calls made through an AudioChannel reference go straight to the native
 * object. The underscore-named Java methods are tied to their native names with @Name. Enum-like
 * arguments are passed as native `_`-prefixed value types by reference. Instances come from a
 * system channel group, for example getMainChannel, and Factory.destroy releases them.
 */
package com.minovex.instavoip.ve;

import com.minovex.instavoip.VoiceEngine;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Binding to the native IAnalogChannel: the channel of a system channel group that carries the
 * device's microphone and speaker. Every AudioChannel operation here is implemented natively by
 * the same class.
 */
@Platform(include = "ive_api_ve_channel_analog.h")
@Namespace("minovex::instavoip::ve")
@Name("IAnalogChannel")
public class AnalogChannel
    extends AudioChannel
{

    /**
     * No native object is allocated here: an AnalogChannel only points at a channel the native
     * group already owns, as when getMainChannel returns one by reference.
     */
    protected AnalogChannel()
    {
    }

    /**
     * Holds the native static release call, kept apart from the channel so destroying is never
     * mistaken for an instance method.
     */
    public static class Factory
            extends Pointer
    {
        /**
         * Releases the native channel that resource points to, so resource must not be used
         * afterwards.
         */
        public static native void destroy(AnalogChannel resource);
    }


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

    @Override @Name("operator==")
    public native boolean equals(AudioChannel channel);

    @Override public native int getRxSignalStrengthDb();
    @Override public native int getTxSignalStrengthDb();
    @Override public native int getRxVadVoiceThresholdDb();
    @Override public native void setRxVadVoiceThresholdDb(int thresholdDb);
    @Override public native int getTxVadVoiceThresholdDb();
    @Override public native void setTxVadVoiceThresholdDb(int thresholdDb);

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

    @Override public native void setRxDtmfDetectThreshold(int threshold);
    @Override public native void setTxDtmfLevel(int level);
    @Override public native void setTxDtmfLevel(int lowLevel, int highLevel);

    @Override public native void toneGeneratorStart(@Cast("unsigned int") int frequency, int level, @Cast("unsigned int") int duration)
            throws Exception;
    @Override public native void toneGeneratorStart(@Cast("unsigned int") int frequency1, int level1, @Cast("unsigned int") int frequency2, int level2,
            @Cast("unsigned int") int duration) throws Exception;
    @Override public native void toneGeneratorStop() throws Exception;

    /**
     * Reports the channel's kind as a string from the native side.
     */
    @Override public native String type();
}
