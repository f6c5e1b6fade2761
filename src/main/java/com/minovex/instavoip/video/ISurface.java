package com.minovex.instavoip.video;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Base of the native surfaces video is drawn on (minovex::instavoip::video::ISurface). The
 * platform subclass keeps the Java surface object and returns it from getSurface().
 */
@Namespace("minovex::instavoip::video")
@Name("ISurface")
@Platform(include = "ive_api_video_channel.h")
public class ISurface extends Pointer {
    protected ISurface() {
    }

    public Object getSurface() {
        return null;
    }
}
