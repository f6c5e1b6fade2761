package com.minovex.instavoip.ve;

import com.minovex.instavoip.VoiceEngine;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Binding to the native IAnalogSystemChannelGroup: the engine side of a channel group whose
 * device audio is moved by Java (the JNI driver, AndroidSystemChannelGroup). Microphone data goes
 * in through processMicData and speaker data comes out of fillSpeakerData.
 */
@Platform(include = "ive_api_ve_system_channel_group.h")
@Namespace("minovex::instavoip::ve")
@Name("IAnalogSystemChannelGroup")
public class AnalogSystemChannelGroup
    extends Pointer
{

    protected AnalogSystemChannelGroup()
    {
    }

    public static class Factory
            extends Pointer
    {
        /**
         * sampleFormat selects the output channel layout, 0 (mono) to 6.
         */
        public static AnalogSystemChannelGroup build(VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller, int sampleFormat)
        {
            return build(samplingRate.toCpp(), echoCanceller.toCpp(), sampleFormat);
        }
        private static native AnalogSystemChannelGroup build(@ByRef VoiceEngine._SamplingRate samplingRate, @ByRef AudioChannel._EchoCanceller echoCanceller, int sampleFormat);

        public static native void destroy(AnalogSystemChannelGroup group);
    }

    public native void start() throws Exception;
    public native void stop();
    public native boolean isStarted();

    /**
     * Number of 10 ms blocks queued before the engine ticks, and the wait between ticks.
     */
    public native void setTickThreshold(int threshold);
    public native void setTickWait(int wait);

    /**
     * data must be a direct buffer of 16-bit PCM; size is in bytes.
     */
    public native void processMicData(ByteBuffer data, int size);
    /**
     * Fills at most size bytes of data with 16-bit PCM for numChannels interleaved output channels
     * and returns how many bytes were written. With wait set it blocks until a block is due.
     */
    public native int fillSpeakerData(byte[] data, int size, @Cast("bool") boolean wait, int numChannels);

    public native @ByRef AnalogChannel getMainChannel() throws Exception;
    public native @ByRef AnalogChannel getOtherChannel(int id) throws Exception;

    public native void setMainChannelDestination(int dest);
    public native void setOtherChannelDestination(int id, int dest);
}
