/*
 * Picks the audio driver and builds it after mapping the requested audio source and stream type
 * onto values that driver accepts. The OpenSL ES native driver is used only when it is requested
 * and the device runs Gingerbread or later; in every other case the AudioRecord and AudioTrack
 * driver is used. The shorter build overloads fill in zeros and pass on to the full one. destroy
 * chooses how to free an object by its runtime type.
 */
package com.minovex.instavoip.ve.android;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.ISystemChannelGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SystemChannelGroup implements ISystemChannelGroup {
	/**
	 * Values for the androidDriver argument of build; any value other than OPENSL_DRIVER selects
	 * the JNI driver.
	 */
	public static final int JNI_DRIVER = 0;
	public static final int OPENSL_DRIVER = 1;
	/**
	 * Set by each build to the most recently built driver; destroy casts by obj itself.
	 */
	private static int selectedDriver;
	
	public static class Factory {
		/**
		 * For the JNI driver a listed MediaRecorder source passes through unchanged and any other
		 * becomes DEFAULT; for OpenSL the source becomes a code from 1 to 4, so
		 * VOICE_COMMUNICATION gives 4 and an unlisted source such as MIC gives DEFAULT's code, 1.
		 */
		private static int validateAudioSource(int audioSource, int driver) {
			int found;
			if (driver == JNI_DRIVER) {
				List<Integer> validSources = new ArrayList<Integer>();
				validSources.addAll(Arrays.asList(
						MediaRecorder.AudioSource.DEFAULT,
						MediaRecorder.AudioSource.MIC,
						MediaRecorder.AudioSource.CAMCORDER,
						MediaRecorder.AudioSource.VOICE_RECOGNITION,
						MediaRecorder.AudioSource.VOICE_CALL,
						MediaRecorder.AudioSource.VOICE_DOWNLINK,
						MediaRecorder.AudioSource.VOICE_UPLINK,
						MediaRecorder.AudioSource.VOICE_COMMUNICATION
				));
				if (validSources.contains(audioSource)) {
					found = audioSource;
				} else {
					found = MediaRecorder.AudioSource.DEFAULT;
				}
			} else {	// OpenSL
				Map<Integer, Integer> validSources = new HashMap<Integer, Integer>();
				validSources.put(MediaRecorder.AudioSource.DEFAULT, 1);
				validSources.put(MediaRecorder.AudioSource.CAMCORDER, 2);
				validSources.put(MediaRecorder.AudioSource.VOICE_RECOGNITION, 3);
				validSources.put(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 4);
				if (validSources.containsKey(audioSource))
					found = validSources.get(audioSource);
				else
					found = validSources.get(MediaRecorder.AudioSource.DEFAULT);
			}
			return found;
		}
		/**
		 * STREAM_DTMF is accepted only for the JNI driver, so with OpenSL it falls back to
		 * STREAM_VOICE_CALL, as any unlisted type does.
		 */
		private static int validateStreamType(int streamType, int driver) {
			List<Integer> validTypes = new ArrayList<Integer>();
			validTypes.addAll(Arrays.asList(
					AudioManager.STREAM_VOICE_CALL,
					AudioManager.STREAM_SYSTEM,
					AudioManager.STREAM_RING,
					AudioManager.STREAM_MUSIC,
					AudioManager.STREAM_ALARM,
					AudioManager.STREAM_NOTIFICATION
			));
			if (driver == JNI_DRIVER) {
				validTypes.add(Integer.valueOf(AudioManager.STREAM_DTMF));
			}
			if (validTypes.contains(streamType)) {
				return streamType;
			} else {
				return AudioManager.STREAM_VOICE_CALL;
			}
		}

		public static ISystemChannelGroup build(int androidDriver, VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller, int sampleFormat, int audioSource, int streamType) throws Exception {
			// Validation uses the same test as the branch below, so the parameters always match
			// the driver that is actually built.
			int driver = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && androidDriver == OPENSL_DRIVER) ? OPENSL_DRIVER : JNI_DRIVER;
			audioSource = validateAudioSource(audioSource, driver);
			streamType  = validateStreamType(streamType, driver);
			ISystemChannelGroup obj = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && androidDriver == OPENSL_DRIVER) {
				selectedDriver = OPENSL_DRIVER;
				Log.i("InstaVoIP", "AUDIO: SystemChannelGroup using OpenSL ES driver");
				obj = NativeSystemChannelGroup.Factory.build(samplingRate, echoCanceller, sampleFormat, audioSource, streamType);
			} else {
				selectedDriver = JNI_DRIVER;
				Log.i("InstaVoIP", "AUDIO: SystemChannelGroup using JNI driver");
				obj = new AndroidSystemChannelGroup(samplingRate, echoCanceller, sampleFormat, audioSource, streamType);
			}
			return obj;
		}
		public static ISystemChannelGroup build(int androidDriver, VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller, int sampleFormat) throws Exception {
			// Passes 0 for both audio source and stream type, which then go through validation
			// like any caller's values.
			return SystemChannelGroup.Factory.build(androidDriver, samplingRate, echoCanceller, sampleFormat, 0, 0);
		}
		/**
		 * Uses sample format 0, which both drivers treat as mono output.
		 */
		public static ISystemChannelGroup build(int androidDriver, VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller, int audioSource, int streamType) throws Exception {
			return SystemChannelGroup.Factory.build(androidDriver, samplingRate, echoCanceller, 0, audioSource, streamType);
		}
		public static ISystemChannelGroup build(int androidDriver, VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller) throws Exception {
			return SystemChannelGroup.Factory.build(androidDriver, samplingRate, echoCanceller, 0);
		}

		/**
		 * Any object that is not an AndroidSystemChannelGroup is cast to the native type, so
		 * passing some other implementation throws ClassCastException.
		 */
		public static void destroy(ISystemChannelGroup obj) {
			if (obj instanceof AndroidSystemChannelGroup) {
				((AndroidSystemChannelGroup)obj).destroy();
			} else {
				NativeSystemChannelGroup.Factory.destroy((NativeSystemChannelGroup)obj);
			}
		}
	}
}
