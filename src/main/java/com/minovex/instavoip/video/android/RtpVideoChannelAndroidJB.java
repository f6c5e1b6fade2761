/*
 * Decodes incoming H.264 or H.263 video with the platform MediaCodec and renders it straight onto
 * a caller-supplied surface. setSurface builds or rebuilds the decoder and installs a receive
 * callback on the wrapped channel. That callback feeds each NAL unit into the codec, renders any
 * ready output, and reports resolution and delay changes back to the channel. releaseDecoder,
 * finalize and setSurface(null) tear the decoder down. mIsRunningLock is held across the running
 * check and the decode, and mDecoderLock guards the MediaCodec reference; wherever both are taken,
 * mIsRunningLock comes first.
 */
package com.minovex.instavoip.video.android;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.minovex.instavoip.VideoEngine;
import com.minovex.instavoip.video.ISurface;
import com.minovex.instavoip.video.RtpVideoChannel;
import com.minovex.instavoip.video.RtpVideoChannelPlatform;
import com.minovex.instavoip.video.VideoCodecInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bytedeco.javacpp.BytePointer;

public class RtpVideoChannelAndroidJB extends RtpVideoChannelAndroid implements RtpVideoChannelPlatform {
	private static final String TAG="IVE-FVP-Android";
	private MediaCodec mDecoder;
	/**
	 * Scaling mode used when setSurface configures the decoder and changed by setRenderMode; it
	 * starts as scale-to-fit.
	 */
	private int mRenderMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;  //ViewFitXY
	/**
	 * Size used to build the MediaFormat in setSurface; it starts at 352x288 and is overwritten on
	 * every decoder format change, so a later setSurface configures with the last size seen.
	 */
	private int mWidth = 352, mHeight = 288;
	private MediaFormat mMediaFormat = null;
	/**
	 * Last delay sent to the channel in milliseconds; the channel is told only when it changes.
	 */
	private long mDelay = 0;
	/**
	 * Guards mDecoder across configure, decode, scaling changes and release.
	 */
	private final Lock mDecoderLock = new ReentrantLock();
	/**
	 * Set only after the decoder starts and cleared before it stops; the callback checks it before
	 * it touches mDecoder.
	 */
	private final mDecoderRunningSynchronized mDecoderRunning = new mDecoderRunningSynchronized();
	/**
	 * Receive codec read once at construction; setSurface uses it to choose the MIME type.
	 */
	private VideoCodecInfo.Codec rxVideoCodec;
	
	public class mDecoderRunningSynchronized {

	    private boolean isRunning = false;
	    
	    public mDecoderRunningSynchronized() {
	        isRunning = false;
	    }

	    public synchronized boolean isRunning() {
	        return isRunning;
	    }

	    /**
	     * Takes mIsRunningLock as well as this object's monitor; the lock is reentrant, so a
	     * caller that already holds it, like releaseDecoder, does not block here.
	     */
	    public synchronized void setIsRunning(boolean val) {
	    	mIsRunningLock.lock();
	        isRunning = val;
	        mIsRunningLock.unlock();
	    }
	}//mDecoderRunningSynchronized
	
	//protect the decode from continuing as we destroy the MediaCodec	
	private Lock mIsRunningLock = new ReentrantLock();
	
	
	
	protected RtpVideoChannelAndroidJB(RtpVideoChannel chan) {
		super(chan);
		rxVideoCodec = chan.rxCodec();
	}

	@Override
	@SuppressLint("NewApi")
	public void setRenderMode(VideoEngine.RenderMode r) throws Exception {  
		if(!usesJavaDecoder())
			throw new Exception("Unsupported operation");
			
		int old = mRenderMode;
		
		// The two ratio-keeping modes map to scale-to-fit; every other mode maps to scale-to-fit
		// with cropping.
		switch(r) {
			case MAINTAIN_RATIO_FILL:
			case MAINTAIN_2X_RATIO_FILL:
				mRenderMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;
				break;

			default:
				mRenderMode = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
		}
		
		mDecoderLock.lock();
		try {
		// With no decoder the new mode is only stored and gets applied when setSurface next
		// configures one; an unchanged mode skips the call.
		if(mDecoder != null && mRenderMode != old) {
			Log.i("setRenderMode", "setVideoScalingMode (so mDecoder not null)");
			mDecoder.setVideoScalingMode(mRenderMode);
		}
		} finally {
			mDecoderLock.unlock();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void releaseDecoder(){
		// The flag is cleared while mIsRunningLock is held, so no callback can be between its
		// running check and its decode while the codec is stopped and released.
		mIsRunningLock.lock();
		try
		{
			mDecoderLock.lock();
			if (mDecoder != null) {  
				Log.d("releaseDecoder", "releaseDecoder mDecoder not null so stop and release");
				mDecoderRunning.setIsRunning(false);
				mDecoder.stop();
				mDecoder.release();
				mDecoder = null; 
			}
			else{
				Log.d("releaseDecoder", "releaseDecoder mDecoder IS NULL");
			}
		}
		catch(Exception e)
		{
			Log.e("releaseDecoder", "Exception releasing decoder: " + e.toString());
		}
		finally
		{
			mDecoderLock.unlock();
			mIsRunningLock.unlock();
		}	
	}	
	

	@Override
	@SuppressLint("NewApi")
	protected void finalize() throws Throwable {		
		try
		{
			// Takes only mDecoderLock and writes the flag field directly, without mIsRunningLock;
			// any exception is logged and super.finalize still runs afterwards.
			mDecoderLock.lock();
			if (mDecoder != null) {  
				Log.d("setSurface", "finalize mDecoder not null so stop and release");
				mDecoderRunning.isRunning = false;
				mDecoder.stop();
				mDecoder.release();
				mDecoder = null; 
			}
			else{
				Log.d("setSurface", "finalize mDecoder IS NULL");
			}
		}
		catch(Exception e)
		{
			Log.e("RtpVideoChannelAndroidJB", "Exception in finalize method: " + e.toString());
		}
		finally
		{
			mDecoderLock.unlock();
		}
        	//Offload to the base class to finish up
        	super.finalize();
	}

	/********************************
	 setSurface
	********************************/
	@SuppressLint("NewApi")
	@Override
	public void setSurface(ISurface surface, Object surfaceView) throws UnsupportedOperationException {
		//the surfaceView is unused here
		Log.i("setSurface", "RtpVideoChannelAndroidJB setSurface called with surface == " + surface);
		// Same lock order as releaseDecoder and the callback, so a frame that arrives during setup
		// waits on mIsRunningLock until this method returns.
		mIsRunningLock.lock();
		try
		{
			mDecoderLock.lock();

			// Below API level 16 this exception is caught by the outer handler and only logged,
			// and the method returns with nothing changed.
			if(Build.VERSION.SDK_INT < 16)
				throw new UnsupportedOperationException("Unsupported operation");
			String mime = null;
	
			// A null surface tears the decoder down and detaches the receive callback, so incoming
			// NAL units no longer reach this class.
			if (surface == null) {
				Log.i("setSurface", " surface == null");
				if (mDecoder != null) {  
					Log.i("setSurface", "mDecoder is NOT null so release");
					mDecoderRunning.isRunning = false;
					mDecoder.stop();
					mDecoder.release();
					mDecoder = null;
					mDecoderLock.unlock();
					mDecoderLock.lock();
				} 
				else {	
					Log.i("setSurface", " mDecoder is NULL already");
				}
				
				baseChan.setOnAndroidDecoderRecvListener(null); 
			} 
			else { 
				Log.i("setSurface", " surface NOT null");
				baseChan.setSurface(surface);
				baseChan.setOnAndroidDecoderRecvListener(new OnDecoderRecvCallbackAndroid());
			
				// A started decoder is stopped but kept, then reconfigured below with the new
				// surface and format.
				if(mDecoderRunning.isRunning) {
					//stop the running decoder before reconfiguring it
					Log.i("setSurface", " mDecoderIsRunning TRUE");
					mDecoderRunning.isRunning = false;
					mDecoder.stop();
				}
				else{
					Log.i("setSurface", "surface mDecoderIsRunning FALSE");
				}

				// H.264 maps to video/avc and both H.263 variants to video/3gpp; any other codec
				// leaves mime null and keeps the previous mMediaFormat.
				if(rxVideoCodec == VideoCodecInfo.Codec.H264) {
					mime = "video/avc";
					mMediaFormat = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
				}
				else if(rxVideoCodec == VideoCodecInfo.Codec.H263 || rxVideoCodec == VideoCodecInfo.Codec.H263_1998) {
					mime = "video/3gpp";
					mMediaFormat = MediaFormat.createVideoFormat(mime, mWidth, mHeight);
				}
				else {
					Log.e("RtpVideoChannelAndroidJB", "UNKNOWN VIDEO CODEC");
				}
			
				//try up to four times to set surface
				int count_retry = 0;
				int max_retries = 4;
				// Each failed attempt releases and nulls the decoder so the next pass creates a
				// new one, then sleeps 300 ms; two failures followed by a success cost about 600
				// ms. After four failures the decoder is left null and the running flag stays
				// false.
				while(count_retry < max_retries){
					try
					{
						if(mDecoder == null) {	
							Log.i("setSurface", "mDecoder is null");
							mDecoder = MediaCodec.createDecoderByType(mime);
							Log.i("setSurface", "mDecoder has been created: " + mDecoder.toString());
						} 
						
						mDecoder.configure(mMediaFormat, (Surface)surface.getSurface(), null, 0);
						mDecoder.setVideoScalingMode(mRenderMode);
						mDecoder.start();
						// The flag is set only after start succeeds, which opens the callback's
						// decode path.
						mDecoderRunning.isRunning = true;
						break;
					}
					catch(Exception e)
					{
						count_retry++;
						Log.e("setSurface", "Exception configuring decoder so release: " + e.toString());
						if (mDecoder != null)
							mDecoder.release();
						mDecoder = null;
						try
						{
							Thread.sleep(300);
						}
						catch (Exception e1)
						{
							Log.e("setSurface", "Thread.sleep exception " + e.toString());					
							Log.e("setSurface", "Giving up on decoder due to exceptions");
						}
	
					}
				}//while
				if(count_retry >= max_retries)
				{
					Log.e("setSurface", "Giving up on decoder due to exceptions");
					mDecoder = null;
				}
			}
		}
		catch(Exception e)
		{
			Log.e("setSurface", "Exception in setSurface: " + e.toString());
		}
		finally
		{
			mDecoderLock.unlock();
			mIsRunningLock.unlock();
		}
	} //setSurface		

	
	
	public class OnDecoderRecvCallbackAndroid extends RtpVideoChannel.OnDecoderRecvCallback {
		
		@Override
		@SuppressLint("NewApi")
		protected void call(BytePointer nal, int nal_size) {
			// Held for the whole call, so setSurface and releaseDecoder wait until this frame is
			// done; when the decoder is not running, the frame is discarded.
			mIsRunningLock.lock();
			if (mDecoderRunning.isRunning) {
				try
				{
					mDecoderLock.lock();
					// Copies the native NAL bytes into a Java array so they can be put into the
					// codec's input ByteBuffer.
					byte [] dst = new byte[nal_size];
					nal.get(dst, 0, nal_size);
					
					ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
					mDecoder.getOutputBuffers(); 
					// Waits up to 30 ms for a free input buffer; if none frees up, this NAL unit
					// is dropped but output is still drained below.
					int inputBufferIndex = mDecoder.dequeueInputBuffer(30000 /*30ms*/); 
	
					if (inputBufferIndex >= 0) {
						ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
						inputBuffer.clear();  //TODO: should use native byte order?
						inputBuffer.put(dst);
						
						// The queue time in elapsedRealtime milliseconds is passed as the
						// presentation stamp and comes back in info.presentationTimeUs, so the
						// delay below is in milliseconds.
						long presentation = SystemClock.elapsedRealtime();
						mDecoder.queueInputBuffer(inputBufferIndex, 0 /*offset*/, dst.length, presentation , 0 /*flags*/);
					} 
					else {
						Log.e(TAG, "decoder drop incoming frame");
					}
					
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); 
					
					// Takes at most one output result per input, waiting up to 10 ms.
					int outputBufferIndex = mDecoder.dequeueOutputBuffer(info, 10000);
					if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						// no output available yet
						Log.d(TAG, "no output from decoder available");
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						Log.d(TAG, "decoder output buffers size change " +  mDecoder.getOutputBuffers().length);
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// should happen before receiving buffers, and should only happen once
						MediaFormat format = mDecoder.getOutputFormat(); 
						Log.d(TAG, "mDecoder output format changed: " + format);
						// The new size feeds the next setSurface configuration.
						mWidth = format.getInteger( "width");
						mHeight = format.getInteger("height"); 
						// Report the new resolution
						baseChan.informPeerResolutionChange(mWidth, mHeight);
					} else if (outputBufferIndex < 0) {
						// let's ignore it
						Log.w(TAG, "unexpected result from mDecoder.dequeueOutputBuffer: " + outputBufferIndex);
					} else {
						// Passing true renders the buffer onto the configured surface and hands it
						// back to the codec.
						mDecoder.releaseOutputBuffer(outputBufferIndex, true);
						long local_now = SystemClock.elapsedRealtime();
						
						// Delay is render time minus queue time; a frame queued at 5000 and
						// rendered at 5040 gives 40. The audio sync hint is sent only when this
						// differs from the last value.
						if (mDelay != (local_now - info.presentationTimeUs)) {
							mDelay = local_now - info.presentationTimeUs;
							baseChan.setAudioSyncBufferHint((int)mDelay);
						}
					} //if else
				}
				catch(Exception e)
				{
					Log.e("OnDecoderRecvCallbackAndroid", "Exception: " + e.toString());
				}
				finally
				{
					mDecoderLock.unlock();
				}
			} //if        
			mIsRunningLock.unlock();
		} //call
	}//OnDecoderRecvCallbackAndroid
}
