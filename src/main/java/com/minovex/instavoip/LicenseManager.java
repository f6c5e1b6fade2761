/*
 * Wraps the native ILicenseManager singleton, which validates a license passed as text or read
 * from a file path.
 */
package com.minovex.instavoip;

import java.io.File;
import java.io.IOException;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip")
@Name("ILicenseManager")
@Platform(include="ive_api_license_manager.h")
public class LicenseManager extends Pointer {
    protected LicenseManager() {}

    @ByRef
    public native static LicenseManager instance();

    public boolean loadLicenseFromMemory(String memory) {
        // The size passed is the String's char count, which equals its byte length only for
        // single-byte text such as ASCII.
        return _loadLicenseFromMemory(memory, memory.length());
    }

    public boolean loadLicenseFromFile(File file) throws IOException {
        return loadLicenseFromFile(file.getAbsolutePath());
    }


    @Name("loadLicenseFromMemory")
    private native boolean _loadLicenseFromMemory(String memory, int size);

    public native boolean loadLicenseFromFile(String path);
}
