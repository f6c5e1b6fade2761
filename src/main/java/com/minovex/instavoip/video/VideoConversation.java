/*
 * Wraps a native video conversation that holds a list of video channels. channels() fetches the
 * native list and passes it the conversation's platform object, so add and remove notify that
 * object before the native list changes. Add, remove and contains dispatch on the exact runtime
 * class to native overloads typed for CameraChannel or RtpVideoChannel, and other types take a
 * generic path. Conversations are built and destroyed through the nested Factory.
 */
package com.minovex.instavoip.video;

import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IVideoConversation")
@Namespace("minovex::instavoip::video")
@Platform(include = "ive_api_video_conversation.h")
public class VideoConversation extends Pointer
{
   /**
    * Copied into each ChannelList when channels() is called; setting it later does not reach lists
    * already returned.
    */
   private VideoConversationPlatform platformObject = null;

    protected VideoConversation() {
    }

   public void setPlatformObject(VideoConversationPlatform platformObject) {
      this.platformObject = platformObject;
   }

   public VideoConversationPlatform getPlatformObject() {
      return platformObject;
   }

    /**
     * Sets the platform object on the returned list wrapper before handing it out.
     */
    public ChannelList channels() {
        ChannelList list =  _channels();
        list.setPlatformObject(platformObject);
        return list;
    }

    @ByRef
    @Name("channels")
    private native ChannelList _channels();

    //------------------------------------------------------------------------
    //---- VIDEO CONVERSATION INNER CLASSES ----------------------------------
    //------------------------------------------------------------------------

    //--- Channel List and Iterator -------------------------------------------
    @Name("IChannelList")
    public class ChannelList extends Pointer implements Collection<VideoChannel> {
       /**
        * While this is null, add and remove act on the native list only.
        */
       private VideoConversationPlatform platformObject = null;

      private void setPlatformObject(VideoConversationPlatform platformObject) {
         this.platformObject = platformObject;
      }

      /**
       * The platform object sees the channel first; if it throws, add returns false and the native
       * list is left unchanged.
       */
      @Override
        public boolean add(VideoChannel channel) {

          try {
             if (platformObject != null) {
                platformObject.addVideoChannel(channel);
             }
          } catch (Exception e) {
             // return false if the platform object rejected the channel, allows app to check return.
             return false;
          }

          // getClass().equals matches exact classes only, so a subclass of CameraChannel or
          // RtpVideoChannel goes to the generic _add.
          if (channel.getClass().equals(CameraChannel.class))
                return this.add((CameraChannel) channel);
            else if (channel.getClass().equals(RtpVideoChannel.class))
                return this.add((RtpVideoChannel) channel);
            else
                return _add(channel);
        }

        @Override
        public boolean addAll(Collection<? extends VideoChannel> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean contains(Object o) {

            // Only exact CameraChannel or RtpVideoChannel instances reach native code; anything
            // else, including a plain VideoChannel, returns false, and null throws
            // NullPointerException.
            if (o.getClass().equals(CameraChannel.class))
                return this.contains((CameraChannel) o);
            else if (o.getClass().equals(RtpVideoChannel.class))
                return this.contains((RtpVideoChannel) o);
            else
                return false;
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public native boolean isEmpty();

        @Override
        public Iterator<VideoChannel> iterator() {
            return _iterator();
        }

        /**
         * The platform object is told first, with no catch, so an exception there skips the native
         * remove. A non-VideoChannel argument throws ClassCastException at the cast.
         */
        @Override
        public boolean remove(Object o) {

          if (platformObject != null) {
               platformObject.removeVideoChannel((VideoChannel) o);
          }

            // The casts select the private native overloads; the last branch resolves to
            // remove(VideoChannel), not back to this method.
            if (o.getClass().equals(CameraChannel.class))
                return this.remove((CameraChannel) o);
            else if (o.getClass().equals(RtpVideoChannel.class))
                return this.remove((RtpVideoChannel) o);
            else
                return this.remove((VideoChannel) o);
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

        @Override
        public Object[] toArray() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T[] toArray(T[] ts) {
            throw new UnsupportedOperationException();
        }

        @Name("iterator")
        private native ChannelIterator _iterator();

        @Name("add")
        private native boolean _add(VideoChannel channel);

        /**
         * The add and remove overloads are private and are reached only through the dispatch
         * above; the contains overloads are public.
         */
        private native boolean add(CameraChannel audioChannel);

        private native boolean add(RtpVideoChannel audioChannel);

        private native boolean remove(VideoChannel channel);

        private native boolean remove(CameraChannel audioChannel);

        public native boolean contains(CameraChannel audioChannel);

        private native boolean remove(RtpVideoChannel audioChannel);

        public native boolean contains(RtpVideoChannel audioChannel);

        //--- Channel Iterator ------------------------------------------------

        @Name("IChannelIterator")
        public class ChannelIterator extends Pointer implements Iterator<VideoChannel> {
            @Override
            public native boolean hasNext();

            /**
             * The native reference comes back typed as the base VideoChannel.
             */
            @ByRef
            @Override
            public native VideoChannel next();

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

    }


    //------------------------------------------------------------------------
    //---- VIDEO CONVERSATION STATIC FACTORIES -------------------------------
    //------------------------------------------------------------------------

    public static class Factory extends Pointer {
        /**
         * Public entry that calls the renamed native build.
         */
        public static VideoConversation build() {
            return _build();
        }

        @Name("build")
        private static native VideoConversation _build();

        /**
         * Native destroy only; any platform object is left as it is.
         */
        public static native void destroy(VideoConversation video);
    }

}
