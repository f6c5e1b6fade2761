/*
 * Wraps a native codec description holding name, algorithm, frame rate, bitrate and its limits,
 * payload type and resolution. A Codec enum mirrors the native Codec values. Each enum constant
 * holds a native _Codec obtained from _Codec.valueOf when the enum is initialised, so going to
 * native is a field read and coming back compares integer values. create builds an instance from a
 * Codec, and destroy is the matching native call.
 */
package com.minovex.instavoip.video;

import com.minovex.instavoip.VideoEngine;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IVideoCodecInfo")
@Namespace("minovex::instavoip::video")
@Platform(include = "ive_api_video_codecinfo.h")
public class VideoCodecInfo extends Pointer
{

    protected VideoCodecInfo() {
    }

    /**
     * Converts the enum with toCpp and compares through the private native operator== overload.
     */
    public boolean equals(Codec codec) {
        return equals(codec.toCpp());
    }

    /**
     * Maps the native type to the enum, falling back to INVALID when no constant matches.
     */
    public Codec type() {
        return Codec.valueOf(_type());
    }

    @Name("operator==")
    public native boolean equals(VideoCodecInfo other);

    public native String name();

    public native String algorithm();

    public native void setCodecFramerate(int framerate);

    /**
     * An unsigned int read into a Java int: native values at or above 2^31 show as negative, so
     * 3000000000 reads as -1294967296.
     */
    @Cast("unsigned int")
    public native int getCodecFramerate();

    public native void setCodecBitrate(@Cast("unsigned int") int bitrate);

    /**
     * Has the same unsigned-to-int reading as getCodecFramerate.
     */
    @Cast("unsigned int")
    public native int getCodecBitrate();

    public native void setCodecPayloadType(@Cast("int") int type);

    @Cast("int")
    public native int getCodecPayloadType();

    @Cast("unsigned int")
    public native int getCodecBitrateMax();

    @Cast("unsigned int")
    public native int getCodecBitrateMin();

    public native void setCodecResolution(@ByRef @Const VideoEngine._Resolution resolution);

    public void setCodecResolution(VideoEngine.Resolution resolution) {
        setCodecResolution(resolution.toCpp());
    }

    @ByRef
    @Const
    public native VideoEngine._Resolution getCodecResolution();

    @ByRef
    @Const
    @Name("type")
    private native _Codec _type();


    //------------------------------------------------------------------------
    //---- VIDEO CODEC INFO INNER CLASSES ------------------------------------
    //------------------------------------------------------------------------

    //--------------------------------------------------
    // Enums
    //--------------------------------------------------

    public enum Codec {
        INVALID(0),
        MPEG4(1),
        H263_1998(2),
        H263(3),
        H264(4),
        I420(5);

        private final _Codec _value;

        /**
         * Runs native _Codec.valueOf for each constant, so the first use of Codec calls into
         * native code.
         */
        Codec(int value) {
            _value = _Codec.valueOf(value);
        }

        public int value() {
            return _value.value();
        }

        public _Codec toCpp() {
            return _value;
        }

        /**
         * A linear search over values() by integer value. For example, native value 4 gives H264
         * and 9 gives INVALID; a null argument throws NullPointerException.
         */
        public static Codec valueOf(_Codec value) {
            for (Codec codec : values()) {
                if (codec.value() == value.value()) {
                    return codec;
                }
            }
            return Codec.INVALID;
        }

        /**
         * The same search as the overload above, but on a raw int.
         */
        public static Codec valueOf(int value) {
            for (Codec codec : values()) {
                if (codec.value() == value) {
                    return codec;
                }
            }
            return Codec.INVALID;
        }
    }

    //------------------------------------------------------------------------
    //---- VIDEO CODEC STATIC FACTORIES --------------------------------------
    //------------------------------------------------------------------------

    @Name("Codec")
    public static class _Codec extends Pointer {
        /**
         * Returns the native Codec for an integer by const reference.
         */
        @ByRef
        @Const
        public static native _Codec valueOf(int value);

        public native int value();
    }

    public static native void destroy(VideoCodecInfo object);

    /**
     * Converts the enum with toCpp and passes it to the private native create.
     */
    public static VideoCodecInfo create(Codec codec) {
        return create(codec.toCpp());
    }

    @Name("operator==")
    private native boolean equals(@ByRef _Codec other);


    private static native VideoCodecInfo create(@ByRef _Codec codec);

}
