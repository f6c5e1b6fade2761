package com.minovex.instavoip.phonelinemgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/** Call details such as the uri and the underlying call manager call */
@Namespace("minovex::instavoip::plm")
@Name("ICall")
@Platform(include = "ive_api_plm_call.h")
public class Call extends Pointer
{
    /** @return the uri that you called or that called you */
    public native String uri();

    // Protected constructor prevents Java from instantiating
    protected Call() {}

    /**
     * Each call goes to native uri(), so the text follows the native call's current uri.
     */
    @Override public String toString() {
        return "Call to " + uri();
    }

    @ByRef @Name("getCmCall")
    public native com.minovex.instavoip.callmgr.Call getCallmgrCall();

    /**
     * For when you "getCall().equals(newCall)"
     */
    @Name("operator==")
    public native boolean equals (Call call);
}
