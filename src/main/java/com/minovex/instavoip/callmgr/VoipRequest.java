/*
 * Java binding to the native IVoipRequest. It exposes the owning account, content and parameters,
 * sending and destruction, and creation of a VoipResponse through newResponse. Its error codes
 * live in the native Error class, which is wrapped by a Java Error enum. Each enum constant caches
 * its native counterpart and is matched by integer value.
 */
package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/** Non-call voip request.
 */
@Name("IVoipRequest")
@Namespace("minovex::instavoip")
@Platform      (include = "ive_api_cm_voip_request.h")
public class VoipRequest extends Pointer
{
	// Please use Error enum in Java code
	@Name("Error")
	public static class _Error extends Pointer
	{
		public      native int                        value();
		public      native String                     name();
		public  static native @Const @ByRef _Error    valueOf(int x);
	}

	// Codes run from 9400 to 9411, plus NONE at 0. valueOf(9406) gives TIMEOUT, and an unmatched
	// code such as 9412 gives NONE. Each constant fetches its native _Error when the enum class
	// initializes.
	public enum Error
	{
		NONE                 (0),
		MEMORY               (9400),
		NETWORK              (9401),
		PROTOCOL             (9402),
		AUTHENTICATION       (9403),
		BAD_REQUEST          (9404),
		PEER_NOT_FOUND       (9405),
		TIMEOUT              (9406),
		PEER_REJECTED        (9407),
		SERVER_FAILURE       (9408),
		NO_CONTEXT           (9409),
		ALREADY_REJECTED     (9410),
		UNKNOWN              (9411);

		public static Error valueOf(int value) { for ( Error e : values() ) if ( e.value() == value ) return e; return NONE; }

		public static Error valueOf(_Error e)  { for ( Error type : values() ) if ( type.value() == e.value() ) return type; return NONE; }

		private final _Error _value;
		Error(int value)        { _value = _Error.valueOf(value); }
		public int value()      { return _value.value(); }
		public String toString(){ return _value.name(); }
		public _Error toCpp()   { return _value; }
	}

	protected VoipRequest()  {}
	
	public native   @ByRef  Account         account                   ();
	public native           int             contentLength             ();
	public native           String          content                   ();
	public native           void            send   ();
	public native           void            destroy();
	public native           void            replaceParameters         (String contenttype, String content);
	public native           void            addParameters             (String contenttype, String content);
	// Bound to C++ operator==. It is an overload, not an override, so Java picks it only when the
	// argument's static type is VoipRequest; calls through Object use Pointer's equals.
	public native     @Name("operator==") boolean         equals        (VoipRequest request);
	public native           String          method                    ();
	public native           String          parameterValue            (String contenttype);
	public native           String          uri                       ();
	public native           void            addContent                (String content, String mimeType, String mimeSubtype, String mimeContentEncoding);
	// Hands the numeric code and reason text to native code and returns the native VoipResponse it
	// produces.
	public native           VoipResponse    newResponse               (int response, String reason);
}
