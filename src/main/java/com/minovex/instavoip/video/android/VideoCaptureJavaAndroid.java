/*
 * Captures camera preview frames and encodes them with an Android MediaCodec encoder for H.264 or
 * H.263, passing each encoded chunk to VideoFeedAndroid.ProvideCameraFrame. Construction picks the
 * encoder's input color format, semi-planar first with planar as fallback. tryStartCapture then
 * picks a matching camera preview format (NV21 or YV12), registers three preview buffers, starts a
 * HandlerThread-backed encoder handler and creates the codec, but only once both isSurfaceReady
 * and isCaptureStarted are true. onPreviewFrame posts each filled camera buffer to that handler,
 * which converts, encodes, drains output and gives the buffer back to the camera; privacy images
 * go through the same queue but are never given back. Stopping sends QUIT so the encoder thread
 * releases the codec itself, and the bitrate, framerate and interval setters raise codecChange so
 * the encoder is rebuilt after the next frame.
 */
package com.minovex.instavoip.video.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.VideoCodecInfo;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclass of VideoCaptureAndroid that receives preview buffers through Camera.PreviewCallback;
 * the camera callback only queues buffers, and all conversion and encoding happen on the encoder
 * handler thread.
 */
@TargetApi(16)
public class VideoCaptureJavaAndroid extends VideoCaptureAndroid implements
        Camera.PreviewCallback {

    private static final String TAG = "VideoCaptureJavaAndroid";
    /**
     * Static, so the codec of the most recently constructed instance is shared by all instances
     * and is what cacheCodecCapabilities reads.
     */
    static VideoCodecInfo.Codec videoCodec;
    /**
     * MIME type derived from videoCodec in constructorWorker and used for selectCodec,
     * createVideoFormat and createEncoderByType; being static, an unrecognised codec leaves the
     * previous instance's value in place.
     */
    static String videoCodecName;
    /**
     * Filled only when null, so the first constructed instance decides it for the process;
     * cacheCodecCapabilities(true) is the only path that replaces it.
     */
    private static MediaCodecInfo.CodecCapabilities codecCapabilities = null;
    /**
     * Held by onPreviewFrame, by the encoder handler for each message, around the
     * expectedFrameSize and isCaptureRunning update in tryStartCapture, and by SetPreviewRotation
     * while it snapshots the capture settings.
     */
    public ReentrantLock previewBufferLock = new ReentrantLock();
    PixelFormat pixelFormat = new PixelFormat();
    /**
     * Created anew by each tryStartCapture that gets past the preview setup; quit and set to null
     * by the runnable posted after QUIT.
     */
    HandlerThread mEncoderHandlerThread;
    /**
     * Bound to mEncoderHandlerThread's looper; StopCapture and the failure path in tryStartCapture
     * check whether that looper's thread is still alive before sending QUIT.
     */
    Handler mEncoderHandler;
    /**
     * Thread id of whichever thread delivered the latest preview frame.
     */
    int mTID;
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    /**
     * Serialises StartCapture and surfaceChange, the two callers that can trigger tryStartCapture.
     */
    private ReentrantLock captureLock = new ReentrantLock();
    /**
     * Number of preview buffers handed to the camera; once all of them sit in the encoder queue
     * the camera has nothing to fill until the handler gives one back.
     */
    private final int numCaptureBuffers = 3;
    /**
     * Set to the preview buffer size once capture starts; encodeAndProvideFrame drops larger
     * frames, and while it is still 0 every non-empty frame is dropped.
     */
    private int expectedFrameSize = 0;
    /**
     * Becomes true once buffers are registered with the camera; only then do the handler and
     * onPreviewFrame give buffers back via addCallbackBuffer.
     */
    private boolean ownsBuffers = false;
    /**
     * NV21 by default; tryStartCapture switches it to YV12 when the encoder takes planar input,
     * and encodeAndProvideFrame uses it to choose the conversion.
     */
    private int cameraPreviewPixelFormat = ImageFormat.NV21;
    /**
     * Encoder input color format chosen in constructorWorker; -1 means neither supported YUV420
     * layout was found, and tryStartCapture then uses an NV21 preview.
     */
    private int mediaCodecFormat = -1;
    /**
     * Presentation time in microseconds for the next queued input buffer; it only ever grows by
     * one frame period per frame and is not reset when capture restarts.
     */
    private long lastElapsedTime = 0;
    /**
     * Created in tryStartCapture or rebuilt in encodeAndProvideFrame; shutdownCapture clears the
     * field before releasing the codec so later frames see null.
     */
    private MediaCodec mediaCodec = null;

    /**
     * Defaults the codec to H.264 and otherwise builds exactly like the explicit-codec
     * constructor.
     */
    protected VideoCaptureJavaAndroid(int in_id, CameraChannel channel,
                                      Camera c, SurfaceHolder surfaceView) {
        super(in_id, channel, c, surfaceView);
        Log.d(TAG, "VideoCaptureJavaAndroid with implicit H.264");
        VideoCodecInfo.Codec codec = VideoCodecInfo.Codec.H264;
        constructorWorker(in_id, codec, channel, c, surfaceView);
    }

    /**
     * Chooses the encoder MIME type and input color format for the given codec via
     * constructorWorker.
     */
    protected VideoCaptureJavaAndroid(int in_id, VideoCodecInfo.Codec codec,
                                      CameraChannel channel, Camera c, SurfaceHolder surfaceView) {
        super(in_id, channel, c, surfaceView);
        Log.d(TAG, "VideoCaptureJavaAndroid with explicit codec: " + codec);
        constructorWorker(in_id, codec, channel, c, surfaceView);
    }

    /**
     * Stops capture; when capture is not running StopCapture returns at once and nothing else
     * happens.
     */
    public static void DeleteVideoCaptureAndroid(VideoCaptureJavaAndroid vca) {
        Log.d(TAG, "VideoCaptureJavaAndroid: DeleteVideoCaptureAndroid");
        vca.StopCapture();
    }

    /**
     * select the first Codec matching the mime type we want
     *
     * @param mimeType the mime type to search for
     * @return The codec that supports the mime type
     */
    @SuppressLint("NewApi")
    private static MediaCodecInfo selectCodec(String mimeType) {
        // Walks MediaCodecList in its own order, skips decoders, and returns the first encoder
        // with a case-insensitive type match; when nothing matches, the loop ends and null is
        // returned.
        for (int i = 0, numCodecs = MediaCodecList.getCodecCount(); i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * find out the matching camera source and mediacodec color formats in use
     *
     * @param in_id the camera device id
     * @param videoCodec the video codec to figure out the color format matching
     */
    private void constructorWorker(int in_id, VideoCodecInfo.Codec videoCodec,
                                   CameraChannel channel, Camera c, SurfaceHolder surfaceView) {
        // Assigned through this, but the field is static, so this write changes the codec for
        // every instance.
        this.videoCodec = videoCodec;
        if (this.videoCodec == VideoCodecInfo.Codec.H264) {
            videoCodecName = MediaFormat.MIMETYPE_VIDEO_AVC;
            Log.d("VideoCaptureChannelAndroid", "Codec is H.264");
        } else if (this.videoCodec == VideoCodecInfo.Codec.H263 ||
                this.videoCodec == VideoCodecInfo.Codec.H263_1998) {
            Log.d("VideoCaptureChannelAndroid", "Codec is H.263");
            videoCodecName = MediaFormat.MIMETYPE_VIDEO_H263;
        } else {
            Log.e("VideoCaptureChannelAndroid", "UNKNOWN CODEC");
        }

        // The lookup result is used directly for both the capabilities query and the name logging
        // below.
        MediaCodecInfo codecInfo = selectCodec(videoCodecName);
        // Capabilities are fetched only for the first instance built; later instances reuse the
        // cached set even if they chose a different codec.
        if (codecCapabilities == null) {
            codecCapabilities = codecInfo.getCapabilitiesForType(videoCodecName);
        }
        Log.d(TAG, "Number of camera color formats = " + codecCapabilities.colorFormats.length);
        Log.d(TAG, "MediaCodec name: " + codecInfo.getName());
        if (codecInfo.getName().contains("OMX.qcom")) {
            Log.e(TAG, "OMX.qcom case encoder");
        }
        // Semi-planar is assumed up front; the scan below keeps it only if the encoder lists it.
        mediaCodecFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int i;
        boolean foundPlanar = false;
        // The scan breaks at the first semi-planar entry, while a planar entry is only remembered;
        // e.g. formats [Planar, SemiPlanar] break at i = 1 and keep semi-planar, while [Planar,
        // other] run to i = 2 and fall back to planar.
        for (i = 0; i < codecCapabilities.colorFormats.length; i++) {
            int cf = codecCapabilities.colorFormats[i];
            Log.e(TAG, "Codec has color format " + cf);
            if (cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                Log.e(TAG, "Found YUV420 Semi-Planar support in MediaCodec");
                break;
            }
            if (cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                Log.e(TAG, "Found YUV420 Planar support in MediaCodec");
                foundPlanar = true;
            }
        }
        // i equals the array length only when the loop ran to the end without breaking, that is,
        // when no semi-planar entry exists.
        if (i == codecCapabilities.colorFormats.length) {
            Log.e(TAG, "Did NOT find YUV420 Semi-Planar support in MediaCodec");
            if (foundPlanar) {
                Log.e(TAG, "Falling back to YUV420 Planar");
                mediaCodecFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            } else {
                Log.e(TAG, "Could not find matching and supported codec color format for camera preview");
                // No usable format: tryStartCapture then picks an NV21 preview, and -1 is passed
                // as KEY_COLOR_FORMAT when the encoder is configured.
                mediaCodecFormat = -1;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Only logs, and flags a codec that is still set when the object is collected; it releases
        // nothing.
        Log.d(TAG, "VideoCaptureJavaAndroid: finalize called");
        if (mediaCodec != null) Log.e(TAG, "VideoCaptureJavaAndroid: mediaCodec is NOT NULL: " + mediaCodec.hashCode());
    }

    @Override
    public void setBitrate(final int bitrate) {

        // The new rate reaches the encoder only when encodeAndProvideFrame next sees codecChange
        // and rebuilds it.
        Log.i(TAG, "VideoCaptureJavaAndroid setBitrate to " + bitrate);
        _bitrate = bitrate;
        codecChange = true;
    }

    @Override
    public void setFramerate(final int framerate) {
        // Besides the rebuilt encoder's KEY_FRAME_RATE, this value sets the timestamp step per
        // frame and is the divisor in setIntervalrate.
        _framerate = framerate;
        codecChange = true;
    }

    // "Set the interval between keyframes in seconds."
    @Override
    public void setIntervalrate(final int intervalrate) {
        // Integer division of the argument by the current framerate: 90 at 30 fps gives 3, while
        // 20 at 30 fps gives 0, which the check below raises to 1.
        _frameinterval = intervalrate / _framerate;
        if (_frameinterval < 1) {
            // set minimum to 1 second
            _frameinterval = 1;
        }
        codecChange = true;
    }

    @Override
    public void setPrivacyMode(boolean privacy) {
        // While set, onPreviewFrame gives camera buffers straight back, encodePrivacyImageFrame
        // accepts frames, and shutdownCapture leaves the codec alive.
        isPrivacyMode = privacy;
    }

    /**
     * Static refresh of the cached capabilities using the static videoCodec from the last
     * constructed instance; without force it replaces them only when nothing is cached yet.
     */
    public static void cacheCodecCapabilities(boolean force) {
        String codecName = null;
        if (videoCodec == VideoCodecInfo.Codec.H264) {
            codecName = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if (videoCodec == VideoCodecInfo.Codec.H263 ||
                videoCodec == VideoCodecInfo.Codec.H263_1998) {
            codecName = MediaFormat.MIMETYPE_VIDEO_H263;
        } else {
            Log.e(TAG, "cacheCodecCapabilities: UNKNOWN CODEC");
        }
        MediaCodecInfo codecInfo = selectCodec(codecName);
        if (codecCapabilities == null || true == force) {
            codecCapabilities = codecInfo.getCapabilitiesForType(codecName);
        }
    }

    /**
     * Returns -1 when there is no camera or setup fails, and 0 both when capture is deferred and
     * when it has started; StartCapture and surfaceChange both call it.
     */
    private int tryStartCapture(int width, int height, int frameRate) {
        if (_camera == null) {
            Log.e(TAG, "Camera not initialized %d" + id);
            return -1;
        }
        // The supported preview and picture formats are only logged here; the preview format
        // chosen below does not depend on them.
        Camera.Parameters parameters = _camera.getParameters();
        List<Integer> previews = parameters.getSupportedPreviewFormats();
        for (int previewformat : previews) {
            switch (previewformat) {
                case ImageFormat.YV12:
                    Log.d("tryStartCapture", "<<<<<<< YV12 PREVIEW FORMAT SUPPORTED");
                    break;
                case ImageFormat.NV16:
                    Log.d("tryStartCapture", "<<<<<<< NV16 PREVIEW FORMAT SUPPORTED");
                    break;
                case ImageFormat.NV21:
                    Log.d("tryStartCapture", "<<<<<<< NV21 PREVIEW FORMAT SUPPORTED");
                    break;
                case ImageFormat.RGB_565:
                    Log.d("tryStartCapture", "<<<<<<< RGB_565 PREVIEW FORMAT SUPPORTED");
                    break;
                case ImageFormat.YUY2:
                    Log.d("tryStartCapture", "<<<<<<< YUY2 PREVIEW FORMAT SUPPORTED");
                    break;
                case ImageFormat.JPEG:
                    Log.d("tryStartCapture", "<<<<<<< JPEG PREVIEW FORMAT SUPPORTED");
                    break;
                default:
                    Log.d("tryStartCapture", "<<<<<<< SOME UNKNOWN PREVIEW FORMAT SUPPORTED");
            }
        }
        List<Integer> pictures = parameters.getSupportedPictureFormats();
        for (int pictureformat : pictures) {
            switch (pictureformat) {
                case ImageFormat.YV12:
                    Log.d("tryStartCapture", "<<<<<<< YV12 PICTURE FORMAT SUPPORTED");
                    break;
                case ImageFormat.NV16:
                    Log.d("tryStartCapture", "<<<<<<< NV16 PICTURE FORMAT SUPPORTED");
                    break;
                case ImageFormat.NV21:
                    Log.d("tryStartCapture", "<<<<<<< NV21 PICTURE FORMAT SUPPORTED");
                    break;
                case ImageFormat.RGB_565:
                    Log.d("tryStartCapture", "<<<<<<< RGB_565 PICTURE FORMAT SUPPORTED");
                    break;
                case ImageFormat.YUY2:
                    Log.d("tryStartCapture", "<<<<<<< YUY2 PICTURE FORMAT SUPPORTED");
                    break;
                case ImageFormat.JPEG:
                    Log.d("tryStartCapture", "<<<<<<< JPEG PICTURE FORMAT SUPPORTED");
                    break;
                default:
                    Log.d("tryStartCapture", "<<<<<<< SOME UNKNOWN PICTURE FORMAT SUPPORTED");
            }
        }
        Log.d(TAG, "tryStartCapture " + width + " height " + height + " frame rate " + frameRate
                + ", isCaptureRunning " + isCaptureRunning
                + ", isSurfaceReady " + isSurfaceReady
                + ", isCaptureStarted " + isCaptureStarted);
        // Whichever of StartCapture and surfaceChange comes second starts the camera; until both
        // flags are set, this returns 0 and leaves everything untouched.
        if (!isSurfaceReady || !isCaptureStarted) {
            return 0;
        }
        // A second start while running restarts the camera with the new parameters through a full
        // StopCapture.
        if (isCaptureRunning) {
            // StartCapture has been called, but the camera is
            // already up and running. Stop camera and capture
            // with new parameters
            StopCapture();
            // Gives up with -1 if the stop still left capture marked as running.
            if (isCaptureRunning) {
                return -1;
            }
        }
        long bufSize = 0;
        try {
            _camera.setPreviewDisplay(localPreview);
            // use a YV12 preview only when the encoder takes planar input, NV21 otherwise
            if (mediaCodecFormat < 0 || mediaCodecFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                Log.d(TAG, "Setting cameraPreviewPixelFormat to NV21");
                cameraPreviewPixelFormat = ImageFormat.NV21;
            } else {
                Log.d(TAG, "Setting cameraPreviewPixelFormat to YV12");
                cameraPreviewPixelFormat = ImageFormat.YV12;
            }
            // Fills pixelFormat.bitsPerPixel, which the NV21 buffer size below uses.
            PixelFormat.getPixelFormatInfo(cameraPreviewPixelFormat, pixelFormat);
            Camera.Parameters parameter = _camera.getParameters();
            Log.i("Parameters", "Setting preview with to " + width + " and height to " + height);
            parameter.setPreviewSize(width, height);
            parameter.setPreviewFormat(cameraPreviewPixelFormat);
            parameter.setPreviewFrameRate(frameRate);
            _camera.setParameters(parameter);
            if (cameraPreviewPixelFormat == ImageFormat.NV21) {
                Log.d("com.minovex.instavoip.video.android", "about to compute NV21 bufSize");
                // E.g. 640x480 at 12 bits per pixel gives 460800 bytes, to which extraBytes is
                // added.
                bufSize = width * height * pixelFormat.bitsPerPixel / 8;
                bufSize += extraBytes;
                Log.d("com.minovex.instavoip.video.android", "NV21 bufSize = " + bufSize);
            } else if (cameraPreviewPixelFormat == ImageFormat.YV12) {
                // Depending on OEM, a YV12 buffer's Y, V and U must be 16 byte aligned
                int yStride = (int)(Math.ceil(width / 16.0) * 16);
                int uvStride = (int)(Math.ceil((yStride / 2) / 16.0) * 16);
                // E.g. 176x144: yStride 176, uvStride rounds 88 up to 96, so 176*144 + 2*(96*72) =
                // 25344 + 13824 = 39168 bytes.
                bufSize = yStride * height + 2 * (uvStride * height / 2);
                Log.d("com.minovex.instavoip.video.android", "YV12 bufSize = " + bufSize);
            }
            // Every buffer has the same size, which becomes expectedFrameSize further down.
            for (int i = 0; i < numCaptureBuffers; i++) {
                _camera.addCallbackBuffer(new byte[(int)bufSize]);
            }
            // With buffered callbacks, the camera writes only into buffers queued through
            // addCallbackBuffer and skips frames while none are queued.
            _camera.setPreviewCallbackWithBuffer(this);
            ownsBuffers = true;

            // create and start the looper thread
            mEncoderHandlerThread = new HandlerThread("HandlerThread");

            // The thread must run before getLooper is called below; HandlerThread.getLooper
            // returns null for a thread that was never started.
            mEncoderHandlerThread.start();

            // Each message is handled while holding previewBufferLock, so handling a frame never
            // overlaps onPreviewFrame or the capture state update in tryStartCapture.
            mEncoderHandler = new Handler(mEncoderHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // wait for camera buffer
                    previewBufferLock.lock();

                    // Releases the codec on this thread first; the thread itself stops only when
                    // the runnable posted below reaches the front of the queue, and Looper.quit
                    // drops whatever is queued behind it.
                    if (msg.what == EncoderMessageID.QUIT.getValue()) {
                        Log.d(TAG, "looper thread got QUIT");
                        Log.d(TAG, "looper thread shutting down capture");
                        shutdownCapture();
                        Log.d(TAG, "looper thread has shut down capture");
                        // allow message queue to be processed before quitting
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mEncoderHandlerThread.quit();
                                mEncoderHandlerThread = null;
                                Log.d(TAG, "looper thread has quit");
                            }
                        });
                    } else if (msg.what == EncoderMessageID.ENCODE_CAMERA_BUFFER.getValue()) {
                        if (msg.obj != null) {
                            // After encoding, the buffer goes back to the camera for refilling,
                            // but only while buffers are still owned and a camera exists.
                            encodeAndProvideFrame((byte[])msg.obj);
                            if (ownsBuffers && _camera != null) {
                                _camera.addCallbackBuffer((byte[])msg.obj);
                            }
                        }
                    } else if (msg.what == EncoderMessageID.ENCODE_PRIVACY_BUFFER.getValue()) {
                        // Privacy frames are encoded the same way as camera frames but are never
                        // queued back to the camera.
                        if (msg.obj != null) {
                            // don't return this buffer to the camera because the client still owns it
                            encodeAndProvideFrame((byte[])msg.obj);
                        }
                    }
                    // Reached for every message type, so the lock taken at the top is always
                    // released unless a call above throws.
                    previewBufferLock.unlock();
                }
            };

            // expectedFrameSize and isCaptureRunning are published together under the lock, so the
            // callback and the handler never see one updated without the other.
            _camera.startPreview();
            previewBufferLock.lock();
            expectedFrameSize = (int)bufSize;
            isCaptureRunning = true;
            previewBufferLock.unlock();
            _framerate = frameRate;
            // A codec left over from an earlier capture, e.g. one kept in privacy mode, is reused
            // as-is; codecChange is cleared because the fresh format below already holds the
            // current settings.
            if (mediaCodec == null) {
                codecChange = false;
                // Unlike the rebuild in encodeAndProvideFrame, this first configuration sets no
                // KEY_MAX_INPUT_SIZE.
                MediaFormat format = MediaFormat.createVideoFormat(videoCodecName, width, height);
                Log.i("VideoCaptureJavaAndroid", "Setting Encoder bit rate to " + _bitrate);
                format.setInteger(MediaFormat.KEY_BIT_RATE, _bitrate);
                Log.i("VideoCaptureJavaAndroid", "Setting Encoder framerate to " + frameRate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mediaCodecFormat);
                Log.i("VideoCaptureJavaAndroid", "Setting Encoder frame interval to " + _frameinterval);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, _frameinterval);
                Log.d(TAG, "encoder format: " + format);
                mediaCodec = MediaCodec.createEncoderByType(videoCodecName);
                mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mediaCodec.start();
                Log.d(TAG, "VideoCaptureJavaAndroid: stared media codec " + mediaCodec.hashCode());
            }
        } catch (Exception ex) {
            // Any failure from setPreviewDisplay through codec start lands here, and the result is
            // -1.
            Log.e(TAG, "VideoCaptureJavaAndroid: Failed to start camera: " + ex.toString());
            // A QUIT is sent if the encoder thread was created. If the looper is gone, capture is
            // shut down on this thread instead.
            try {
                // stopPreview can itself throw, so it is wrapped to ensure the encoder shutdown
                // below still runs.
                _camera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "VideoCaptureJavaAndroid: stopPreview failed: " + e);
            }
            // With no handler, nothing further is released here.
            if (mEncoderHandler != null) {
                Looper looper = mEncoderHandler.getLooper();
                if (looper != null) {
                    if (looper.getThread().isAlive()) {
                        Log.e(TAG, "VideoCaptureJavaAndroid: send message to handler to shutdown capture");
                        mEncoderHandler.sendMessage(Message.obtain(mEncoderHandler, EncoderMessageID.QUIT.getValue()));
                    }
                } else {
                    Log.e(TAG, "VideoCaptureJavaAndroid: handler dead.  shutdownCapture here");
                    shutdownCapture();
                }
            }
            return -1;
        }
        // Reached only after a successful setup; the flag was already set under the lock above.
        isCaptureRunning = true;
        return 0;
    }

    @Override
    public int StartCapture(int width, int height, int frameRate) throws Exception {
        // captureLock is released on both the success and the failure path; a non-zero result is
        // turned into an exception, while a deferred start returns 0.
        Log.d(TAG, "StartCapture width " + width + " height " + height + " frame rate " + frameRate);
        captureLock.lock();
        isCaptureStarted = true;
        mCaptureWidth = width;
        mCaptureHeight = height;
        // E.g. 640x480 gives 76800; the YV12-to-planar copy in encodeAndProvideFrame relies on
        // this value.
        quarterFrameSize = (mCaptureWidth * mCaptureHeight) / 4;
        mCaptureFPS = frameRate;
        int result = tryStartCapture(mCaptureWidth, mCaptureHeight, mCaptureFPS);
        if (result != 0) {
            captureLock.unlock();
            throw new Exception("Could not start camera");
        }
        captureLock.unlock();
        return result;
    }

    private void shutdownCapture() {
        // Runs on the encoder thread after QUIT, or on the calling thread when that thread is
        // gone; exceptions are logged and swallowed.
        Log.d(TAG, "VideoCaptureJavaAndroid: shutdownCapture called");
        try {
            Log.d(TAG, "VideoCaptureJavaAndroid: shutdownCapture stopped preview and callback");
            // In privacy mode the codec is deliberately left running, so it survives the stop and
            // is reused by the next start.
            if (mediaCodec != null && !isPrivacyMode) {
                MediaCodec tmp = mediaCodec;
                // The field is cleared before flush, stop and release, so a later frame finds null
                // rather than a released codec.
                mediaCodec = null;
                Log.d(TAG, "VideoCaptureJavaAndroid: shutdownCapture stopped mediaCodec: " + tmp.hashCode());
                tmp.flush();
                tmp.stop();
                tmp.release();
            } else {
                Log.d(TAG, "VideoCaptureJavaAndroid: shutdownCapture mediaCodec is null or privacy mode");
            }
        } catch (Exception e) {
            Log.e(TAG, "VideoCaptureJavaAndroid: Failed to stop mediaCodec capture");
        }
    }

    @Override
    public int StopCapture() {
        // Returns 0 both when capture was not running and after a clean shutdown, and -1 when the
        // encoder thread does not end in time or another exception occurs.
        Log.d(TAG, "VideoCaptureJavaAndroid: StopCapture called");
        if (!isCaptureRunning) {
            Log.w(TAG, "VideoCaptureJavaAndroid: Capture is not running");
            return 0;
        }
        // Flags are cleared first so onPreviewFrame stops queuing frames while the shutdown
        // proceeds.
        isCaptureRunning = false;
        isCaptureStarted = false;
        try {
            if (mEncoderHandler != null) {
                Looper looper = mEncoderHandler.getLooper();
                if (looper != null) {
                    Thread looperThread = looper.getThread();
                    if (looperThread.isAlive()) {
                        // the looper thread shuts down capture itself on QUIT
                        mEncoderHandler.sendMessage(Message.obtain(mEncoderHandler, EncoderMessageID.QUIT.getValue()));
                        // Waits up to 500 ms for the thread to handle QUIT and run the posted quit
                        // runnable.
                        looperThread.join(500); // timeout at 500 ms
                        if (looperThread.isAlive()) {
                            // Caught below and turned into -1; the codec may still be released
                            // once the thread gets to the QUIT.
                            throw (new Exception("Encoder thread still running!"));
                        }
                        return 0;
                    } else {
                        Log.d(TAG, "VideoCaptureJavaAndroid: StopCapture: looper thread is dead");
                    }
                } else {
                    Log.d(TAG, "VideoCaptureJavaAndroid: StopCapture: no looper anymore");
                }
            }
            Log.d(TAG, "VideoCaptureJavaAndroid: StopCapture calling shutdownCapture()");
            // Without a live encoder thread, the codec is released directly on the calling thread.
            shutdownCapture();
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "VideoCaptureJavaAndroid: Failed to stop encoder handler thread?");
            return -1;
        }
    }

    public byte[] YV12toYUV420PackedSemiPlanar(final byte[] input) {
        // Copies the Y plane, then interleaves the planes of a YV12 frame, which stores V before
        // U, into U,V pairs; e.g. for 4x2 the frame size is 8 and the quarter size is 2, so
        // output[8] = input[10], output[9] = input[8], output[10] = input[11] and output[11] =
        // input[9].
        final int frameSize = mCaptureWidth * mCaptureHeight;
        final int qFrameSize = frameSize / 4;
        // The output has the same length as the input, so the caller's queued size stays
        // frame.length.
        byte[] output = new byte[input.length];
        System.arraycopy(input, 0, output, 0, frameSize); // Y
        for (int i = 0; i < qFrameSize; i++) {
            output[frameSize + i * 2] = input[frameSize + i + qFrameSize]; // Cb (U)
            output[frameSize + i * 2 + 1] = input[frameSize + i];          // Cr (V)
        }
        return output;
    }

    public byte[] NV21toNV12(final byte[] input) {
        // Swaps each interleaved V,U byte pair into U,V order after copying Y; here qFrameSize is
        // the whole chroma length, so for 4x2 bytes 8/9 and 10/11 are swapped.
        final int frameSize = mCaptureWidth * mCaptureHeight;
        final int qFrameSize = frameSize / 2;
        byte[] output = new byte[input.length];
        System.arraycopy(input, 0, output, 0, frameSize); // Y
        for (int i = 0; i < qFrameSize; i += 2) {
            byte tmp = input[frameSize + i];
            output[frameSize + i] = input[frameSize + i + 1];
            output[frameSize + i + 1] = tmp;
        }
        return output;
    }

    @Override
    @SuppressLint("NewApi")
    public void encodeAndProvideFrame(byte frame[]) {
        // Called for each queued frame: in one call it converts the frame into an input buffer,
        // drains ready output, and rebuilds the encoder if settings changed; frames larger than
        // expectedFrameSize are dropped.
        if (frame.length <= expectedFrameSize) {
            if (mediaCodec != null) {
                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();

                // A timeout of -1 blocks the encoder thread until an input buffer frees up.
                int inputBufIndex = mediaCodec.dequeueInputBuffer(-1);
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufIndex];
                    if (frame.length <= inputBuffer.capacity()) {
                        inputBuffer.clear();
                        // Privacy frames are copied unchanged in both branches; no color
                        // conversion is applied to them.
                        if (isPrivacyMode) {
                            if (mediaCodecFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                                inputBuffer.put(frame);
                            } else {
                                inputBuffer.put(frame);
                            }
                        } else {
                            if (cameraPreviewPixelFormat == ImageFormat.YV12) {
                                if (mediaCodecFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                                    // Reorders YV12's Y, V, U planes into planar Y, U, V; e.g.
                                    // 176x144 gives a quarter size of 6336, so 25344 Y bytes are
                                    // followed by U from offset 31680 and then V from offset
                                    // 25344.
                                    inputBuffer.put(frame, 0, quarterFrameSize * 4); // Y
                                    inputBuffer.put(frame, quarterFrameSize * 5, quarterFrameSize); // Cb (U)
                                    inputBuffer.put(frame, quarterFrameSize * 4, quarterFrameSize); // Cr (V)
                                } else {
                                    inputBuffer.put(YV12toYUV420PackedSemiPlanar(frame));
                                }
                            } else {
                                inputBuffer.put(NV21toNV12(frame));
                            }
                        }
                        // The converters return arrays as long as their input, so frame.length
                        // matches the number of bytes written.
                        inputBuffer.limit(frame.length);
                        // Timestamps start at zero; e.g. at 15 fps each frame adds 1000000 / 15 =
                        // 66666 microseconds.
                        mediaCodec.queueInputBuffer(inputBufIndex, 0, frame.length,
                                lastElapsedTime, 0);
                        // Timestamps advance by one frame period at the configured frame rate.
                        lastElapsedTime += 1000000L / _framerate;
                    } else {
                        Log.e(TAG, "encodeAndProvideFrame preview data too long for encoder: " + frame.length);
                        // The dequeued slot is still queued, so it returns to the codec, but no
                        // frame data is written into it; the timestamp advances as for a normal
                        // frame.
                        mediaCodec.queueInputBuffer(inputBufIndex, 0, inputBuffer.capacity(),
                                lastElapsedTime, 0);
                        lastElapsedTime += 1000000L / _framerate;
                    }
                }
                // DrainOutputBuffer
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The first dequeue does not wait for an output event. After that, the loop
                // below drains any further ready buffers with a zero timeout.
                int encoderOutputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                // In this call only the success branch keeps dequeuing; after a buffers-changed or
                // format-changed code, the remaining output waits for the next frame.
                if (encoderOutputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Replaces the local array, so later indices refer to the codec's new
                        // output buffers.
                        outputBuffers = mediaCodec.getOutputBuffers();
                        Log.d(TAG, "encoder output buffers changed");
                    } else if (encoderOutputBufferIndex ==
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // should happen before receiving buffers, and should only happen once
                        MediaFormat newFormat = mediaCodec.getOutputFormat();
                        Log.d(TAG, "encoder output format changed: " + newFormat);
                    } else if (encoderOutputBufferIndex < 0) {
                        // let's ignore it
                        Log.d(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                                encoderOutputBufferIndex);
                    } else {
                        // Copies each ready buffer, hands it on, returns it to the codec, and
                        // stops at the first negative index, such as INFO_TRY_AGAIN_LATER.
                        do {
                            ByteBuffer encoderOutputBuffer = outputBuffers[encoderOutputBufferIndex];
                            if (encoderOutputBuffer == null) {
                                Log.d(TAG, "encoderOutputBuffer " + encoderOutputBufferIndex +
                                        " was null");
                            } else {
                                // adjust the ByteBuffer values to match BufferInfo
                                encoderOutputBuffer.position(bufferInfo.offset);
                                // Restricts the buffer to exactly bufferInfo.size bytes starting
                                // at bufferInfo.offset, which is what get() copies into b.
                                encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                byte[] b = new byte[bufferInfo.size];
                                encoderOutputBuffer.get(b);
                                // Each encoded chunk is handed over as a freshly allocated array
                                // sized to its payload.
                                VideoFeedAndroid.ProvideCameraFrame(b, b.length, cameraContext);
                            }
                            // Released even when the buffer entry was null, so the codec gets the
                            // slot back.
                            mediaCodec.releaseOutputBuffer(encoderOutputBufferIndex, false);
                            // note - there may be more bufs
                            encoderOutputBufferIndex =
                                    mediaCodec.dequeueOutputBuffer(bufferInfo, 0 /* timeoutUsec */);
                        } while (encoderOutputBufferIndex >= 0);
                    }
                }
                // The rebuild runs after the current frame has been encoded, so new bitrate,
                // framerate or interval settings take effect from the next frame.
                if (codecChange || mediaCodec == null) {
                    Log.i(TAG, "VideoCaptureJavaAndroid: encodeAndProvideFrame codec change");
                    codecChange = false;
                    // The old codec is stopped and released before a new one is created from the
                    // current size, rate and interval settings.
                    int retries = 0;
                    while (true) {
                        try {
                            if (mediaCodec != null) {
                                mediaCodec.stop();
                                mediaCodec.release();
                                mediaCodec = null;
                            }
                            MediaFormat format = MediaFormat.createVideoFormat(videoCodecName, mCaptureWidth, mCaptureHeight);
                            Log.i(TAG, "VideoCaptureJavaAndroid: encodeAndProvideFrame codec change set bitrate to " + _bitrate);
                            format.setInteger(MediaFormat.KEY_BIT_RATE, _bitrate);
                            int MAX_INPUT_BUFFER_SIZE = 60000;
                            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_BUFFER_SIZE);
                            Log.i(TAG, "encodeAndProvideFrame codec change set framerate to " + _framerate);
                            format.setInteger(MediaFormat.KEY_FRAME_RATE, _framerate);
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mediaCodecFormat);
                            Log.i(TAG, "encodeAndProvideFrame codec change set frameinterval to " + _frameinterval);
                            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, _frameinterval);
                            Log.d(TAG, "encoder format change: " + format);
                            mediaCodec = MediaCodec.createEncoderByType(videoCodecName);
                            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            mediaCodec.start();
                            Log.d(TAG, "VideoCaptureJavaAndroid: encodeAndProvideFrame started mediaCoded " + mediaCodec.hashCode());
                            break;
                        } catch (Exception e) {
                            Log.e(TAG, "encodeAndProvideFrame failed reopening mediaCode");
                            // release any codec left over and retry, at most 10 times
                            if (mediaCodec != null) {
                                mediaCodec.release();
                                mediaCodec = null;
                            }
                            // Compares the count before incrementing: the first failure sees 0, so
                            // the eleventh sees 10 and gives up, leaving mediaCodec null.
                            if (retries++ >= 10) {
                                break;
                            }
                        }
                    }
                }
                // After failed retries, later frames find mediaCodec null and take the branch
                // without an encoder.
                if (mediaCodec == null) {
                    Log.e(TAG, "VideoCaptureJavaAndroid: encodeAndProvideFrame codec is NULL!");
                    return;
                }
            } else {
                // Without an encoder, raw frames are passed on only when Build.DEVICE contains
                // "tcc"; on other devices they are dropped.
                if (Build.DEVICE.contains("tcc")) {
                    VideoFeedAndroid.ProvideCameraFrame(frame, expectedFrameSize, cameraContext);
                }
                Log.e(TAG, "This is generic Android so there is still a f$%$#@ng race condition");
            }
        } else {
            // An oversized camera buffer is still returned to the camera by the handler after
            // this.
            Log.w(TAG, "encodeAndProvideFrame INVALID SIZE");
        }
    }

    @Override
    public void encodePrivacyImageFrame(byte frame[]) {
        // Accepted only in privacy mode and while a handler exists; the frame is queued without
        // copying and must not exceed expectedFrameSize, or encodeAndProvideFrame drops it.
        if (isPrivacyMode && frame != null) {
            if (mEncoderHandler != null) {
                mEncoderHandler.sendMessage(Message.obtain(mEncoderHandler, EncoderMessageID.ENCODE_PRIVACY_BUFFER.getValue(), frame));
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] cameraFrame, Camera camera) {

        // Runs on the camera's callback thread under previewBufferLock, so it never overlaps a
        // message being handled on the encoder thread.
        previewBufferLock.lock();
        mTID = android.os.Process.myTid();
        // A buffer that arrives when capture is not running and not in privacy mode is neither
        // encoded nor returned, so it leaves the camera's rotation.
        if (!isCaptureRunning || isPrivacyMode || cameraFrame == null) {
            if (isPrivacyMode && ownsBuffers && cameraFrame != null) {
                // replace buffer if we own one
                camera.addCallbackBuffer(cameraFrame);
            }
        } else {
            // send camera preview data to looper to be converted, compressed and packetized
            if (mEncoderHandler != null) {
                // The camera's own array travels in the message without copying, so the camera
                // cannot reuse it until the handler gives it back after encoding.
                mEncoderHandler.sendMessage(Message.obtain(mEncoderHandler, EncoderMessageID.ENCODE_CAMERA_BUFFER.getValue(), cameraFrame));
            }
        }
        previewBufferLock.unlock();
    }

    @Override
    public void SetPreviewRotation(int rotation) throws Exception {
        // When capture is running, it is stopped, the display orientation is changed, and capture
        // is restarted with the saved size and rate; otherwise only the orientation changes.
        Log.d(TAG, "SetPreviewRotation:" + rotation);
        if (_camera != null) {
            previewBufferLock.lock();
            boolean running = isCaptureRunning;
            int width = 0, height = 0, framerate = 0;
            if (running) {
                width = mCaptureWidth;
                height = mCaptureHeight;
                framerate = mCaptureFPS;
            }
            // Released before the restart: the encoder thread takes this lock to handle QUIT.
            previewBufferLock.unlock();
            if (running) {
                StopCapture();
            }
            // Converts the requested rotation into the opposite direction: 90 becomes 270, 270
            // becomes 90, and 0 stays 0.
            int degrees = (360 - rotation) % 360;
            _camera.setDisplayOrientation(degrees);
            if (running) {
                try {
                    Log.i(TAG, "StartCapture called from SetPreviewRotation");
                    // A failed restart propagates as the exception from StartCapture, leaving
                    // capture stopped.
                    StartCapture(width, height, framerate);
                } catch (Exception e) {
                    throw e;
                }
            }
        }
    }

    @Override
    public void surfaceChange(SurfaceHolder sh, int i, int j, int k) {
        // Each call replaces the preview holder; if StartCapture has already run, capture starts,
        // or restarts through StopCapture when it is already running, and the return code is
        // ignored.
        Log.d(TAG, "VideoCaptureAndroid::surfaceChange");
        captureLock.lock();
        isSurfaceReady = true;
        this.localPreview = sh;
        tryStartCapture(mCaptureWidth, mCaptureHeight, mCaptureFPS);
        captureLock.unlock();
    }

    /**
     * Codes carried in Message.what between the producers (onPreviewFrame,
     * encodePrivacyImageFrame, StopCapture) and the encoder handler, which compares them through
     * getValue.
     */
    public enum EncoderMessageID {
        ENCODE_PRIVACY_BUFFER(1),
        ENCODE_CAMERA_BUFFER(2),
        QUIT(3);
        private final int value;

        EncoderMessageID(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
