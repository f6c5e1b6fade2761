/*
 * Wraps the native ICallManager to reach its SIP service, which loads root certificates from a
 * file, a byte buffer or a directory, takes a certificate validation callback, and starts or
 * stops. Constructors are not public, so instances come from native accessors.
 */
package com.minovex.instavoip;

import java.io.File;
import java.io.IOException;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip")
@Name("ICallManager")
@Platform(include="ive_api_call_manager.h")
public class CallManager extends Pointer {
    protected CallManager() {}

    @Name("ISipService")
    public static class SipService extends Pointer {

        /**
         * Adapts the native two-argument validation callback to a one-argument Java method whose
         * boolean is returned to native code.
         */
        public static abstract class OnCertificateValidationListener
            extends CertificateInfo.OnValidationCheckCallback
        {
            /**
             * The context is ignored; the public setter always registers with a null context.
             */
            protected boolean call(CertificateInfo ci, Pointer ctx)
            { return OnCertificateValidation(ci); }

            public abstract boolean OnCertificateValidation(CertificateInfo ci);

        } // end SipService.OnCertificateValidationListener

        private SipService() {}

        /**
         * Resolves a relative File against the Java working directory before passing its path on.
         */
        public void loadRootCertificateFromFile(File file)
                throws IOException {
            loadRootCertificateFromFile(file.getAbsolutePath());
        }

        public void setOnCertificateValidationListener(
            OnCertificateValidationListener listener) {
            _setOnCertificateValidationListener(listener, null);
        }

        @Name("setOnCertificateValidationListener")
        private native void _setOnCertificateValidationListener(
            CertificateInfo.OnValidationCheckCallback listener,
            Pointer context);

        public native void loadRootCertificateFromFile(String filepath);

        public native void loadRootCertificateFromMemory(@Cast("const char*") byte[] memory, int size);

        public native void loadRootCertificatesFromDirectory(String path);

        public native void start();

        public native void stop();
    } // end CallManager.SipService

    /**
     * Returns a reference to the service held by the native manager.
     */
    @ByRef
    public native SipService sipService();
}
