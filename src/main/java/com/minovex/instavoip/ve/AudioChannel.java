/*
 * Exposes a native audio channel to Java through JavaCPP, with Java enums for codecs, modes, flags
 * and event kinds mapped to native value objects by toCpp and back by valueOf. Public overloads
 * take the Java enums and forward to protected or native-facing overloads that take the matching
 * native type. Registering a listener stores it in a static map keyed by channel, then hands one
 * shared callback object per event kind to the native side. When native code fires that callback,
 * it looks up the listener for the reporting channel and calls it outside the map's lock.
 */
package com.minovex.instavoip.ve;

import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.jni.ChannelJniHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * AudioChannel
 */
@Name("IAudioChannel")
@Namespace("minovex::instavoip::ve")
@Platform(include = "ive_api_ve_channel.h")
public class AudioChannel extends Pointer {
	// Java listeners per channel, looked up when the native callbacks fire
	private static HashMap<AudioChannel, OnVadChangeListener> _vadListenerList =
			new HashMap<AudioChannel, OnVadChangeListener>();
	/**
	 * Uses the same scheme as the VAD map, and each map has its own lock, so registration or
	 * dispatch for one event kind never waits on another.
	 */
	private static HashMap<AudioChannel, OnNamedEventListener> _namedEventListenerList =
			new HashMap<AudioChannel, OnNamedEventListener>();
	private static HashMap<AudioChannel, OnPlaybackEventListener> _playbackListenerList =
			new HashMap<AudioChannel, OnPlaybackEventListener>();
	/**
	 * Created on the first registration of any channel and reused after that; null until then.
	 */
	private static OnVadChangeJniListener _vadJniListener;
	/**
	 * Created and reused the same way as the VAD callback, but for named events.
	 */
	private static OnNamedEventJniListener _namedEventJniListener;
	/**
	 * Created and reused the same way as the VAD callback, but for playback events.
	 */
	private static OnPlaybackEventJniListener _playbackJniListener;

	/**
	 * Instances come from native code; for example, findInNameServer returns a reference to an
	 * existing native channel.
	 */
	protected AudioChannel() { }

	/**
	 * Overloads rather than overrides Object.equals, so the HashMap listener maps, which call
	 * equals(Object), do not use this method.
	 */
	public boolean equals(AudioChannel channel) {
		throw new UnsupportedOperationException();
	}

	public AudioCodecInfo rxCodec() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts the Java codec enum to its native value object with toCpp and forwards it; a null
	 * codec throws NullPointerException before any native call.
	 */
	public void setRxCodec(AudioCodecInfo.Codec codec) {
		setRxCodec(codec.toCpp());
	}

	public void setRxCodec(AudioCodecInfo._Codec codec) {
		throw new UnsupportedOperationException();
	}

	public void setRxCodec(@ByRef AudioCodecInfo codecInfo) {
		throw new UnsupportedOperationException();
	}

	public AudioCodecInfo txCodec() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Same conversion as setRxCodec, for the transmit direction.
	 */
	public void setTxCodec(AudioCodecInfo.Codec codec) {
		setTxCodec(codec.toCpp());
	}

	public void setTxCodec(AudioCodecInfo._Codec codec) {
		throw new UnsupportedOperationException();
	}

	public void setTxCodec(AudioCodecInfo codecInfo) {
		throw new UnsupportedOperationException();
	}

	public int packetRxSize() {
		throw new UnsupportedOperationException();
	}

	public int packetTxSize() {
		throw new UnsupportedOperationException();
	}

	public boolean isRunning() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Mode values are bit masks, so BOTH (3) is RX (1) plus TX (2); the enum is converted with
	 * toCpp before forwarding.
	 */
	public void changeStreamMode(Mode mode) {
		changeStreamMode(mode.toCpp());
	}

	protected void changeStreamMode(@ByRef _Mode mode) {
		throw new UnsupportedOperationException();
	}

	public boolean isRxMuted() {
		throw new UnsupportedOperationException();
	}

	public void muteRx(boolean mute) {
		throw new UnsupportedOperationException();
	}

	public boolean isTxMuted() {
		throw new UnsupportedOperationException();
	}

	public void muteTx(boolean mute) {
		throw new UnsupportedOperationException();
	}

	public int getVolumeRx() {
		throw new UnsupportedOperationException();
	}

	public void setVolumeRx(int value) {
		throw new UnsupportedOperationException();
	}

	public int getVolumeTx() {
		throw new UnsupportedOperationException();
	}

	public void setVolumeTx(int value) {
		throw new UnsupportedOperationException();
	}

	public int getTxToneGain() {
		throw new UnsupportedOperationException();
	}

	public void setTxToneGain(int value) {
		throw new UnsupportedOperationException();
	}

	public void setTxDtmfLevel(int value) {
		throw new UnsupportedOperationException();
	}

	public void setTxDtmfLevel(int event, int level) {
		throw new UnsupportedOperationException();
	}

	public void setRxDtmfDetectThreshold(int value) {
		throw new UnsupportedOperationException();
	}

	public int getRxSignalStrengthDb() {
		throw new UnsupportedOperationException();
	}

	public int getTxSignalStrengthDb() {
		throw new UnsupportedOperationException();
	}

	public int getTxKeepAlivePacketCount() {
		throw new UnsupportedOperationException();
	}

	public void setTxKeepAlivePacketCount(int value) {
		throw new UnsupportedOperationException();
	}

	public int getTxKeepAlivePacketInterval() {
		throw new UnsupportedOperationException();
	}

	public void setTxKeepAlivePacketInterval(int ms) {
		throw new UnsupportedOperationException();
	}

	public int getTxVadVoiceThresholdDb() {
		throw new UnsupportedOperationException();
	}

	public void setTxVadVoiceThresholdDb(int value) {
		throw new UnsupportedOperationException();
	}

	public int getRxVadVoiceThresholdDb() {
		throw new UnsupportedOperationException();
	}

	public void setRxVadVoiceThresholdDb(int value) {
		throw new UnsupportedOperationException();
	}


	/**
	 * Takes a single Flag, so the native overload receives one bit; for example, RX_DTMF_DETECT is
	 * 16.
	 */
	public void setFlag(Flag flag) {
		setFlag(flag.toCpp());
	}

	protected void setFlag(_Flag flag) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Clears one flag bit, converted the same way as setFlag.
	 */
	public void clearFlag(Flag flag) {
		clearFlag(flag.toCpp());
	}

	protected void clearFlag(_Flag flag) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Tests one flag bit, converted the same way as setFlag.
	 */
	public boolean isFlagSet(Flag flag) {
		return isFlagSet(flag.toCpp());
	}

	protected boolean isFlagSet(_Flag flag) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts the tone enum to its native value object via toCpp; the String overload takes a
	 * tone as text instead.
	 */
	public void playTone(VoiceEngine.Tone tone) throws Exception {
		playTone(tone.toCpp());
	}

	protected void playTone(@ByRef VoiceEngine._Tone tone) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void playTone(String tone) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void stopTone() throws Exception {
		throw new UnsupportedOperationException();
	}

	public void toneGeneratorStart(int f1, int f2, int millis) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void toneGeneratorStart(int f1, int f2, int onMs, int offMs, int cycles) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void toneGeneratorStop() throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Replaces any listener set earlier for this channel, since the map holds one per channel;
	 * passing null stores null, and dispatch then skips this channel.
	 */
	public void setOnVadChangeListener(OnVadChangeListener callback) {
		synchronized (_vadListenerList) {
			_vadListenerList.put(this, callback);
			// One callback object is shared by all channels and kept here while native code holds
			// it. It only dispatches through the static map, so it holds no per-listener state.
			if (_vadJniListener == null) {
				_vadJniListener = new OnVadChangeJniListener();
			}
		}
		// Passed to native code outside the lock; every channel receives the same callback object,
		// which tells channels apart only by the channel argument it gets back.
		_setOnVadChangeListener(_vadJniListener);
	}

	protected void _setOnVadChangeListener(OnVadChangeCallback callback) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Native function-pointer type for VAD events; allocate binds the Java call method so native
	 * code can invoke it.
	 */
	protected class OnVadChangeCallback extends FunctionPointer {
		protected OnVadChangeCallback() {
			allocate();
		}

		private native void allocate();

		protected native void call(AudioChannel h, @Cast("bool") boolean voiceActive);
	}

	protected class OnVadChangeJniListener extends OnVadChangeCallback {

		@Override
		protected void call(AudioChannel h, boolean voiceActive) {
			// The reported channel goes through fixChannelType, and the result is both the map key
			// and the sender given to the listener, so lookup succeeds only when it equals the
			// channel that registered.
			h = ChannelJniHelper.fixChannelType(h);
			final OnVadChangeListener callback;
			// The lock is held only for the lookup; the listener runs outside it, so registrations
			// from other threads are not blocked while it runs.
			synchronized (_vadListenerList) {
				callback = _vadListenerList.get(h);
			}
			if(callback != null) {
				callback.OnVadChange(h, voiceActive);
			}
		}
	}

	/**
	 * OnVadChangeListener: receive voice-activity-change events from the Voice Activity Detector (VAD), if enabled.
	 */
	public abstract static class OnVadChangeListener {
		/**
		 * VAD activity has changed.
		 * @param sender  channel that registered with this event
		 * @param active  T: voice activity has been detected, F: voice activity has stopped
		 */
		public abstract void OnVadChange(AudioChannel sender, boolean active);
	}

	/**
	 * Follows the same register-then-bind steps as setOnVadChangeListener, using its own map and
	 * shared callback.
	 */
	public void setOnNamedEventListener(OnNamedEventListener callback) {
		synchronized (_namedEventListenerList) {
			_namedEventListenerList.put(this, callback);
			if (_namedEventJniListener == null) {
				_namedEventJniListener = new OnNamedEventJniListener();
			}
		}
		_setOnNamedEventListener(_namedEventJniListener);
	}

	protected void _setOnNamedEventListener(OnNamedEventCallback callback) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The native signature takes type and source as const references to native value objects;
	 * dispatch turns them into Java enums.
	 */
	public class OnNamedEventCallback extends FunctionPointer {
		protected OnNamedEventCallback() {
			allocate();
		}

		private final native void allocate();

		protected native void call(AudioChannel h, @ByRef @Const _NamedEventType type, @ByRef @Const _NamedEventSource source, @Cast("char") char event);
	}

	public class OnNamedEventJniListener extends OnNamedEventCallback {
		@Override
		protected void call(AudioChannel h, _NamedEventType type, _NamedEventSource source, char event) {
			// Uses the same key rule as the VAD dispatcher: the fixed channel must equal the
			// registered one for its listener to be found.
			h = ChannelJniHelper.fixChannelType(h);
			final OnNamedEventListener callback;
			synchronized (_namedEventListenerList) {
				callback = _namedEventListenerList.get(h);
			}
			if(callback != null) {
				// Unknown native type or source values become NONE through valueOf; the event
				// character is passed through unchanged.
				callback.OnNamedEvent(h, NamedEventType.valueOf(type), NamedEventSource.valueOf(source), event);
			}
		}
	}

	/**
	 * OnNamedEventListener: receive named-event signals detected from a named-event detector, if enabled.
	 */
	public abstract static class OnNamedEventListener {
		/**
		 * Named-event has been detected
		 * @param sender  channel that registered with this event
		 * @param type  type of event detected (eg. DTMF)
		 * @param source  location where event was detected (eg. on the analog line)
		 * @param event  letter, number, or symbol that identifies the signal
		 */
		public abstract void OnNamedEvent(AudioChannel sender, NamedEventType type, NamedEventSource source, char event);
	}

	/**
	 * Registers the playback listener the same way as the other listeners, then starts the player
	 * with the shared playback callback.
	 */
	public void startPlayer(OnPlaybackEventListener callback) {
		synchronized (_playbackListenerList) {
			_playbackListenerList.put(this, callback);
			if (_playbackJniListener == null) {
				_playbackJniListener = new OnPlaybackEventJniListener();
			}
		}
		_startPlayer(_playbackJniListener);
	}

	protected void _startPlayer(OnPlaybackEventCallback callback) {
		throw new UnsupportedOperationException();
	}

	public void stopPlayer() {
		throw new UnsupportedOperationException();
	}

	public void queueFile(String filename) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Converts the codec enum with toCpp and forwards it to the native-typed overload.
	 */
	public void queueRawFile(String filename, AudioCodecInfo.Codec codec) {
		queueRawFile(filename, codec.toCpp());
	}

	protected void queueRawFile(String filename, @ByRef AudioCodecInfo._Codec codec) {
		throw new UnsupportedOperationException();
	}

	public void queueBuffer(ByteBuffer data, String query) {
		// Needs a heap buffer with an accessible array; a direct or read-only buffer throws from
		// array(). It sends limit bytes from the start of the buffer's content, ignoring position.
		// Example: a 1024-byte buffer with limit 200 sends 200 bytes.
		byte[] bytes = Arrays.copyOfRange(data.array(), data.arrayOffset(), data.arrayOffset() + data.limit());
		// The size argument equals the copied length, which is the buffer's limit.
		queueBuffer(bytes, bytes.length, query);
	}

	public void queueBuffer(byte[] data, int size, String query) {
		throw new UnsupportedOperationException();
	}

	public void queueRawBuffer(ByteBuffer data, AudioCodecInfo.Codec codec) {
		// Same rule as queueBuffer: limit bytes from the buffer's content, heap buffers only.
		byte[] bytes = Arrays.copyOfRange(data.array(), data.arrayOffset(), data.arrayOffset() + data.limit());
		queueRawBuffer(bytes, bytes.length, codec.toCpp());
	}

	/**
	 * Array form taking a Java codec: converts it and forwards, passing size as given.
	 */
	public void queueRawBuffer(byte[] data, int size, AudioCodecInfo.Codec codec) {
		queueRawBuffer(data, size, codec.toCpp());
	}

	protected void queueRawBuffer(byte[] data, int size, @ByRef AudioCodecInfo._Codec codec) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @param name Name to register the channel under in the name server.
	 */
	public void addToNameServer(String name) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes the channel from the name server.
	 */
	public void removeFromNameServer() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Find a channel in the name server.
	 * @param name Name the channel was registered under.
	 */
	public static native @ByRef AudioChannel findInNameServer(String name);


	public native String type();


	/**
	 * Playback counterpart of the VAD dispatcher; unknown event codes reach the listener as
	 * ERROR_ABORT through PlaybackEvent.valueOf.
	 */
	public class OnPlaybackEventJniListener extends OnPlaybackEventCallback {

		@Override
		protected void call(AudioChannel h, _PlaybackEvent event) {
			h = ChannelJniHelper.fixChannelType(h);
			final OnPlaybackEventListener callback;
			synchronized (_playbackListenerList) {
				// Lookup under the lock only, with the listener called after the lock is released,
				// as in the other dispatchers.
				callback = _playbackListenerList.get(h);
			}
			if(callback != null) {
				callback.OnPlaybackEvent(h, PlaybackEvent.valueOf(event));
			}
		}
	}

	/**
	 * Native function-pointer type for playback events; allocate binds the Java call method for
	 * native invocation.
	 */
	public class OnPlaybackEventCallback extends FunctionPointer {
		protected OnPlaybackEventCallback() {
			allocate();
		}

		private final native void allocate();

		protected native void call(AudioChannel h, @ByRef @Const _PlaybackEvent event);
	}

	/**
	 * OnPlaybackEventListener: receive playback-related information events.
	 */
	public static abstract class OnPlaybackEventListener {
		/**
		 * Playback-related event has just occurred
		 * @param sender  channel that registered with this event
		 * @param event  type of event
		 */
		public abstract void OnPlaybackEvent(AudioChannel sender, PlaybackEvent event);
	}

	/**
	 * Native value object for a playback event code; valueOf(int) returns a const reference, and
	 * value() reads the code back.
	 */
	@Name("PlaybackEvent")
	public static class _PlaybackEvent extends Pointer {
		//region Static Methods
		public static native @ByRef @Const _PlaybackEvent valueOf(int value);
		//endregion

		//region Native Methods
		public native int value();
		//endregion
	}

	/**
	 * PlaybackEvent: what happens after a play is finished
	 */
	public enum PlaybackEvent {
		/**
		 * Negative codes are errors, grouped as I/O from -100 to -96, format from -80 to -78, and
		 * -1 for abort; positive codes report completion.
		 */
		ERROR_IO(-100), ERROR_IO_FILE_SYSTEM(-99), ERROR_IO_EOF(-98), ERROR_IO_TRUNCATED(-97), ERROR_IO_INVALID_EXT(-96),
		ERROR_FORMAT(-80), ERROR_FORMAT_INVALID(-79), ERROR_FORMAT_UNSUPPORTED(-78),
		ERROR_ABORT(-1),
		CLIP_COMPLETE(1), SESSION_COMPLETE(2), SESSION_DESTROYED(3);
		private final _PlaybackEvent _value;

		/**
		 * Each constant asks the native side for its value object while the enum initialises, so
		 * the native library must be loadable when PlaybackEvent is first used.
		 */
		PlaybackEvent(int value) {
			_value = _PlaybackEvent.valueOf(value);
		}
		/**
		 * Reads the code back through a native call rather than from a stored int.
		 */
		public int value() {
			return _value.value();
		}
		public _PlaybackEvent toCpp() {
			return _value;
		}
		/**
		 * Linear search over all constants with one native value() call each; any unmatched code,
		 * such as 0, maps to ERROR_ABORT.
		 */
		public static PlaybackEvent valueOf(int value) {
			for (PlaybackEvent item : PlaybackEvent.values()) {
				if (item.value() == value) { return item; }
			}
			return ERROR_ABORT;
		}
		/**
		 * Same search, keyed by the native object's value.
		 */
		public static PlaybackEvent valueOf(_PlaybackEvent value) {
			for (PlaybackEvent item : PlaybackEvent.values()) {
				if (item.value() == value.value()) { return item; }
			}
			return ERROR_ABORT;
		}
	}

	@Name("NamedEventSource")
	public static class _NamedEventSource extends Pointer {
		//region Static Methods
		public static native @ByRef @Const _NamedEventSource valueOf(int value);
		//endregion

		//region Native Methods
		public native int value();
		//endregion
	}

	/**
	 * NamedEventSource: where a named event was detected
	 */
	public enum NamedEventSource {
		/**
		 * Sources are single bits 16 and 17, so ANALOG is 65536; a mask with both bits set matches
		 * no constant.
		 */
		NONE(0), ANALOG(1 << 16), DIGITAL(1 << 17);
		private final _NamedEventSource _value;

		NamedEventSource(int value) {
			_value = _NamedEventSource.valueOf(value);
		}
		public int value() {
			return _value.value();
		}
		public _NamedEventSource toCpp() {
			return _value;
		}
		/**
		 * Unmatched values, including combined masks, map to NONE.
		 */
		public static NamedEventSource valueOf(int value) {
			for (NamedEventSource item : NamedEventSource.values()) {
				if (item.value() == value) { return item; }
			}
			return NONE;
		}
		public static NamedEventSource valueOf(_NamedEventSource value) {
			for (NamedEventSource item : NamedEventSource.values()) {
				if (item.value() == value.value()) { return item; }
			}
			return NONE;
		}
	}

	@Name("NamedEventType")
	public static class _NamedEventType extends Pointer {
		//region Static Methods
		public static native @ByRef @Const _NamedEventType valueOf(int value);
		//endregion

		//region Native Methods
		public native int value();
		//endregion
	}

	/**
	 * NamedEventType: kind of named event that was detected
	 */
	public enum NamedEventType {
		/**
		 * DTMF is bit 24, which is 16777216.
		 */
		NONE(0), DTMF(1 << 24);
		private final _NamedEventType _value;

		NamedEventType(int value) {
			_value = _NamedEventType.valueOf(value);
		}
		public int value() {
			return _value.value();
		}
		public _NamedEventType toCpp() {
			return _value;
		}
		/**
		 * Unmatched codes map to NONE.
		 */
		public static NamedEventType valueOf(int value) {
			for (NamedEventType item : NamedEventType.values()) {
				if (item.value() == value) { return item; }
			}
			return NONE;
		}
		public static NamedEventType valueOf(_NamedEventType value) {
			for (NamedEventType item : NamedEventType.values()) {
				if (item.value() == value.value()) { return item; }
			}
			return NONE;
		}
	}

	@Name("EchoCanceller")
	public static class _EchoCanceller extends Pointer {
		//region Static Methods
		public static native @ByRef @Const _EchoCanceller valueOf(int value);
		//endregion

		//region Native Methods
		public native int value();
		//endregion
	}

	/**
	 * EchoCanceller: echo cancellation modes
	 */
	public enum EchoCanceller {
		/**
		 * Values start at 1, not 0; EchoCanceller has no valueOf, so it only converts from Java to
		 * native.
		 */
		NONE(1), AEC(2), LEC(3), HALFDUPLEX(4), AES(5);
		private final _EchoCanceller _value;

		EchoCanceller(int value) {
			_value = _EchoCanceller.valueOf(value);
		}
		public int value() {
			return _value.value();
		}
		public _EchoCanceller toCpp() {
			return _value;
		}
	}

	@Name("Mode")
	public static class _Mode extends Pointer {
		//region Static Methods
		public static native @ByRef @Const _Mode valueOf(int value);
		//endregion

		//region Native Methods
		public native int value();
		//endregion
	}

	public static enum Mode {
		/**
		 * BOTH is 1 | 2 = 3; Mode has no valueOf, so it only converts from Java to native.
		 */
		NONE(0), RX(1), TX(1 << 1), BOTH(1|1<<1);
		private final _Mode _value;

		Mode(int value) {
			_value = _Mode.valueOf(value);
		}

		public int value() {
			return _value.value();
		}

		public _Mode toCpp() {
			return _value;
		}
	}

	@Name("Flag")
	public static class _Flag extends Pointer {
		//region Static Methods
		public static native @ByRef @Const _Flag valueOf(int value);
		//endregion

		//region Native Methods
		public native int value();
		//endregion
	}

	/**
	 * Bits 0 to 9 are receive features, 12 to 20 transmit features, and 24 loop-back; no constant
	 * uses bits 10, 11 or 21 to 23.
	 */
	public static enum Flag {
		NONE(0),
		RX_VAD(1),
		RX_GAIN_CONTROL(1 << 1),
		RX_AUTO_GAIN_CONTROL(1 << 2),
		RX_DTMF_GENERATE(1 << 3),
		RX_DTMF_DETECT(1 << 4),
		RX_DC_BLOCKER(1 << 5),
		RX_NOISE_SUPPRESSION(1 << 6),
		RX_EQUALIZER(1 << 7),
		RX_SINGLE_FREQUENCY_COR(1 << 8),
		RX_COMFORT_NOISE(1 << 9),
		TX_VAD(1 << 12),
		TX_GAIN_CONTROL(1 << 13),
		TX_AUTO_GAIN_CONTROL(1 << 14),
		TX_DTMF_GENERATE(1 << 15),
		TX_CPT_GENERATE(1 << 16),
		TX_SIDETONE(1 << 17),
		TX_SILENCE_SUPPRESSION(1 << 18),
		TX_EQUALIZER(1 << 19),
		TX_FIRST_ANALOG_ONLY(1 << 20),
		LOOP_BACK(1 << 24);
		private final _Flag _value;

		Flag(int value) {
			_value = _Flag.valueOf(value);
		}

		public int value() {
			return _value.value();
		}

		public _Flag toCpp() {
			return _value;
		}

		/**
		 * Matches single-bit values only: a mask like 3 (RX_VAD | RX_GAIN_CONTROL) matches no
		 * constant and returns NONE, as does 0.
		 */
		public static Flag valueOf(int value) {
			for (Flag item : Flag.values()) {
				if (item.value() == value) {return item;}
			}
			return NONE;
		}

		public static Flag valueOf(_Flag value) {
			for (Flag item : Flag.values()) {
				if (item.value() == value.value()) {return item;}
			}
			return NONE;
		}
	}

	/**
	 * Factory
	 */
	public static class Factory extends Pointer {
		/**
		 * Static native call on the native Factory class, taking the channel as its argument.
		 */
		public static native void destroy(AudioChannel channel);
	}
}
