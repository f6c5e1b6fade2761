/*
 * Exposes the native IVideoCodecList as a Java Collection whose iterator yields VideoCodecItem
 * objects, each naming a VideoCodecInfo.Codec and carrying its own ResolutionList of supported
 * resolutions. Codecs are added, tested and removed by VideoCodecInfo.Codec, converted with toCpp
 * to the native _Codec; the Collection add taking an item, the bulk operations and toArray throw
 * UnsupportedOperationException.
 */
package com.minovex.instavoip.info;

import com.minovex.instavoip.video.VideoCodecInfo;

import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IVideoCodecList")
@Namespace("minovex::instavoip")
@Platform
(
        include = "ive_api_info_video_codec_list.h"
)
public class VideoCodecList extends Pointer implements Collection<VideoCodecList.VideoCodecItem>
{
    protected VideoCodecList() { }


    @Name("add") private native boolean _add(@ByRef VideoCodecInfo._Codec codec);
    @Name("contains") private native boolean _contains(@ByRef VideoCodecInfo._Codec codec);
    @Name("iterator") private native VideoCodecIterator _iterator();
    @Name("remove") private native boolean _remove(@ByRef VideoCodecInfo._Codec codec);

    // Standard collections
    @Override public native void clear();
    // Items cannot be added directly; a codec goes in through add(VideoCodecInfo.Codec) instead.
    @Override  public boolean add(VideoCodecItem videoCodecItem){ throw new UnsupportedOperationException();}

    public boolean add(VideoCodecInfo.Codec codec){
        return _add(codec.toCpp());
    }

    @Override public boolean addAll(Collection<? extends VideoCodecItem> videoCodecItems) { throw new UnsupportedOperationException(); }

    @Override
    public boolean contains(Object obj)
    {
        // Expects a VideoCodecInfo.Codec, not the VideoCodecItem the iterator returns; other types
        // fail with ClassCastException and null with NullPointerException at toCpp.
        VideoCodecInfo.Codec c = (VideoCodecInfo.Codec)obj;
        return _contains(c.toCpp());
    }

    @Override public boolean containsAll(Collection<?> collection) { throw new UnsupportedOperationException(); }
    @Override public native boolean isEmpty();
    // Wraps the native iterator(); the returned object also carries a native destroy method.
    @Override public Iterator<VideoCodecItem> iterator() {
        return this._iterator();
    }

    @Override
    public boolean remove(Object obj)
    {
        // Same argument rules as contains.
        VideoCodecInfo.Codec c = (VideoCodecInfo.Codec)obj;
        return _remove( c.toCpp() );
    }

    @Override public boolean removeAll(Collection<?> collection) { throw new UnsupportedOperationException(); }
    @Override public boolean retainAll(Collection<?> collection) { throw new UnsupportedOperationException(); }
    @Override public native int size();
    @Override public Object[] toArray() { throw new UnsupportedOperationException(); }
    @Override public <T> T[] toArray(T[] ts) { throw new UnsupportedOperationException(); }


    @Name("IVideoCodecIterator")
    public class VideoCodecIterator extends Pointer implements Iterator<VideoCodecItem>
    {
        // Iterator
        @Override
        public native boolean hasNext();

        @Override
        public native @ByRef @Const VideoCodecItem next();

        @Override
        public void remove() { throw new UnsupportedOperationException(); }

        // End Iterator
        public native void destroy();
    }

    @Name("IVideoCodecItem")
    public class VideoCodecItem extends Pointer {
        protected VideoCodecItem() {
        }

        /**
         * Returns this codec's resolution list by reference, so it is read and changed through the
         * ResolutionList collection methods on the native object itself.
         */
        public native @ByRef ResolutionList supportedResolutions();

        /**
         * Maps the native codec read through _codec to the Java Codec value with valueOf.
         */
        public VideoCodecInfo.Codec codec() {
            return VideoCodecInfo.Codec.valueOf(_codec());
        }

        @ByRef @Const()
        @Name("codec")
        public native VideoCodecInfo._Codec _codec();
    }
}
