/*
 * Wraps the native IAudioConversation through JavaCPP. Factory builds and destroys conversations,
 * the conversation plays tones, records and sends DTMF, and channels() exposes its native channel
 * list as a java.util.Collection of AudioChannel. Each ChannelList method that takes a channel
 * checks the argument's exact runtime class and forwards it to the native overload for that type,
 * with a generic fallback. Bulk add and remove loop over single calls and stop at the first
 * failure. Collection methods with no native counterpart throw UnsupportedOperationException.
 */
package com.minovex.instavoip.ve;

import com.minovex.instavoip.VoiceEngine;

import java.util.Collection;
import java.util.Iterator;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include = "ive_api_ve_conversation.h")
@Namespace("minovex::instavoip::ve")
@Name("IAudioConversation")
public class AudioConversation
    extends Pointer
{

    /**
     * The no-argument Pointer constructor allocates nothing native, so usable instances come from
     * Factory.build.
     */
    protected AudioConversation()
    {
    }

    public static class Factory
            extends Pointer
    {

        /**
         * Public entry to the native static build, bound by name; pass the returned wrapper to
         * destroy to release the native object.
         */
        public static AudioConversation build() { return _build(); }
        @Name("build")
        private static native AudioConversation _build();

        public static native void destroy(AudioConversation conversation);
    }


    /**
     * Converts the Java Tone enum to its native counterpart with toCpp and passes it by reference
     * to the private native overload; a null tone throws NullPointerException.
     */
    public void playTone(VoiceEngine.Tone toneName)
    {
        playTone(toneName.toCpp());
    }
    private native void playTone(@ByRef VoiceEngine._Tone toneName);

    public native void playTone(String filename);
    /**
     * Returned by reference, so the wrapper points at the conversation's own native list rather
     * than at a copy.
     */
    public native @ByRef ChannelList channels();
    public native void startRecording(String filename);
    public native void stopRecording();
    public native void startDtmf(char code);
    public native void stopDtmf();
    public native void stopTone();


    /**
     * Inner class bound to native IChannelList; arguments are routed by exact class because each
     * concrete channel type has its own native overload.
     */
    @Name("IChannelList")
    public class ChannelList
        extends Pointer
        implements Collection<AudioChannel>
    {
        @Name("add")
        private native boolean _add(AudioChannel channel);
        /**
         * A subclass of one of the four listed types fails the equals test and falls through to
         * the generic _add; a null channel throws NullPointerException from getClass().
         */
        public boolean add(AudioChannel channel) {

            // dispatch to the native overload matching the concrete channel type
            if (channel.getClass().equals(AnalogChannel.class))             return this.add((AnalogChannel)channel);
            else if (channel.getClass().equals(DigitalChannel.class))       return this.add((DigitalChannel)channel);
            else if (channel.getClass().equals(RtpAudioChannel.class))      return this.add((RtpAudioChannel)channel);
            else if (channel.getClass().equals(MulticastRtpAudioChannel.class))      return this.add((MulticastRtpAudioChannel)channel);
            else                                                            return _add(channel);
        }
        public native boolean add(DigitalChannel channel);
        public native boolean add(AnalogChannel channel);
        public native boolean add(RtpAudioChannel channel);
        public native boolean add(MulticastRtpAudioChannel channel);

        /**
         * Adds in iteration order and stops at the first add that returns false, leaving earlier
         * channels added. With [a, b, c] where b is rejected, a stays added, c is never tried and
         * the result is false. An empty collection returns false.
         */
        public boolean addAll(Collection<? extends AudioChannel> channelList) {
            boolean result = false;
            for (AudioChannel r : channelList) {
                result = this.add(r);
                if (result == false)
                    break;
            }
            return result;
        }
        public native void clear();
        /**
         * Only these four exact classes reach native code. Any other class gives false. A null
         * argument throws NullPointerException from getClass().
         */
        public boolean contains(Object object) {

            Class resourceClass = object.getClass();

            if (resourceClass.equals(AnalogChannel.class))             return this.contains((AnalogChannel) object);
            else if (resourceClass.equals(DigitalChannel.class))       return this.contains((DigitalChannel) object);
            else if (resourceClass.equals(RtpAudioChannel.class))      return this.contains((RtpAudioChannel) object);
            else if (resourceClass.equals(MulticastRtpAudioChannel.class))      return this.contains((MulticastRtpAudioChannel) object);
            else                                                                return false;
        }
        /**
         * Unsupported, like retainAll, both toArray forms and ChannelIterator.remove, so generic
         * helpers that call them will throw.
         */
        public boolean containsAll(Collection<?> collection) { throw new UnsupportedOperationException(); }
        public native boolean contains(AnalogChannel object);
        public native boolean contains(DigitalChannel object);
        public native boolean contains(RtpAudioChannel object);
        public native boolean contains(MulticastRtpAudioChannel object);
        public native boolean isEmpty();
        @Name("iterator")
        private native ChannelIterator _iterator();
        /**
         * The native IChannelIterator wrapper already implements Iterator<AudioChannel>, and its
         * next() yields each channel by reference.
         */
        @SuppressWarnings("unchecked")
        public Iterator<AudioChannel> iterator() { return _iterator(); }
        /**
         * Only AnalogChannel, DigitalChannel and RtpAudioChannel get dedicated overloads here.
         * Every other class, MulticastRtpAudioChannel included, is cast to AudioChannel for the
         * generic native remove, so a non-channel object throws ClassCastException and null throws
         * NullPointerException.
         */
        public boolean remove(Object object) {

            @SuppressWarnings("unchecked")
            Class resourceClass = object.getClass();

            if (resourceClass.equals(AnalogChannel.class))             return this.remove((AnalogChannel)object);
            else if (resourceClass.equals(DigitalChannel.class))       return this.remove((DigitalChannel)object);
            else if (resourceClass.equals(RtpAudioChannel.class))      return this.remove((RtpAudioChannel)object);
            else                                                                return this.remove((AudioChannel)object);
        }
        /**
         * Follows the same stop-at-first-false rule as addAll: an empty collection gives false,
         * and removals before the failing one are not undone.
         */
        public boolean removeAll(Collection<?> channelList) {

            boolean result = false;
            for (Object r : channelList) {
                result = this.remove(r);
                if (result == false)
                    break;
            }
            return result;
        }
        public boolean retainAll(Collection<?> collection) { throw new UnsupportedOperationException(); }
        public native boolean remove(AnalogChannel object);
        public native boolean remove(DigitalChannel object);
        public native boolean remove(RtpAudioChannel object);
        public native boolean remove(AudioChannel object);
        public native int size();
        public Object[] toArray() { throw new UnsupportedOperationException(); }
        public <T> T[] toArray(T[] array) { throw new UnsupportedOperationException(); }


        @Name("IChannelIterator")
        public class ChannelIterator
            extends Pointer
            implements Iterator<AudioChannel>
        {
            public native boolean hasNext();
            public native @ByRef AudioChannel next();
            public void remove() { throw new UnsupportedOperationException(); }
        }
    }
}
