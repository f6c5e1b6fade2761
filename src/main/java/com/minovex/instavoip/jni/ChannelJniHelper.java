package com.minovex.instavoip.jni;

import com.minovex.instavoip.ve.AnalogChannel;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.DigitalChannel;
import com.minovex.instavoip.ve.MulticastRtpAudioChannel;
import com.minovex.instavoip.ve.RtpAudioChannel;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Native code hands channels back as the base IAudioChannel. fixChannelType returns a wrapper of
 * the channel's concrete Java class at the same address, so its natives reach the right C++ type
 * and it compares equal to the wrapper that registered a listener.
 */
@Platform(include = {"ive_api_ve_channel_analog.h", "ive_api_ve_channel_digital.h",
        "ive_api_ve_channel_rtp_audio.h", "ive_api_ve_channel_multicast_rtp_audio.h"})
public class ChannelJniHelper {

    public static AudioChannel fixChannelType(AudioChannel channel) {
        if (channel == null || channel.isNull()) {
            return channel;
        }
        // Multicast first: it is the more derived of the two RTP types.
        AudioChannel typed = asMulticastRtp(channel);
        if (typed == null) typed = asRtp(channel);
        if (typed == null) typed = asDigital(channel);
        if (typed == null) typed = asAnalog(channel);
        return typed != null ? typed : channel;
    }

    @Name("dynamic_cast<minovex::instavoip::ve::IAnalogChannel*>")
    private static native AnalogChannel asAnalog(AudioChannel channel);
    @Name("dynamic_cast<minovex::instavoip::ve::IDigitalChannel*>")
    private static native DigitalChannel asDigital(AudioChannel channel);
    @Name("dynamic_cast<minovex::instavoip::ve::IRtpAudioChannel*>")
    private static native RtpAudioChannel asRtp(AudioChannel channel);
    @Name("dynamic_cast<minovex::instavoip::ve::IMulticastRtpAudioChannel*>")
    private static native MulticastRtpAudioChannel asMulticastRtp(AudioChannel channel);
}
