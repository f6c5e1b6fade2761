/*
 * Java binding to the native IPresenceMessage. Setters and getters for activity, activity note,
 * entity and presence ID pass straight to native code, together with read-only availability and
 * message text. buildMessageText and freeMessageText are separate native calls with no Java state
 * linking them. Factory builds a message from an int status or from a text string, and destroys
 * one.
 */
package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/** Presence message holding activity, activity note, entity and presence ID.
 */
@Name("IPresenceMessage")
@Namespace("minovex::instavoip")
@Platform      (include = "ive_api_cm_presence_message.h")
public class PresenceMessage extends Pointer
{
	// Empty and protected, so instances come from native calls such as Factory.build.
	protected PresenceMessage() {}
	
	public             native           void      setActivity        (String activity);
	public             native           void      setActivityNote    (String note);
	public             native           void      setEntity          (String entity);
	public             native           void      setPresenceID      (String pid);
	public             native           String    activity           ();
	public             native           String    activityNote       ();
	public             native           String    entity             ();
	public             native           String    availability       ();
	public             native           String    messageText        ();
	public             native           String    presenceID         ();
	public             native           String    buildMessageText   ();
	public             native           void      freeMessageText    ();

	public static class Factory extends Pointer
	{
       public static native        PresenceMessage build( int    status);
       public static native        PresenceMessage build( String text  );
       public static native        void     destroy(PresenceMessage message);
	}
}
