/*
 * Adds Android behavior to a Conversation: Factory.build creates a generic Conversation and
 * installs a ConversationAndroid as its platform object, and the two video channel hooks start or
 * stop the Java camera preview. Both hooks act only when the channel's runtime class is exactly
 * CameraChannel, its platform object is a CameraChannelAndroid, and that object has a preview with
 * a valid camera; any other channel is left alone.
 */
package com.minovex.instavoip.callmgr.android;

import android.util.Log;

import com.minovex.instavoip.VideoEngine;
import com.minovex.instavoip.callmgr.Conversation;
import com.minovex.instavoip.callmgr.ConversationPlatform;
import com.minovex.instavoip.video.CameraChannel;
import com.minovex.instavoip.video.VideoChannel;
import com.minovex.instavoip.video.android.CameraChannelAndroid;

public class ConversationAndroid implements ConversationPlatform
{
	protected ConversationAndroid() { }

	@Override
	public void addVideoChannel(VideoChannel channel) throws Exception
	{
		// Only camera channels drive the Java camera preview
		if ( channel != null )
			if ( channel.getClass().equals( CameraChannel.class ) )
			{
				try
				{
					// The cast assumes a CameraChannelAndroid platform object; any other type
					// raises ClassCastException, which the catch below rethrows to the caller.
					CameraChannelAndroid _cam = ( CameraChannelAndroid ) ( ( CameraChannel )channel ).getPlatformObject();

					if ( _cam.getPreview() != null )
						if ( _cam.getPreview().hasValidCamera() )
						{
							Log.d( "InstaVoIP", "starting java camera" );
							_cam.getPreview().start();
						}
				}
				catch ( Exception e )
				{
					throw e;
				}
			}
	}

	@Override
	public void removeVideoChannel(VideoChannel channel)
	{
		if ( channel.getClass().equals( CameraChannel.class ) )
		{
			CameraChannelAndroid _cam = ( CameraChannelAndroid ) ( ( CameraChannel )channel ).getPlatformObject();

			if ( _cam.getPreview() != null )
				if ( _cam.getPreview().hasValidCamera() )
				{
					Log.d( "InstaVoIP", "stoping java camera" );
					_cam.getPreview().stop();
				}
		}
	}

	public static class Factory
	{
		public static Conversation build()
		{
			// Non-Android platforms get UnsupportedOperationException before any Conversation is
			// built.
			if ( !VideoEngine.isAndroid() )
				throw new UnsupportedOperationException();

			Conversation result = Conversation.Factory.build();

			result.setPlatformObject( new ConversationAndroid() );

			return result;
		}
	}
}
