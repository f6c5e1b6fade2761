/*
 * Loads one chat's message history from the server in the background and keeps it in the shared
 * static messages list, which the details fragment reads after its onUpdate callback. A second
 * task tells the server that a session has been read. Both tasks expect params[0] to be the
 * session id String and params[1] to be the ChatAndSMSDetailsFragment. Each doInBackground builds
 * a query string, calls SNAPApplication.getApiData and parses the reply as a JSON array. Any
 * failure is printed and gives a null result. GetHistoryFor's onPostExecute runs on the UI thread,
 * where it rebuilds the list and notifies the fragment.
 */
package com.lanralin.snapmobileandroid.objects;

import android.os.AsyncTask;

import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ChatAndSMSDetailsFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationSession {

    /**
     * Shared by every GetHistoryFor run. onPostExecute assigns a new list instead of clearing this
     * one, so a reference taken earlier keeps the old contents.
     */
    public static ArrayList<ConversationMessage> messages = new ArrayList<>();

    public static class GetHistoryFor extends AsyncTask< Object, Void, JSONArray > {
        ChatAndSMSDetailsFragment chatAndSMSDetailsFragment;
        String chatId;
        public GetHistoryFor() {}

        @Override
        protected JSONArray doInBackground( Object... params ) throws InvalidParameterException {
            JSONArray arr = null;
            // The order of params is fixed: the session id String first, then the fragment. Wrong
            // types fail with ClassCastException before the try block.
            chatId = ( String ) params[0];
            chatAndSMSDetailsFragment = (ChatAndSMSDetailsFragment)params[1];
            String request = "object=message" + "&action=read" + "&format=json" +
                    "&domain=" + User.getDomain() + "&user=" + User.getExtension() +
                    "&session_id=" + chatId;
            try {
                MutableInteger integer = new MutableInteger(-1); // For the status code of the HTTP call
                String response = SNAPApplication.getApiData(User.user.getApiHostName(), request, integer, 12000, 40000, true);
                // A reply that is not a JSON array throws here, is caught, and leaves arr null.
                arr = new JSONArray(response);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return arr;
        }

        @Override
        protected void onPostExecute( JSONArray result ) {
            // The size before the rebuild is kept so the new count can be compared with it.
            int pre = messages.size();
            if ( result == null ) {
                // The shown list is kept only when it holds this chat's messages.
                if ( !messages.isEmpty() && !chatId.equals( messages.get( 0 ).getSession_id() ) )
                    messages = new ArrayList<>();
                chatAndSMSDetailsFragment.onUpdate( false );
                return;
            }
            // Replaced only when the server returned an array; a failed fetch takes the early
            // return above.
            messages = new ArrayList<>();
            boolean hasAdditionalMessages = false;
            try {
                // A null result returns early above, keeping the shown list. A
                // malformed entry stops the loop and keeps the messages already added.
                for ( int i = 0; i < result.length(); i++ ) {
                    JSONObject obj = result.getJSONObject( i );
                    ConversationMessage msg = new ConversationMessage( obj.getString( "timestamp" ), obj.getString( "type" ),
                            obj.getString( "text" ), obj.getString( "from_uid" ),
                            obj.getString( "from_num" ), obj.getString( "session_id" ) );
                    // Inserting at index 0 reverses the server order: entries A, B, C end up as C,
                    // B, A.
                    messages.add( 0, msg );
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }

            // Check for additional messages since the last read.
            if (pre != messages.size())
                hasAdditionalMessages = true;

            // Only the counts are compared. For example, 5 shown and 7 loaded reports true, but a
            // different chat with the same count reports false.
            chatAndSMSDetailsFragment.onUpdate( hasAdditionalMessages );
        }
    }

    public static class MarkAsRead extends AsyncTask< Object, Void, JSONArray > {
        ChatAndSMSDetailsFragment chatAndSMSDetailsFragment;

        public MarkAsRead() {}

        @Override
        protected JSONArray doInBackground( Object... params ) throws InvalidParameterException {
            JSONArray arr = null;
            final String chatId = ( String ) params[0]; //params[0] is the Session ID of the chat
            chatAndSMSDetailsFragment = (ChatAndSMSDetailsFragment)params[1];
            // Sets last_status=read on the session; no format parameter is sent, unlike the
            // history request.
            String request = "object=messagesession" + "&action=update" +
                    "&domain=" + User.getDomain() + "&user=" + User.getExtension() +
                    "&session_id=" + chatId + "&last_status=read";
            try {
                MutableInteger integer = new MutableInteger(-1); // For the status code of the HTTP call
                String response = SNAPApplication.getApiData(User.user.getApiHostName(), request, integer, 12000, 40000, true);
                arr = new JSONArray(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return arr;
        }

        @Override
        protected void onPostExecute( JSONArray result ) {
        }
    }
}
