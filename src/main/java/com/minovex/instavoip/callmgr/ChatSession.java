/*
 * Exposes the native IChatSession interface to Java through JavaCPP: it sets the peer and reply-to
 * URIs, sends text or raw-byte messages, and accepts, rejects or destroys the session. Error codes
 * arrive as native references and are translated by the Error enum, with unmatched codes mapped to
 * NONE. Raw byte messages are sent with an explicit length rather than relying on a terminator.
 */
package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "ive_api_cm_chat_session.h")
@Namespace("minovex::instavoip")
@Name("IChatSession")
public class ChatSession extends Pointer {

    protected ChatSession() {}

    @Name("Error")
    public static class _Error extends Pointer {
        @ByRef @Const public static native _Error valueOf(int s);
        public native int value();
        public native String name();
    }

    /**
     * Chat errors use codes 9200 to 9211; UNKNOWN (9211) is a real constant, whereas codes outside
     * the range fall back to NONE.
     */
    public enum Error {
        NONE(0),
        MEMORY(9200),
        NETWORK(9201),
        PROTOCOL(9202),
        AUTHENTICATION(9203),
        BAD_REQUEST(9204),
        PEER_NOT_FOUND(9205),
        TIMEOUT(9206),
        PEER_REJECTED(9207),
        SERVER_FAILURE(9208),
        NO_CHAT_CONTEXT(9209),
        ALREADY_REJECTED(9210),
        UNKNOWN(9211),;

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
         * A linear scan over the constants; for example, 9212 or a call error such as 9100 returns
         * NONE rather than UNKNOWN.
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

    public native @ByRef Account account();
    public native void setUri(String uri);
    public native String replyToFullUri();
    public native void setReplyToUri(String replyToUri);
    public native String peerReplyToFullUri();
    public native void setPeerReplyToUri(String peerReplyToUri);
    public native void setContent(String contentType, String contentSubtype, String content);
    public native void sendMessage(String message);

    /**
     * The length is taken from the array, so a 3-byte array sends exactly 3 bytes, including any
     * zero bytes; the array must be non-null.
     */
    public void sendMessage(byte[] bytes) {
        sendMessage(bytes, bytes.length);
    }

    /**
     * The explicit length lets the native side read the bytes without a terminating zero.
     */
    protected native void sendMessage(@Cast("const char*") byte[] data, int length);

    public native void reject();
    public native void accept();
    public native void destroy();

    public native String display();

    public native String user();

    public native String domain();

    public native String fullUri();

    /**
     * An overload, not an override, of Object.equals; it runs the native operator== only for
     * statically typed ChatSession arguments.
     */
    @Name("operator==")
    public native boolean equals(ChatSession other);

    public native void sipAddHeader(String name, String value);
    public native void sipReplaceHeader(String name, String value);
    public native void sipRemoveHeader(String name);
}
