/*
 * Wraps a native codec description through JavaCPP. Java-enum overloads convert a Codec to its
 * native value object with toCpp before calling the private native methods, and native codec
 * objects come back as Codec through valueOf. Codec lists the codec identifiers, and each constant
 * holds a native value object fetched when the enum initialises.
 */
package com.minovex.instavoip.ve;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * AudioCodecInfo
 */
@Name("IAudioCodecInfo")
@Namespace("minovex::instavoip::ve")
@Platform(include = "ive_api_ve_codecinfo.h")
public class AudioCodecInfo extends Pointer {

	//region Construction / Destruction

	protected AudioCodecInfo() { }

	//endregion

	//region Public Methods

	public boolean equals(Codec codec) {
		// Converts the enum, then compares it using the native operator== through the private
		// overload.
		return equals(codec.toCpp());
	}

	public Codec type() {
		// Native codec values that are not in the enum come back as INVALID.
		return Codec.valueOf(_type());
	}

	//endregion

	//region Static Methods

	public static AudioCodecInfo find(Codec codec) {
		// Looks up the native codec description for the converted identifier; the result is a
		// reference returned by native code.
		return find(codec.toCpp());
	}

	//endregion

	//region Native Methods

	@Name("type") @ByRef @Const
	private native _Codec _type();

	@Name("operator==")
	private native boolean equals(@ByRef _Codec other);

	@ByRef
	private static native AudioCodecInfo find(@ByRef _Codec type);

	public native String algorithm();

	@Name("operator==")
	public native boolean equals(AudioCodecInfo other);

	public native String name();

	public native int packetRate();

	public native void setPacketRate(int ms);

	//endregion

	//region Native Classes

	@Name("Codec")
	public static class _Codec extends Pointer {
		//region Static Methods
		public static native @ByRef @Const _Codec valueOf(int value);
		//endregion

		//region Native Methods
		public native int value();
		//endregion
	}

	/**
	 * Codec: different audio codec identifiers for both wideband and narrowband.
	 */
	public static enum Codec {
		/**
		 * Identifiers run from 0 to 45 with 30 to 33 skipped, so valueOf(31) returns INVALID.
		 */
		INVALID(0),
		G711U(1),
		G711A(2),
		G722(3),
		G723_1(4),
		UNKNOWN5(5),
		G726_16(6),
		G726_24(7),
		G726_32(8),
		G726_40(9),
		G729(10),
		DVI4(11),
		DVI4_WB(12),
		TDVC(13),
		T38(14),
		GSM(15),
		SPEEX(16),
		SPEEX_FEC(17),
		SPEEX_WB(18),
		SPEEX_WB_FEC(19),
		ILBC30(20),
		TEL_EVENT(21),
		G722_1(22),
		G722_2(23),
		BV_32(24),
		BV_32_FEC(25),
		L16_PCM(26),
		L16_PCM_WB(27),
		L16_PCM_UWB(28),
		SPEEX_UWB(29),
		DVI4_UWB(34),
		G728(35),
		ILBC20(36),
		L16_PCM_CD(37),
		L16_PCM_LE(38),
		L16_PCM_LE_WB(39),
		L16_PCM_LE_UWB(40),
		L16_PCM_LE_CD(41),
		AAC_TCC(42),
		SILK_NB(43),
		SILK_WB(44),
		OPUS(45);
		private final _Codec _value;

		/**
		 * Fetches the native value object while the enum initialises, so the native side must be
		 * available when Codec is first used.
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
		 * Linear search with one native value() call per constant; no match returns INVALID.
		 */
		public static Codec valueOf(int value) {
			for (Codec item : Codec.values()) {
				if (item.value() == value) { return item; }
			}
			return INVALID;
		}
		public static Codec valueOf(_Codec value) {
			for (Codec item : Codec.values()) {
				if (item.value() == value.value()) { return item; }
			}
			return INVALID;
		}
	}

	//endregion
}
