/*
 * Shows one conversation's message history, keeps it fresh by polling, and sends new messages as
 * internal chat or as SMS. onCreate finds the conversation from the "id" or "number" argument in
 * ConversationsList.recentMessages, then starts a history fetch and a mark-as-read task. onUpdate
 * copies ConversationSession.messages into the list behind the adapter when results arrive.
 * onResume starts a background thread that asks for history every ten seconds unless a request is
 * still pending or running; onPause and onDestroy park or end that thread through mPauseLock. A
 * send appends the message locally first, then posts it to the server on a worker thread.
 */
package com.lanralin.snapmobileandroid.fragments.tabs.details;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.adapters.ChatDetailsAdapter;
import com.lanralin.snapmobileandroid.objects.ConversationMessage;
import com.lanralin.snapmobileandroid.objects.ConversationSession;
import com.lanralin.snapmobileandroid.objects.ConversationsList;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatAndSMSDetailsFragment extends Fragment {
    public static final String TAG = "ChatAndSMSDetailsFrag";
    /**
     * Holds the latest history request so the polling thread can skip a new request while this one
     * is still PENDING or RUNNING.
     */
    private static AsyncTask<Object, Void, JSONArray> recentMessagesTask;

    /**
     * These are static so the static updateAdapter can reach them. onCreateView replaces all three
     * each time a view is inflated.
     */
    private static ArrayList<ConversationMessage> ar;
    private static ChatDetailsAdapter adapter;
    private static ListView listView;

    /**
     * An empty string means the conversation has no server session yet. threadedSend fills it from
     * the session_id in the send response.
     */
    private String ChatId;
    private String contactNumber;
    private ServerContact contact;

    /**
     * The updater thread and both flags are shared with the UI thread, so the flags are read and
     * written only inside mPauseLock.
     */
    private Thread chatUpdater = null;
    private boolean mPaused;
    private boolean mDestroyed;
    private final Object mPauseLock = new Object();
    /**
     * The matching entry from ConversationsList.recentMessages, or null if none matched. A
     * non-empty getSmsani() on it forces SMS mode even for short numbers.
     */
    private ConversationsList message;
    private static AsyncTask<Object, Void, JSONArray> readMessagesTask;

    private String from_num;
    /**
     * Defaults to the user's first SMS number and changes through the picker dialog.
     * onSendSMSClicked copies it into from_num at send time.
     */
    private String selected_user_num;
    private String parsedContactNumber;

    /**
     * Forces a scroll to the bottom on the first onUpdate, even when the message count did not
     * change.
     */
    boolean firstUpdate = true;

    /**
     * Shows the action bar with the chat/SMS title and hides the navigation spinner. Any failure,
     * such as an activity that is not a MainActivityTabbed, is printed and ignored.
     */
    private void fragmentVisible(){
        Log.d(TAG, "fragmentVisible");
        Log.d(TAG, "2 UCSize: " + ConversationsList.recentMessages.size());
        try {
            ((MainActivityTabbed) getActivity()).getSupportActionBar().show();
            ((MainActivityTabbed) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getContext().getString(User.getChatAndSmsResource()));

            Spinner v = ((Spinner) getActivity().findViewById(R.id.nav_spinner));
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }catch(Exception e){e.printStackTrace();}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        ChatId = getArguments().getString("id", null);
        contactNumber = getArguments().getString("number", null);

        // When only a number was passed, the chat id and contact are looked up from that number.
        if(ChatId == null && contactNumber != null) {
            ChatId = ConversationsList.getChatIdForNumber(contactNumber);
            contact = ServerContact.getContactForNumber(contactNumber);
        }

        if(!"".equals(ChatId)) {

            // A linear search for the conversation whose id equals ChatId. On a match it marks the
            // entry read locally and takes the remote number and related contact from that entry,
            // replacing the values from the arguments.
            for (int i = 0; i < ConversationsList.recentMessages.size(); i++) {
                if (ConversationsList.recentMessages.get(i).getId().equals(ChatId)) {
                    message = ConversationsList.recentMessages.get(i);
                    ConversationsList.recentMessages.get(i).setRead();
                    contactNumber = message.getRemote();
                    contact = message.getRelatedContact();
                    break;
                }
            }
        }

        // Starts fetching before the view exists; the results come back through onUpdate.
        refreshMessages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.d(TAG, "onCreateView");
        final View v = inflater.inflate(R.layout.fragment_chat_message_list, container, false);

        // A fresh backing list for the adapter. onUpdate and the send methods change ar and then
        // call notifyDataSetChanged.
        ar = new ArrayList<>();
        adapter = new ChatDetailsAdapter(ar, getContext() );
        listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(adapter);

        Button btnSend = (Button) v.findViewById(R.id.button_chatbox_send);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSendClicked(v);
            }
        });

        listView.setSelection(adapter.getCount() - 1);

        // The sender box is set up only when the user has at least one SMS number.
        if(User.user.getSmsNumbers() != null && User.user.getSmsNumbers().size() >= 1 ) {
            selected_user_num = User.user.getSmsNumbers().get(0).getNumber();

            String chatTo = contactNumber;
            // Strips the host from a SIP URI, e.g. "1001@host" becomes "1001".
            if(chatTo.indexOf('@') > -1) // SIP URI
                chatTo = contactNumber.substring(0, contactNumber.indexOf('@'));
            // A destination of four characters or fewer, e.g. the extension "1001", with no SMS
            // ani on the conversation is treated as internal chat, so the SMS sender box is
            // hidden. onSendClicked applies the same test.
            if(chatTo.length() <= 4 && (message == null || "".equals(message.getSmsani()) ) )
                v.findViewById(R.id.layout_sms_type_box).setVisibility(View.GONE);
            else {
                // for sms
                // display from sms number and allow changing
                v.findViewById(R.id.layout_sms_type_box).setVisibility(View.VISIBLE);
                final TextView whichSMS = (TextView) v.findViewById(R.id.send_sms_via);
                whichSMS.setPadding(0, 0, 40, 0);
                whichSMS.setText("Sending SMS using " + User.user.getSmsNumbers().get(0).getNumber());

                // The picker is offered only when there is more than one SMS number to choose
                // from: the arrow is widened to show and the label becomes clickable.
                if(User.user.getSmsNumbers().size() > 1) {
                    final ImageView flyout = (ImageView) v.findViewById(R.id.chat_message_list_down_arrow);
                    ViewGroup.LayoutParams params = flyout.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    flyout.setLayoutParams(params);
                    whichSMS.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // This local adapter shadows the static field and only feeds the
                            // picker dialog.
                            final ArrayAdapter<String> adapter = new ArrayAdapter<>
                                    (getActivity(), android.R.layout.select_dialog_item);

                            for (int k = 0; k < User.user.getSmsNumbers().size(); k++) {
                                adapter.add(User.user.getSmsNumbers().get(k).getNumber());
                            }

                            int layout = R.layout.list_unstyled;
                            View item_list_call_to = getActivity().getLayoutInflater().inflate(layout, null);
                            // This local listView shadows the static message list.
                            final ListView listView = (ListView) item_list_call_to.findViewById(R.id.listView1);
                            listView.setAdapter(adapter);

                            if (adapter.getCount() != 0) {

                                String title = getString(R.string.switch_call_from) + " "
                                        + getString(R.string.app_name) + " " + getString(R.string.to_which_number);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle(title);

                                builder.setCancelable(true);
                                builder.setView(item_list_call_to);
                                final AlertDialog alertDialog = builder.create();

                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> arg0,
                                                            View arg1, int arg2, long arg3) {

                                        // arg2 is the row position in the picker. The picker was
                                        // filled in the same order as getSmsNumbers(), so the
                                        // position maps back to the same number.
                                        selected_user_num = User.user.getSmsNumbers().get(arg2).getNumber();

                                        whichSMS.setText("Sending SMS using " + selected_user_num);

                                        alertDialog.cancel();

                                    }
                                });

                                alertDialog.show();
                            }
                        }
                    });
                }
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        try {
            ((MainActivityTabbed) getActivity()).getSupportActionBar().show();
            // The title uses the contact's whole name when known, and otherwise the raw number.
            if(contact != null && contact.getWholeName() != null)
                ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(contact.getWholeName());
            else
                ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(contactNumber);
        }catch(Exception e){e.printStackTrace();}

        // Clears the pause and wakes the updater thread if it is waiting after an earlier onPause.
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }

        // A paused thread is still alive, waiting on the lock, so it is woken rather than
        // replaced. A new thread starts only on first resume or after the old one has exited.
        if(chatUpdater == null || !chatUpdater.isAlive()) {
            chatUpdater = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop ends when the fragment detaches (getActivity() is null) or, further
                    // down, when mDestroyed is set.
                    while (getActivity() != null) {
                        Log.d(TAG, "checking recentMEssagesTask");
                        // if there's no getMessage call going on, we need to call one
                        if(recentMessagesTask == null || !(recentMessagesTask.getStatus() == AsyncTask.Status.RUNNING || recentMessagesTask.getStatus() == AsyncTask.Status.PENDING)) {
                            Log.d(TAG, "calling refreshMessages.");
                            refreshMessages();
                        }else{ // otherwise NOT
                            Log.d(TAG, "check failed. no call. refreshMessages.");
                        }
                        try {
                            // 10 * 1000 = 10000 ms between polls.
                            Thread.sleep((long) 10 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        synchronized (mPauseLock) {
                            // After onPause the thread blocks here until onResume or onDestroy
                            // calls notifyAll. A request may still fire first, because the pause
                            // is checked only after each sleep.
                            while (mPaused && !mDestroyed) {
                                try {
                                    mPauseLock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The thread returns once onDestroy has run, even when it was not
                            // paused.
                            if (mDestroyed) return;
                        }
                    }
                }
            });

            Log.d(TAG, "starting chatUpdater!");

            chatUpdater.start();
        }

        super.onResume();
    }

    /**
     * Only sets the flag. The updater notices it after its current sleep and then waits on
     * mPauseLock.
     */
    @Override public void onPause() {
        super.onPause();
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    /**
     * Sets mDestroyed and wakes any waiting updater so that it returns instead of blocking.
     */
    @Override public void onDestroy() {
        synchronized (mPauseLock) {
            mDestroyed = true;
            mPauseLock.notifyAll();
        }
        super.onDestroy();
    }

    /**
     * Called from onCreate, from the polling thread and from threadedSend once a session id
     * arrives. It does nothing while ChatId is empty, and each fetch is paired with a mark-as-read
     * task.
     */
    private void refreshMessages(){
        Log.d(TAG, "refreshMessages");
        if(!"".equals(ChatId)) {
            recentMessagesTask = new ConversationSession.GetHistoryFor().execute(ChatId, this, contactNumber);

            // need to mark them as read as well
            markMessagesRead();
        }
    }

    private void markMessagesRead(){
        Log.d(TAG, "refreshMessages");
        readMessagesTask = new ConversationSession.MarkAsRead().execute(ChatId, this, contactNumber);
    }

    /**
     * Replaces ar with the current ConversationSession.messages. It scrolls to the last row only
     * when the count changed or on the first update: going from 5 to 6 messages scrolls, 6 to 6
     * keeps the position. If the view is gone the scroll throws, firstUpdate stays true, and the
     * next update tries again.
     */
    public void onUpdate(boolean empty){
        Log.d(TAG, ConversationSession.messages.size() + " messages received.");
        int s1 = ar.size();
        int s2 = ConversationSession.messages.size();

        ar.clear();
        ar.addAll( ConversationSession.messages );
        adapter.notifyDataSetChanged();

        if(s1 != s2 || firstUpdate) {
            try {
                ((ListView) getView().findViewById(R.id.list)).setSelection(adapter.getCount() - 1);
                firstUpdate = false;
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Strips a SIP host, then uses the same four-character and smsani rule as onCreateView to
     * choose chat or SMS.
     */
    public void onSendClicked(View v){
        Log.d(TAG, "onSendClicked");
        parsedContactNumber = contactNumber;
        if(parsedContactNumber.indexOf('@') > -1) // SIP URI
            parsedContactNumber = contactNumber.substring(0, contactNumber.indexOf('@'));

        if(parsedContactNumber.length() <= 4 && (message == null || "".equals(message.getSmsani()) ) )
            onSendChatClicked(v);
        else
            onSendSMSClicked(v);
    }

    private void onSendChatClicked(View v){
        String m = ((EditText) getView().findViewById(R.id.edittext_chatbox)).getText().toString();
        // The new message takes the session id of the first loaded message, or "-1emptysession"
        // when nothing is loaded yet.
        String id = "-1emptysession";
        if(ConversationSession.messages.size() > 0)
            id = ConversationSession.messages.get(0).getSession_id();
        ConversationMessage msg = new ConversationMessage("Just now", "sent", m, User.getUid(), User.getExtension(), id);
        // The message is added both to the shared session list and to ar, so it shows at once; the
        // next onUpdate rebuilds ar from the shared list, which already holds it.
        ConversationSession.messages.add(msg);
        ar.add(msg);

        adapter.notifyDataSetChanged();

        // Form-style parameters. The message is URL-encoded so an "&" or "=" in the text cannot
        // split fields: "a&b" is sent as "a%26b".
        String addl = "domain=" + User.getDomain() + "&user=" + User.getExtension() + "&destination=" + parsedContactNumber + "&message=" + encodeParam(m) + "&type=chat";

        threadedSend(addl);

        ((EditText) getView().findViewById(R.id.edittext_chatbox)).setText("");
    }

    private void onSendSMSClicked(View v){
        // Sending SMS needs a sender number; without one the user gets a toast and nothing is
        // sent.
        if(User.user.getSmsNumbers() == null || User.user.getSmsNumbers().size() == 0){
            Toast.makeText(getContext(), "No SMS Number Available.", Toast.LENGTH_SHORT).show();
            return;
        }

        from_num = selected_user_num;

        String m = ((EditText) getView().findViewById(R.id.edittext_chatbox)).getText().toString();
        ((EditText) getView().findViewById(R.id.edittext_chatbox)).setText("");

        String id = "-1emptysession";
        if(ConversationSession.messages.size() > 0)
            id = ConversationSession.messages.get(0).getSession_id();
        ConversationMessage msg = new ConversationMessage("Just now", "sent", m, User.getUid(), User.getExtension(), id);
        ConversationSession.messages.add(msg);
        ar.add(msg);

        adapter.notifyDataSetChanged();
        // Unlike chat, this request encodes the full contactNumber (SIP host included), adds
        // type=sms, and names the sender in from_num.
        String addl = "domain=" + User.getDomain() + "&user=" + User.getExtension() + "&destination=" + encodeParam(contactNumber) + "&message=" + encodeParam(m) + "&type=sms&from_num=" + encodeParam(from_num) ;
        threadedSend(addl);
    }

    /**
     * URL-encodes as UTF-8, so a space becomes "+", e.g. "hi there" becomes "hi+there". UTF-8 is
     * always supported on Java, so the wrap into IllegalStateException is only there to satisfy
     * the checked exception.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // called to actually send the message. threaded.
    private void threadedSend(final String addl) {
        ((ListView) getView().findViewById(R.id.list)).setSelection(adapter.getCount() - 1);
        // The API call runs off the UI thread. The list is scrolled to the bottom beforehand so
        // the newly appended message is visible.
        Thread thread = new Thread(new Runnable() {
            boolean errored;
            @Override
            public void run() {
                JSONObject result = SNAPApplication.getApiJSONObjectData("message", "create", addl);

                // For the first message of a new conversation, the response's session_id becomes
                // ChatId and the history is fetched. If the id cannot be read, ChatId stays empty
                // and refreshMessages does nothing.
                if("".equals(ChatId)) {
                    try {
                        ChatId = result.getString("session_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // need to re-call getHistoryFor
                    refreshMessages();
                }

                Log.d(TAG, TAG);
            }
        });
        thread.start();
    }

    /**
     * Appends an incoming message only if it belongs to the session of the first displayed
     * message. When ar is empty, ar.get(0) throws, the message is not added, and the exception is
     * printed.
     */
    public static void updateAdapter(ConversationMessage msg){
        try {
            if (msg.getSession_id().equals(ar.get(0).getSession_id())) {
                ar.add(msg);
                adapter.notifyDataSetChanged();
                listView.setSelection(adapter.getCount() - 1);
            }
        }catch(Exception e){e.printStackTrace();}
    }
}
