/*
 * Java binding to the native minovex::instavoip::IConversation, whose members add and remove audio
 * and video channels and play tones and DTMF. Most members are JavaCPP natives that forward
 * directly to the C++ methods. The Java-written ones do three jobs: they pick the native overload
 * that matches a channel's concrete class, they convert a Java Tone into its C++ form, and they
 * let an optional Java-side ConversationPlatform see video channels before the native side does.
 * Factory exposes static build() and destroy(Conversation) natives.
 */
package com.minovex.instavoip.callmgr;

import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.ve.AnalogChannel;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.AudioConversation;
import com.minovex.instavoip.ve.DigitalChannel;
import com.minovex.instavoip.ve.MulticastRtpAudioChannel;
import com.minovex.instavoip.ve.RtpAudioChannel;
import com.minovex.instavoip.video.VideoChannel;
import com.minovex.instavoip.video.VideoConversation;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * <h1>IConversation</h1>
 * <h2>ive_api_cm_conversation.h</h2>
 *
 */
@Name("IConversation")
@Namespace("minovex::instavoip")
@Platform(include = "ive_api_cm_conversation.h")
public class Conversation extends Pointer
{
	/**
	 * Empty and protected, so a usable Conversation comes from native calls such as
	 * Factory.build() rather than from Java construction.
	 */
	protected Conversation()             {}

	// Call functions
	public native     @ByRef  AudioConversation  audio();
	public native     @ByRef  VideoConversation  video();
	/**
	 * One native overload per concrete channel class. Java binds these by the argument's static
	 * type, so a channel held in a plain AudioChannel variable reaches
	 * addAudioChannel(AudioChannel) below instead.
	 */
	public native             void	             addAudioChannel(AnalogChannel channel);
	public native             void	             addAudioChannel(DigitalChannel channel);
	public native             void	             addAudioChannel(MulticastRtpAudioChannel channel);
	public native             void	             addAudioChannel(RtpAudioChannel channel);
	public native             void	             playTone(String tone);
	public native             void	             removeAudioChannel(AnalogChannel channel);
	public native             void               removeAudioChannel(DigitalChannel channel);
	public native             void               removeAudioChannel(MulticastRtpAudioChannel channel);
	public native             void	             removeAudioChannel(RtpAudioChannel channel);
	public native             void	             startDtmf(char tone);
	public native             void	             stopDtmf();
	public native             void	             stopTone();

	// ===== work-around ================================
	public void addAudioChannel(AudioChannel channel)
	{
		// Tests the exact runtime class, so a subclass of, for example, RtpAudioChannel fails
		// every test and goes to the generic native _addAudioChannel. A null channel throws
		// NullPointerException at getClass().
		if ( channel.getClass().equals(AnalogChannel.class)           ) addAudioChannel((AnalogChannel)channel);
		else
		if ( channel.getClass().equals(DigitalChannel.class)          ) addAudioChannel((DigitalChannel)channel);
		else
		if ( channel.getClass().equals(RtpAudioChannel.class)         ) addAudioChannel((RtpAudioChannel)channel);
		else
		if ( channel.getClass().equals(MulticastRtpAudioChannel.class)) addAudioChannel((MulticastRtpAudioChannel)channel);
		else
		_addAudioChannel(channel);
	}

	public void removeAudioChannel(AudioChannel channel)
	{
		// Uses the same exact-class dispatch as addAudioChannel(AudioChannel) and ends in the
		// generic native removal. Keep both chains listing the same classes, so a channel is added
		// and removed through the same native overload.
		if ( channel.getClass().equals(AnalogChannel.class)           ) removeAudioChannel((AnalogChannel)channel);
		else
		if ( channel.getClass().equals(DigitalChannel.class)          ) removeAudioChannel((DigitalChannel)channel);
		else
		if ( channel.getClass().equals(RtpAudioChannel.class)         ) removeAudioChannel((RtpAudioChannel)channel);
		else
		if ( channel.getClass().equals(MulticastRtpAudioChannel.class)) removeAudioChannel((MulticastRtpAudioChannel)channel);
		else
		_removeAudioChannel(channel);
	}
	// ===================================================

	@Name("addAudioChannel")
	private   native             void	      _addAudioChannel(AudioChannel channel);  // use addAudioChannel(AudioChannel channel) instead
	@Name("removeAudioChannel")
	private   native             void	      _removeAudioChannel(AudioChannel channel);  // use removeAudioChannel(AudioChannel channel) instead
	/**
	 * Private native that takes the C++ tone by reference; Java code reaches it through
	 * playTone(VoiceEngine.Tone).
	 */
	private   native             void         playTone(@ByRef VoiceEngine._Tone tone);     // use playTone(VoiceEngine.Tone tone) instead

    public void playTone(VoiceEngine.Tone tone)
    {
        // toCpp() yields the native tone object held by the Java enum, which is then passed by
        // reference.
        playTone(tone.toCpp());
    }

    // For Java-only code
	private ConversationPlatform platformObject = null;
	/**
	 * The platform object lives only in this Java wrapper, not in native memory, so a different
	 * Java wrapper for the same native conversation starts with null here.
	 */
	public void setPlatformObject(ConversationPlatform platform)
	{
		platformObject = platform;
	}

	public ConversationPlatform getPlatformObject()
	{
        return platformObject;
	}

	// For Java-only internal use
	@Name("addVideoChannel")
	private native             void  _addVideoChannel(VideoChannel channel);  // do not use
	@Name("removeVideoChannel")
	private native             void  _removeVideoChannel(VideoChannel channel);  // do not use

	public  void addVideoChannel (VideoChannel channel) throws Exception
	{
		// When a platform object is set, it sees the channel first. If it throws, the exception
		// propagates and _addVideoChannel is never called, so the native side only receives
		// channels the platform accepted.
		try                                           { if (platformObject != null) platformObject.addVideoChannel(channel); }
		catch (Exception e)                           { throw e; }
		_addVideoChannel(channel);
	}

	/**
	 * Same order as addVideoChannel: platform first, then native. Any unchecked exception from the
	 * platform also skips the native removal.
	 */
	public  void removeVideoChannel(VideoChannel channel)
	{
		if (platformObject != null) platformObject.removeVideoChannel(channel);
		_removeVideoChannel(channel);
	}

    public static class Factory extends Pointer
    {
        public static native Conversation build();
        public static native void         destroy(Conversation conversation);
    }
}
