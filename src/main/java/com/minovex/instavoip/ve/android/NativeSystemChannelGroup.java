/*
 * Presents a native OpenSL ES audio driver object as an ISystemChannelGroup through JavaCPP,
 * mapping each interface method straight onto a member of that object. Instances are made only by
 * the nested Factory, which loads the native library when the Factory class is first initialized.
 * Its public build overloads turn the Java sampling rate and echo canceller into their C++ forms
 * with toCpp and pass them to the matching private native overload. Factory.destroy frees an
 * object made there, and the object must not be used after that call.
 */
package com.minovex.instavoip.ve.android;

import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.ve.AnalogChannel;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.ISystemChannelGroup;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * JavaCPP binding to the C++ class minovex::instavoip::IAndroidSystemChannelGroup (OpenSL ES
 * driver). All members run natively.
 */
@Name("IAndroidSystemChannelGroup")
@Namespace("minovex::instavoip")
@Platform(include="ive_api_system_channel_group_android.h")
public class NativeSystemChannelGroup extends Pointer implements ISystemChannelGroup {
    /**
     * Same bit values as the flags on the AudioRecord driver, so callers can pass the same
     * destination masks to either driver.
     */
    public final int DEST_FRONT_LEFT   = 1<<0;
	public final int DEST_FRONT_RIGHT  = 1<<1;
	public final int DEST_BACK_LEFT    = 1<<2;
	public final int DEST_BACK_RIGHT   = 1<<3;
	public final int DEST_FRONT_CENTER = 1<<4;
    
    /**
     * Creates no native object; usable instances are returned only by Factory.build.
     */
    protected NativeSystemChannelGroup() { }

    public native void    start() throws Exception;
    public native void    stop() throws Exception;
	public native boolean isStarted();

    /**
     * The channel is returned by reference, so it belongs to the native group and is valid only
     * while the group is.
     */
    public native @ByRef AnalogChannel getMainChannel() throws Exception;
    public native @ByRef AnalogChannel getOtherChannel(int id) throws Exception;

	public native void setMainChannelDestination(int dest);
	public native void setOtherChannelDestination(int id, int dest) throws Exception;

    /**
     * Binds to the Factory class nested in the C++ class; the static block runs before the first
     * build or destroy call.
     */
    @Name("IAndroidSystemChannelGroup::Factory")
    public static class Factory extends Pointer {
    	static {
			try {
				System.loadLibrary("VoiceEngine_OpenSL");
			} catch (Exception e) { e.printStackTrace(); }
		}
    	public static NativeSystemChannelGroup build(VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller) {
    		return NativeSystemChannelGroup.Factory.build(samplingRate.toCpp(), echoCanceller.toCpp());
    	}
		/**
		 * The private native overloads receive the converted values by C++ reference; each public
		 * overload differs only in how many trailing integers it forwards.
		 */
		private static native NativeSystemChannelGroup build(@ByRef VoiceEngine._SamplingRate samplingRate, @ByRef AudioChannel._EchoCanceller echoCanceller);

    	public static NativeSystemChannelGroup build(VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller, int sampleFormat) {
    		return NativeSystemChannelGroup.Factory.build(samplingRate.toCpp(), echoCanceller.toCpp(), sampleFormat);
    	}
		private static native NativeSystemChannelGroup build(@ByRef VoiceEngine._SamplingRate samplingRate, @ByRef AudioChannel._EchoCanceller echoCanceller, int sampleFormat);

    	public static NativeSystemChannelGroup build(VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller, int sampleFormat, int audioSource) {
    		return NativeSystemChannelGroup.Factory.build(samplingRate.toCpp(), echoCanceller.toCpp(), sampleFormat, audioSource);
    	}
		private static native NativeSystemChannelGroup build(@ByRef VoiceEngine._SamplingRate samplingRate, @ByRef AudioChannel._EchoCanceller echoCanceller, int sampleFormat, int audioSource);
		
		public static NativeSystemChannelGroup build(VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller, int sampleFormat, int audioSource, int streamType) {
    		return NativeSystemChannelGroup.Factory.build(samplingRate.toCpp(), echoCanceller.toCpp(), sampleFormat, audioSource, streamType);
    	}
		private static native NativeSystemChannelGroup build(@ByRef VoiceEngine._SamplingRate samplingRate, @ByRef AudioChannel._EchoCanceller echoCanceller, int sampleFormat, int audioSource, int streamType);
		
		/**
		 * Frees the native object built by build; the Java pointer should be dropped afterwards.
		 */
		public static native void destroy(NativeSystemChannelGroup obj);
    }
}
