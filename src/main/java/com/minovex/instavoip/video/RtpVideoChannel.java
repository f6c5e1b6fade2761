/*
 * Wraps a native RTP video channel through JavaCPP. It covers peer connection by address and
 * ports, SRTP keys and options, stream direction, render settings, recording, codec selection, and
 * callbacks for decoded data, OpenGL frame notices and peer resolution changes. setRenderMode and
 * setRenderDimensions forward to an optional Java platform object before calling native code, so a
 * failing platform call leaves the native setting untouched. Codec getters turn native codec
 * references into the VideoCodecInfo.Codec enum, and channels are built and destroyed through the
 * nested Factory.
 */
package com.minovex.instavoip.video;

import android.annotation.SuppressLint;
import android.util.Log;

import com.minovex.instavoip.VideoEngine;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.AudioConversation;
import com.minovex.instavoip.ve.RtpAudioChannel;
import com.minovex.instavoip.ve.SrtpNamedKey;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IRtpVideoChannel")
@Namespace("minovex::instavoip::video")
@Platform(include = "ive_api_video_channel_rtp.h")
public class RtpVideoChannel extends VideoChannel
{
    /**
     * Java-side companion set by the app. Render calls skip it while it is null.
     */
    private RtpVideoChannelPlatform platformObject = null;

    protected RtpVideoChannel() {
    }

    public void setPlatformObject(RtpVideoChannelPlatform platformObject) {
        this.platformObject = platformObject;
    }

    public RtpVideoChannelPlatform getPlatformObject() {
        return platformObject;
    }

    /**
     * Works only through the platform object, with no native call. Any exception, including the
     * NullPointerException raised when no platform object is set, is logged under the tag
     * "RtpVideoChannel" and is not rethrown.
     */
    @SuppressLint("NewApi")
    @Override
    public void releaseDecoder()
    {
        try {
            platformObject.releaseDecoder();
        } catch (Exception e) {
            Log.e("RtpVideoChannel","Exception on releaseDecoder: " + e.toString());
        }
    }

    /**
     * The platform object gets the mode first. If it throws, the exception propagates and the
     * native render mode is not set.
     */
    public void setRenderMode(VideoEngine.RenderMode mode) throws Exception
    {
        // handle app forwarded renderer if needed.
        if (platformObject != null) {
            platformObject.setRenderMode(mode);
        }
        setRenderMode(mode.toCpp());
    }

    /**
     * An exception from the platform object propagates and skips the native call. Width and height
     * then cross as unsigned int, so a negative value arrives as a large unsigned one.
     */
    public void setRenderDimensions(int x, int y, int w, int h) throws Exception {
        try {
            if (platformObject != null) {
                platformObject.setRenderDimensions(x, y, w, h);
            }
        } catch (Exception e) {
            throw e;
        }
        _setRenderDimensions(x, y, w, h);
    }

    /**
     * Converts the Java rotation with toCpp and calls the private native overload.
     */
    public void setRenderRotation(VideoEngine.RenderRotation rotation) {
        setRenderRotation(rotation.toCpp());
    }

    @ByRef
    @Const
    @Override
    public VideoCodecInfo.Codec txCodec() {
        // Native codec values that match no enum constant come back as Codec.INVALID.
        return VideoCodecInfo.Codec.valueOf(_txCodec());
    }

    @ByRef
    @Const
    @Override
    public VideoCodecInfo.Codec rxCodec() {
        // Uses the same mapping as txCodec: unmatched native values become INVALID.
        return VideoCodecInfo.Codec.valueOf(_rxCodec());
    }


    //--- Concrete Native Methods ---------------------------------------------

    public native void connect(String ipAddress, int port, int rtcpPort);

    public native void connect(String ipAddress, int port);

    public native String getPeerAddress();

    public native int getPeerRtpPort();

    public native int getPeerRtcpPort();

    public native void setAudioSyncChannel(RtpAudioChannel audioChannel);

    public native void sendIFrame();

    public native void getPeerSnapshot(String fileName);

    @ByRef
    @Const
    public native VideoEngine._Resolution getPeerResolution();

    /**
     * Counts cross as unsigned int, as in CameraChannel.informResolutionChange.
     */
    public native void informPeerResolutionChange(@Cast("unsigned int") int lastExpected, @Cast("unsigned int") int lastReceived);


    //--- Native Methods Pulled Up from IVideoChannel -------------------------

    @Override
    @Name("type")
    public native String type();

    /**
     * Maps to the native operator==. Object.equals(Object) is not overridden.
     */
    @Override
    @Name("operator==")
    public native boolean equals(VideoChannel other);  // TODO: cross-language type-safety?

    @Override
    public native boolean isRunning();

    @Override
    public native void setSurface(ISurface surface);

    @Override
    public native void muteRx(boolean onOff);

    /**
     * Goes straight to native code; unlike CameraChannel.muteTx, this class does not consult the
     * platform object here.
     */
    @Override
    public native void muteTx(boolean onOff);

    @Override
    public native void startRecording(String fileName, @ByRef AudioConversation audioConversation);

    @Override
    public native void startRecording(String fileName);

    @Override
    public native void stopRecording();

    @Override
    public native void setRxCodec(@ByRef VideoCodecInfo info);

    @Override
    public native void setTxCodec(@ByRef VideoCodecInfo info);

    /**
     * Private native sources behind the public txCodec and rxCodec, which wrap the result in the
     * Java enum.
     */
    @ByRef
    @Const
    @Name("txCodec")
    private native VideoCodecInfo._Codec _txCodec();

    @ByRef
    @Const
    @Name("rxCodec")
    private native VideoCodecInfo._Codec _rxCodec();

    /**
     * Reached only after the platform object has accepted the new dimensions in
     * setRenderDimensions.
     */
    @Name("setRenderDimensions")
    private native void _setRenderDimensions(int x, int y, @Cast("unsigned int") int width, @Cast("unsigned int") int height);


    //--- Native Methods Pulled Up from IRtpChannel -------------------------

    public native void setInitialParameters(@Cast("unsigned int") int ssrc, @Cast("unsigned short") short payloadType);

    public native void enableSrtp(boolean enabled);

    public native void setSrtpLocalKey(SrtpNamedKey key);

    public native void setSrtpPeerKey(SrtpNamedKey key);

    public native void configureSrtpEncryptionOptions(boolean enable, boolean treatAuthAsEncryption, boolean forceTagSizes);

    public native void disableSrtpReplayProtection();

    public native void enableRTCPLipSync(boolean onOff);


    //------------------------------------------------------------------------
    //---- RTP VIDEO CHANNEL INNER CLASSES -----------------------------------
    //------------------------------------------------------------------------

    //--- SDP ----------------------------------------

    public native void setStreamModeBoth();

    public native void setStreamModeReceiveOnly();

    public native void setStreamModeTransmitOnly();

    public native void setPriority(int value);

    /**
     * The constructor allocates the native function pointer before the object is handed to
     * setOnAndroidDecoderRecvListener. call receives a data pointer and its byte count.
     */
    public static class OnDecoderRecvCallback extends FunctionPointer {
        protected OnDecoderRecvCallback() {
            allocate();
        }

        private final native void allocate();

        protected native void call(BytePointer jpgData, int size);
    }

    public native void setOnAndroidDecoderRecvListener(OnDecoderRecvCallback listener);

    /**
     * A callback with no arguments, registered through setGlFrameNotificationCallback; drawGlFrame
     * is the separate native call.
     */
    public static class renderOpenGlCallback extends FunctionPointer {
        protected renderOpenGlCallback() {
            allocate();
        }

        private final native void allocate();

        protected native void call();
    }

    public native void setGlFrameNotificationCallback(renderOpenGlCallback renderGlCallback);

    public native void drawGlFrame();

    /**
     * Carries the peer's new width and height, and is registered through
     * setRtpPeerResolutionChangeCallback.
     */
    public static class peerResolutionChangeCallback extends FunctionPointer {
        protected peerResolutionChangeCallback() {
            allocate();
        }

        private final native void allocate();

        protected native void call(int width, int height);
    }

    public native void setRtpPeerResolutionChangeCallback(peerResolutionChangeCallback callback);

    public native void setAudioSyncBufferHint(int buffer_ms);

    //--- Native Methods ---

    public static native boolean usesJavaEncoder();

    public static native boolean usesJavaDecoder();

    public static native boolean usesJavaCapture();

    public static native boolean usesJavaPreview();

    public static native boolean usesOpenGLRenderer();

    private native void setRenderRotation(@ByRef @Const VideoEngine._RenderRotation rotation);

    private native void setRenderMode(@ByRef @Const VideoEngine._RenderMode mode);
    //------------------------------------------------------------------------
    //---- RTP VIDEO CHANNEL STATIC FACTORIES --------------------------------
    //------------------------------------------------------------------------

    public static class Factory extends Pointer {

        /**
         * Converts the AudioChannel.Mode enum with toCpp, then calls the native build with the
         * same address, ports and surface.
         */
        public static RtpVideoChannel build(AudioChannel.Mode mode, String address, int port, int rtcpPort, ISurface display) {
            return build(mode.toCpp(), address, port, rtcpPort, display);
        }

        public static native RtpVideoChannel build(@ByRef @Const AudioChannel._Mode mode, String address, int port, int rtcpPort, ISurface display);

        /**
         * Native destroy only; unlike CameraChannel.Factory.destroy, nothing is done with the
         * platform object here.
         */
        public static native void destroy(RtpVideoChannel channel);
    }


}
