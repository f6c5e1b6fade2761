/*
 * A GLSurfaceView that draws through MySurfaceViewRenderer only on request. Both constructors
 * install the same context factory and config chooser before setRenderer, as GLSurfaceView
 * requires, then switch to on-demand rendering, so a frame is drawn only when drawGlFrame calls
 * requestRender.
 */
package com.minovex.instavoip.video.android;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.minovex.instavoip.video.RtpVideoChannel;

public class VideoGlSurfaceView  extends GLSurfaceView {
	
	MySurfaceViewRenderer _render = null;

	public VideoGlSurfaceView(Context context) {
		super(context);
		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 0, 0));
		_render = new MySurfaceViewRenderer();
		setRenderer(_render);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	
	public VideoGlSurfaceView(Context context, AttributeSet attrs) { 
		super(context, attrs); 
		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 0, 0));
		_render = new MySurfaceViewRenderer();
		setRenderer(_render);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void setChannel(RtpVideoChannel chan) {
		if(_render != null)
			_render.setChannel(chan);
	}

	public void drawGlFrame() {
		requestRender();
	}
}
