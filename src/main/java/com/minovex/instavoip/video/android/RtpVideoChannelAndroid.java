/*
 * The Android platform object for a native RTP video channel. Factory.build creates the native
 * channel, sets its receive codec, attaches a platform object through claim and then binds the
 * render surface through that object. With OpenGL rendering, the surface is a VideoGlSurfaceView
 * tied to the channel, and a callback object makes native frame notifications redraw it. Otherwise
 * the ISurface goes straight to the channel.
 */
package com.minovex.instavoip.video.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.minovex.instavoip.VideoEngine;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.video.ISurface;
import com.minovex.instavoip.video.RtpVideoChannel;
import com.minovex.instavoip.video.RtpVideoChannelPlatform;
import com.minovex.instavoip.video.VideoCodecInfo;

import org.bytedeco.javacpp.Pointer;

public class RtpVideoChannelAndroid extends RtpVideoChannel implements RtpVideoChannelPlatform {
    protected RtpVideoChannel baseChan = null;

    protected RtpVideoChannelAndroid(RtpVideoChannel base) {
        baseChan = base;
    }

    @SuppressLint("NewApi")
    @Override
    public void setRenderMode(VideoEngine.RenderMode rMode) throws Exception
    {
        if( !usesJavaDecoder() )
            throw new Exception("Unsupported operation");
    }

    private VideoGlSurfaceView glSurfaceView = null;

    @SuppressLint("NewApi")
    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    @SuppressLint("NewApi")
    @Override
    public void releaseDecoder()
    {
        Log.i("RtpVideoChannelAndroid", "releaseDecoder called");
    }

    /**
     * surf must be a VideoGlSurfaceView or null, as it is cast without a check. With null,
     * glSurfaceView is cleared and the registered callback then draws nothing.
     */
    public void setOpenGlSurface(ISurface cb, Object surf) {
        baseChan.setSurface(cb);
        if (surf != null)
            ((VideoGlSurfaceView) surf).setChannel(baseChan);
        glSurfaceView = ((VideoGlSurfaceView) surf);
        baseChan.setGlFrameNotificationCallback(new renderOpenGlCallbackAndroid());
    }

    /**
     * Chooses the path by the static usesOpenGLRenderer flag; the plain path ignores surf.
     */
    public void setSurface(ISurface cb, Object surf) {
        if (usesOpenGLRenderer())
            setOpenGlSurface(cb, surf);
        else
            baseChan.setSurface(cb);
    }

    @Override
    public void setSurface(ISurface cb) {
        // Passes no view, so on the OpenGL path any earlier view is unhooked from frame
        // notifications.
        setSurface(cb, null);
    }

    /**
     * Called by the native channel; it reads glSurfaceView at call time, so it follows later
     * setSurface calls.
     */
    public class renderOpenGlCallbackAndroid extends renderOpenGlCallback
    {
        @Override
        protected void call()
        {
            if( glSurfaceView != null )
                glSurfaceView.drawGlFrame();
        }
    }

    /**
     * Returns a view already added to fl, suited to the surf argument of Factory.build: a
     * VideoGlSurfaceView when OpenGL rendering is used, else a plain push-buffer SurfaceView.
     */
    public static SurfaceView createSurfaceViewFromFrameLayout(FrameLayout fl, Context context) {
        Build.DEVICE.equals("tcc8800");
        SurfaceView surface = null;
        if(usesOpenGLRenderer()){
            surface = new VideoGlSurfaceView(context);
            fl.addView(surface);
            surface.getHolder();
        }
        else
        {
            surface = new SurfaceView(context);
            fl.addView(surface);

            surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        return surface;
    }

    public static class Factory extends Pointer {
        private static RtpVideoChannel builder(AudioChannel.Mode mode, VideoCodecInfo.Codec codec, String remoteAddr, int localPort, int remotePort, ISurface cb, Object surf) {
            if( VideoEngine.isAndroid() == false )
                throw new UnsupportedOperationException();

            RtpVideoChannel result = RtpVideoChannel.Factory.build(mode.toCpp(), remoteAddr, localPort, remotePort, cb);
            result.setRxCodec(VideoCodecInfo.create(codec));
            // claim must run before the cast below reads the platform object. The surface binding
            // goes through that object, which may be the RtpVideoChannelAndroidJB subclass.
            claim(result);
            ((RtpVideoChannelAndroid)result.getPlatformObject()).setSurface(cb, surf);
            return result;
        }

        public static RtpVideoChannel build(AudioChannel.Mode mode, String remoteAddr, int localPort, int remotePort, ISurface cb, Object surf) {
            return builder(mode, VideoCodecInfo.Codec.H264, remoteAddr, localPort, remotePort, cb, surf);
        }

        public static RtpVideoChannel build(AudioChannel.Mode mode, VideoCodecInfo.Codec codec, String remoteAddr, int localPort, int remotePort, ISurface cb, Object surf) {
            return builder(mode, codec, remoteAddr, localPort, remotePort, cb, surf);
        }

        public static void claim(RtpVideoChannel chan) {
            if (VideoEngine.isAndroid() == false)
                throw new UnsupportedOperationException();

            // A channel that already has a platform object keeps it, so a second claim creates no
            // second wrapper.
            if (chan.getPlatformObject() != null)
                return;

            RtpVideoChannelAndroid temp = null;
            if (RtpVideoChannel.usesJavaCapture() && RtpVideoChannel.usesJavaPreview() && RtpVideoChannel.usesJavaDecoder() && RtpVideoChannel.usesJavaEncoder() && RtpVideoChannel.usesJavaPreview()) {
                Log.i("RtpVideoChannel", "claim using RtpVideoChannelJB");
                temp = new RtpVideoChannelAndroidJB(chan);
            } else
                temp = new RtpVideoChannelAndroid(chan);
            chan.setPlatformObject(temp);
        }
    }
}
