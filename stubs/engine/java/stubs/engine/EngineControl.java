// Stand-in engine control (stubs/engine), not part of the app: plays the far end of calls and
// chats for the stand-in engine compiled into libjniInstaVoIP (see ive_engine.h).
package stubs.engine;

import com.minovex.instavoip.InstaVoIP;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The far end of the stand-in engine. Results reach the app the way the real engine's do: through
 * the phone-line handler callbacks and interface events, from the engine's thread.
 */
@Platform(library = "jniInstaVoIP", include = "ive_engine.h")
@Namespace("ive_stub::control")
public class EngineControl {
    static {
        // The natives live in the library InstaVoIP loads.
        Loader.load(InstaVoIP.class);
    }

    /** A call from fromUri rings on a free line of a registered account; returns the line id. */
    public static native int incomingCall(String fromUri, int accountId);

    /** The called party of the outgoing call on the line answers. */
    public static native void remoteAnswer(int lineId);

    /** The other party of the line's call hangs up. */
    public static native void remoteHangup(int lineId);

    /** The called party rejects the outgoing call on the line (it fails with PEER_REJECTED). */
    public static native void remoteReject(int lineId);

    /** A chat message from fromUri arrives for the account (DIRECT_CHAT_INCOMING event). */
    public static native void incomingChat(String fromUri, String message, int accountId);

    /**
     * How long a called party takes to answer after ringback, in ms (400 at start); negative: it
     * never answers by itself, only through remoteAnswer.
     */
    public static native void setAnswerDelay(int ms);

    /** Chat messages the app sent, in order. */
    public static native int sentChatCount();
    public static native String sentChatTo(int index);
    public static native String sentChatText(int index);

    /** The state of the line's call, as a callmgr Call.State name (NONE when the line is idle). */
    public static native String lineState(int lineId);

    /** Drops every call, account, setting and pending report: the engine as first loaded. */
    public static native void reset();
}
