/*
 * Holds one chat message as plain strings that are set by the full constructor and read back
 * through getters; the class has no setters and neither parses nor checks any value.
 */
package com.lanralin.snapmobileandroid.objects;

/**
 * Chat Conversation Message
 * Stores the message data for the chat conversations.
 */
public class ConversationMessage {
    private String timestamp;
    private String type;
    private String text;
    private String from_uid;
    private String from_num;
    private String session_id;

    public String getTimestamp() { return timestamp; }
    public String getText() { return text; }
    public String getType() { return type; }
    public String getFrom_uid() { return from_uid; }
    public String getFrom_num() { return from_num; }
    public String getSession_id() { return session_id; }

    /**
     * Leaves every field null.
     */
    public ConversationMessage(){}

    /**
     * Stores each argument exactly as given, so null or empty values reach the getters unchanged.
     */
    public ConversationMessage(String timestamp, String type, String text, String from_uid, String from_num, String session_id){
        this.timestamp = timestamp;
        this.type = type;
        this.text = text;
        this.from_uid = from_uid;
        this.from_num = from_num;
        this.session_id = session_id;
    }


}
