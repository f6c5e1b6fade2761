package com.minovex.instavoip.video;

import com.minovex.instavoip.VideoEngine;

/**
 * Java-side companion of an RtpVideoChannel (decoder and renderer), told before the native
 * channel.
 */
public interface RtpVideoChannelPlatform
{
    void releaseDecoder();
    void setRenderMode(VideoEngine.RenderMode mode) throws Exception;
    void setRenderDimensions(int x, int y, int w, int h) throws Exception;
}
