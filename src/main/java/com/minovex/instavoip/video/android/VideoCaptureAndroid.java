/*
 * Holds camera capture state and encoder settings for capture implementations, plus a factory that
 * picks one. Factory.build returns VideoCaptureJavaAndroid only when CameraChannel reports Java
 * capture, Java encoding and Java preview all in use; otherwise it returns this class, whose
 * capture methods do nothing. The setters record bitrate, frame rate and I-frame interval and
 * raise codecChange; this class never reads or clears that flag.
 */
package com.minovex.instavoip.video.android;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.VideoCodecInfo;

@TargetApi(16)
public class VideoCaptureAndroid {
	protected static final String TAG = "IVE-FVP-Android";
	protected Camera _camera;
	protected boolean isCaptureStarted = false;
	protected boolean isCaptureRunning = false;
	protected boolean isSurfaceReady = false;
	protected boolean isPrivacyMode = false;
	protected int id = 0;
	protected CameraChannel cameraContext = null;
	protected SurfaceHolder localPreview = null;
	protected boolean ownsBuffers = false;
	
	protected int mCaptureWidth = -1;
	protected int mCaptureHeight = -1;
	protected int quarterFrameSize = -1;
	protected int mCaptureFPS = -1;
	
	protected int _bitrate = 384 * 1000;
	protected int _framerate = 30;
	protected int _frameinterval = 2; //seconds between I frames
	/**
	 * Set by every encoder-setting setter below and never cleared in this class.
	 */
	protected boolean codecChange = false;

	protected int extraBytes = 0;
	protected MediaCodec mediaCodec = null;
	
	public static class Factory {
		private static VideoCaptureAndroid builder(int id, VideoCodecInfo.Codec codec, CameraChannel cameraContext, Camera _camera, SurfaceHolder localPreview) {
			// All three Java paths must be on; if any is off, the base capture is returned and the
			// codec argument is not used.
			if(CameraChannel.usesJavaCapture() && CameraChannel.usesJavaEncoder() && CameraChannel.usesJavaPreview()) {
				Log.i(TAG, "VideoCaptureAndroid build - using Java video capture");
				return new VideoCaptureJavaAndroid(id, codec, cameraContext, _camera, localPreview);
			}
			else {
				Log.i(TAG, "VideoCaptureAndroid build - NOT using Java video capture");
				return new VideoCaptureAndroid(id, cameraContext, _camera, localPreview);
			}
		}
		
		public static VideoCaptureAndroid build(int id, CameraChannel cameraContext, Camera _camera, SurfaceHolder localPreview) {
			// This overload always asks for H.264.
			Log.d(TAG, "VideoCaptureAndroid build with implicit H.264");
			return builder(id, VideoCodecInfo.Codec.H264, cameraContext, _camera, localPreview);
		}	
		
		public static VideoCaptureAndroid build(int id, VideoCodecInfo.Codec codec, CameraChannel cameraContext, Camera _camera, SurfaceHolder localPreview) {
			Log.d(TAG, "VideoCaptureAndroid build with explicit codec: " + codec);
			return builder(id, codec, cameraContext, _camera, localPreview);
		}
	}//FACTORY
	
	protected VideoCaptureAndroid(int id, CameraChannel cameraContext, Camera _camera, SurfaceHolder localPreview) {
		VideoCaptureAndroidConstructor(id, cameraContext, _camera, localPreview, VideoCodecInfo.Codec.H264);
	}
	
	protected VideoCaptureAndroid(int id, CameraChannel cameraContext, Camera _camera, SurfaceHolder localPreview, VideoCodecInfo.Codec codec) {
		VideoCaptureAndroidConstructor(id, cameraContext, _camera, localPreview, codec);
	}
	
	/**
	 * Takes a non-null instance; StopCapture dispatches to the subclass, so a Java capture is
	 * stopped while its camera and channel references are still set.
	 */
	public static void DeleteVideoCaptureAndroid(VideoCaptureAndroid vca) {
		Log.d(TAG, "DeleteVideoCaptureAndroid");
		//make sure that capture has stopped before nulling context
		vca.StopCapture();
		vca._camera = null;
		vca.cameraContext = null;
	}
	
	private void VideoCaptureAndroidConstructor(int Id, CameraChannel cameraContext, Camera _camera, SurfaceHolder localPreview, VideoCodecInfo.Codec codec) {
		this.id = Id;
		this.cameraContext = cameraContext;
		this._camera = _camera;
		this.localPreview = localPreview;
		
		//a preview holder means the surface is ready
		if ( this.localPreview != null ) {
			this.isSurfaceReady = true;
		}
		// Only API level 15 gets 16 extra bytes; every other level keeps 0.
		if (Build.VERSION.SDK_INT == 15) {
				extraBytes = 16;
		}
	}
	
	/**
	 * The base StartCapture and StopCapture do nothing and report 0; the base encode, rotation and
	 * privacy-frame methods do nothing either.
	 */
	public int StartCapture(int width, int height, int frameRate) throws Exception {
		return 0;
	}
	
	public void encodeAndProvideFrame(byte[] data) {}
	
	public int StopCapture() {
		return 0;
	}	
	
	/**
	 * Marks the surface ready even if none was given at construction, and replaces the preview
	 * holder.
	 */
	public void surfaceChange(SurfaceHolder localPreview, int format, int width, int height) {
		Log.d(TAG, "VideoCaptureAndroid::surfaceChange");
		isSurfaceReady = true;
		this.localPreview = localPreview;
	}
	
	public static void cacheCodecCapabilities(boolean fresh) {
		
	}
	
	public void SetPreviewRotation(int rotation) throws Exception {}
	
	public void encodePrivacyImageFrame(byte[] data) {
	}
	
	public void setBitrate(int bitrate) {
		this._bitrate = bitrate;
		codecChange = true;
	}
	
	public void setFramerate(int framerate) {
		this._framerate = framerate;
		codecChange = true;
	}
	
	public void setIntervalrate(int inverval) {
		// Divides by the current frame rate using integer division and clamps the result to at
		// least 1: 60 at 30 fps gives 2, while 20 at 30 fps gives 0, raised to 1. A later
		// setFramerate does not recompute it.
		this._frameinterval = inverval / this._framerate;
		if ( this._frameinterval < 1 ) {
			this._frameinterval = 1;
		}
		codecChange = true;
	}	
	
	public void setPrivacyMode(boolean currentPrivacyMode) {
		isPrivacyMode = currentPrivacyMode;
	}
}
