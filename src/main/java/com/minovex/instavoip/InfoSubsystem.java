/*
 * Exposes the native IInfoSubsystem, a store of keyed trees that can be loaded from and saved to
 * files or memory and read or written child by child with typed getters and setters. Java-side
 * wrappers turn File arguments into absolute paths, LockStyle constants into the integers the
 * native lock takes, and a String into the byte count the native loader expects.
 */
package com.minovex.instavoip;

import com.minovex.instavoip.info.CodecManager;

import java.io.File;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip")
@Name("IInfoSubsystem")
@Platform(include="ive_api_info_subsystem.h")
public class InfoSubsystem extends Pointer {
    protected InfoSubsystem() {};

    @Name("IInfoData")
    public class InfoData extends Pointer {
        public InfoData() {};

        public native void destroy();
        public native String buffer();
        public native int size();
    } // end IInfoData

    /**
     * READ is 0 and WRITE is 1; these numbers are what the native side receives cast to its own
     * LockStyle enum.
     */
    public enum LockStyle {
        READ(0), WRITE(1);

        private int _value;

        LockStyle(int value) {
            this._value = value;
        }

        public int value() {
            return _value;
        }
    }

    @ByRef
    public native CodecManager codecManager();
    public native void updateVideoInfo();

    /**
     * Passes the style's number to the private native overload; unlock uses the same mapping.
     */
    public void lock(LockStyle lockStyle) {
        this.lock(lockStyle.value());
    }

    public void unlock(LockStyle lockStyle) {
        this.unlock(lockStyle.value());
    }

    private native void loadTreeFromFile(String key, String filepath)
            throws Exception;
    public void loadTreeFromFile(String key, File file) throws Exception {
        this.loadTreeFromFile(key, file.getAbsolutePath());
    }

    private native void loadTreeFromMemory(String key, String data, @Cast("std::size_t") int size)
        throws Exception;
    public void loadTreeFromMemory(String key, String data)
            throws Exception {
        // The size argument is the byte length that JavaCPP sends (String.getBytes()).
        this.loadTreeFromMemory(key, data, data.getBytes().length);
    }

    private native void lock(@Cast("minovex::instavoip::IInfoSubsystem::LockStyle") int style);
    private native void unlock(@Cast("minovex::instavoip::IInfoSubsystem::LockStyle") int style);

    private native void persistTreeToFile(String key, String filepath);
    public void persistTreeToFile(String key, File file) {
        this.persistTreeToFile(key, file.getAbsolutePath());
    }

    /**
     * Returns a native InfoData that exposes the serialized tree through buffer and size.
     */
    public native InfoData persistTreeToMemory(String key);

    /**
     * The boolean and number getters take a default; the string getter has none.
     */
    public native boolean getChildBoolean(String key, boolean defaultValue);
    public native int getChildNumber(String key, int defaultValue);
    public native String getChildString(String key);
    public native void setChild(String key, @Cast("bool") boolean value);
    public native void setChild(String key, int value);
    public native void setChild(String key, String value);
}
