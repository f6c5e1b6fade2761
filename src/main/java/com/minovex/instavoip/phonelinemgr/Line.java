package com.minovex.instavoip.phonelinemgr;

import com.minovex.instavoip.VoiceEngine;

import java.util.NoSuchElementException;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace(value = "minovex::instavoip") @Name("ILine")
@Platform(include="ive_api_plm_line.h")
public class Line extends Pointer
{
    /** Hang up this line. */
    public native void hangup();

    /** Bring this line to the foreground.
     * @param analogChannelId - analog channel to use, must fit in an unsigned char (0-255). */
    private native void goForeground(@Cast("unsigned char") short analogChannelId);
    /**
     * Native code takes an unsigned char, which would wrap 256 to 0. Rejecting values outside
     * 0–255 stops the wrong channel from being chosen silently.
     */
    public void goForeground(int analogChannelId) throws NoSuchElementException {
        if(analogChannelId<0 || analogChannelId>255) {
            throw new NoSuchElementException("analogChannelId out of bounds");
        }
        goForeground((short)analogChannelId);
    }

    /** Send this line into the background. */
    public native void goBackground();

    /** @return this line instance's unique id. */
    @Cast("unsigned char")
    public native short id();


    /** Play a tone on the local phone. */
    private native void playTone(@ByRef VoiceEngine._Tone tone);
    /**
     * Converts the Java enum to the native _Tone. A null tone throws here.
     */
    public void playTone(VoiceEngine.Tone tone) {
        playTone(tone.toCpp());
    }
    public native void stopTone();



    public native void holdOn();

    public native void holdOff();

    public native void muteOn();

    public native void muteOff();

    public native void startDtmf(char key);

    public native void stopDtmf();

    public native void redirect(String number);

    public native void transferTo(String number);

    /** Transfer to another line. */
    public native void transferTo(@ByRef Line line);

    public native void accept();

    public native void reject();

    public native void mergeWithLine(@ByRef Line line);



    // Protected constructor prevents Java from instantiating
    protected Line() {}

    /**
     * id() is an unsigned char widened to short, so this prints ids 0–255.
     */
    @Override public String toString() { return "Line "+Short.toString(id());}

    @Name("operator==")
    public native boolean equals(Line line);
}
