/*
 * Runs two-way audio for a native mixing object using Android's AudioRecord for capture and
 * AudioTrack for playback. The constructor builds that object and sizes both device buffers from
 * the platform minimums, the sampling rate and the sample format. start opens both devices, then
 * launches a capture thread that feeds microphone bytes to processMicData and a playback thread
 * that writes the bytes from fillSpeakerData. Both threads share the stopRequested flag and the
 * device fields. stop sets that flag, waits for both threads to end, stops the native object and
 * then releases the devices; destroy runs stop and then frees the native object.
 */
package com.minovex.instavoip.ve.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Process;

import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.ve.AnalogChannel;
import com.minovex.instavoip.ve.AnalogSystemChannelGroup;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.ISystemChannelGroup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

public class AndroidSystemChannelGroup implements ISystemChannelGroup {
	private AnalogSystemChannelGroup cppObj;
	private AudioRecord  audioRecord;
	private AudioTrack   audioPlay;

	/**
	 * Worker threads created by start; stop polls isAlive on both, so start must have run before
	 * stop does its waiting.
	 */
	private Thread       time_capture;
	private Thread       time_playback;

	/**
	 * Single-bit destination flags that can be ORed together; the class itself only forwards flag
	 * values to the native object.
	 */
	public final int DEST_FRONT_LEFT   = 1<<0;
	public final int DEST_FRONT_RIGHT  = 1<<1;
	public final int DEST_BACK_LEFT    = 1<<2;
	public final int DEST_BACK_RIGHT   = 1<<3;
	public final int DEST_FRONT_CENTER = 1<<4;

	/**
	 * Set by stop and read by both worker loops after each block, so a loop ends only after its
	 * current read or write returns.
	 */
	private boolean stopRequested = false;
	private boolean isRecording;
	private boolean isPlaying;
	
	private int _trueSamplingRate;	// actual sampling rate passed to the device
	private int rxMinSize;
	private int txMinSize;
	private int outAudioFormat;
	private int outNumChannels;
	private int _audioSource;
	private int _streamType;
	private boolean isStarted;
	
	public AndroidSystemChannelGroup(VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller, int sampleFormat, int audioSource, int streamType) throws Exception {
		cppObj = AnalogSystemChannelGroup.Factory.build(samplingRate, echoCanceller, sampleFormat);

		// The rate value is in units of 100 Hz, so a value of 80 opens the devices at 8000 Hz.
		_trueSamplingRate = samplingRate.value() * 100;
		
		rxMinSize = AudioRecord.getMinBufferSize(_trueSamplingRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Bytes in 10 ms of 16-bit mono audio: the value times 100 samples per second is the
		// value's own count of samples per 10 ms, at 2 bytes each; a value of 80 gives 160.
		int channelSize = samplingRate.value() * 2;
		int packetSize  = rxMinSize / channelSize;
		// Rounds the capture size up to whole 10 ms blocks plus one extra block; with 160-byte
		// blocks and a minimum of 1024, packetSize is 6 and rxMinSize becomes 1120.
		rxMinSize = channelSize*(packetSize+1);
		// With 6 blocks the threshold is 6 * 3 / 2 = 9, in integer arithmetic.
		cppObj.setTickThreshold(packetSize * 3 / 2);
		cppObj.setTickWait(4);

		outAudioFormat  = AudioFormat.CHANNEL_OUT_MONO;
		// Any sample format outside 0 to 6 throws here, before either device is created.
		switch(sampleFormat) {
			case 0:         outNumChannels =  1; break;
			case 1:         outNumChannels =  2; break;
			case 2:
			case 3:         outNumChannels =  4; break;
			case 4:         outNumChannels =  6; break;
			case 5:
			case 6:         outNumChannels =  8; break;
			default: throw new Exception();
		}

		// Needs no default, because the previous switch has already rejected unknown formats.
		switch(sampleFormat) {
			case 0:         outAudioFormat =  AudioFormat.CHANNEL_OUT_MONO;             break;
			case 1:         outAudioFormat =  AudioFormat.CHANNEL_OUT_STEREO;           break;
			case 2:
			case 3:         outAudioFormat =  AudioFormat.CHANNEL_OUT_QUAD;             break;
			case 4:         outAudioFormat =  AudioFormat.CHANNEL_OUT_5POINT1;          break;
			case 5:
			case 6:         outAudioFormat =  AudioFormat.CHANNEL_OUT_5POINT1|AudioFormat.CHANNEL_OUT_FRONT_LEFT_OF_CENTER|AudioFormat.CHANNEL_OUT_FRONT_RIGHT_OF_CENTER;   break;
		}

		_audioSource = audioSource;
		_streamType = streamType;
		txMinSize = AudioTrack.getMinBufferSize(_trueSamplingRate, outAudioFormat, AudioFormat.ENCODING_PCM_16BIT);
		channelSize = 2 * samplingRate.value() * outNumChannels;
		// Always rounds strictly above the minimum; for a value of 80 in stereo a 10 ms frame is
		// 640 bytes, so a minimum of 2000 becomes (3 + 1) * 640 = 2560.
		txMinSize = (txMinSize/channelSize+1) * channelSize;

		isStarted = false;
	}
	/**
	 * Uses sample format 0, so output is mono, and passes 0 as both audio source and stream type.
	 */
	public AndroidSystemChannelGroup(VoiceEngine.SamplingRate samplingRate, AudioChannel.EchoCanceller echoCanceller) throws Exception {
		this(samplingRate, echoCanceller, 0, 0, 0);
	}

	public void destroy() {
		stop();
		AnalogSystemChannelGroup.Factory.destroy(cppObj);
	}

	@Override
	public void start() throws Exception {
		// Do not allow restarting
		if (isStarted) return;

		// Asks for twice the rounded block size so the device can hold a second block while the
		// capture thread works on the first.
		audioRecord = new AudioRecord(_audioSource, _trueSamplingRate,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, rxMinSize * 2);

		boolean done;
		// On any failed initialization, every device created so far is released and the fields are
		// set back to null before the exception is thrown.
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioPlay = new AudioTrack(_streamType, _trueSamplingRate,
					outAudioFormat,
					AudioFormat.ENCODING_PCM_16BIT, txMinSize * 2,
					AudioTrack.MODE_STREAM);
			if (audioPlay.getState() == AudioTrack.STATE_INITIALIZED) {
				done = true;
			} else {
				audioPlay.release();
				audioPlay = null;
				audioRecord.release();
				audioRecord = null;
				done = false;
			}
		} else {
			audioRecord.release();
			audioRecord = null;
			done = false;
		}
		
		if (!done) {
			throw new ExecutionException(new Throwable("Couldn't start audio system"));
		}

		// Runs only after both devices are ready, so a failed start never starts the native
		// object.
		cppObj.start();
		
		
		stopRequested = false;
		time_capture = new Thread(new Runnable() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
				isRecording = true;
				audioRecord.startRecording();
				try {
					ByteBuffer byteBuffer = ByteBuffer.allocateDirect(rxMinSize);
					// A negative read result ends the loop; the stop flag is checked only after
					// the read has returned.
					while (audioRecord.read(byteBuffer, rxMinSize) > -1 && !stopRequested) {
						((Buffer) byteBuffer).rewind();
						try {
							// After the rewind, remaining() covers the whole rxMinSize buffer.
							cppObj.processMicData(byteBuffer, byteBuffer.remaining());
						} catch (Exception e) {
							// An exception in one block is dropped and capture continues with the
							// next read.
							continue;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					audioRecord.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				isRecording = false;
			}
		});
		time_playback = new Thread(new Runnable() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
				isPlaying = true;
				audioPlay.play();
				try {
					int bytesNeeded = 0;
					byte[] packet = new byte[txMinSize];
					while (!stopRequested) {
						try {
							// Returns the number of bytes it placed in packet, and exactly that
							// many are written; a streaming write blocks while the track is full,
							// which paces this loop.
							bytesNeeded = cppObj.fillSpeakerData(packet, txMinSize, true, outNumChannels);
							audioPlay.write(packet, 0, bytesNeeded);
						} catch (Exception e) {
							continue;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Flushing before stop drops any samples still queued in the track.
					audioPlay.flush();
					audioPlay.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				isPlaying = false;
			}
		});

		time_capture.start();
		time_playback.start();
		
		isStarted = true;
	}

	@Override
	public void stop() {
		// Also makes a second stop, or one before start, do nothing.
		if (!isStarted) return;

		if (time_capture.isAlive() || time_playback.isAlive()) {
			stopRequested = true;
			// Polls every 100 ms while either worker thread is still alive.
			while (time_capture.isAlive() || time_playback.isAlive())
				try { Thread.sleep(100, 0); } catch (InterruptedException e) { e.printStackTrace(); }
		}

		// Runs only after both threads have ended, so no thread calls into the native object after
		// it stops.
		cppObj.stop();
		
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}

		if (audioPlay != null) {
			audioPlay.release();
			audioPlay = null;
		}
		
		isStarted = false;
	}
	
	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public AnalogChannel getMainChannel() throws Exception {
		return cppObj.getMainChannel();
	}

	@Override
	public AnalogChannel getOtherChannel(int id) throws Exception {
		return cppObj.getOtherChannel(id);
	}

	@Override
	public void setMainChannelDestination(int destFlag) {
		cppObj.setMainChannelDestination(destFlag);
	}

	@Override
	public void setOtherChannelDestination(int id, int destFlag) throws Exception {
		cppObj.setOtherChannelDestination(id, destFlag);
	}

}
