/*
 * Wraps a native SRTP key that pairs a crypto suite with key material, created by the nested
 * Factory from either a ByteBuffer or a String and released by Factory.destroy. CryptoSuite
 * constants each hold a native enum object fetched when the enum class initializes. Native values
 * are mapped back to constants by a linear search that falls back to INVALID. cryptoSuite() reads
 * the native suite and converts it that way, so callers only see the Java enum.
 */
package com.minovex.instavoip.ve;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("ISrtpNamedKey") @Namespace("minovex::instavoip::ve")
@Platform( include="ive_api_ve_srtp_named_key.h" )
public class SrtpNamedKey
        extends Pointer
{
    /******************* C++ Class Constructors ******************/

    protected SrtpNamedKey() {}

    /******************* C++ Enums ********************/

    @Name("CryptoSuite")
    public static class _CryptoSuite extends Pointer {
        public native int value();
        public static native @ByRef @Const _CryptoSuite valueOf(int value);
    }

    public enum CryptoSuite
    {
        /**
         * Also the fallback that both valueOf overloads return when no constant matches.
         */
        INVALID(-1),

        /**
         * Each integer is passed to the native valueOf, so it selects the matching C++ CryptoSuite
         * enumerator.
         */
        AES_CM_128_HMAC_SHA1_80( 0 ),
        AES_CM_128_HMAC_SHA1_32(1),
        ARIA_CTR_128_HMAC_SHA1_80(2),
        ARIA_CTR_128_HMAC_SHA1_32(3),
        ARIA_CTR_192_HMAC_SHA1_80(4),
        ARIA_CTR_192_HMAC_SHA1_32(5),
        ARIA_CTR_256_HMAC_SHA1_80(6),
        ARIA_CTR_256_HMAC_SHA1_32(7),
        AES_F8_128_HMAC_SHA1_80(8),
        AES_F8_128_HMAC_SHA1_32(9)
        ;

        private final _CryptoSuite _value;
        CryptoSuite( int value ) { _value = _CryptoSuite.valueOf(value); }
        public int value() { return _value.value(); }
        public _CryptoSuite toCpp() { return _value; }

        /**
         * Linear search over all constants, comparing native values; an unmatched integer such as
         * 10 returns INVALID rather than null or an exception.
         */
        public static CryptoSuite valueOf(int value) {
            for(CryptoSuite c : values()) {
                if(c.value() == value) return c;
            }
            return INVALID;
        }

        /**
         * Same search keyed on a native enum object; a null argument throws NullPointerException
         * at e.value().
         */
        public static CryptoSuite valueOf(_CryptoSuite e) {
            for(CryptoSuite c : values()) {
                if(c.value() == e.value()) return c;
            }
            return INVALID;
        }
    }


    /******************* C++ Methods - Public ********************/

    public CryptoSuite cryptoSuite() { return CryptoSuite.valueOf(_cryptoSuite()); }
    /**
     * Renamed in Java so the public cryptoSuite() can return the Java enum while still binding to
     * the C++ member.
     */
    @Name("cryptoSuite")
    private native @ByRef @Const _CryptoSuite _cryptoSuite();

    /**
     * Exposes the native void* key storage as a BytePointer.
     */
    public native @Cast("void*") BytePointer key();

    public native int length();


    /******************* Builder **************************************/

    public static class Factory extends Pointer {

        /**
         * Copies only the buffer's remaining bytes from its backing array: with arrayOffset 0,
         * position 4 and remaining 16, indices 4 to 19 are copied and 16 is passed as the length.
         * The buffer's position is left unchanged, and a direct or read-only buffer fails at
         * array().
         */
        public static SrtpNamedKey build(CryptoSuite cryptoSuite, ByteBuffer namedKey) {
            int start = namedKey.arrayOffset() + namedKey.position();
            return build( cryptoSuite.toCpp(), Arrays.copyOfRange( namedKey.array(), start, start + namedKey.remaining() ), namedKey.remaining() );
        }

        /**
         * Passes the String directly to the native builder, with no Java-side copy or length.
         */
        public static SrtpNamedKey build(CryptoSuite cryptoSuite, String namedKey) {
            return build( cryptoSuite.toCpp(), namedKey );
        }

        private native static SrtpNamedKey build(@ByRef _CryptoSuite cryptoSuite, byte[] namedKey, int namedKeyLength);
        private native static SrtpNamedKey build(@ByRef _CryptoSuite cryptoSuite, String namedKey);

        public native static void destroy( SrtpNamedKey key );
    }
}
