/*
 * Gives a native camera channel its Android side. Factory.build adds a CameraPreview to the given
 * FrameLayout, builds the native CameraChannel at 20 fps, wraps it in this class and stores the
 * wrapper with setPlatformObject, so CameraPreview.start can later read the send codec back
 * through getPlatformObject. The constructor registers two callback objects on the native channel,
 * which route configure requests (bitrate, frame rate, interval) and privacy images to the
 * preview. close undoes this in order: preview closed, listeners detached, callbacks freed, camera
 * released. setExternalCameraInfo separately reports the preview sizes of each camera that lists
 * any.
 */
package com.minovex.instavoip.video.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.minovex.instavoip.VideoEngine;
import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.CameraChannelPlatform;
import com.minovex.instavoip.video.VideoCodecInfo;

import java.util.List;

import org.bytedeco.javacpp.BytePointer;

@TargetApi(9)
public class CameraChannelAndroid extends CameraChannel implements CameraChannelPlatform {
    public static int OPTION_LOOPBACK			        = 0x01;
    public static int OPTION_DYNAMIC_RESIZE	            = 0x02;
    public static int OPTION_HDMI		                = 0x04;

    protected Camera mCamera;
    protected CameraChannel baseChan                    = null;
    protected CameraPreview mCameraPreview		        = null;
    protected SurfaceHolder	mHolder 			        = null;

    /**
     * Static, so it is shared by every instance: the latest constructor or Factory.build call
     * decides what txCodec returns for all channels.
     */
    private static VideoCodecInfo.Codec mTxVideoCodec;
    /**
     * Read by muteTx; while false, muting only changes the capture's privacy mode and leaves the
     * preview running.
     */
    protected boolean mStartStopCameraPreview           = false;
    OnCameraConfigureCallbackAndroid mConfigCallback;
    OnPrivacyImageCallbackAndroid mPrivacyImageCallback;

    protected CameraChannelAndroid(Camera cam, CameraChannel base, CameraPreview preview) {
        cameraChannelAndroidConstructor(cam, base, preview, VideoCodecInfo.Codec.H264);
    }

    protected CameraChannelAndroid(Camera cam, CameraChannel base, CameraPreview preview, VideoCodecInfo.Codec codec) {
        cameraChannelAndroidConstructor(cam, base, preview, codec);
    }

    /**
     * Shared body of both constructors. The preview must be non-null because its holder is read at
     * once. The preview is pointed at the native base channel so it can read the resolution and
     * build its capture from it.
     */
    private void cameraChannelAndroidConstructor(Camera cam, CameraChannel base, CameraPreview preview, VideoCodecInfo.Codec codec) {
        mCameraPreview = preview;
        mTxVideoCodec = codec;
        mHolder = mCameraPreview.getHolder();
        baseChan = base;
        mCameraPreview.setCameraChannel(baseChan);

        // Wrap native callback
        mConfigCallback = new OnCameraConfigureCallbackAndroid();
        baseChan.setOnAndroidCameraConfigureListener(mConfigCallback);

        mPrivacyImageCallback = new OnPrivacyImageCallbackAndroid();
        baseChan.setOnAndroidPrivacyImageListener(mPrivacyImageCallback);

        mCamera = cam;
    }

    @Override
    protected void finalize()
            throws Throwable
    {
        // close dereferences mCameraPreview without a check and then nulls it, so this check keeps
        // finalization from repeating a close that already ran.
        if(mCameraPreview != null)
        {
            close();
            mCameraPreview = null;
        }
    }

    @Override
    public void close()
    {
        Log.d("CameraChannelAndroid", "CameraChannel close() called");
        // Deletes the preview's native capture, if one was built, before the listeners and the
        // camera go away.
        mCameraPreview.close();
        mCameraPreview = null;

        // The native side is detached from both wrappers before their native
        // memory is deallocated.
        baseChan.setOnAndroidCameraConfigureListener(null);
        baseChan.setOnAndroidPrivacyImageListener(null);
        Log.d("CameraChannelAndroid", "CameraChannel listener set to NULL");
        if (mConfigCallback != null) {
            mConfigCallback.deallocate();
            mConfigCallback = null;
        }
        if (mPrivacyImageCallback != null) {
            mPrivacyImageCallback.deallocate();
            mPrivacyImageCallback = null;
        }
        // mCamera is null for channels built from an existing CameraPreview, so no release happens
        // for them.
        if (mCamera != null) {
            mCamera.release();
            Log.d("CameraChannelAndroid", "CameraChannelAndroid.close <Camera> released");
            mCamera = null;
        }

        mHolder = null;
    }

    @Override
	public VideoCodecInfo.Codec txCodec() { return mTxVideoCodec; }

    @Override
    public void muteTx(boolean muted)
    {
        // Uses the flag set by configureMuteTx, so that call must come first for muting to also
        // stop and restart the camera preview.
        mCameraPreview.setPrivacyMode(muted, mStartStopCameraPreview);
    }
    public void configureMuteTx(boolean startStopCameraPreview){
        mStartStopCameraPreview = startStopCameraPreview;
    }

    /*
     * Return the holder of the camera preview surface.
     */
    public SurfaceHolder getHolder(){
        return mHolder;
    }
    /**
     * Same holder as getHolder; both return null after close.
     */
    public SurfaceHolder getPreviewSurfaceHolder(){
        return mHolder;
    }
    public CameraPreview getPreview(){
        return mCameraPreview;
    }

    /**
     * Throws off Android. Each camera is opened only long enough to read its parameters and is
     * released before the sizes are formatted. The line is the count followed by one ".WxH|" entry
     * per size, so sizes 640x480 and 320x240 give "2.640x480|.320x240|", stored with
     * addRuntimeInformation under the camera index. Cameras listing no sizes add nothing.
     */
    public static void setExternalCameraInfo(){
        Log.d("CameraChannelAndroid","CameraChannelAndroid <Camera> setExternalCameraInfo");
        if( VideoEngine.isAndroid() == false )
            throw new UnsupportedOperationException();

        // report platform device supported video resolutions
        int number_of_cameras = Camera.getNumberOfCameras();
        int numberOfResolutions = 0;

        for(int i = 0; i < number_of_cameras; i++)
        {
            Log.d("CameraChannel", "Calling Camera.open " + i);
            Camera camera = Camera.open(i);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            camera.release();
            numberOfResolutions = sizes.size();
            if(numberOfResolutions != 0)
            {
                String dataLine = "";
                dataLine += Integer.toString(numberOfResolutions);
                for(int j = 0; j < numberOfResolutions; j++)
                {
                    Camera.Size size = sizes.get(j);
                    dataLine += "." + size.width + "x" + size.height + "|";
                }

                addRuntimeInformation(i, dataLine);
            }
        }
    }

    /**
     * Receives configure requests from the native channel once the constructor registers it. Codes
     * other than 1, 2 and 3 are ignored, and requests arriving after close only log a warning
     * because the preview is then null.
     */
    public class OnCameraConfigureCallbackAndroid extends OnCameraConfigure
    {
        @SuppressLint("NewApi")
        @Override
        protected void call(int bitWhat, int propertyValue)
        {
            Log.d("OnCameraConfigureCallback", "OnCameraConfigCallback called");
            if( mCameraPreview != null )
            {
                Log.d("OnCameraConfigureCallback", "OnCameraConfigCallback mCameraPreview not null");
                // 1 = bitrate, 2 = frame rate, 3 = interval rate
                if( 1 == bitWhat )
                    mCameraPreview.setBitrate(propertyValue);
                else if( 2 == bitWhat ) {
                    Log.i("OnCameraConfigureCallbackAndroid", "Setting frame rate to " + propertyValue);
                    mCameraPreview.setFramerate(propertyValue);
                }
                else if( 3 == bitWhat )
                    mCameraPreview.setIntervalrate(propertyValue);
            }
            else
                Log.w("OnCameraConfigureCallback", "OnCameraConfigCallback mCameraPreview IS null");
        }
    }

    /**
     * Copies imageLength bytes out of the native buffer into a Java array, because sendImageFrame
     * takes a byte array; the preview encodes them only if it has a capture.
     */
    public class OnPrivacyImageCallbackAndroid extends OnPrivacyImage
    {
        @SuppressLint("NewApi")
        @Override
        protected void call(BytePointer imageBytes, int imageLength)
        {
            byte [] bytesImage = new byte[imageLength];

            imageBytes.get(bytesImage, 0, imageLength);
            mCameraPreview.sendImageFrame(bytesImage);
        }
    }

    /**
     * Every build overload throws UnsupportedOperationException off Android. The shorter overloads
     * default the resolution to INVALID and the codec to H264 before delegating.
     */
    public static class Factory {
        public static CameraChannel build( Camera cam, FrameLayout cameraFrame, Context ctx, int mtu) {
            if( VideoEngine.isAndroid() == false )
                throw new UnsupportedOperationException();

            return build(cam, cameraFrame, ctx, mtu, VideoEngine.Resolution.INVALID, VideoCodecInfo.Codec.H264);
        }
        public static CameraChannel build( Camera cam,FrameLayout cameraFrame, Context ctx, int mtu, VideoCodecInfo.Codec codec) {
            if( VideoEngine.isAndroid() == false )
                throw new UnsupportedOperationException();

            return build(cam, cameraFrame, ctx, mtu, VideoEngine.Resolution.INVALID, codec);
        }
        public static CameraChannel build( Camera cam,FrameLayout cameraFrame, Context ctx, int mtu, VideoEngine.Resolution res) {
            if( VideoEngine.isAndroid() == false )
                throw new UnsupportedOperationException();

            return build(cam, cameraFrame, ctx, mtu, res, VideoCodecInfo.Codec.H264);
        }
        public static CameraChannel build( Camera cam,FrameLayout cameraFrame,Context ctx, int mtu, VideoEngine.Resolution res, VideoCodecInfo.Codec codec) {
            if( VideoEngine.isAndroid() == false )
                throw new UnsupportedOperationException();

            mTxVideoCodec = codec;
            CameraPreview camPreview = new CameraPreview(ctx, cam);
            cameraFrame.addView(camPreview);
            camPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // This fixed 20 fps is separate from the preview's own frame rate, which CameraPreview
            // picks from the camera's supported ranges.
            CameraChannel camChannel = CameraChannel.Factory.build(null, mtu, 20/*fps*/, res);
            CameraChannelAndroid temp = new CameraChannelAndroid(cam, camChannel, camPreview, codec);
            // Linking the wrapper lets CameraPreview.start cast getPlatformObject back to this
            // class to read txCodec; the native channel, not the wrapper, is returned.
            camChannel.setPlatformObject(temp);
            return camChannel;
        }

        /**
         * Variant for a preview the caller built. No Camera is held, and the three-argument
         * constructor fixes the send codec to H264, which also overwrites the shared static codec.
         */
        public static CameraChannel build( CameraPreview preview, FrameLayout cameraFrame, Context ctx, int mtu, VideoEngine.Resolution res) {
            if (VideoEngine.isAndroid() == false)
                throw new UnsupportedOperationException();

            cameraFrame.addView(preview);
            preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            Log.i("CameraChannel", "Building native channel for package " + ctx.getPackageName());
            CameraChannel camChannel = CameraChannel.Factory.build(null, mtu, 20/*fps*/, res);
            CameraChannelAndroid temp = new CameraChannelAndroid(null, camChannel, preview);
            camChannel.setPlatformObject(temp);
            return camChannel;
        }
    }
}
