/*
 * Java binding to the native IVoipResponse. It exposes the status code, description, content and
 * parameters, the owning account, the related VoipRequest through request(), and sending. Error
 * codes come from the native Error class and are mapped into a Java Error enum with the same
 * values as the request side. Each enum constant caches its native counterpart at class
 * initialization and is matched by integer value.
 */
package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/** Response to a non-call voip request.
 */
@Name("IVoipResponse")
@Namespace("minovex::instavoip")
@Platform      (include = "ive_api_cm_voip_response.h")
public class VoipResponse extends Pointer
{
	// Please use Error enum in Java code
	@Name("Error")
	public static class _Error extends Pointer
	{
		public      native int                        value();
		public      native String                     name();
		public  static native @Const @ByRef _Error    valueOf(int x);
	}

	// Same codes as VoipRequest.Error, from 9400 to 9411 plus NONE. valueOf(9403) gives
	// AUTHENTICATION, and any unlisted value gives NONE rather than an exception.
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

	protected VoipResponse() {}

	public         native   @ByRef Account      account                ();
	public         native   int          code                          ();
	public         native   int          contentLength                 ();
	public         native   String       content                       ();
	public         native   String       description                   ();
	public         native   void         send                          ();
	public         native   void         replaceParameters             (String contenttype, String content);
	public         native   void         addParameters                 (String contenttype, String content);
	// Bound to C++ operator==. As an overload, it runs only when the argument's static type is
	// VoipResponse; calls through Object use Pointer's equals instead.
	public  @Name("operator==") native   boolean      equals        (VoipResponse response);
	public         native   String       parameterValue                (String contenttype);
	// Returns the native request tied to this response, the counterpart of
	// VoipRequest.newResponse.
	public         native   VoipRequest  request                       ();
	public         native   void         addContent                    (String content, String mimeType, String mimeSubtype, String mimeContentEncoding);
}
