/*
 * Binds Java to the native IVoiceEngine singleton through JavaCPP: tone and sampling-rate enums,
 * equalizers, tone sheet loading and the system codec list. Each enum constant keeps a const
 * reference to its native value, and public overloads unwrap it through toCpp before calling the
 * private native methods. SystemCodecList shows the native codec list as a read-only Java
 * Collection whose iterator is a native object. The singleton comes only from instance().
 */
package com.minovex.instavoip;

import com.minovex.instavoip.ve.AudioCodecInfo;

import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IVoiceEngine") @Namespace("minovex::instavoip") @Platform(include="ive_api_voice_engine.h")
public class VoiceEngine extends Pointer {
	protected VoiceEngine(){} // to be instantiated only by native method(s)
	
    /**
     * Java view of the native Tone type; its toString is the native member of that name, not
     * Object.toString.
     */
    @Name("Tone") public static class _Tone extends Pointer {
        @ByRef @Const public static native _Tone valueOf(final int value);

        @Name("toString") public native String toString();
        public native int value();
    }

    public enum Tone {
        NONE                    (0),
        DIALTONE                (1),
        STUTTER_DIALTONE        (2),
        RINGTONE                (3),
        RINGBACK                (4),
        BUSY                    (5),
        FAST_BUSY               (6),
        OFF_HOOK_ALERT          (7),
        OFF_HOOK_ALERT_ALT      (8),
        CALL_WAITING            (9),
        INVALID_NUMBER          (10),
        INVALID_NUMBER_ALT      (11);

        /**
         * Public, so callers can reach the native reference directly as well as through toCpp.
         */
        public final _Tone _value;

        Tone(final int v) { this._value = _Tone.valueOf(v); }

        public int value() {return _value.value();}
        /**
         * Returns the native text, so Tone.BUSY.toString() may differ from "BUSY"; name() still
         * gives the constant name.
         */
        @Override public String toString() {return _value.toString();}

        public _Tone toCpp() {return _value;}
    }

    @Name("SamplingRate")
    public static class _SamplingRate extends Pointer {
        @ByRef @Const public static native _SamplingRate valueOf(final int rate);

        public native int value();
    }
    
    /**
     * The ints are codes passed to the native valueOf, for example 80 for NARROWBAND_8_KHZ, and
     * are not hertz.
     */
    public enum SamplingRate {
    	NARROWBAND_8_KHZ (80), WIDEBAND_16_KHZ(160), ULTRA_WIDEBAND_32_KHZ(320), CD_AUDIO_48_KHZ(480);

	    private final _SamplingRate _value;
    	
    	SamplingRate(final int value) {this._value = _SamplingRate.valueOf(value);}
        public int value() { return _value.value(); }
        public _SamplingRate toCpp() {return _value;}
    	
    	/**
    	 * An int with no matching native value returns NARROWBAND_8_KHZ instead of null, so bad
    	 * input quietly selects narrowband.
    	 */
    	public static SamplingRate valueOf(final int value) {
            for (SamplingRate sr : values()) {
                if (sr.value() == value)
                    return sr;
            }
            return NARROWBAND_8_KHZ;
        }
    }

    /**
     * Only contains, isEmpty, size and iterator work; every mutator plus containsAll and toArray
     * throw UnsupportedOperationException, so copying with new ArrayList(list) fails while a
     * for-each loop works.
     */
    @Name("ISystemCodecList")
    public class SystemCodecList extends Pointer implements Collection<AudioCodecInfo.Codec> { // represents instance
    	public boolean add(final AudioCodecInfo.Codec elem) { throw new UnsupportedOperationException();}
    	public boolean addAll(Collection<? extends AudioCodecInfo.Codec> c) {throw new UnsupportedOperationException();}
    	public void clear() {throw new UnsupportedOperationException();}

    	/**
    	 * Casts without a check: a non-Codec argument throws ClassCastException, and null throws
    	 * NullPointerException at toCpp.
    	 */
    	public boolean contains(final Object elem) {return _contains(((AudioCodecInfo.Codec) elem).toCpp());}
    	@Name("contains") private native boolean _contains(@ByRef final AudioCodecInfo._Codec elem);

    	public boolean containsAll(Collection<?> c) {throw new UnsupportedOperationException();}
    	public native boolean isEmpty();
    	public native int size();

    	/**
    	 * next converts each native codec reference to the Java enum through Codec.valueOf; remove
    	 * always throws.
    	 */
    	@Name("ICodecIterator")
    	public class CodecIterator extends Pointer implements Iterator<AudioCodecInfo.Codec> { // represents instance 
			public native void destroy();
			public native boolean hasNext();
            @Name("next") private native @ByRef @Const AudioCodecInfo._Codec _next();
			public AudioCodecInfo.Codec next() {return AudioCodecInfo.Codec.valueOf(_next());}
			public void remove() { throw new UnsupportedOperationException();}
		}

    	@Name("iterator") private native CodecIterator _iterator();
    	/**
    	 * Returns the native iterator typed as Iterator, so callers can only reach destroy by
    	 * casting back to CodecIterator.
    	 */
    	public Iterator<AudioCodecInfo.Codec> iterator() {return _iterator();}

    	public boolean remove(final Object elem) { throw new UnsupportedOperationException();}
    	public boolean removeAll(Collection<?> c) { throw new UnsupportedOperationException();}
    	public boolean retainAll(Collection<?> c) { throw new UnsupportedOperationException();}
    	public Object[] toArray() { throw new UnsupportedOperationException();}
    	public <T> T[] toArray(T[] a) { throw new UnsupportedOperationException();}
	}

    // native methods
	public native void removeEqualizer(final int id);
	/**
	 * Removes by name; the int overload above removes by id.
	 */
	public native void removeEqualizer(final String name);

	public native void cleanUp();

	/**
	 * The public wrappers pass source.getBytes().length, a byte count in the platform default
	 * charset, so non-ASCII text gives a length larger than source.length().
	 */
	@Name("loadToneSheetsFromMemory") private native void _loadToneSheetsFromMemory(final String source, final int len);
	public native void loadToneSheetsFromFile(final String fileName);
	
	public native void logJitterBufferStats();
	
	public native int getVoiceEngineTaskThreadId();

    public native @ByRef @Const SystemCodecList systemCodecList();
    
    /**
     * Declares a checked Exception, so every caller must catch it or declare it.
     */
    public native void sendWakeTick() throws Exception;

	@Name("replaceToneSheetsFromMemory") private native void _replaceToneSheetsFromMemory(final String source, final int len);

	public native void replaceToneSheetsFromFile(final String source);

    public native @ByRef LicenseManager licenseManager();

    // overloads
    public void loadToneSheetsFromMemory(final String source) { _loadToneSheetsFromMemory(source, source.getBytes().length); }
    public void replaceToneSheetsFromMemory(final String source) { _replaceToneSheetsFromMemory(source, source.getBytes().length); }

	/**
	 * Flags go to native code as unsigned int, so a negative Java int such as -1 arrives as
	 * 0xFFFFFFFF.
	 */
	private native void init(@ByRef final _SamplingRate rate);
    public void init(final SamplingRate rate) { init(rate.toCpp()); }
    private native void init(@ByRef final _SamplingRate rate, @Cast("unsigned int") final int flags);
    public void init(final SamplingRate rate, final int flags) { init(rate.toCpp(), flags); }
    
    /**
     * The rate is unwrapped through toCpp; points and taps go to native code as given, with no
     * Java-side check that they agree.
     */
    private native int addEqualizer(final String name, @ByRef final _SamplingRate rate, final int points, final short[] taps);
    public int addEqualizer(final String name, final SamplingRate rate, final int points, final short[] taps) {
        return addEqualizer(name, rate.toCpp(), points, taps);
    }

    /**
     * Native singleton reference; the protected constructor means this is the only source of a
     * VoiceEngine.
     */
    public static native @ByRef VoiceEngine instance();
}
