/*
 * Translates the string-valued audio settings of a DeviceProperties into the typed values that the
 * voice engine and Android audio APIs take, and back again for logging. The constructor runs each
 * string field through a static string-to-type converter, and toString goes the other way through
 * the matching type-to-string overloads. Matching is case-insensitive against the name constants
 * below. Each string converter falls back to a default on unknown text, while most of the int and
 * enum converters return an empty string for values they do not know.
 */
package com.lanralin.instavoip.android.softphone.devices;

import android.media.AudioManager;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;

import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.minovex.instavoip.VoiceEngine.SamplingRate;
import com.minovex.instavoip.ve.AudioChannel.EchoCanceller;

public class DevicePropertiesTyped
{
	private static final String TAG = "DevicePropertiesTyped";
	/**
	 * 0 selects the JNI driver and 1 the OpenSL driver, as set by convertDriver(String).
	 */
	private int driver;
	private SamplingRate samplingRate;
	private EchoCanceller echoCanceller;
	private int audioSource;
	private int streamType;
	private int txAudioGain;
	private int rxAudioGain;
	
	/**
	 * Every string field of props must be non-null, since each converter calls equalsIgnoreCase or
	 * compareToIgnoreCase on it. Unknown text in driver, samplingRate, echoCanceller, audioSource
	 * or streamType falls back to that converter's default, so only the two gains can make
	 * construction fail.
	 */
	public DevicePropertiesTyped(DeviceProperties props)
	{		
		//Convert different formats to their possible types
		driver = convertDriver(props.driver);
		samplingRate = convertSamplingRate(props.samplingRate);
		echoCanceller = convertEchoCanceller(props.echoCanceller);
		audioSource = convertAudioSource(props.audioSource);
		streamType = convertStreamType(props.streamType);
		// Integer.valueOf throws NumberFormatException for an empty or non-numeric string, so both
		// gain fields must already hold decimal integers; the empty-string defaults of a bare
		// DeviceProperties will not parse. For example "-3" gives -3.
		txAudioGain = Integer.valueOf(props.txAudioGain);
		rxAudioGain = Integer.valueOf(props.rxAudioGain);
	}
	
	/**
	 * Maps the audio source name in streamType to a MediaRecorder.AudioSource constant; anything
	 * unmatched, including the empty string, yields AudioSource.DEFAULT. For example "mic" gives
	 * AudioSource.MIC because case is ignored.
	 */
	public static int convertAudioSource(String streamType) 
	{
		int result = AudioSource.DEFAULT;
		if (streamType.equalsIgnoreCase(AudioSource_MIC))
		{
			result = AudioSource.MIC;
		}
		else if (streamType.equalsIgnoreCase(AudioSource_VOICE_UPLINK))
		{
			result = AudioSource.VOICE_UPLINK;
		}
		else if (streamType.equalsIgnoreCase(AudioSource_VOICE_DOWNLINK))
		{
			result = AudioSource.VOICE_DOWNLINK;
		}
		else if (streamType.equalsIgnoreCase(AudioSource_VOICE_CALL))
		{
			result = AudioSource.VOICE_CALL;
		}
		else if (streamType.equalsIgnoreCase(AudioSource_CAMCORDER))
		{
			result = AudioSource.CAMCORDER;
		}
		else
		if (streamType.equalsIgnoreCase(AudioSource_VOICE_RECOGNITION))
		{
			result = AudioSource.VOICE_RECOGNITION;
		}
		else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			/* Following are available only since API 11 */
			if (streamType.equalsIgnoreCase(AudioSource_VOICE_COMMUNICATION))
			{
				// VOICE_COMMUNICATION is recognised only on Honeycomb (API 11) or later; on older
				// devices the name is not matched and DEFAULT is kept.
				result = AudioSource.VOICE_COMMUNICATION;
			}
		}
		return result;
	}	

	/**
	 * Starts from STREAM_VOICE_CALL so that an empty or unknown name still yields a usable stream.
	 * Only six names are matched; STREAM_DTMF and the other names defined below reach the else
	 * branch, which logs an error and keeps STREAM_VOICE_CALL.
	 */
	public static int convertStreamType(String streamType) 
    {
		int result = AudioManager.STREAM_VOICE_CALL;
		if(streamType.equalsIgnoreCase(StreamType_STREAM_VOICE_CALL))
		{
			result = AudioManager.STREAM_VOICE_CALL;
		}
		else
		if(streamType.equalsIgnoreCase(StreamType_STREAM_SYSTEM))
		{
			result = AudioManager.STREAM_SYSTEM;
		}
		else
		if(streamType.equalsIgnoreCase(StreamType_STREAM_RING))
		{
			result = AudioManager.STREAM_RING;
		}
		else
		if(streamType.equalsIgnoreCase(StreamType_STREAM_MUSIC))
		{
			result = AudioManager.STREAM_MUSIC;
		}
		else
		if(streamType.equalsIgnoreCase(StreamType_STREAM_ALARM))
		{
			result = AudioManager.STREAM_ALARM;
		}
		else
		if(streamType.equalsIgnoreCase(StreamType_STREAM_NOTIFICATION))
		{
			result = AudioManager.STREAM_NOTIFICATION;
		}
		else
		{
			AppLog.e(TAG, "Unknown or unsupported streamType detected during conversion: " + streamType);
		}
		return result;
	}

	/**
	 * Returns 0 for the JNI driver name; the OpenSL name and every other string, empty included,
	 * return 1, so OpenSL is the default.
	 */
	public static int convertDriver(String aDriver)
	{
		int result = 1;
		if (aDriver.equalsIgnoreCase(AudioDriver_JNI_DRIVER))
		{
			result = 0;
		}
		else if (aDriver.equalsIgnoreCase(AudioDriver_OPENSL_DRIVER))
		{
			result = 1;
		}
		return result;
	}

	/**
	 * Reverse of convertDriver(String): 0 and 1 map back to the driver names, and any other value
	 * yields an empty string plus a warning in the log.
	 */
	public static String convertDriver(int aDriver)
	{
		String result = "";
		if (aDriver == 0)
		{
			result = AudioDriver_JNI_DRIVER;
		}
		else if (aDriver == 1)
		{
			result = AudioDriver_OPENSL_DRIVER;
		}
		else
		{
			result = "";
			AppLog.w(TAG, "Unknown driver value in convertDriver: " +  aDriver);
		}
		return result;
	}

	/**
	 * Writes a heading and then the whole toString text as two separate info log entries.
	 */
	public void log()
	{
		AppLog.i(TAG, "Using device properties:");
		AppLog.i(TAG, toString());
	}
	@Override
	public String toString()
	{
		// Builds one indented "name: value" line per setting, with no newline after the last. Each
		// typed value is turned back into its name constant, so a stream of
		// AudioManager.STREAM_MUSIC prints as STREAM_MUSIC, while the gains print as plain
		// integers.
		StringBuilder result = new StringBuilder();
		result.append("  driver: " + convertDriver(driver)); result.append("\n");

		// A switch on a null enum throws NullPointerException, so the sampling rate and echo
		// canceller lines are left out when those fields are null.
		if (samplingRate != null)
		{
			result.append("  samplingRate: " + convertSamplingRate(samplingRate)); result.append("\n");
		}

		if (echoCanceller != null)
		{
			result.append("  echoCanceller: " + convertEchoCanceller(echoCanceller)); result.append("\n");
		}

		result.append("  audioSource: " + convertAudioSource(audioSource)); result.append("\n");
		result.append("  streamType: " + convertStreamType(streamType)); result.append("\n");
		result.append("  txAudioGain: " + txAudioGain); result.append("\n");
		result.append("  rxAudioGain: " + rxAudioGain);

		return result.toString();
	}

	public static final String EchoCanceller_NONE = "NONE";
	public static final String EchoCanceller_LEC = "LEC";
	public static final String EchoCanceller_AEC = "AEC";
	/**
	 * Enum-to-name direction; an enum value not listed in the switch leaves the result as the
	 * empty string.
	 */
	public static String convertEchoCanceller(EchoCanceller echoCanceller)
	{
		String result = "";
		switch (echoCanceller)
		{
		case AEC:
			result = EchoCanceller_AEC;
			break;
		case LEC:
			result = EchoCanceller_LEC;
			break;
		case NONE:
			result = EchoCanceller_NONE;
			break;
		}
		return result;
	}

	/**
	 * Any text other than the three names, including the empty string, yields EchoCanceller.NONE.
	 */
	public static EchoCanceller convertEchoCanceller(String echoCanceller)
	{
		EchoCanceller result = EchoCanceller.NONE;

		if (echoCanceller.compareToIgnoreCase(EchoCanceller_NONE) == 0)
		{
			result = EchoCanceller.NONE;
		}
		else if (echoCanceller.compareToIgnoreCase(EchoCanceller_AEC) == 0)
		{
			result = EchoCanceller.AEC;
		}
		else if (echoCanceller.compareToIgnoreCase(EchoCanceller_LEC) == 0)
		{
			result = EchoCanceller.LEC;
		}
		return result;
	}

	public static final String SamplingRate_NARROWBAND_8_KHZ = "NARROWBAND_8_KHZ";
	public static final String SamplingRate_ULTRA_WIDEBAND_32_KHZ = "ULTRA_WIDEBAND_32_KHZ";
	public static final String SamplingRate_CD_AUDIO_48_KHZ = "CD_AUDIO_48_KHZ";
	public static final String SamplingRate_WIDEBAND_16_KHZ = "WIDEBAND_16_KHZ";

	/**
	 * Enum-to-name direction with one case per name constant above; an unlisted enum value returns
	 * the empty string.
	 */
	public static String convertSamplingRate(SamplingRate samplingRate)
	{
		String result = "";
		switch (samplingRate)
		{
		case CD_AUDIO_48_KHZ:
			result = SamplingRate_CD_AUDIO_48_KHZ;
			break;
		case NARROWBAND_8_KHZ:
			result = SamplingRate_NARROWBAND_8_KHZ;
			break;
		case ULTRA_WIDEBAND_32_KHZ:
			result = SamplingRate_ULTRA_WIDEBAND_32_KHZ;
			break;
		case WIDEBAND_16_KHZ:
			result = SamplingRate_WIDEBAND_16_KHZ;
			break;
		}
		return result;
	}
	/**
	 * Unmatched text, including the empty string, falls back to WIDEBAND_16_KHZ; for example
	 * "narrowband_8_khz" gives NARROWBAND_8_KHZ since case is ignored.
	 */
	public static SamplingRate convertSamplingRate(String samplingRate)
	{
		SamplingRate result = SamplingRate.WIDEBAND_16_KHZ;
		if (samplingRate.compareToIgnoreCase(SamplingRate_NARROWBAND_8_KHZ) == 0)
		{
			result = SamplingRate.NARROWBAND_8_KHZ;
		}
		else if (samplingRate.compareToIgnoreCase(SamplingRate_ULTRA_WIDEBAND_32_KHZ) == 0)
		{
			result = SamplingRate.ULTRA_WIDEBAND_32_KHZ;
		}
		else if (samplingRate.compareToIgnoreCase(SamplingRate_CD_AUDIO_48_KHZ) == 0)
		{
			result = SamplingRate.CD_AUDIO_48_KHZ;
		}
		else if (samplingRate.compareToIgnoreCase(SamplingRate_WIDEBAND_16_KHZ) == 0)
		{
			result = SamplingRate.WIDEBAND_16_KHZ;
		}
		return result;
	}

	/**
	 * Reverse of convertAudioSource(String); an int matching none of the eight AudioSource
	 * constants returns the empty string. VOICE_COMMUNICATION is matched here without the SDK
	 * check used in the string direction.
	 */
	public static String convertAudioSource(int audioSource)
	{
		String result = "";
		if (audioSource == AudioSource.DEFAULT)
		{
			result = AudioSource_DEFAULT;
		}
		else if (audioSource == AudioSource.MIC)
		{
			result = AudioSource_MIC;
		}
		else if (audioSource == AudioSource.VOICE_UPLINK)
		{
			result = AudioSource_VOICE_UPLINK;
		}
		else if (audioSource == AudioSource.VOICE_DOWNLINK)
		{			
			result = AudioSource_VOICE_DOWNLINK;
		}
		else if (audioSource == AudioSource.VOICE_CALL)
		{
			result = AudioSource_VOICE_CALL;
		}
		else if (audioSource == AudioSource.CAMCORDER)
		{
			result = AudioSource_CAMCORDER;
		}
		else if (audioSource == AudioSource.VOICE_RECOGNITION)
		{
			result = AudioSource_VOICE_RECOGNITION;
		}
		else if (audioSource == AudioSource.VOICE_COMMUNICATION)
		{
			result =  AudioSource_VOICE_COMMUNICATION;
		}
		return result;
	}

	/**
	 * Reverse of convertStreamType(String); the first test compares with 0, the value of
	 * AudioManager.STREAM_VOICE_CALL. STREAM_DTMF is recognised in this direction, and an unknown
	 * value logs an error and returns the STREAM_VOICE_CALL name rather than an empty string.
	 */
	public static String convertStreamType(int streamType)
	{
		String result = StreamType_STREAM_VOICE_CALL;		
		if(streamType == 0)
		{
			result = StreamType_STREAM_VOICE_CALL;
		}
		else
		if(streamType == AudioManager.STREAM_SYSTEM)
		{
			result = StreamType_STREAM_SYSTEM;
		}
		else
		if(streamType == AudioManager.STREAM_RING)
		{
			result = StreamType_STREAM_RING;
		}
		else
		if(streamType == AudioManager.STREAM_MUSIC)
		{
			result = StreamType_STREAM_MUSIC;
		}
		else
		if(streamType == AudioManager.STREAM_ALARM)
		{
			result = StreamType_STREAM_ALARM;
		}
		else
		if(streamType == AudioManager.STREAM_NOTIFICATION)
		{
			result = StreamType_STREAM_NOTIFICATION;
		}
		else
		if(streamType == AudioManager.STREAM_DTMF)
		{
			result = StreamType_STREAM_DTMF;
		}
		else
		{
			AppLog.e(TAG, "Unknown stream type detected during conversion: " + streamType);
		}
		return result;
	}
	//Driver
	public static final String AudioDriver_JNI_DRIVER = "JNI_DRIVER";
	/**
	 * Driver names matched by convertDriver: the JNI name maps to 0 and this OpenSL name to 1.
	 */
	public static final String AudioDriver_OPENSL_DRIVER  = "OPENSL_DRIVER";
	//Audio sources
	public static final String AudioSource_DEFAULT = "DEFAULT";
	/**
	 * Audio source names accepted by convertAudioSource(String) and produced by
	 * convertAudioSource(int).
	 */
	public static final String AudioSource_MIC = "MIC";
	public static final String AudioSource_VOICE_UPLINK = "VOICE_UPLINK";
	public static final String AudioSource_VOICE_DOWNLINK = "VOICE_DOWNLINK";
	public static final String AudioSource_VOICE_CALL = "VOICE_CALL";
	public static final String AudioSource_CAMCORDER = "CAMCORDER";
	public static final String AudioSource_VOICE_RECOGNITION = "VOICE_RECOGNITION";

	/* Following are available only since API 11 */
	public static final String AudioSource_VOICE_COMMUNICATION = "VOICE_COMMUNICATION";

	//Stream types
	public static final String StreamType_STREAM_VOICE_CALL = "STREAM_VOICE_CALL";
	/**
	 * Stream names for both convertStreamType overloads; the last four are not matched by
	 * convertStreamType(String).
	 */
	public static final String StreamType_STREAM_SYSTEM = "STREAM_SYSTEM";
	public static final String StreamType_STREAM_RING = "STREAM_RING";
	public static final String StreamType_STREAM_MUSIC = "STREAM_MUSIC";
	public static final String StreamType_STREAM_ALARM = "STREAM_ALARM";
	public static final String StreamType_STREAM_NOTIFICATION = "STREAM_NOTIFICATION";
	public static final String StreamType_STREAM_DTMF = "STREAM_DTMF";
	public static final String StreamType_STREAM_BLUETOOTH_SCO = "STREAM_BLUETOOTH_SCO";
	public static final String StreamType_STREAM_SYSTEM_ENFORCED = "STREAM_SYSTEM_ENFORCED";
	public static final String StreamType_STREAM_TTS = "STREAM_TTS";
	
	/**
	 * Plain accessors for the values the constructor converted; the gains are returned as parsed,
	 * with no range check.
	 */
	public int getDriver()
	{
		return driver;
	}
	public SamplingRate getSamplingRate()
	{
		return samplingRate;
	}
	public EchoCanceller getEchoCanceller()
	{
		return echoCanceller;
	}
	public int getAudioSource()
	{
		return audioSource;
	}
	public int getStreamType()
	{
		return streamType;
	}
	public int getTxAudioGain()
	{
		return txAudioGain;
	}
	public int getRxAudioGain()
	{
		return rxAudioGain;
	}	
}
