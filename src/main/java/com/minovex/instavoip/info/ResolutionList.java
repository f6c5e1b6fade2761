/*
 * Exposes the native IResolutionList as a Java Collection whose iterator yields ResolutionItem
 * objects, each pairing a VideoEngine.Resolution with a maximum frame rate. Entries are added with
 * add(Resolution, maxFrameRate) and tested or removed by Resolution alone, each converted to the
 * native _Resolution with toCpp. The Collection add that takes a ResolutionItem, the bulk
 * operations and toArray throw UnsupportedOperationException.
 */
package com.minovex.instavoip.info;

import com.minovex.instavoip.VideoEngine;

import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IResolutionList")
@Namespace("minovex::instavoip")
@Platform
(
        include = "ive_api_info_resolution_list.h"
)
public class ResolutionList extends Pointer implements Collection<ResolutionList.ResolutionItem> {

        protected ResolutionList() {
        }

        @Name("add")
        private native boolean _add(@ByRef VideoEngine._Resolution resolution, int maxFrameRate);

        @Name("contains")
        private native boolean _contains(@ByRef VideoEngine._Resolution resolution);

        @Name("iterator")
        private native ResolutionIterator _iterator();

        @Name("remove")
        private native boolean _remove(@ByRef VideoEngine._Resolution resolution);

        // Standard collections
        @Override
        public native void clear();
        // A ResolutionItem cannot be added directly; an entry needs a resolution plus a frame
        // rate, supplied through the two-argument add below.
        @Override
        public boolean add(ResolutionItem resolutionItem) {
                throw new UnsupportedOperationException();
        }

        // Converts the Java resolution with toCpp and passes the frame rate unchanged to native
        // add, whose boolean is returned as is.
        public boolean add( VideoEngine.Resolution resolution, int maxFrameRate ){
                return _add(resolution.toCpp(), maxFrameRate);
        }

        @Override
        public boolean addAll(Collection<? extends ResolutionItem> resolutionItems) {
                throw new UnsupportedOperationException();
        }

        @Override
        public boolean contains(Object obj) {
                // Membership is checked by Resolution, not by the ResolutionItem the iterator
                // yields: an item argument throws UnsupportedOperationException, null throws
                // NullPointerException at getClass, and any other non-Resolution type fails the
                // cast below.
                if ( obj.getClass() == ResolutionItem.class ){
                        throw new UnsupportedOperationException();
                }

                VideoEngine.Resolution r = (VideoEngine.Resolution)obj;
                return _contains(r.toCpp());
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
                throw new UnsupportedOperationException();
        }

        @Override
        public native boolean isEmpty();

        @Override
        public Iterator<ResolutionItem> iterator() {
                return this._iterator();
        }

        @Override
        public boolean remove(Object obj) {
                // Takes a VideoEngine.Resolution; unlike contains there is no ResolutionItem
                // check, so null fails with NullPointerException at toCpp and other types fail the
                // cast.
                VideoEngine.Resolution r = (VideoEngine.Resolution)obj;
                return _remove(r.toCpp());
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
                throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
                throw new UnsupportedOperationException();
        }

        @Override
        public native int size();

        @Override public Object[] toArray() {
                throw new UnsupportedOperationException();
        }

        @Override
        public <T> T[] toArray(T[] ts) {
                throw new UnsupportedOperationException();
        }

        @Name("IResolutionIterator")
        public class ResolutionIterator extends Pointer implements Iterator<ResolutionItem>
        {


                // Iterator
                @Override
                public native boolean hasNext();

                /**
                 * Returns the native item by const reference, so no Java-side conversion happens
                 * here.
                 */
                @Override
                @ByRef @Const
                public native ResolutionItem next();

                @Override
                public void remove() {
                        throw new UnsupportedOperationException();
                }

                // End Iterator
                public native void destroy();
        }

        @Name("IResolutionItem")
        public class ResolutionItem extends Pointer {
                protected ResolutionItem(){}

                public native int maxFrameRate();
                /**
                 * Converts the native resolution read through _resolution into the Java Resolution
                 * value with valueOf.
                 */
                public VideoEngine.Resolution resolution(){ return VideoEngine.Resolution.valueOf( _resolution()); }

                @ByRef @Const()
                @Name("resolution")
                public native VideoEngine._Resolution _resolution();

        }
}
