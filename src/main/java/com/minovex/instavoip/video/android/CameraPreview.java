/*
 * A SurfaceView that owns the camera capture for a camera channel. Construction picks the frame
 * rate: among the camera's supported preview fps ranges it takes the one whose clamped rate is
 * closest, in percent, to the target. setCameraChannel must be called before start, which lazily
 * builds a VideoCaptureAndroid from the channel's resolution and codec and starts it. stop and
 * close delete that capture, so the next start builds a new one. Bitrate, frame rate, interval,
 * privacy and image requests go to the capture and are dropped while none exists.
 */
package com.minovex.instavoip.video.android;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.VideoCodecInfo;

import java.util.List;

public class CameraPreview extends SurfaceView
{
	private static final String TAG = "IVE-FVP-Android";

	private SurfaceHolder mHolder;
	private Camera mCamera;
	private VideoCaptureAndroid 	mCapture               = null;
    private CameraChannel           cameraChannelParent      = null;

	private boolean isStarted = false;
	private int mFrameRate          = 20;

	/**
	 * One supported fps range in whole frames per second. getSetFR stores the desired and chosen
	 * rates that getSetFRDifference then reads, so the two must be called in that order.
	 */
	public class FrameRate
	{
	    private int min                     = 0;
	    private int max                     = 0;

	    private int setFR                   = 0;
	    private int desiredFR               = 0;
	    private double setDiff              = 0;

	    public FrameRate( int MinF ,int MaxF )
	    {
            Log.i(TAG, "FrameRate constructor called with min = " + MinF + ", max = " + MaxF);
            min = MinF;
	        max = MaxF;
	    }

	    /**
	     * Clamps the desired rate to the nearest end of the range, taking max on a tie. For range
	     * 15 to 30, a desired 20 stays 20; 10 gives 15 (5 below min against 20 below max); 40
	     * gives 30.
	     */
	    public int getSetFR( int DesiredF )
	    {
	         desiredFR = DesiredF;

	         if( DesiredF >= min && DesiredF <= max )
	         {
                 Log.i(TAG, "CameraPreview FrameRate getSetFR desiredFR of " + DesiredF + " is in range");
                 setFR = desiredFR; // If the value is in range - simple
             }
	         else // the value is NOT in range.
	         {
	             Log.i(TAG, "CameraPreview FrameRate getSetFR desiredFR of " + desiredFR + " is NOT in range");
	             int minDiff = Math.abs(min - desiredFR);
	             Log.i(TAG, "CameraPreview FrameRate getSetFR minDiff is " + minDiff);
	             int maxDiff = Math.abs(desiredFR - max);
	             Log.i(TAG, "CameraPreview FrameRate getSetFR maxDiff is " + maxDiff);
	             if( minDiff < maxDiff )
	             {
	                 Log.i(TAG, "CameraPreview FrameRate getSetFR use maxDiff");
	                 setFR = min;
	             }
	             else
	             {
                     Log.i(TAG, "CameraPreview FrameRate getSetFR use minDiff");
                     setFR = max;
	             }
	         }
	         return setFR;
	    }

	    /**
	     * Percent difference between the desired and chosen rates, relative to their mean: desired
	     * 40 and chosen 30 give 10 / 35 * 100, about 28.6; an in-range rate gives 0.
	     */
	    public double getSetFRDifference()
	    {
	        double retValue = 0;

            retValue = (desiredFR - setFR)/((double)(desiredFR + setFR)/2); //cast is used to avoid an integer division

            return Math.abs(100*retValue);
	    }

	    public int getMin(){ return min; }
	    public int getMax(){ return max; }
	}

    public CameraPreview(Context context, Camera camera, int TargetFrameRate) {
        super(context);
		Log.i(TAG, "CameraPreview constructor (1) called with targetFrameRate " + TargetFrameRate);
        constructorWorker( camera,  TargetFrameRate);
    }

    public CameraPreview(Context context, Camera camera) {
        super(context);
		Log.i(TAG, "CameraPreview constructor (2) called");
        // The field initializer has already set mFrameRate to 20 here, so 20 is the target.
        constructorWorker( camera,  mFrameRate);
    }

    private void constructorWorker(Camera camera, int TargetFrameRate) {
		Log.i(TAG, "CameraPreview constuctorWorker called with targetFrameRate " + TargetFrameRate);
        mCamera = camera;

        mHolder = getHolder();

        // Without a camera, the target rate is taken as it is.
        if( mCamera != null )
        {
            Camera.Parameters parameters = mCamera.getParameters();
            // Android reports these ranges scaled by 1000, hence the division; each entry holds
            // min then max.
            List<int[]> fps = parameters.getSupportedPreviewFpsRange();
			FrameRate[] frArr = new FrameRate[fps.size()];
            // A negative value means no candidate yet, so the first range is always taken and
            // later ones replace it only with a strictly smaller difference. An empty list leaves
            // mFrameRate at its current value.
            double smallest = -1;

            //fill array
            for (int index = 0; index < fps.size(); index++)
                frArr[index] = new FrameRate(fps.get(index)[0] / 1000, fps.get(index)[1] / 1000);

            //find best frame rate

            for (int currFR = 0; currFR < frArr.length; currFR++)
            {
				int currSetFR = frArr[currFR].getSetFR(TargetFrameRate);
				double currentDiffrense = frArr[currFR].getSetFRDifference();
                if (currentDiffrense < smallest || smallest < 0)
                {
					Log.i(TAG, "CameraPreview constructorWorker setting mFrameRate to " + currSetFR);
					mFrameRate = currSetFR;
                    smallest = currentDiffrense;
                }
            }
        }
		else
			mFrameRate = TargetFrameRate;
	}

	@Override
	protected void finalize() throws Throwable{
		close();
	}

	public void close() {
		if(mCapture != null) {
			VideoCaptureAndroid.DeleteVideoCaptureAndroid(mCapture);
			mCapture = null;
		}
	}

	public int getFrameRate() {
		return mFrameRate;
	}

	public void setCameraChannel(CameraChannel chan)
	{
		cameraChannelParent = chan;
	}

	public void setBitrate(int bitrate) {
		Log.i(TAG, "CameraPreview setBitrate called with bitrate " + bitrate);
		if(mCapture != null)
			mCapture.setBitrate(bitrate);
		else
			Log.i(TAG, "CameraPreview setBitrate mCapture is null");
	}

	public void setFramerate(int framerate) {
		if(mCapture != null)
			mCapture.setFramerate(framerate);
	}

	public void setIntervalrate(int intervalrate) {
		if(mCapture != null)
			mCapture.setIntervalrate(intervalrate);
	}

	/**
	 * A capture, if any, takes the mode. With startStopCameraPreview set, muting stops a
	 * running preview and unmuting starts a stopped one. Start failures are only printed.
	 */
	public void setPrivacyMode(boolean privacyMode, boolean startStopCameraPreview) {
		if(mCapture != null)
			mCapture.setPrivacyMode(privacyMode);
		// switch camera preview if necessary
		if(startStopCameraPreview){
			if(privacyMode && isStarted == true){
				stop();
			}
			else if(isStarted == false){
				try {
					start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void sendImageFrame(byte[] bytesImage) {
		if(mCapture != null)
			mCapture.encodePrivacyImageFrame(bytesImage);
	}

	public void start() throws Exception {
		Log.d(TAG,"CameraPreview start called");
        // Without a parent channel there is no resolution or codec to use, so start returns
        // without capturing and isStarted stays false.
        if(cameraChannelParent == null)
        {
            return;
        }
		try
		{
            int width = cameraChannelParent.getResolution().width();
            int height = cameraChannelParent.getResolution().height();

            // create mCapture if not created yet
            if(mCapture == null) {
                // Devices whose name contains "tcc" use the factory overload without a codec.
                // Others read the send codec from the CameraChannelAndroid stored as the channel's
                // platform object.
                if (!Build.DEVICE.contains("tcc")) {
                    VideoCodecInfo.Codec codec = ((CameraChannelAndroid) cameraChannelParent.getPlatformObject()).txCodec();
                    Log.d(TAG, "CameraPreview start mCapture null so call factory build with codec " + codec);
                    mCapture = VideoCaptureAndroid.Factory.build(0, codec, cameraChannelParent, mCamera, mHolder);
                }
                else {
                    mCapture = VideoCaptureAndroid.Factory.build(0, cameraChannelParent, mCamera, mHolder);
                }
            }
            // Inform CameraChannel
            cameraChannelParent.informResolutionChange(width, height);
            Log.i(TAG, "CameraPreview start() calling StartCapture with width " + width + " and height " + height);
            mCapture.StartCapture(width, height, mFrameRate);

			// Set only after StartCapture returns, so a failed start leaves the preview counted as
			// stopped for setPrivacyMode.
			isStarted = true;
		}
		catch (Exception e)
		{
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			throw e;
		}
	}

	public void stop()
	{
		// close deletes the capture after stopping it, so the next start rebuilds it. With no
		// capture, isStarted is left unchanged.
		if(mCapture != null) {
			mCapture.StopCapture();
			isStarted = false;
            close();
        }
	}

	public void surfaceChange(SurfaceHolder holder, int nFormat, int nWidth, int nHeight) {
		// Returns early while the view has no surface. Otherwise any failure, including having no
		// capture built yet, is only logged, and mHolder then keeps its old holder.
		if (mHolder.getSurface() == null){
			// preview surface does not exist
			return;
		}

		try {
			mCapture.surfaceChange(holder, nFormat, nWidth, nHeight);
			mHolder = holder;
		} catch (Exception e){
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}

	// returns true on "tcc" devices or if a camera is set
	public boolean hasValidCamera(){
        if (Build.DEVICE.contains("tcc"))
            return true;
        else
		    return (mCamera != null);
	}

}
