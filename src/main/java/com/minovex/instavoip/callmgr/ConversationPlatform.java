package com.minovex.instavoip.callmgr;

import com.minovex.instavoip.video.VideoChannel;

/**
 * Java-side companion of a Conversation, told about video channels before the native
 * conversation is.
 */
public interface ConversationPlatform
{
	void addVideoChannel(VideoChannel channel) throws Exception;
	void removeVideoChannel(VideoChannel channel);
}
