package com.minovex.instavoip.video;

/**
 * Java-side companion of a CameraChannel (the platform camera), told before the native channel.
 */
public interface CameraChannelPlatform
{
    void muteTx(boolean onOff);
    void close();
}
