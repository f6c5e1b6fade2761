/*
 * Each channel is tried as a camera channel, then as an RTP channel, through native dynamic_cast.
 * When neither matches, the given wrapper is returned unchanged.
 */
package com.minovex.instavoip.jni;

import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.RtpVideoChannel;
import com.minovex.instavoip.video.VideoChannel;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Video counterpart of ChannelJniHelper: a wrapper of the concrete channel class at the same
 * address.
 */
@Platform(include = {"ive_api_video_channel_camera.h", "ive_api_video_channel_rtp.h"})
public class VideoChannelJniHelper {

    public static VideoChannel fixChannelType(VideoChannel channel) {
        // Null or a null native address is returned as is, without any native cast.
        if (channel == null || channel.isNull()) {
            return channel;
        }
        // A null result means the cast failed, so the next type is tried.
        VideoChannel typed = asCamera(channel);
        if (typed == null) typed = asRtp(channel);
        // Falls back to the base wrapper when neither concrete type matched.
        return typed != null ? typed : channel;
    }

    @Name("dynamic_cast<minovex::instavoip::video::ICameraChannel*>")
    private static native CameraChannel asCamera(VideoChannel channel);
    @Name("dynamic_cast<minovex::instavoip::video::IRtpVideoChannel*>")
    private static native RtpVideoChannel asRtp(VideoChannel channel);
}
