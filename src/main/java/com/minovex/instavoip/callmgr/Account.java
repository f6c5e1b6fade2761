/*
 * Exposes the native IAccount interface to Java through JavaCPP, so an Account is a pointer to a
 * native object and most methods are direct native calls. Native status and error values come back
 * as reference objects (_Status, _Error), and the Status and Error enums turn them into Java
 * constants by matching integer codes. The constructor is protected, so instances come from native
 * returns such as Call.account() rather than being built in Java. An account is also the factory
 * for calls, chat sessions, contacts and requests.
 */
package com.minovex.instavoip.callmgr;

import com.minovex.instavoip.info.IAccountConfig;
import com.minovex.instavoip.info.SipAccountConfig;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "ive_api_cm_account.h")
@Namespace("minovex::instavoip")
@Name("IAccount")
public class Account extends Pointer {

    protected Account() {}

    /**
     * Mirrors the native Status type; valueOf(int) returns a native reference, and value() and
     * name() read the code and label back from it.
     */
    @Name("Status")
    public static class _Status extends Pointer {
        @ByRef @Const public static native _Status valueOf(int s);
        public native int value();
        public native String name();
    }

    public enum Status {
        NOT_CONFIGURED(0),
        CONFIGURING(1),
        CONFIGURED(2),
        P2P_REGISTERED(3),
        PROXY_REGISTERING(4),
        PROXY_REGISTERED(5),;

        /**
         * Looked up once per constant when the enum is initialized, so loading this enum already
         * calls into native code.
         */
        private final _Status _value;

        Status(int val) {
            this._value = _Status.valueOf(val);
        }

        public int value() {
            return _value.value();
        }

        public _Status toCpp() {
            return _value;
        }

        /**
         * Linear scan over the constants; a code with no constant, such as 7, yields
         * NOT_CONFIGURED rather than null or an exception, so callers cannot tell it apart from a
         * real NOT_CONFIGURED.
         */
        public static Status valueOf(int val) {
            for (Status v : Status.values()) {
                if (v.value() == val) {
                    return v;
                }
            }
            return NOT_CONFIGURED;
        }

        public static Status valueOf(_Status val) {
            for (Status v : Status.values()) {
                if (v.value() == val.value()) {
                    return v;
                }
            }
            return NOT_CONFIGURED;
        }
    }

    @Name("Error")
    public static class _Error extends Pointer {
        @ByRef @Const public static native _Error valueOf(int e);
        public native int value();
        public native String name();
    }

    /**
     * Account errors use codes 9000 to 9008, apart from NONE at 0.
     */
    public enum Error {
        NONE(0),
        PROTOCOL_ERROR(9000),
        PROXY_ERROR(9001),
        PROXY_AUTH_FAILURE(9002),
        PROXY_TIMEOUT(9003),
        CREATE_FAILURE(9004),
        DESTROY_FAILURE(9005),
        REGISTER_FAILURE(9006),
        RESTART_FAILURE(9007),
        DEREGISTER_FAILURE(9008),
        ;

        private final _Error _value;

        Error(int val) {
            this._value = _Error.valueOf(val);
        }

        public int value() {
            return _value.value();
        }

        @Override
        public String toString() {
            return _value.name();
        }

        public _Error toCpp() {
            return _value;
        }

        /**
         * Unmatched codes fall back to NONE; for example, the call error 9100 is not in this range
         * and maps to NONE.
         */
        public static Error valueOf(int val) {
            for (Error v : Error.values()) {
                if (v.value() == val) {
                    return v;
                }
            }
            return NONE;
        }

        public static Error valueOf(_Error val) {
            for (Error v : Error.values()) {
                if (v.value() == val.value()) {
                    return v;
                }
            }
            return NONE;
        }
    }

    public native String type();
    public native String label();
    public native boolean enabled();
    /**
     * Reads the native status reference and converts it by comparing integer codes, so it inherits
     * the NOT_CONFIGURED fallback.
     */
    public Status status() {
        return Status.valueOf(_status());
    }
    public Error lastErr() {
        return Error.valueOf(_lastErr());
    }

    @Name("status")
    private native @ByRef @Const _Status _status();

    @Name("lastErr")
    private native @ByRef @Const _Error _lastErr();

    /**
     * Overloads rather than overrides Object.equals, so the native comparison runs only when the
     * argument's static type is Account.
     */
    @Name("operator==")
    public native boolean equals(@Const Account other);

    public native void activate();
    public native void deactivate();
    public native void reconfigure();
    public native void restart();

    /**
     * The type string is compared case-sensitively, and only "sip" gives a config object; any
     * other type returns null.
     */
    public IAccountConfig config() {
        String type = type();
        if (type.equals("sip")) {
            return configAsSipAccount();
        }
        return null;
    }

    private native SipAccountConfig configAsSipAccount();

    public native Call newCall();
    public native ChatSession newChatSession(String uri);
    public native Contact newContact(String uri, String resourceList);
    public native VoipRequest newSipOptionsRequest(String uri);
    public native VoipRequest newVoipRequest(String method, String uri);

    public native void setNotificationContent(String eventType, String contentType, String contentSubtype, String content);
    /**
     * The address is copied into a plain Pointer before setNull() clears the wrapper, since the
     * copy would otherwise be zero. Afterwards, msg holds a null address, so later calls through
     * it cannot reach the native object passed on here.
     */
    public void setPresenceContentAndDestroy(PresenceMessage msg) {
        Pointer p = new Pointer(msg);
        msg.setNull();
        _setPresenceContentAndDestroy(p);
    }

    @Name("setPresenceContentAndDestroy")
    private native void _setPresenceContentAndDestroy(@Cast("minovex::instavoip::IPresenceMessage*") Pointer msg);

    public native void sipAddHeader(String name, String value);
    public native void sipReplaceHeader(String name, String value);
    public native void sipRemoveHeader(String name);
}
