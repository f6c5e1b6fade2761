/*
 * Exposes the native IContact interface to Java through JavaCPP, covering accept and reject,
 * subscription control, request and notification parameters, and content. Errors arrive as native
 * references and are translated by the Error enum, which falls back to NONE for unmatched codes.
 * Presence content is handed over the same way as on Account: the Java message wrapper is detached
 * before the native call receives its address.
 */
package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "ive_api_cm_contact.h")
@Namespace("minovex::instavoip")
@Name("IContact")
public class Contact extends Pointer {

    protected Contact() {}

    @Name("Error")
    public static class _Error extends Pointer {
        @ByRef @Const public static native _Error valueOf(int s);
        public native int value();
        public native String name();
    }

    /**
     * Contact errors use codes 9300 to 9304; a code such as 9305 matches nothing and maps to NONE.
     */
    public enum Error {
        NONE            (0),
        PROTOCOL        (9300),
        AUTHENTICATION  (9301),
        PEER_REJECTED   (9302),
        PEER_TERMINATED (9303),
        TIMEOUT         (9304),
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

    public native @ByRef Account account();

    public native void accept();
    public native void reject();
    public native void destroy();

    public native void subscribe();
    public native void unsubscribe();
    public native void requestSingleUpdate();

    public native void addRequestParameters(String name, String value);
    public native void replaceRequestParameters(String name, String value);
    public native void addNotificationParameters(String name, String value);
    public native void replaceNotificationParameters(String name, String value);

    public native void setNotificationContent(String eventType, String contentType, String contentSubtype, String content);
    public native void setRequestContent(String eventType, String contentType, String contentSubtype, String content);
    /**
     * The copy is taken before setNull(), since afterwards the wrapper's address is zero. This
     * order leaves the caller's PresenceMessage unable to reach the native object that the call
     * passes on.
     */
    public void setPresenceContentAndDestroy(PresenceMessage msg) {
        Pointer p = new Pointer(msg);
        msg.setNull();
        _setPresenceContentAndDestroy(p);
    }

    @Name("setPresenceContentAndDestroy")
    private native void _setPresenceContentAndDestroy(@Cast("minovex::instavoip::IPresenceMessage*") Pointer msg);

    /**
     * An overload mapped to the native operator==; collections and other Object.equals callers do
     * not use it.
     */
    @Name("operator==")
    public native boolean equals(Contact other);
}
