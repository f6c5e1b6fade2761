/*
 * A JavaCPP binding to a native IAndroidSurface. Factory.build creates the native object, passing
 * the Java surface object raw with the JNI environment and the width and height as unsigned ints.
 * It then stores that object so getSurface returns it. Only the factory sets the object, since
 * setSurface is private; destroy releases the native object.
 */
package com.minovex.instavoip.video.android;

import com.minovex.instavoip.video.ISurface;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;

@Namespace("minovex::instavoip::video")
@Name("IAndroidSurface")
@Platform(include="ive_api_video_surface_android.h")
public class NativeSurface extends ISurface {
    private Object _surface = null;

    protected NativeSurface() {
    }

    private void setSurface(Object surface) {
        _surface = surface;
    }

    public Object getSurface() {
        return _surface;
    }

    public native void setSurfaceWidth(int width);

    public native void setSurfaceHeight(int height);

    public static class Factory extends Pointer {
        public static NativeSurface build(Object surface, int width, int height) {
            NativeSurface temp = _build(surface, width, height);
            temp.setSurface(surface);
            return temp;
        }

        @Name("build")
        public static native NativeSurface _build(@Raw(withEnv=true) Object surface, @Cast("unsigned int")int width, @Cast("unsigned int")int height);
        public static native void destroy(NativeSurface obj);
    }
}
