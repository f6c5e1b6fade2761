/*
 * Wraps a native camera video channel through JavaCPP. Each native method maps onto the C++
 * ICameraChannel, and Java enums such as VideoEngine.Resolution and RenderRotation are converted
 * with toCpp before they cross. An optional Java platform object sits beside the native pointer,
 * and muteTx and Factory.destroy act on it first, then on the native side. Supported resolutions
 * come back as a native list behind a read-only Collection whose iterator turns each native entry
 * into the Java enum. Channels are built and destroyed through the nested Factory, and native
 * callbacks are set by passing FunctionPointer subclasses to the listener setters.
 */
package com.minovex.instavoip.video;

import com.minovex.instavoip.VideoEngine;

import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("ICameraChannel")
@Namespace("minovex::instavoip::video")
@Platform(include = "ive_api_video_channel_camera.h")
public class CameraChannel extends VideoChannel
{
    /**
     * Values for the options argument of Factory.build. As 2 and 4 they sit in separate bits.
     */
    public static int OPTION_DYNAMIC_RESIZE = 2;
    public static int OPTION_HDMI = 4;

    /**
     * Java-side companion set by the app. While it is null, muteTx and Factory.destroy go straight
     * to native code.
     */
    private CameraChannelPlatform platformObject = null;

    /**
     * Protected, so instances are obtained from the native Factory.build methods.
     */
    protected CameraChannel() {
    }

    public void setPlatformObject(CameraChannelPlatform platformObject) {
        this.platformObject = platformObject;
    }

    public CameraChannelPlatform getPlatformObject() {
        return platformObject;
    }

    /**
     * Converts the Java enum with toCpp and passes the native value by const reference to the
     * private native overload of the same name.
     */
    public void setResolution(VideoEngine.Resolution resolution) {
        setResolution(resolution.toCpp());
    }

    /**
     * Uses the same toCpp conversion as setResolution, here for the rotation enum.
     */
    public void setCameraRotation(VideoEngine.RenderRotation rotation) {
        setCameraRotation(rotation.toCpp());
    }

    /**
     * Overrides the throwing base version so that both the platform object and the native channel
     * receive the mute state.
     */
    @Override
    public void muteTx(boolean onOff) {

        // forward to platform object first, then to the native channel.
        if (platformObject != null) {
            platformObject.muteTx(onOff);
        }

        // Runs even when no platform object is set. If platformObject.muteTx throws, the native
        // channel is never reached and keeps its old state.
        _muteTx(onOff);

    }

    //--- Concrete Native Methods ---------------------------------------------

    public native void setFrameRate(int frameRate);

    public native void captureSnapshot(String fileName);

    public native void setVendorSpecificFlags(int flags, boolean val);

    /**
     * Both counts cross as unsigned int, so a negative Java value arrives as a large unsigned one;
     * for example, -1 becomes 4294967295.
     */
    public native void informResolutionChange(@Cast("unsigned int") int lastExpected, @Cast("unsigned int") int lastReceived);

    /**
     * Returned by const reference into native memory rather than as a Java enum.
     */
    @ByRef
    @Const
    public native VideoEngine._Resolution getResolution();

    //--- Native Methods Pulled Up from IVideoChannel -------------------------

    @Override
    @Name("type")
    public native String type();

    /**
     * Maps to the native operator==. It overrides VideoChannel.equals(VideoChannel), not
     * Object.equals(Object), so hash-based Java collections never call it.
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
     * A native list returned by reference; it is read through the ResolutionList wrapper below.
     */
    @ByRef
    @Const
    public native ResolutionList supportedResolutionList();

    /**
     * Renamed to the native muteTx so that the public muteTx above can wrap it.
     */
    @Name("muteTx")
    private native void _muteTx(boolean onOff);


    //------------------------------------------------------------------------
    //---- CAMERA CHANNEL INNER CLASSES --------------------------------------
    //------------------------------------------------------------------------

    //--- Resolution List and Iterator ----------------------------------------
    @Name("IResolutionList")
    public class ResolutionList extends Pointer implements Collection<VideoEngine.Resolution> {

        /**
         * Read-only view: add, addAll, clear, containsAll, remove, removeAll, retainAll and both
         * toArray methods throw UnsupportedOperationException; only contains, isEmpty, size and
         * iterator reach native code.
         */
        @Override
        public boolean add(VideoEngine.Resolution resolution) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean addAll(Collection<? extends VideoEngine.Resolution> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean contains(Object o) {
            // The argument must be a VideoEngine.Resolution; any other type throws
            // ClassCastException, and null fails at toCpp with NullPointerException.
            return _contains(((VideoEngine.Resolution) o).toCpp());
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Iterator<VideoEngine.Resolution> iterator() {
            // Hands back the native iterator, which converts entries one at a time in next.
            return _iterator();
        }

        @Override
        public boolean remove(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            throw new UnsupportedOperationException();

        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T[] toArray(T[] ts) {
            throw new UnsupportedOperationException();
        }

        @Name("contains")
        private native boolean _contains(@ByRef VideoEngine._Resolution resolution);

        @Override
        public native boolean isEmpty();

        @Name("iterator")
        private native ResolutionIterator _iterator();

        @Override
        public native int size();

        public native void destroy();

        //--- Resolution Iterator ---

        @Name("IResolutionIterator")
        public class ResolutionIterator extends Pointer implements Iterator<VideoEngine.Resolution> {

            /**
             * Converts the native resolution reference to the Java enum with
             * VideoEngine.Resolution.valueOf.
             */
            @Override
            public VideoEngine.Resolution next() {
                return VideoEngine.Resolution.valueOf(_next());
            }

            @ByRef
            @Const
            @Name("next")
            private native VideoEngine._Resolution _next();

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

            @Override
            public native boolean hasNext();

            public native void destroy();
        }
    }


    //------------------------------------------------------------------------
    //--- App callbacks
    //------------------------------------------------------------------------

    public static native ResolutionList newSupportedResolutionListFromDevice(int deviceIndex);

    public native void setCustomMuteImage(String jpgFile);

    /**
     * The constructor calls allocate so that the native function pointer exists before the object
     * is passed to setOnAndroidCameraConfigureListener. call carries a configuration ID and a
     * flash mode as plain ints.
     */
    public static class OnCameraConfigure extends FunctionPointer {
        protected OnCameraConfigure() {
            allocate();
        }

        private final native void allocate();

        protected native void call(int configID, int flashMode);
    }

    public native void setOnAndroidCameraConfigureListener(OnCameraConfigure listener);

    /**
     * Allocated in the constructor like OnCameraConfigure. call receives JPEG data as an unsigned
     * char pointer together with its byte count in size.
     */
    public static class OnPrivacyImage extends FunctionPointer {
        protected OnPrivacyImage() {
            allocate();
        }

        private final native void allocate();

        protected native void call(@Cast("unsigned char*") BytePointer jpgData, int size);
    }

    public native void setOnAndroidPrivacyImageListener(OnPrivacyImage onPrivacyImage);

    //--- Native Methods ---

    public static native boolean usesJavaEncoder();

    public static native boolean usesJavaCapture();

    public static native boolean usesJavaPreview();

    public static native void addRuntimeInformation(int key, String name);

    /**
     * Private target of the public setResolution; it takes the converted value by const reference.
     */
    private native void setResolution(@ByRef @Const VideoEngine._Resolution resolution);

    private native void setCameraRotation(@ByRef @Const VideoEngine._RenderRotation rotation);


    //------------------------------------------------------------------------
    //---- CAMERA CHANNEL STATIC FACTORIES -----------------------------------
    //------------------------------------------------------------------------

    public static class Factory extends Pointer {
        /**
         * Converts the Java resolution enum before it reaches the native build, and passes no
         * options argument.
         */
        public static CameraChannel build(ISurface display, int deviceIndex, int deviceID, VideoEngine.Resolution resolution) {
            return _build(display, deviceIndex, deviceID, resolution.toCpp());
        }

        /**
         * options crosses as unsigned int; for example, OPTION_HDMI sends 4.
         */
        public static CameraChannel build(ISurface display, int deviceIndex, int deviceID, VideoEngine.Resolution resolution, int options) {
            return _build(display, deviceIndex, deviceID, resolution.toCpp(), options);
        }

        /**
         * Closes the Java platform object before the native destroy. If close throws, _destroy is
         * skipped, and a null channel throws NullPointerException at getPlatformObject.
         */
        public static void destroy(CameraChannel channel) {
            if (channel.getPlatformObject() != null) {
                channel.getPlatformObject().close();            // platform/java level
            }

            _destroy(channel);
        }

        public static native CameraChannel build(ISurface display);

        public static native CameraChannel build(ISurface display, int deviceIndex);

        @Name("build")
        private static native CameraChannel _build(ISurface display, int deviceIndex, int deviceID, @ByRef @Const VideoEngine._Resolution resolution);

        @Name("build")
        private static native CameraChannel _build(ISurface display, int deviceIndex, int deviceID, @ByRef @Const VideoEngine._Resolution resolution, @Cast("unsigned int") int options);

        public static native CameraChannel build(ISurface display, int deviceIndex, int deviceID);

        /**
         * Renamed native destroy, reached only through the public destroy above, after the
         * platform object is handled.
         */
        @Name("destroy")
        private static native void _destroy(CameraChannel channel);
    }

}
