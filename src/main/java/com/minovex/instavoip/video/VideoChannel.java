/*
 * Base Java type for native IVideoChannel pointers. Only type() is native here; every other method
 * throws UnsupportedOperationException, so a call works only where CameraChannel or
 * RtpVideoChannel override it. Factory.destroy accepts any channel through this base type.
 */
package com.minovex.instavoip.video;

import com.minovex.instavoip.ve.AudioConversation;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IVideoChannel")
@Namespace("minovex::instavoip::video")
@Platform(include = "ive_api_video_channel.h")
public class VideoChannel extends Pointer
{

    protected VideoChannel() {
    }

    //--- All Native Methods --------------------------------------------------

    public native String type();

    /**
     * An overload taking a VideoChannel; it does not override Object.equals(Object), so hash-based
     * collections ignore it.
     */
    public boolean equals(VideoChannel other) {
        throw new UnsupportedOperationException();
    }

    public boolean isRunning() {
        throw new UnsupportedOperationException();
    }


    public void setSurface(ISurface surface) {
        throw new UnsupportedOperationException();
    }

    /**
     * CameraChannel does not override this, so calling releaseDecoder on a camera channel throws.
     */
    public void releaseDecoder() { throw new UnsupportedOperationException(); }

    public void muteTx(boolean onOff) {
        throw new UnsupportedOperationException();
    }

    public void muteRx(boolean onOff) {
        throw new UnsupportedOperationException();
    }

    /**
     * Codec and recording methods are overridden only by RtpVideoChannel; on a CameraChannel they
     * throw.
     */
    public void setTxCodec(@ByRef VideoCodecInfo info) {
        throw new UnsupportedOperationException();
    }

    public void setRxCodec(@ByRef VideoCodecInfo info) {
        throw new UnsupportedOperationException();
    }

    @ByRef
    @Const
    public VideoCodecInfo.Codec txCodec() {
        throw new UnsupportedOperationException();
    }

    @ByRef
    @Const
    public VideoCodecInfo.Codec rxCodec() {
        throw new UnsupportedOperationException();
    }

    public void startRecording(String fileName, @ByRef AudioConversation audioConversation) {
        throw new UnsupportedOperationException();
    }

    public void startRecording(String fileName) {
        throw new UnsupportedOperationException();
    }

    public void stopRecording() {
        throw new UnsupportedOperationException();
    }

    //------------------------------------------------------------------------
    //---- VIDEO CHANNEL STATIC FACTORIES ------------------------------------
    //------------------------------------------------------------------------

    public static class Factory extends Pointer {
        public static native void destroy(VideoChannel channel);
    }

}
