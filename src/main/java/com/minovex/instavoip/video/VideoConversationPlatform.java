package com.minovex.instavoip.video;

/**
 * Java-side companion of a VideoConversation, told about channels before the native list is.
 */
public interface VideoConversationPlatform
{
    void addVideoChannel(VideoChannel channel) throws Exception;
    void removeVideoChannel(VideoChannel channel);
}
