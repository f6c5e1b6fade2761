/*
 * Binds Java to the native IVideoEngine singleton through JavaCPP and mirrors its value types as
 * Java enums. Each enum constant takes a const reference to its native counterpart while the enum
 * initializes; toCpp hands that reference to native calls, and valueOf maps native objects back by
 * comparing their value() results. Resolution packs width and height into one int, and
 * getResolution asks native code to pick the matching entry. initVideoAndVoice accepts
 * VoiceEngine's sampling rate type, so setup of the two engines shares one rate value.
 */
package com.minovex.instavoip;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IVideoEngine") @Namespace("minovex::instavoip") @Platform(include="ive_api_video_engine.h")
public class VideoEngine extends Pointer {
    /**
     * A compile-time constant, so isAndroid() always returns true whatever platform the code
     * actually runs on.
     */
    private static final boolean isAndroid = true;

	protected VideoEngine(){} // to be instantiated only by native method(s)

	public native void cleanUp();

	public static boolean isAndroid() {return isAndroid;}

	public native void initVideoOnly();

    /**
     * The public overload lower in the class turns a VoiceEngine.SamplingRate into this native
     * reference through toCpp.
     */
    private native void initVideoAndVoice(@ByRef final VoiceEngine._SamplingRate sampling_rate);


	// Whether or not GL support is enabled
	public native boolean isGlEnabled();

	// Whether or not video is enabled
	public native boolean isVideoEnabled();

	// Hook to set system quirks flag
	public native void setSystemQuirks(@Cast("unsigned int") final int quirks);

	// Hook to clear system quirks flag
	public native void clearSystemQuirks();

    // helpers
	public enum RenderRotation {
		ROTATE_DEGREES_0    (0), // No rotation
		ROTATE_DEGREES_90   (1), // Rotate 90 degrees
		ROTATE_DEGREES_180  (2), // Rotate 180 degrees
		ROTATE_DEGREES_270  (3); // Rotate 270 degrees

        /**
         * Native RenderRotation reference taken once, during enum initialization, and reused for
         * every toCpp call.
         */
        private final _RenderRotation _value;

        /**
         * The int is an index and not an angle; ROTATE_DEGREES_90 sends 1 to the native valueOf,
         * not 90.
         */
        RenderRotation(int v) { this._value = _RenderRotation.valueOf(v); }
	    /**
	     * Gives native methods that take a RenderRotation the same shared const reference each
	     * time.
	     */
	    public _RenderRotation toCpp() {return _value;}
	}

    /**
     * Stands in for the C++ RenderRotation type; instances come only from valueOf, as const
     * references.
     */
    @Name("RenderRotation")
    public static class _RenderRotation extends Pointer {
        @ByRef @Const public static native _RenderRotation valueOf(final int rotation);
    }

	/**
	 * Same pattern as RenderRotation: each constant holds a native RenderMode reference, and toCpp
	 * is the only way to reach it.
	 */
	public enum RenderMode {
        MAINTAIN_RATIO_FILL     (0), // Crop to remove black borders
	    MAINTAIN_2X_RATIO_FILL  (1), // Aggressive crop to remove black borders
	    STRETCH_TO_FILL         (2), // Stretch to fill screen, no respect for aspect ratio
	    CENTER                  (3); // Do not scale at all, center in frame

        private final _RenderMode _value;

        RenderMode(final int v) {
            _value = _RenderMode.valueOf(v);
        }
        public _RenderMode toCpp() { return _value; }
	}

    /**
     * Java view of the native RenderMode type; it has no value accessor, so a RenderMode cannot be
     * mapped back from native code.
     */
    @Name("RenderMode")
	public static class _RenderMode extends Pointer {
        @ByRef @Const public static native _RenderMode valueOf(final int mode);
    }

    // Verify system quirk flags
	public native boolean checkSystemQuirks(@Cast("unsigned int") final int quirks);

	/**
	 * Static native call, so no engine instance is needed; the native side decides which
	 * resolution fits the given width and height.
	 */
	@ByRef @Const @Name("getResolution")
	private native static _Resolution _getResolution(final int width, final int height);

	/**
	 * Maps the native answer back by packed value; for 640 by 480, a native result whose value is
	 * 41943520 (640 << 16 plus 480) gives W640xH480_VGA, and an unmatched value gives INVALID.
	 */
	public static Resolution getResolution(final int width, final int height){
		return Resolution.valueOf(_getResolution(width, height));
	}

	// value packs width into the upper 16 bits and height into the lower 16 bits
	public enum Resolution {
	    /**
	     * Zero is both the explicit invalid entry and the fallback that both valueOf methods
	     * return.
	     */
	    INVALID                     (0),
	    W128xH96_SQCIF              (( 128 <<  16) | ( 96)),// SQCIF
	    W160xH120_QQVGA             (( 160 <<  16) | (120)),// QQVGA
	    W176xH144_QCIF              (( 176 <<  16) | (144)),// QCIF

	    W240xH160_HQVGA             (( 240 <<  16) | (160)),// HQVGA

	    W320xH200_CGA               (( 320 <<  16) | (200)),// CGA
	    W320xH240_QVGA              (( 320 <<  16) | (240)),// QVGA
	    W352xH288_CIF               (( 352 <<  16) | (288)),// CIF
	    W352xH480                   ((352 <<  16)  | (480)),
	    W352xH576                   ((352 <<  16)  | (576)),

	    W400xH240_WQVGA             (( 400 <<  16) | (240)),// WQVGA

	    W480xH320_HVGA              (( 480 <<  16) | (320)),// HVGA

	    W640xH480_VGA               (( 640 <<  16) | (480)),// VGA SDTV Square Pixel
	    W704x480                    ((704 << 16) | 480),
	    W704xH576_4CIF              (( 704 <<  16) | (576)),// 4CIF
	    W720xH480                   ((720 << 16) | 480),
	    W720xH576                   ((720 << 16) | 576),    // 576p SMPTE
	    W768xH576_PAL               (( 768 <<  16) | (576)),// PAL

	    W800xH480_WVGA              (( 800 <<  16) | (480)),// WVGA
	    W854xH480_WVGA              (( 854 <<  16) | (480)),// WVGA

	    W800xH600_SVGA              (( 800 <<  16) | (600)),// SVGA

	    W960xH720_SMPTE             (( 960 <<  16) | (720)),// SMPTE

	    W1024xH600_WSVGA            ((1024 <<  16) | (600)),// WSVGA

	    W1024xH768_XGA              ((1024 <<  16) | (768)),// XGA
	    W1152xH768                  ((1152 << 16) | 768),
	    W1280xH720_HD720            ((1280 << 16)  | 720),  // 720P 16:9
	    W1280xH768_WXGA             ((1280 << 16)  | 768),
	    W1280xH800_WXGA             ((1280 << 16)  | 800),
	    W1280xH854                  ((1280 << 16)  | 854),
	    W1280xH960                  ((1280 << 16)  | 960),
	    W1280xH1024_SXGA            ((1280 << 16)  | 1024),
	    /**
	     * Order in this list only changes which constant valueOf finds first, and that matters
	     * only if two constants ever shared a packed value.
	     */
	    W1408x960                   ((1408 << 16)  | 960),
	    W1366xH768                  ((1366 << 16)  | 768),

	    W1400xH1050_SXGAPLUS        ((1400 << 16)  | 1050),
	    W1408xH1152_16CIF           ((1408 << 16)  | 1152), // 16CIF
	    W1440xH900                  ((1440 << 16)  | 900),
	    W1440xH960                  ((1440 << 16)  | 960),
	    W1440xH1080_HDV             ((1440 << 16)  | 1080),
	    W1600xH1200_UXGA            ((1600 << 16)  | 1200), // UXGA
	    W1680xH1050_WSXGAPLUS       ((1680 << 16)  | 1050), // SXGAplus
	    W1920xH1080_HD1080          ((1920 << 16)  | 1080), // 1080P 16:9
	    W1920xH1200_WUXGA           ((1920 << 16)  | 1200), // WUXGA
	    W2048xH1024                 ((2048 << 16)  | 1024),
	    W2048xH1080                 ((2048 << 16)  | 1080), // DCI

	    // swapped width and height variants
	    W96xH128_SQCIF          ((  96 <<  16) | 128),// SQCIF
	    W120xH160_QQVGA         (( 120 <<  16) | 160),// QQVGA
	    W144xH176_QCIF          (( 144 <<  16) | 176),// QCIF
	    W160xH240_HQVGA         (( 160 <<  16) | 240),// HQVGA

	    W200xH320_CGA           (( 200 <<  16) | 320),// CGA
	    W240xH320_QVGA          (( 240 <<  16) | 320),// QVGA
	    W288xH352_CIF           (( 288 <<  16) | 352),// CIF
	    W480xH352               ((480 << 16)   | 352),
	    W576xH352               ((576 << 16)   | 352),

	    W240xH400_WQVGA         (( 240 <<  16) | 400),// WQVGA

	    W320xH480_HVGA          (( 320 <<  16)| 480),// HVGA

	    W480xH640_VGA           (( 480 <<  16) | 640),// VGA
	    W480x704                ((480 << 16)   | 704),
	    W576xH704_4CIF          (( 576 <<  16) | 704),// 4CIF
	    W480xH720               ((480 << 16)   | 720),
	    W576xH720               ((576 << 16)   | 720),  // 576p SMPTE transposed
	    W576xH768_PAL           (( 576 <<  16) | 768),// PAL

	    W480xH800_WVGA          (( 480 <<  16) | 800),// WVGA
	    W480xH854_WVGA          (( 480 <<  16) | 854),// WVGA

	    W600xH800_SVGA          (( 600 <<  16) | 800),// SVGA

	    W720xH960_SMPTE         (( 720 <<  16) | 960),// SMPTE

	    W600xH1024_WSVGA        (( 600 <<  16) |1024),// WSVGA

	    W768xH1024_XGA          (( 768 <<  16) | 1024),// XGA
	    W768xH1152              (( 768 <<  16) | 1152),
	    W720xH1280_HD720        (( 720 <<  16) | 1280),  // 720P 16:9 transposed
	    W768xH1280_WXGA         (( 768 <<  16) | 1280),
	    W800xH1280_WXGA         (( 800 <<  16) | 1280),

	    W854xH1280              (( 854 <<  16) | 1280),

	    W960xH1280              (( 960 <<  16) | 1280),

	    W1024xH1280_SXGA        ((1024 <<  16) | 1280),
	    W960x1408               ((960 << 16)  | 1408),

	    W768xH1366              (( 768 <<  16) | 1366),

	    W1050xH1400_SXGAPLUS    ((1050 <<  16) | 1400),
	    W1152xH1408_16CIF       ((1152 <<  16) | 1408), // 16CIF
	    W900xH1440              (( 900 <<  16) | 1440),
	    W960xH1440              (( 960 <<  16) | 1440),
	    W1080xH1440_HDV         ((1080 <<  16) | 1440),
	    W1200xH1600_UXGA        ((1200 <<  16) | 1600), // UXGA
	    W1050xH1680_WSXGAPLUS   ((1050 <<  16) | 1680), // SXGAplus
	    W1080xH1920_HD1080      ((1080 <<  16) | 1920), // 1080P 16:9
	    W1200xH1920_WUXGA       ((1200 <<  16) | 1920), // WUXGA
	    W1024xH2048             ((1024 <<  16) | 2048),
	    W1080xH2048             ((1080 <<  16) | 2048); // DCI

	    /**
	     * Native Resolution reference made at enum initialization; value, width and height are all
	     * read back from it.
	     */
	    private final _Resolution _value;

	    Resolution(final int v) {
	        this._value = _Resolution.valueOf(v);
	    }

	    /**
	     * Returns the native value rather than the packed literal, so lookups depend on the native
	     * valueOf preserving the packing.
	     */
	    public int value() { return _value.value(); }
	    public int width() { return _value.width(); }
	    public int height() { return _value.height(); }

        public _Resolution toCpp() {
	        return _value;
        }

	    /**
	     * Linear scan over every constant, comparing native values; for example, valueOf(0)
	     * returns INVALID.
	     */
	    public static Resolution valueOf(final int value) {
	        for (Resolution element: values()) {
	            if (element.value() == value)
	                return element;
	        }
	        return INVALID;
	    }

        /**
         * Compares by value, so any native Resolution object with an equal value maps to the same
         * constant, whichever reference it is.
         */
        public static Resolution valueOf(final _Resolution element) {
            for (final Resolution e : values()) {
                if (e.value() == element.value())
                    return e;
            }
            return INVALID;
	    }
	}

    /**
     * Stands in for the C++ Resolution type; width and height come from native code, not from
     * unpacking in Java.
     */
    @Name("Resolution")
    public static class _Resolution extends Pointer {
        @ByRef @Const public static native _Resolution valueOf(final int res);

        public native int value();
        public native int width();
        public native int height();
    }

	/**
	 * The two private natives share one C++ name, and JavaCPP resolves them as C++ overloads by
	 * their argument count.
	 */
	@Name("setSystemInfo") private native void _setSystemInfo(final String ffmpegVersion, final String libJpegVersion, final String libVpxVersion);
	@Name("setSystemInfo") private native void _setSystemInfo(final String ffmpegVersion, final String libJpegVersion, final String libVpxVersion, final String opensslVersion);

    /**
     * Passes the version strings to native code unchanged; the three-argument form leaves out the
     * OpenSSL version.
     */
    public void setSystemInfo(final String ffmpegVersion, final String libJpegVersion, final String libVpxVersion) {
        _setSystemInfo(ffmpegVersion, libJpegVersion, libVpxVersion);
    }

    /**
     * Four-argument form, which also forwards the OpenSSL version string.
     */
    public void setSystemInfo(final String ffmpegVersion, final String libJpegVersion, final String libVpxVersion, final String opensslVersion) {
        _setSystemInfo(ffmpegVersion, libJpegVersion, libVpxVersion, opensslVersion);
    }

    // overloads
	public void initVideoAndVoice(final VoiceEngine.SamplingRate sampling_rate) { initVideoAndVoice(sampling_rate.toCpp()); }

	// instance reference
    @ByRef public native LicenseManager licenseManager();
    /**
     * Returns a reference to the native singleton; the protected constructor keeps Java code from
     * making its own instance.
     */
    @ByRef public static native VideoEngine instance();
}
