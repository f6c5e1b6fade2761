/*
 * A GLSurfaceView renderer that asks the bound RTP video channel to draw each frame. It draws
 * nothing until setChannel is called, and surface creation and size changes need no work here.
 */
package com.minovex.instavoip.video.android;

import android.opengl.GLSurfaceView;

import com.minovex.instavoip.video.RtpVideoChannel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MySurfaceViewRenderer implements GLSurfaceView.Renderer{
    private RtpVideoChannel _rtpChan = null;

    public void setChannel(RtpVideoChannel chan)
    {
        _rtpChan = chan;
    }

    public void onDrawFrame(GL10 unused) {
        if( _rtpChan != null )
            _rtpChan.drawGlFrame();
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
    }

    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    }
 }
