package com.minovex.instavoip;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Wraps the native ICertificateInfo, the certificate a TLS peer presented, as handed to a
 * validation callback. Instances come only from native code.
 */
@Namespace("minovex::instavoip")
@Name("ICertificateInfo")
@Platform(include="ive_api_call_manager.h")
public class CertificateInfo extends Pointer {
    protected CertificateInfo() {}

    /**
     * Native certificate check: call returns true to accept the certificate. The context pointer
     * is the one given when the callback was registered.
     */
    public static class OnValidationCheckCallback extends FunctionPointer {
        protected OnValidationCheckCallback() {
            allocate();
        }

        private native void allocate();

        protected native boolean call(CertificateInfo ci, Pointer ctx);
    }
}
