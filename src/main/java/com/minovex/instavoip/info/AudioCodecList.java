/*
 * Exposes the native IAudioCodecList through JavaCPP as a Java Collection of AudioCodecInfo.Codec
 * values. add, contains and remove convert each Java codec to its native _Codec with toCpp before
 * calling the native method, while iteration wraps a native IAudioCodecIterator whose next
 * converts each native codec back with Codec.valueOf. clear, isEmpty and size go straight to
 * native code; bulk operations and toArray throw UnsupportedOperationException.
 */
package com.minovex.instavoip.info;

import com.minovex.instavoip.ve.AudioCodecInfo;

import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IAudioCodecList")
@Namespace("minovex::instavoip")
@Platform
(
    include = "ive_api_info_audio_codec_list.h"
)
public class AudioCodecList extends Pointer implements Collection<AudioCodecInfo.Codec>
{
    protected AudioCodecList()
    {
    }

    @Name("add")     private native boolean _add(@ByRef AudioCodecInfo._Codec codec);
    @Name("contains") private native boolean _contains(@ByRef AudioCodecInfo._Codec codec);
    @Name("iterator") private native AudioCodecIterator _iterator();
    @Name("remove")  private native boolean _remove(@ByRef AudioCodecInfo._Codec codec);


    @Override
    public native void clear();
    @Override
    public boolean add(AudioCodecInfo.Codec codec){
        return _add(codec.toCpp());
    }
    @Override
    public boolean addAll(Collection<? extends AudioCodecInfo.Codec> items) { throw new UnsupportedOperationException(); }
    @Override
    public boolean contains(Object o){
        // The argument must be an AudioCodecInfo.Codec: another type fails the cast with
        // ClassCastException, and null fails with NullPointerException at toCpp.
        return _contains(((AudioCodecInfo.Codec)o).toCpp());
    }
    @Override
    public boolean containsAll(Collection<?> objects) { throw new UnsupportedOperationException(); }
    @Override
    public native boolean isEmpty();

    @Override
    public Iterator<AudioCodecInfo.Codec> iterator(){
        return this._iterator();
    }

    @Override
    public boolean remove(Object o)
    {
        // Same argument rules as contains: only Codec arguments get through the cast and
        // conversion.
        return _remove(((AudioCodecInfo.Codec)o).toCpp());

    }

    @Override
    public boolean removeAll(Collection<?> objects) { throw new UnsupportedOperationException(); }
    @Override
    public boolean retainAll(Collection<?> objects) { throw new UnsupportedOperationException(); }
    @Override
    public native int size();
    @Override
    public Object[] toArray() { throw new UnsupportedOperationException(); }
    @Override
    public <T> T[] toArray(T[] ts)  { throw new UnsupportedOperationException(); }

    @Name("IAudioCodecIterator")
    public class AudioCodecIterator extends Pointer implements Iterator<AudioCodecInfo.Codec>
    {
        /**
         * Returns the native codec by const reference; the public next maps it to the Java Codec
         * value.
         */
        @ByRef @Const @Name("next") private native AudioCodecInfo._Codec _next();

        @Override
        public native boolean hasNext();

        @Override
        public AudioCodecInfo.Codec next(){ return AudioCodecInfo.Codec.valueOf(_next()); }


        /**
         * Removal through the iterator is not supported; callers remove through the list's own
         * remove instead.
         */
        @Override
        public void remove(){ throw new UnsupportedOperationException(); }


        public native void destroy();
    }

}
