package com.minovex.instavoip.video.android;

import com.minovex.instavoip.video.CameraChannel;

import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Feeds frames captured by the Java camera into the native camera channel.
 */
@Namespace("minovex::instavoip::video")
@Platform(include = "ive_api_video_channel_camera.h")
public class VideoFeedAndroid {
    /**
     * len bytes of data, one frame in the camera's preview format, go to channel.
     */
    public static native void ProvideCameraFrame(byte[] data, int len, CameraChannel channel);
}
