/*
 * Exposes the native ICall interface to Java through JavaCPP, covering call control (dial, accept,
 * hold, DTMF, transfer, conversations), stream configuration, and caller and peer identity. Native
 * enum values such as state, hold state, error, stream mode and direction arrive as reference
 * objects, and the matching Java enums translate them by integer code, falling back to NONE on no
 * match. Stream setters accept the Java enums and pass their native references into private native
 * overloads. Audio and video channels pass through JNI helpers that fix their channel type, and
 * the video channel is cached on this wrapper after the first lookup. Display strings can also be
 * read as raw byte copies sized by the native length getters.
 */
package com.minovex.instavoip.callmgr;

import com.minovex.instavoip.info.PreferredList;
import com.minovex.instavoip.jni.ChannelJniHelper;
import com.minovex.instavoip.jni.VideoChannelJniHelper;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.video.VideoChannel;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "ive_api_cm_call.h")
@Namespace("minovex::instavoip")
@Name("ICall")
public class Call extends Pointer {

    /**
     * Cached on the first videoChannel() call and never cleared, so every later call on this
     * wrapper returns the same object.
     */
    private VideoChannel videoChannel;

    protected Call() {}

    @Name("StreamModifiedFlag")
    public static class _StreamModifiedFlag extends Pointer {
        @ByRef @Const public static native _StreamModifiedFlag valueOf(int s);
        public native int value();
    }

    /**
     * Each flag occupies its own bit, from 0x01 to 0x80, so several changes can be combined into
     * one int mask.
     */
    public enum StreamModifiedFlag {
        NONE(0x00000000),
        ENABLE(0x00000001), // Indicates that the enabled state of the stream has been changed.
        DESTINATION(0x00000002), // Indicates that streams destination has been changed.
        DIRECTION(0x00000004), // Indicates that stream direction has been changed.
        CODEC(0x00000008), // Indicates that the streams codec has been changed.
        PEERRESOLUTION(0x00000010), // Indicates that the peers video streams resolution has changed.
        LOCALRESOLUTION(0x00000020), // Indicates that the local video streams resolution has changed.
        BITRATE(0x00000040), // Indicates that the local video streams bitrate has changed.
        PACKETRATE(0x00000080), // Indicates that the local video streams packet rate has changed.
        ;

        private final _StreamModifiedFlag _value;

        StreamModifiedFlag(int val) {
            this._value = _StreamModifiedFlag.valueOf(val);
        }

        public int value() {
            return _value.value();
        }

        public _StreamModifiedFlag toCpp() {
            return _value;
        }

        /**
         * Matches exact values only, so a combined mask such as ENABLE | DESTINATION = 0x03 has no
         * constant and returns NONE.
         */
        public static StreamModifiedFlag valueOf(int val) {
            for (StreamModifiedFlag v : StreamModifiedFlag.values()) {
                if (v.value() == val) {
                    return v;
                }
            }
            return NONE;
        }

        public static StreamModifiedFlag valueOf(_StreamModifiedFlag val) {
            for (StreamModifiedFlag v : StreamModifiedFlag.values()) {
                if (v.value() == val.value()) {
                    return v;
                }
            }
            return NONE;
        }
    }

    /**
     * Mirrors the native Error type; valueOf(int) returns a native reference, and value() and
     * name() read it back.
     */
    @Name("Error")
    public static class _Error extends Pointer {
        @ByRef @Const public static native _Error valueOf(int s);
        public native int value();
        public native String name();
    }

    /**
     * Call errors use codes 9100 to 9112, a range separate from the account (9000s) and chat
     * (9200s) errors.
     */
    public enum Error {
        NONE(0),
        MEMORY(9100),
        SESSION_CREATE(9101),
        NETWORK(9102),
        PROTOCOL(9103),
        AUTHENTICATION(9104),
        MEDIA_NEGOTIATION(9105),
        BAD_REQUEST(9106),
        PEER_NOT_FOUND(9107),
        TIMEOUT(9108),
        PEER_REJECTED(9109),
        SERVER_FAILURE(9110),
        NO_ACCOUNT(9111),
        NO_CALL_CONTEXT(9112),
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
         * A linear scan; for example, 9113 or an account error code such as 9001 matches nothing
         * and yields NONE.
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

    @Name("State")
    public static class _State extends Pointer {
        @ByRef @Const public static native _State valueOf(int s);
        public native int value();
        public native String name();
    }

    /**
     * The codes run from 0 to 9, and toString() uses the native state name.
     */
    public enum State {
        NONE(0),
        INCOMING(1),
        OUTGOING(2),
        DIALING(3),
        RINGBACK(4),
        ACTIVE(5),
        ON_HOLD(6),
        DISCONNECTED(7),
        ERR(8),
        COMPLETED(9),
        ;

        private final _State _value;

        State(int val) {
            this._value = _State.valueOf(val);
        }

        public int value() {
            return _value.value();
        }

        @Override
        public String toString() {
            return _value.name();
        }

        public _State toCpp() {
            return _value;
        }

        public static State valueOf(int val) {
            for (State v : State.values()) {
                if (v.value() == val) {
                    return v;
                }
            }
            return NONE;
        }

        public static State valueOf(_State val) {
            for (State v : State.values()) {
                if (v.value() == val.value()) {
                    return v;
                }
            }
            return NONE;
        }
    }

    @Name("HoldState")
    public static class _HoldState extends Pointer {
        @ByRef @Const public static native _HoldState valueOf(int s);
        public native int value();
    }

    /**
     * MUTUAL (3) is numerically LOCAL (1) | PEER (2).
     */
    public enum HoldState {
        NONE(0),
        LOCAL(1), // you have put the peer on hold
        PEER(2), // peer has put you on hold
        MUTUAL(3), // you and peer have both put each other on hold
        ;

        private final _HoldState _value;

        HoldState(int val) {
            this._value = _HoldState.valueOf(val);
        }

        public int value() {
            return _value.value();
        }

        public _HoldState toCpp() {
            return _value;
        }

        /**
         * Unknown codes, such as 4, return NONE, which reads the same as not being on hold.
         */
        public static HoldState valueOf(int val) {
            for (HoldState v : HoldState.values()) {
                if (v.value() == val) {
                    return v;
                }
            }
            return NONE;
        }

        public static HoldState valueOf(_HoldState val) {
            for (HoldState v : HoldState.values()) {
                if (v.value() == val.value()) {
                    return v;
                }
            }
            return NONE;
        }
    }

    public native @ByRef Account account();
    public native void outgoing(String uri);
    public native void accept();
    public native void reject();
    public native void redirect(String uri);
    public native void destroy();
    public native void abort();

    public native void dial();
    public native void disconnect();

    public native void onHold();
    public native void offHold();

    public native void sendDtmf(char d);
    public native void sendDtmfString(String dtmfsString);
    public native void stopDtmf();

    public native void sendRinging();

    public native void transferToUri(String uri);
    public native void transferToCall(Call c);
    public native void transferAccept();
    public native void transferReject();

    public native void addToConversation(Conversation c);
    public native void removeFromConversation();

    public native void pruneCodecs();
    /**
     * Takes a raw int, so callers can OR together StreamModifiedFlag.value() results, for example
     * CODEC | BITRATE = 0x48.
     */
    public native void pruneCodecs(int modifiedFlagMask);
    public native void applyStreamChanges();

    /**
     * Converts the native state reference by comparing integer codes, so an unrecognized native
     * state comes back as NONE.
     */
    public State state() {
        return State.valueOf(_state());
    }

    public HoldState holdState() {
        return HoldState.valueOf(_holdState());
    }

    public Error lastErr() {
        return Error.valueOf(_lastErr());
    }

    @Name("state")
    private native @ByRef @Const _State _state();

    @Name("holdState")
    private native @ByRef @Const _HoldState _holdState();

    @Name("lastErr")
    private native @ByRef @Const _Error _lastErr();

    /**
     * An overload mapped to the native operator==, used only when the argument is statically typed
     * as Call; Object.equals is unaffected.
     */
    @Name("operator==")
    public native boolean equals(Call other);

    @Name("StreamDirection")
    public static class _StreamDirection extends Pointer {
        @ByRef @Const public static native _StreamDirection valueOf(int s);
        public native int value();
    }

    /**
     * BOTH (3) is numerically TX (1) | RX (2), and NONE (0) means neither direction.
     */
    public enum StreamDirection {
        NONE(0),
        TX(1),
        RX(2),
        BOTH(3) ;

        private final _StreamDirection _value;

        StreamDirection(int val) {
            this._value = _StreamDirection.valueOf(val);
        }

        public int value() {
            return _value.value();
        }

        public _StreamDirection toCpp() {
            return _value;
        }

        public static StreamDirection valueOf(int val) {
            for (StreamDirection v : StreamDirection.values()) {
                if (v.value() == val) {
                    return v;
                }
            }
            return NONE;
        }

        public static StreamDirection valueOf(_StreamDirection val) {
            for (StreamDirection v : StreamDirection.values()) {
                if (v.value() == val.value()) {
                    return v;
                }
            }
            return NONE;
        }
    }

    @Name("StreamMode")
    public static class _StreamMode extends Pointer {
        @ByRef @Const public static native _StreamMode valueOf(int s);
        public native int value();
    }

    /**
     * AUDIO and VIDEO sit in high bits (0x10000000, 0x20000000), separate from the low bits used
     * by StreamModifiedFlag.
     */
    public enum StreamMode {
        NONE(0),
        AUDIO(0x10000000),
        VIDEO(0x20000000),
        ;

        private final _StreamMode _value;

        StreamMode(int val) {
            this._value = _StreamMode.valueOf(val);
        }

        public int value() {
            return _value.value();
        }

        public _StreamMode toCpp() {
            return _value;
        }

        public static StreamMode valueOf(int val) {
            for (StreamMode v : StreamMode.values()) {
                if (v.value() == val) {
                    return v;
                }
            }
            return NONE;
        }

        public static StreamMode valueOf(_StreamMode val) {
            for (StreamMode v : StreamMode.values()) {
                if (v.value() == val.value()) {
                    return v;
                }
            }
            return NONE;
        }
    }

    /**
     * The public stream methods convert the Java enum to its native reference and forward it to
     * the private native overloads of the same names.
     */
    public boolean hasStream(StreamMode mode) {
        return hasStream(mode.toCpp());
    }

    public void enableStream(StreamMode mode, boolean enabled) {
        enableStream(mode.toCpp(), enabled);
    }

    public void setStreamDirection(StreamMode mode, StreamDirection direction) {
        setStreamDirection(mode.toCpp(), direction.toCpp());
    }

    private native boolean hasStream(@ByRef _StreamMode flag);
    private native void enableStream(@ByRef _StreamMode flag, boolean enabled);
    private native void setStreamDirection(@ByRef _StreamMode flag, @ByRef _StreamDirection direction);

    /**
     * Not cached, unlike videoChannel(), so every call re-reads the native channel and passes it
     * through the type fix again.
     */
    public AudioChannel audioChannel() {
        return ChannelJniHelper.fixChannelType(_audioChannel());
    }

    @Name("audioChannel")
    private native @ByRef AudioChannel _audioChannel();

    /**
     * Only the first call reaches native code; later calls return the stored wrapper, even if the
     * native side would now give a different channel.
     */
    public VideoChannel videoChannel() {
        if (videoChannel == null) {
            videoChannel = VideoChannelJniHelper.fixChannelType(_videoChannel());
        }
        return videoChannel;
    }

    @Name("videoChannel")
    private native @ByRef VideoChannel _videoChannel();

    public native @ByRef Conversation conversation();

    public native int getPriority();
    public native void setPriority(int priority);

    public native void setSipResponseCode(int responseCode, String reason);

    public native void sipAddHeader(String name, String value);
    public native void sipReplaceHeader(String name, String value);
    public native void sipRemoveHeader(String name);

    public native void usePreferredList(String name);
    public native void usePreferredList(PreferredList list);

    public native VoipRequest newSipInfoRequest();

    public native void complete();

    public native String display();

    /**
     * The native pointer carries no length, so its capacity is set from displayLength() before the
     * ByteBuffer view is made. The bytes are then copied into a heap buffer that does not depend
     * on native memory. After put(), the copy's position equals its capacity, so a caller must
     * flip() or rewind() before reading; for example, a length of 5 gives a buffer with position 5
     * and limit 5.
     */
    public ByteBuffer displayAsByteBuffer() {
        BytePointer ptr = _display();
        ptr.capacity(displayLength());
        ByteBuffer buffer = ptr.asByteBuffer();
        ByteBuffer copy = ByteBuffer.allocate(buffer.capacity());
        copy.put(buffer);
        return copy;
    }

    /**
     * Public, but it returns only an address; use displayAsByteBuffer() or displayLength() to
     * learn how many bytes are valid.
     */
    @Cast("const void*")
    @Name("display")
    public native BytePointer _display();

    public native int displayLength();

    public native String user();

    public native String domain();

    public native String fullUri();

    public native String peerIdentityDisplay();

    /**
     * Uses the same copy steps as displayAsByteBuffer(), sized by peerIdentityDisplayLength(), and
     * the result is also left positioned at its end.
     */
    public ByteBuffer peerIdentityDisplayAsByteBuffer() {
        BytePointer ptr = _peerIdentityDisplay();
        ptr.capacity(peerIdentityDisplayLength());
        ByteBuffer buffer = ptr.asByteBuffer();
        ByteBuffer copy = ByteBuffer.allocate(buffer.capacity());
        copy.put(buffer);
        return copy;
    }

    @Cast("const void*")
    @Name("peerIdentityDisplay")
    public native BytePointer _peerIdentityDisplay();

    public native int peerIdentityDisplayLength();

    public native String peerIdentityUser();

    public native String peerIdentityDomain();

    public native String peerIdentityFullUri();
}
