/*
 * Top-level entry point to the native IInstaVoIP singleton: loading the class loads the native
 * library, instance() returns the shared object, and its accessors hand out references to the
 * call, info, license, phone line, video and voice subsystems. The init overloads turn the Java
 * SamplingRate into its native form before the call.
 */
package com.minovex.instavoip;

import com.minovex.instavoip.ve.AudioChannel;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip")
@Name("IInstaVoIP")
@Platform(include="ive_api_instavoip.h")

public class InstaVoIP extends Pointer {
    static {
        // A load failure is only printed, so the class still initializes and the failure shows up
        // later when a native method is first called.
        try {
            Loader.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected InstaVoIP() {}

    public native void cleanUp();

    public native void initializeCrng();

    /**
     * The seed crosses to native code as unsigned int, so a negative Java int arrives as a large
     * unsigned value, e.g. -1 becomes 4294967295.
     */
    public native void initializeCrng(@Cast("unsigned int") int seed);

    public native void initializeCrng(@ByRef AudioChannel audioChannel);

    public native void setNetworkInterfaceHint(String hintEth0);

    public native void setUserAgent(String myLib);

    public native String userAgent();

    public native String version();

    /*
     * ICallManager members
     */
    @ByRef
    public native CallManager callManager();

    /*
     * IInfoSubsystem members
     */
    @ByRef
    public native InfoSubsystem infoSubsystem();

    /*
     * ILicenseManager members
     */
    @ByRef
    public native LicenseManager licenseManager();

    /*
     * IPhoneLineManager members
     */
    @ByRef
    public native PhoneLineManager phoneLineManager();

    /*
     * IVideoEngine members
     */
    @ByRef
    public native VideoEngine videoEngine();

    /*
     * IVoiceEngine members
     */
    @ByRef
    public native VoiceEngine voiceEngine();

    @ByRef
    public static native InstaVoIP instance();

    public void init(VoiceEngine.SamplingRate samplingRate) {
        this.init(samplingRate.toCpp());
    }

    public void init(VoiceEngine.SamplingRate samplingRate, int options) {
        this.init(samplingRate.toCpp(), options);
    }

    private native void init(@ByRef VoiceEngine._SamplingRate samplingRate);
    private native void init(@ByRef VoiceEngine._SamplingRate samplingRate, @Cast("unsigned int") int options);

} // end IInstaVoIP
