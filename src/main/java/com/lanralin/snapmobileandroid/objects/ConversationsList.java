/*
 * Represents one chat or SMS session summary from the server and keeps the current user's sessions
 * in the static recentMessages list. GetRecentMessages fetches all sessions for the user's
 * extension and domain, rebuilds that list in server order, then calls
 * ChatAndSMSFragment.onUpdate. Each constructor call links the session to a ServerContact, using
 * the part of remote before '@'. The contact getters fall back to the raw address, an empty
 * string, false or -1 when no contact matched. addUpdate moves a session to the front, and
 * getChatIdForNumber finds a session by address or number and marks it read locally.
 */
package com.lanralin.snapmobileandroid.objects;

import android.os.AsyncTask;
import android.util.Log;

import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationsList {

    private String session_id;
    private String user;
    private String domain;
    private String remote;
    private String smsani;
    private String plain_last_timestamp;
    private String plain_start_timestamp;
    private Date last_timestamp;
    private Date start_timestamp;
    private String last_msg;
    private String last_sender;
    private String last_status;
    private String muted;
    private String last_email;
    private String rx_hostname;

    /**
     * Stays null when no ServerContact matched the remote number at construction time. Nothing
     * else sets it, so contacts loaded later are not linked.
     */
    private ServerContact relatedContact = null;

    public String getLastStatus() {
        return last_status;
    }

    public void setLastStatus( String last_status ) {
        this.last_status = last_status;
    }

    /**
     * GetRecentMessages appends in server order, while addUpdate puts its entry at index 0.
     */
    public static ArrayList < ConversationsList > recentMessages = new ArrayList<>();

    /**
     * Removes the first entry with the same session_id, then inserts msg at the front. For
     * example, [A, B, C] with a new B becomes [B', A, C]. An unknown id just grows the list by
     * one.
     */
    public static void addUpdate( ConversationsList msg ) {
        for ( int i = 0; i < recentMessages.size(); i++ ) {
            if ( recentMessages.get( i ).session_id.equals( msg.session_id ) ) {
                recentMessages.remove( i );
                break;
            }
        }
        recentMessages.add(0, msg );
    }

    /**
     * Matches the query against either the whole remote or the part before '@'. A remote of
     * "2015550100@host" matches both "2015550100@host" and "2015550100". Returns the first hit's
     * session id, or "" when none matches.
     */
    public static String getChatIdForNumber(String queryString) {
        for( int i = 0; i < recentMessages.size(); i++ ) {
            String remote = recentMessages.get(i).getRemote();
            int otag = remote.indexOf('@');
            int end = otag == -1 ? remote.length() : otag;
            String number = remote.substring(0, end);
            if ( remote.equals(queryString) || number.equals(queryString) ) {
                // Marks the session read only in memory; the server is told separately, for
                // example through ConversationSession.MarkAsRead.
                recentMessages.get(i).setRead();
                return recentMessages.get(i).getId();
            }
        }
        return "";
    }

    /**
     * Changes only the local status string; no request is sent.
     */
    public void setRead() {
        this.last_status = "read";
    }

    public ConversationsList( String session_id, String user, String domain, String remote, String smsani,
                              String plain_last_timestamp, String plain_start_timestamp,
                              String last_msg, String last_sender, String last_status,
                              String muted, String last_email, String rx_hostname ) {

        this.session_id = session_id;
        this.user = user;
        this.domain = domain;
        this.remote = remote;
        this.smsani = smsani;
        this.plain_last_timestamp = plain_last_timestamp;
        this.plain_start_timestamp = plain_start_timestamp;
        this.last_msg = last_msg;
        this.last_sender = last_sender;
        this.last_status = last_status;
        this.muted = muted;
        this.last_email = last_email;
        this.rx_hostname = rx_hostname;

        // Find the ServerContact which fits the given phone number
        int otag = remote.indexOf( '@' );
        this.relatedContact = ServerContact.getContactForNumber(
                remote.substring( 0, otag == -1 ? remote.length() : otag ) );
    }

    public String getId() { return this.session_id; }
    public String getSmsani() { return this.smsani; }
    /**
     * Falls back to the raw remote address, such as the number with its '@' part.
     */
    public String getContactName(){
        if ( relatedContact != null )
            return this.relatedContact.getWholeName();
        else
            return remote;
    }
    public String getRemote(){return this.remote;}
    public String getContactInitials() {
        if ( this.relatedContact != null ) {
            return this.relatedContact.getInitials();
        } else {
            return "";
        }
    }
    public boolean getChatAvailability() {
        if ( this.relatedContact != null ) {
            return this.relatedContact.hasChat();
        } else {
            return false;
        }
    }
    /**
     * Returns -1 when no contact matched; otherwise the contact's presence value.
     */
    public int getCallAvailability() {
        if ( this.relatedContact != null ) {
            return this.relatedContact.getPresence();
        } else {
            return -1;
        }
    }
    public ServerContact getRelatedContact() {
        return this.relatedContact;
    }
    /**
     * The session is outbound when last_sender equals "extension@domain" for the current user.
     */
    public boolean lastMessageIsOutbound() {
        String myaddr;
        myaddr = User.getExtension() + "@" + User.getDomain();
        if(last_sender.equals(myaddr)) return true;
        else return false;
    }
    public String getLastMessage() { return this.last_msg; }
    public String getLastTimestamp() { return this.plain_last_timestamp; }

    public static class GetRecentMessages extends AsyncTask< Object, Void, JSONArray > {
        ChatAndSMSFragment chatAndSMSFragment;
        public GetRecentMessages() { }

        @Override
        protected JSONArray doInBackground( Object... params ) throws InvalidParameterException {
            JSONArray arr = null;
            chatAndSMSFragment = (ChatAndSMSFragment)params[0];
            String request = "object=messagesession" + "&action=read" + "&format=json" +
                    "&domain=" + User.getDomain() + "&user=" + User.getExtension();
            try {
                MutableInteger integer = new MutableInteger( -1 ); // For the status code of the HTTP call
                String response = SNAPApplication.getApiData( User.user.getApiHostName(), request, integer, 12000, 40000, true );
                arr = new JSONArray(response);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
            return arr;
        }

        @Override
        protected void onPostExecute( JSONArray result ){
            // The list is cleared only when the reply has at least one entry, so an empty array
            // keeps the previous sessions. A null result makes the loop below throw at once, and
            // the catch absorbs it, so the old list stays and onUpdate still runs.
            if(result != null && result.length() > 0)
                recentMessages.clear();
            Log.d("ChatAndSMS", "cleared recentMessages.");
            try {
                for ( int i = 0; i < result.length(); i++ ) {
                    JSONObject obj = result.getJSONObject( i );
                    // The JSON key "last_mesg" feeds last_msg. A missing key throws, which stops
                    // the loop and keeps the sessions added so far.
                    ConversationsList msg = new ConversationsList(  obj.getString( "session_id" ), obj.getString( "user" ),
                            obj.getString( "domain" ), obj.getString( "remote" ), obj.getString( "smsani" ),
                            obj.getString( "last_timestamp" ), obj.getString( "start_timestamp" ), obj.getString( "last_mesg" ),
                            obj.getString( "last_sender" ), obj.getString( "last_status" ), obj.getString( "muted" ),
                            obj.getString( "last_email" ), obj.getString( "rx_hostname" ) );

                    recentMessages.add(msg);
                }
            } catch ( Exception e ) {
                    e.printStackTrace();
            }
            Log.d("ChatAndSMSFragment", "UCInbox calling onUpdate.");
            Log.d("ChatAndSMS", "recentMessages has item count: " + recentMessages.size());
            chatAndSMSFragment.onUpdate();
        }
    }
}
