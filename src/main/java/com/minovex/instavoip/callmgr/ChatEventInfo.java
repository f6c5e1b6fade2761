/*
 * Read-only JavaCPP view of a native chat event (sender identity, reply-to URI and message text),
 * with an explicit native destroy() and an equality check that maps to the native operator==.
 */
package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "ive_api_cm_chat_event_info.h")
@Namespace("minovex::instavoip")
@Name("IChatEventInfo")
public class ChatEventInfo extends Pointer {

    protected ChatEventInfo() {}

    public native String display();
    public native String user();
    public native String domain();
    public native String fromUri();
    public native String replyToFullUri();
    public native String chatMessage();

    public native void destroy();

    @Name("operator==")
    public native boolean equals(ChatEventInfo other);
}
