/*
 * Binds Java to the native syslog singleton through JavaCPP, so each native method here calls the
 * matching member of the C++ ISyslog object that instance() returns. The public overloads take the
 * Java Severity enum, pass its cached native Severity reference to a private native method, and
 * turn native results back into Java enums. UdpStatus codes are plain ints, so udpStart and
 * udpStatus translate their int results on the Java side. Logging goes through a message id:
 * registerMsgId or lookupMsgId gives the id, and write, wouldLog and the severity setters then
 * take it.
 */
package com.minovex.instavoip;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("ISyslog")
@Namespace("minovex::instavoip") @Platform(include="ive_api_syslog.h")
public class Syslog extends Pointer {
    // native methods
    public native boolean init();
    public native void cleanUp();

    public native boolean sinkInitPrintf();
    public native boolean sinkInitFprintf(String file_name);
    public native boolean sinkInitUdp();

    @Name("sinkFprintfRotateFile") public native String sinkFprintfRotateFile();

    /**
     * Returns a raw status code, which udpStart turns into UdpStatus; any code with no matching
     * constant becomes DISABLED.
     */
    @Name("udpStart") private native int _udpStart(String hostname, int port);
    @Name("udpStatus") private native int _udpStatus();

    public native void udpStop();

    /**
     * Mirrors the native Severity type; valueOf returns a const reference to a native object,
     * never a Java-side copy.
     */
    @Name("Severity")
    private static class _Severity extends Pointer {
        @ByRef @Const public static native _Severity valueOf(int severity);
        @ByRef @Const public static native _Severity valueOf(String token);

        public native int value();
        public native String token();
    }

    @ByRef @Const @Name("msgIdSeverity")
    private native _Severity _msgIdSeverity(final int msgId);

    private native void setSeverity(@ByRef final _Severity severity);
    private native boolean setMsgIdSeverity(final int msgId, @ByRef final _Severity severity);

    private native boolean wouldLog(final int msgId, @ByRef final _Severity severity);
    private native boolean wouldLog(final String token, @ByRef final _Severity severity);

    public native int registerMsgId(final String token);

    private native int write(final int msgId, @ByRef final _Severity severity, final String str);

    public native void setRawPrintfEnable(boolean enable);

    public native int lookupMsgId(final String token);
    public native String msgIdToString(final int msg_id);

    // helper types
	public enum Severity {
		// The order from highest to lowest is EMERG -> DEBUG
		EMERGENCY(0x00), ALERT(0x01), CRITICAL(0x02), ERROR(0x03),
		WARNING(0x04), NOTICE(0x05), INFO(0x06), DEBUGGING(0x07),
		TRACE(0x0F), OFF(0xff);

		/**
		 * Filled by a native call while the enum initializes, so the first use of Severity fails
		 * if the native binding cannot be reached.
		 */
		private final _Severity _value;
		Severity(final int value) {
            _value = _Severity.valueOf(value);
        }

		/**
		 * Reads the value from the native object on every call instead of keeping the int given to
		 * the constructor.
		 */
		public int value() { return _value.value(); }
		public String token() { return _value.token(); }

		/**
		 * Linear search over the constants by their native value; an int with no match returns OFF
		 * rather than null, so a caller cannot tell bad input apart from OFF itself.
		 */
		public static Severity valueOf(final int value) {
			for (Severity element : values()) {
				if (element.value() == value) {
					return element;
				}
			}
			return OFF;
		}

        /**
         * Used by msgIdSeverity to turn a native reference back into a constant by comparing
         * values, with the same fallback to OFF.
         */
        private static Severity valueOf(final _Severity element) {
            for (final Severity e : values()) {
                if (e.value() == element.value())
                    return e;
            }
            return OFF;
		}
	}

    /**
     * Codes are held on the Java side only, so they must stay equal to the codes the native
     * udpStart and udpStatus return.
     */
    public enum UdpStatus {
        DISABLED        (1), // disabled
        ACTIVE          (2), // udp connection is active
        ERROR_HOSTNAME  (3), // unable to resolve hostname
        ERROR_SOCKET    (4), // socket error
        ERROR_UNINIT    (5); // not initialized

        private final int _value;
        UdpStatus(final int value) {this._value = value;}
        public int value() {return _value;}

        /**
         * Unknown codes map to DISABLED, for example 0 or 6, since only 1 through 5 are listed.
         */
        public static UdpStatus valueOf(final int value) {
            for (final UdpStatus u: values()) {
                if (u.value() == value) return u;
            }
            return DISABLED;
        }
    }

    // helper method overloads
    public void setSeverity(final Severity severity) { setSeverity(severity._value); }
	/**
	 * Returns the native boolean unchanged; the native side decides what a false result means.
	 */
	public boolean setMsgIdSeverity(final int msgId, final Severity severity) { return setMsgIdSeverity(msgId, severity._value); }
	/**
	 * A native severity whose value matches no constant comes back as OFF.
	 */
	public Severity msgIdSeverity(final int msgId) { return Severity.valueOf(this._msgIdSeverity(msgId)); }

	public boolean wouldLog(final int msgId, final Severity severity) { return wouldLog(msgId, severity._value); }
    public boolean wouldLog(final String token, final Severity severity) { return wouldLog(token, severity._value); }

    public int write(final int msgId, final Severity severity, final String str) { return write(msgId, severity._value, str); }

    /**
     * Resolves and starts in one native call; for example, a native result of 3 gives
     * ERROR_HOSTNAME.
     */
    public UdpStatus udpStart(final String hostname, final int port) { return UdpStatus.valueOf(this._udpStart(hostname, port)); }
    public UdpStatus udpStatus() { return UdpStatus.valueOf(this._udpStatus()); }

	// ref
    protected Syslog(){}
	/**
	 * The only way to get a Syslog, because the constructor is protected; it returns a reference
	 * to the native singleton, and the object is not copied.
	 */
	@ByRef public static native Syslog instance();
}
